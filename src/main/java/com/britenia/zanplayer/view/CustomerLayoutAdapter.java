/*
 * Base list adapter in which each row is one inflated layout holding a fixed set of LinearLayout
 * columns located by itemIds; subclasses fill columns through bindColumn and may adjust new ones
 * in onColumnCreated. Column width is worked out once, from the screen width less row padding and
 * gaps, and reused for every row. For that reason the layout id, item ids, mode, gap and padding
 * have to be set before the first getView.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.evlario.android.R;
import com.britenia.zanplayer.util.DeviceUtils;

/**
 * 列表适配器，每个item都是以列来排列
 *
 */
public abstract class CustomerLayoutAdapter extends BaseAdapter {

    /**
     * 比例模式：按照设定的位置大小比例出现
     */
    public final static int MODE_RATIO = 0;
    /**
     * 固定大小：按照设定的固定大小出现
     */
    public final static int MODE_FIXED = 1;
    /**
     * 满屏模式：将充满屏幕的宽度
     */
    public final static int MODE_MATCH = -1;
    /**
     * 最小尺寸模式：将根据控件规定的大小显示
     */
    public final static int MODE_WRAP = -2;

    /**
     * Null until the first row is inflated, then reused by every row; no setter resets it.
     */
    protected CustomerLayoutParams layoutParams;
    protected int screenWidth = 0;
    protected int layoutMode = MODE_WRAP;//默认为按容器大小显示
    /**
     * Its length is the column count, and every id must be present in the row layout.
     */
    private int[] itemIds = new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3};//每行的模板id
    private int defaultWidth = 1;//默认的宽高比
    private int defaultHeight = 1;
    protected int columnGap = 0;//列间距
    public Context context;
    protected LayoutInflater inflater;
    private int padding = 0;//视图padding
    private int layoutId;

    public CustomerLayoutAdapter(Context c) {
        context = c;
        inflater = LayoutInflater.from(c);
        screenWidth = c.getResources().getDisplayMetrics().widthPixels;
    }

    protected int getColumnCount() {
        return itemIds.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int columnCount = getColumnCount();
        Holder holder;
        if (convertView == null) {
            // Inflated without a parent, so the layout_ attributes on the root element in the XML
            // are not applied.
            convertView = inflater.inflate(layoutId, null);
            if (padding > 0)
                convertView.setPadding(padding, convertView.getPaddingTop(), padding,
                        convertView.getPaddingBottom());
            // The first row's padding fixes the column width for all later rows.
            if (layoutParams == null)
                initLayoutParams(convertView);
            holder = new Holder();
            holder.columns = new LinearLayout[columnCount];
            for (int i = 0; i < columnCount; i++) {
                holder.columns[i] = (LinearLayout) convertView.findViewById(itemIds[i]);

                LinearLayout.LayoutParams LParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Outer edges get no margin and inner sides get half the gap, so neighbouring
                // columns sit columnGap apart; a gap of 10 over three columns gives 0/5, 5/5 and
                // 5/0, and an odd gap loses a pixel to integer division.
                if (i == 0) {
                    LParams.leftMargin = 0;
                    LParams.rightMargin = columnGap / 2;
                } else if (i == columnCount - 1) {
                    LParams.leftMargin = columnGap / 2;
                    LParams.rightMargin = 0;
                } else {
                    LParams.leftMargin = columnGap / 2;
                    LParams.rightMargin = columnGap / 2;
                }
                // The computed width replaces MATCH_PARENT; the height stays WRAP_CONTENT.
                LParams.width = layoutParams.width;
                holder.columns[i].setLayoutParams(LParams);
                onColumnCreated(holder.columns[i]);
            }
            convertView.setTag(holder);
        } else {
            // The holder's column array was sized when this row was created.
            holder = (Holder) convertView.getTag();
        }

        for (int i = 0; i < columnCount; i++) {
            bindColumn(holder.columns[i], position, i);
        }
        return convertView;
    }

    /**
     * 初始化布局的参数
     */
    public void initLayoutParams(View v) {
        layoutParams = new CustomerLayoutParams();
        int columnCount = getColumnCount();
        // Example: width 1080, padding 20 and 20, gap 10, three columns: vGap = 40 + 20 = 60,
        // width = (1080 - 60) / 3 = 340.
        int vGap = v.getPaddingLeft() + v.getPaddingRight() + columnGap * (columnCount - 1);
        layoutParams.width = (DeviceUtils.screenWidth - vGap) / columnCount;
        // With dw 16 and dh 9, MODE_RATIO gives 340 × 9 / 16 = 191; MODE_FIXED makes the column
        // square; other modes store the mode value itself, so -1 and -2 match the MATCH_PARENT and
        // WRAP_CONTENT constants.
        if (layoutMode == MODE_RATIO) {
            layoutParams.height = layoutParams.width * defaultHeight / defaultWidth;
        } else if(layoutMode == MODE_FIXED) {
            layoutParams.height = layoutParams.width;
        } else {
            layoutParams.height = layoutMode;
        }
    }

    /**
     * View布局完成
     */
    public void onColumnCreated(View column) {

    }

    /**
     * 设置按第几行排列
     *
     * @param pos       位置
     * @param columnPos 列排序，从0开始
     */
    public void bindColumn(View column, int pos, int columnPos) {

    }

    /**
     * 设置每行item的间隔
     */
    public void setItemPadding(int padding) {
        // Clamped at 0 and applied only to rows inflated afterwards, where it replaces their left
        // and right padding; 0 keeps the layout's own padding.
        this.padding = Math.max(0, padding);
    }

    /**
     * 设置布局的模式（按照屏幕大小，或者按照指定大小）
     *
     * @param mode     布局模式
     * @param colSpace 列间距
     */
    public void setLayoutMode(int mode, int colSpace) {
        layoutMode = mode;
        columnGap = colSpace;
    }

    /**
     * 设置默认的大小
     *
     * @param dw       默认宽度
     * @param dh       默认高度
     * @param colSpace 列间距
     */
    public void setDefaultSize(int dw, int dh, int colSpace) {
        layoutMode = MODE_RATIO;
        defaultWidth = dw;
        // dw is stored as given and becomes the divisor in initLayoutParams.
        defaultHeight = dh == 0 ? 1 : dh;
        columnGap = colSpace;
    }

    /**
     * 设置每一行的显示id，默认最多支持三列
     */
    public void setItemIds(int[] ids) {
        // This changes getColumnCount, so it must be set before any rows are created.
        itemIds = ids;
    }

    /**
     * 设置模板id
     */
    public void setLayoutId(int singleLineLayoutId) {
        this.layoutId = singleLineLayoutId;
    }

    public class Holder {
        public LinearLayout[] columns;
    }

    public class CustomerLayoutParams {
        public int width; //宽度
        public int height;//高度
    }

    public class CustomerLineParams {
        public int topMargin;
        public int bottomMargin;
        public int leftMargin;
        public int rightMargin;
    }
}
