/*
 * Draws the text itself, one character at a time, instead of calling TextView's own drawing. Each
 * wrapped line except the last line of a paragraph is stretched to fill the padded width. onDraw
 * recomputes the width and line height, then splits the text at newlines. wrapText fills lines and
 * paragraphEnds, which the drawing loop then reads. Only maxLines lines are drawn, and the last of
 * them ends in an ellipsis when more lines exist. After the first draw, the height is corrected
 * once for the number of lines actually drawn.
 */
package com.britenia.zanplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 对齐TextView
 */
public class AlignTextView extends TextView {
    /**
     * Wrapped lines of all paragraphs in order; these are shared with wrapText and rebuilt from
     * scratch on every draw.
     */
    private List<String> lines = new ArrayList<>();
    private int availableWidth;
    private float lineHeight;
    /**
     * Indexes into lines of the last line of each non-empty paragraph; lines at these indexes are
     * drawn with natural spacing.
     */
    private List<Integer> paragraphEnds = new ArrayList<>();
    private boolean heightPending = true;
    private String ellipsis = "...";
    /**
     * Limit used by the drawing loop; setMaxLinesEx keeps it in step with TextView's own limit.
     */
    private int maxLines = 2;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Appends the wrapped lines of one paragraph to lines. The prefix from the last cut up to and
     * including character i is measured. When it is wider than availableWidth, the line built so
     * far is flushed and character i starts the next line. For example, with a width of 100 and 30
     * px characters, the prefix of four characters measures 120, so characters 0 to 2 form a line
     * and character 3 starts a new one.
     */
    private void wrapText(Paint paint, String str) {
        if (str == null || str.length() == 0) {
            // An empty paragraph becomes one "\n" line. Because of the early return, it is not
            // recorded in paragraphEnds.
            lines.add("\n");
            return;
        }

        char c;
        float width = 0;
        int lastCutIndex = 0;
        int i;

        StringBuffer line = new StringBuffer("");
        for (i = 0; i < str.length(); ++i) {
            c = str.charAt(i);
            width = paint.measureText(str.substring(lastCutIndex, i + 1));
            if (width > availableWidth) {
                lines.add(line.toString());
                line = new StringBuffer();
                lastCutIndex = i;
            }
            line.append(c);
        }

        if (line.length() > 0) {
            lines.add(line.toString());
        }

        // Records the global index of this paragraph's final line, which onDraw checks before
        // stretching.
        paragraphEnds.add(lines.size() - 1);
    }

    /**
     * Reports whether the character lies in one of the listed CJK, punctuation or full-width
     * blocks; the ellipsis code counts such a character as two units.
     */
    private boolean isCjkChar(char c) {
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(c);
        if (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = this.getPaint();
        paint.setColor(this.getCurrentTextColor()); // 获取字体颜色
        paint.drawableState = this.getDrawableState();
        // Reset from the measured width on every draw; the padding is subtracted further down,
        // before wrapping.
        availableWidth = this.getMeasuredWidth();
        String text = this.getText().toString();

        if (text == null) {
            return;
        }

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        Layout layout = this.getLayout();
        if (layout == null || fontMetrics == null) {
            return;
        }

        lineHeight = fontMetrics.descent - fontMetrics.ascent;
        // The natural font height (descent minus ascent) is scaled by the layout's spacing
        // multiplier and then increased by its added spacing.
        lineHeight = lineHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd();
        float drawY = this.getTextSize();
        // Baseline of the first line. It starts at the text size and, unless that gravity bit is
        // set, moves down by half of the gap between line height and text size.
        if ((this.getGravity() & 0x1000) == 0) {
            drawY += (lineHeight - drawY) / 2;
        }

        int leftPadding = this.getPaddingLeft();
        int rightPadding = this.getPaddingRight();
        availableWidth = availableWidth - leftPadding - rightPadding;
        // Both lists are cleared so that each draw rewraps the current text and width without
        // stacking lines from earlier draws.
        lines.clear();
        paragraphEnds.clear();

        String[] paragraphs = text.split("\\n");
        for (String paragraph : paragraphs) {
            wrapText(paint, paragraph);
        }

        int validCharsToRemove;   // 可以去掉部分字符，而保留省略号
        int offset;              // 记录需要显示省略号的offset
        int i;
        int lineNum = 0;
        String line;
        for (i = 0; i < lines.size() && i < maxLines; ++i) {
            float lineY = i * lineHeight + drawY;
            line = lines.get(i);
            if (line != null) {   // 如果是最后一行，需要添加省略号
                // Only the last allowed line gets the ellipsis, and only when the text wrapped
                // into more lines than are drawn.
                if (lines.size() > maxLines && // 判断是否需要添加省略号
                        i == maxLines - 1) {
                    if (maxLines > 0) {
                        // Removes trailing characters until they make room for the ellipsis's
                        // length, with CJK characters counting 2 and others 1. For a line ending
                        // in two CJK characters, offset goes 3, 1, -1, so two characters are
                        // dropped. A Latin ending drops three.
                        offset = ellipsis.length();

                        validCharsToRemove = 0;
                        for (int j = 1; j <= ellipsis.length() && j <= line.length(); ++j) {
                            if (offset > 0) {
                                if (isCjkChar(line.charAt(line.length() - j))) {
                                    offset -= 2;
                                } else {
                                    offset -= 1;
                                }
                                validCharsToRemove++;
                            }
                        }

                        line = line.substring(0, line.length() - validCharsToRemove) + ellipsis;
                    }
                }
                float startX = leftPadding;
                // Spare width is shared among the gaps between characters. For example, 200
                // available minus a line width of 170 over 4 characters gives 30 / 3 = 10 px per
                // gap.
                float averageWidth = (this.availableWidth - paint.measureText(line)) / (line.length() - 1);
                // 段落的最后一行不拉伸字符间距
                boolean needJump = false;
                if (paragraphEnds.contains(i)) {
                    needJump = true;
                }
                if (needJump) { averageWidth = 0; }
                int j;
                for (j = 0; j < line.length(); ++j) {
                    float cw = paint.measureText(line.substring(0, j));
                    // Each character sits at the measured width of the prefix before it plus one
                    // extra gap per preceding character.
                    float cx = j * averageWidth + cw;
                    canvas.drawText(line.substring(j, j + 1), cx + startX, lineY, paint);
                }
                ++lineNum;
            }
        }

        // Runs once. For example, if TextView laid out 3 lines but 2 were drawn, the height
        // shrinks by one line height, and invalidate redraws at the new size.
        if (heightPending) {
            // 按实际绘制的行数修正高度
            setHeight(getHeight() + getLineHeight() * (lineNum - this.getLineCount()));
            invalidate();
            heightPending = false;
        }
    }

    /**
     * Sets both the drawing limit and TextView's own max lines; calling setMaxLines alone would
     * leave the drawn count unchanged.
     */
    public void setMaxLinesEx(int line) {
        maxLines = line;
        this.setMaxLines(line);
    }
}
