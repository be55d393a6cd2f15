/*
 * A TextView that does its own line balancing and ellipsizing: a change to the text or to maxLines
 * only sets needsRefresh, and the next onDraw reshapes workingText using StaticLayout measurements
 * at the current content width. It first inserts hard breaks where the next line would be at least
 * as long as the current one, then trims and appends "..." to fit maxLines. It writes the result
 * back with setText, sets gravity by line count and notifies EllipsizeListeners when the truncated
 * state flips.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.britenia.zanplayer.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ExpandableEllipsizeText extends TextView {

    private static final String TAG = "ExpandableEllipsizeText";

    private static final String ELLIPSIS = "...";

    /**
     * Last state reported to listeners; refreshEllipsize compares against it so listeners fire
     * only on a change.
     */
    private boolean ellipsized;

    private float scale;

    /**
     * Zero until setMaxLines is called; zero or less skips both fitting and truncation.
     */
    private int maxLines;

    private boolean needsRefresh;

    private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();
    /**
     * Text being reshaped, seeded by onTextChanged and rewritten by the fitting and truncating
     * steps.
     */
    private String workingText;

    private float lineSpacingMultiplier = 1.0f;

    // Default extra spacing (no idea what a reasonable default would be...)
    private float lineSpacingExtra = 0.0f;

    /**
     * The requested gravity, kept apart from the gravity that updateGravity actually applies.
     */
    private int gravity = Gravity.TOP;

    /**
     * True while refreshEllipsize writes its own result, so onTextChanged ignores that write
     * instead of scheduling another refresh.
     */
    private boolean suppressTextChange;

    public ExpandableEllipsizeText(Context context) {
        super(context);
        initFromContext(context, null);
    }

    private Layout buildLayout(String text) {
        // Measures text as the view would wrap it in its current content width, with the same
        // paint and spacing, without changing the view.
        return new StaticLayout(
                text,
                getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier,
                lineSpacingExtra,
                false);
    }

    private void initFromContext(Context context, AttributeSet attrs) {
        scale = AppUtils.getDensity(context);
        gravity = getGravity();
    }

    private boolean isLetter(char word) {
        return (word >= 'A' && word <= 'Z') || (word >= 'a' && word <= 'z');
    }

    private void updateGravity() {
        String text = getText().toString();
        if (text != null) {
            int lines = buildLayout(text).getLineCount();
            // Multi-line text is forced to the left, single-line text keeps the base gravity, and
            // both are centred vertically.
            if (lines > 1) {
                super.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                super.setGravity(gravity | Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * Ellipsizes the text to fit maxLines.
     */
    private boolean truncateToLines() throws Exception {
        Layout layout = buildLayout(workingText);
        int lineCount = layout.getLineCount();
        if (lineCount <= maxLines) {
            return false;
        }
        // Cuts just before the end of the last allowed line, then drops one character per pass
        // until the text plus the ellipsis fits in maxLines.
        int lineEndIndex = layout.getLineEnd(maxLines - 1);
        String text = workingText.substring(0, lineEndIndex - 1).trim();
        while (buildLayout(text + ELLIPSIS).getLineCount() > maxLines) {
            text = workingText.substring(0, text.length() - 1).trim();
        }
        text += ELLIPSIS;
        workingText = text;
        return true;
    }

    private void fitTextToMaxLines() throws Exception {
        Layout layout = buildLayout(workingText);
        int lineCount = layout.getLineCount();
        if (lineCount > 1) {
            int maxCount = maxLines <= layout.getLineCount() ? maxLines : layout.getLineCount();
            for (int i = 0; i < maxCount; i++) {
                if (i + 1 >= layout.getLineCount()) {
                    return;
                }

                int lineStart = i - 1 < 0 ? 0 : layout.getLineEnd(i - 1);
                int currentEnd = layout.getLineEnd(i);
                int nextEnd = layout.getLineEnd(i + 1);

                // Character lengths of lines i and i + 1; a shorter next line is left alone, e.g.
                // lengths 12 then 7 move straight on to the next line.
                int nextLineCount = nextEnd - currentEnd;
                int currentLineCount = currentEnd - lineStart;

                if (nextLineCount < currentLineCount) {
                    continue;
                } else if (nextLineCount == currentLineCount) {
                    // Equal lengths get a break only if the text through one past the current line
                    // end still fits in i + 1 lines.
                    String text = workingText.substring(0, currentEnd + 1).trim();
                    Layout nextLayout = buildLayout(text);
                    if (nextLayout.getLineCount() > i + 1) {
                        continue;
                    }
                }
                // Binary-search backwards for a break point that keeps the text within i + 1 lines
                int seek = (nextEnd - lineStart) / 2;
                int newIndex = lineStart + seek;
                String text = workingText.substring(0, newIndex).trim();
                Layout nextLayout = buildLayout(text);
                while (nextLayout.getLineCount() > i + 1) {
                    seek = seek / 2;
                    newIndex = lineStart + seek;
                    text = workingText.substring(0, newIndex).trim();
                    nextLayout = buildLayout(text);
                }

                // Then steps forward to the first prefix that overflows, so substring(0, newIndex
                // - 1) is the longest prefix that fits and the break goes right after it.
                while (nextLayout.getLineCount() <= i + 1) {
                    newIndex++;
                    text = workingText.substring(0, newIndex).trim();
                    nextLayout = buildLayout(text);
                }
                insertLineBreak(newIndex - 1);
                // Re-measures because the inserted newline, and any dash, shift every later line
                // and can change the line count.
                layout = buildLayout(workingText);
                maxCount = maxLines <= layout.getLineCount() ? maxLines : layout.getLineCount();
            }
        }
    }

    private void refreshEllipsize() {
        boolean truncated = false;
        try {
            if (maxLines > 0) {
                // Fitting runs first so that truncation measures the text with its inserted
                // breaks.
                fitTextToMaxLines();
                truncated = truncateToLines();
            }
        } catch (Exception e) {
            // Any exception drops the partial edits and falls back to the text currently shown.
            workingText = getText().toString();
        } finally {
            if (!workingText.equals(getText())) {
                suppressTextChange = true;
                try {
                    setText(workingText);
                } finally {
                    suppressTextChange = false;
                }
            }

            updateGravity();
            needsRefresh = false;

            if (truncated != ellipsized) {
                ellipsized = truncated;
                for (EllipsizeListener listener : listeners) {
                    listener.onEllipsizeChanged(truncated);
                }
            }
        }
    }

    private void insertLineBreak(int newIndex) throws Exception {
        if (newIndex - 1 >= 0 && isLetter(workingText.charAt(newIndex - 1)) && isLetter(workingText.charAt(newIndex))) {
            workingText = workingText.substring(0, newIndex).trim() + "\n" + "\u2014" + workingText.substring(newIndex).
                    trim();
        } else {
            workingText = workingText.substring(0, newIndex).trim() + "\n" + workingText.substring(newIndex).trim();
        }
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }

        listeners.add(listener);
    }

    public boolean isEllipsized() {
        return ellipsized;
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        listeners.remove(listener);
    }

    public interface EllipsizeListener {
        void onEllipsizeChanged(boolean ellipsized);
    }

    public void setBaseGravity(int baseGravity) {
        this.gravity = baseGravity;
        updateGravity();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsRefresh) {
            // Runs at draw time, when getWidth holds the laid-out width; the framework ellipsize
            // is switched off through the superclass directly, because this class's setEllipsize
            // ignores calls.
            super.setEllipsize(null);
            refreshEllipsize();
        } else {
            updateGravity();
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Any other text change replaces workingText and schedules a refresh for the next draw.
        if (!suppressTextChange) {
            workingText = text.toString();
            needsRefresh = true;
        }
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize is handled internally. Do nothing.
    }

    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
        super.setGravity(gravity);
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        lineSpacingExtra = add;
        lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // Stored after the framework call; the text is re-fitted on the next draw.
        this.maxLines = maxLines;
        needsRefresh = true;
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            setMaxLines(1);
        }
    }

    public ExpandableEllipsizeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromContext(context, attrs);
    }

    public ExpandableEllipsizeText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromContext(context, null);
    }
}
