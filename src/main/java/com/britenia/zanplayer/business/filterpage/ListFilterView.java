/*
 * Builds a vertical stack of horizontally scrolling option rows, one per filter category, from
 * JSON fetched for the given show type. requestFilterData downloads the definitions and
 * parseFilterJson groups them into categoryNodes on the handler's thread, with a default "0"
 * option first in each category. refreshTask then rebuilds the rows and reports onFilterLoaded.
 * filterSelectIds holds the selected option id per category; tapping an option updates it,
 * restyles the row and reports the whole map through onFilterChanged. Callers reset with
 * resetFilter, which clears state and refetches, or move the highlight with setFilterSelection
 * once rows exist.
 */
package com.britenia.zanplayer.business.filterpage;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlario.android.R;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.RoofSlideIntercepter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListFilterView extends LinearLayout {

    private LayoutInflater inflater;
    /**
     * Id of the default option each category starts with; tapping the already selected option
     * falls back to it.
     */
    private final String defaultId = "0";
    private Context context;
    /**
     * Chooses the endpoint in requestFilterData and is handed back in onFilterChanged.
     */
    private int columnShowType;

    /**
     * KEY: 筛选条件的分类; Value:该分类下的所有筛选项
     */
    private Map<String, ArrayList<FilterNode>> categoryNodes = new LinkedHashMap<String, ArrayList<FilterNode>>();
    /**
     * Maps each category to its selected option id. The same map object is handed to
     * onFilterChanged and returned by getgetFilterSelectIds, and resetFilter or setFilterSelection
     * can replace it with the caller's map.
     */
    private Map<String, String> filterSelectIds;

    /**
     * 筛选选项，布局的参数;懒加载 ,第一次加载完后，后面都用这个布局参数
     */
    private ViewGroup.LayoutParams itemLayoutParams = null;
    private Handler handler = new Handler();

    /**
     * -1 until a response has been parsed far enough to find the mItems array, then 0; each new
     * response resets it to -1 first.
     */
    public int loadStatus = -1;

    public ListFilterView(Context context) {
        super(context);
        init(context);
    }

    public ListFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListFilterView(Context context, int show) {
        super(context, null);
        init(context);
        columnShowType = show;
        setId(show);
    }

    /**
     * Every constructor runs this after super, so categoryNodes is a fresh LinkedHashMap and rows
     * later appear in the order categories first arrive from the server.
     */
    private void init(Context context) {
        this.setOrientation(VERTICAL);
        this.context = context;
        categoryNodes = new LinkedHashMap<String, ArrayList<FilterNode>>();
        if (filterSelectIds == null) {
            filterSelectIds = new LinkedHashMap<String, String>();
        }
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each option is a plain TextView created in code rather than inflated.
     */
    private TextView getInFlaterTextView() {
        return new TextView(context);
    }

    /**
     * Replaces the rows with one row per non-empty category, in insertion order. Each row is tagged with its
     * category name so findViewWithTag can locate it later.
     */
    private void addCategoryViews() {
        this.removeAllViews();
        if (categoryNodes != null) {
            Iterator<String> it = categoryNodes.keySet().iterator();
            while (it != null && it.hasNext()) {
                String category = it.next();
                ArrayList<FilterNode> options = categoryNodes.get(category);
                if (!Utils.isEmpty(options)) {
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.layout_list_categoryfilter_view, null);
                    ll.setTag(category);
                    this.addView(ll);
                    fillOptions(ll, options, category);
                }
            }
        }
    }

    /**
     * One option: id is the server id as a string and doubles as the option view's tag, name is
     * the shown label, and selected marks it for highlighting when the row is filled.
     */
    static class FilterNode {
        String id = null;
        String name = null;
        boolean selected = false;
    }

    /**
     * Expects a JSON object with an mItems array whose entries have category, id and name; for the
     * "sort" category, name is itself an object holding the label under name. Items are appended
     * to their category's list in arrival order.
     */
    private void parseFilterJson(byte[] bytes) {
        String fullJsonString;
        try {
            fullJsonString = new String(bytes, "UTF-8");
            JSONObject jsonItems = new JSONObject(fullJsonString);
            JSONArray items = jsonItems.getJSONArray("mItems");

            loadStatus = 0;
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = (JSONObject) items.get(i);
                String category = item.getString("category");
                category = Utils.normalizeString(category);
                FilterNode node = new FilterNode();

                // Integer ids become strings so they compare equal to view tags and to stored
                // selections.
                node.id = String.valueOf(item.getInt("id"));

                if (category.equals("sort")) {
                    JSONObject sort = (JSONObject) item.get("name");
                    if (sort != null) {
                        node.name = Utils.normalizeString(sort.getString("name"));
                    }
                } else {
                    node.name = Utils.normalizeString(item.getString("name"));
                }

                // A previously stored selection for this category marks the matching option as
                // selected.
                if (filterSelectIds.containsKey(category) && filterSelectIds.get(category).equals(node.id)) {
                    node.selected = true;
                }
                if (categoryNodes.containsKey(category)) {
                    ArrayList<FilterNode> arr = categoryNodes.get(category);
                    if (arr != null) {
                        arr.add(node);
                    }
                } else {
                    ArrayList<FilterNode> arr = new ArrayList<FilterNode>();
                    categoryNodes.put(category, arr);
                    // First item of a new category: a default option with id "0" is added before
                    // it, labelled 排序 for sort and 全部 otherwise. The category's selection becomes
                    // "0" if none was stored.
                    FilterNode nodeEmpty = new FilterNode();
                    nodeEmpty.id = defaultId;

                    if (category.equals("sort")) {
                        nodeEmpty.name = "排序";
                    } else {
                        nodeEmpty.name = "全部";
                    }

                    if (filterSelectIds.containsKey(category) && filterSelectIds.get(category).equals(defaultId)) {
                        nodeEmpty.selected = true;
                    } else {
                        nodeEmpty.selected = false;
                    }

                    nodeEmpty.selected = true;
                    arr.add(nodeEmpty);

                    if (!filterSelectIds.containsKey(category)) {
                        filterSelectIds.put(category, defaultId);
                    }

                    arr.add(node);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * \brief 对所有选中子项找到它，并把父容器滚动到它所在的位置
     */
    public void scrollToSelected() {
        // For each category with a stored id, finds its row by category tag and the option by id
        // tag, then scrolls the option into view; categories without a row are skipped.
        if (filterSelectIds != null) {
            Iterator<String> it = filterSelectIds.keySet().iterator();
            while (it != null && it.hasNext()) {
                String filterItem = it.next();
                String key = filterSelectIds.get(filterItem);
                LinearLayout par = (LinearLayout) this.findViewWithTag(filterItem);
                if (!TextUtils.isEmpty(key) && par != null) {
                    LinearLayout layoutDetail = (LinearLayout) par.findViewById(R.id.detail_Layout);
                    HorizontalScrollView hScrollView = (HorizontalScrollView) par
                            .findViewById(R.id.horizontal_scroll_view);
                    TextView tv = (TextView) layoutDetail.findViewWithTag(key);
                    scrollToView(hScrollView, tv);
                }
            }
        }
    }

    /**
     * Posted so the scroll runs after pending layout, when getLeft and getWidth are current. temp
     * is the option's left edge relative to the visible start; at or before the start, the row
     * scrolls left by that offset plus one option width. Otherwise, if the right edge passes the
     * visible end, it scrolls right by the overshoot plus one width. Example: left 500, scrollX
     * 100, width 80 and row width 400 give 400, then 400+80-400=80, so scrollBy(160).
     */
    private void scrollToView(final HorizontalScrollView hsv, final View v) {
        post(new Runnable() {
            @Override
            public void run() {
                if (v != null) {
                    int temp = v.getLeft() - hsv.getScrollX();
                    if (temp <= 0) {
                        hsv.scrollBy(temp - v.getWidth(), 0);
                    } else {
                        temp = temp + v.getWidth() - hsv.getWidth();
                        if (temp >= 0) {
                            hsv.scrollBy(temp + v.getWidth(), 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * \brief 把筛选器的某一类别下的具体筛选项放在筛选器布局中
     *
     * @param ll                :所有的筛选项的根布局的容器，这个布局，通过inflate 筛选项的主布局生成;
     * @param options:这一类别下的所有筛选选项
     * @param filterKey: : 用于存储筛选项中被选中的子项，KEY该分类下的所有筛选项;Value：设定为用户被选中的子项
     */
    private void fillOptions(final LinearLayout ll, ArrayList<FilterNode> options, final String filterKey) {
        // The row layout must contain detail_Layout and horizontal_scroll_view; old option views
        // are removed first so that refilling does not duplicate them.
        final LinearLayout layout = (LinearLayout) ll.findViewById(R.id.detail_Layout);
        final HorizontalScrollView hScrollView = (HorizontalScrollView) ll.findViewById(R.id.horizontal_scroll_view);
        layout.removeAllViews();
        if (options == null) {
            return;
        }

        /**
         * 遍历每个选项，填充进每一行
         */
        for (FilterNode node : options) {
            final TextView tv = getInFlaterTextView();
            tv.setText("   " + node.name + "   ");
            tv.setGravity(Gravity.CENTER);

            // A selected node becomes the recorded selection for its category, and a view already
            // added to this row with the previously stored id is reverted to the plain style.
            if (node.selected) {
                if (filterSelectIds != null) {
                    String selectId = filterSelectIds.get(filterKey);
                    if (selectId != null && !selectId.equals(node.id)) {
                        if (layout.findViewWithTag(selectId) != null) {
                            TextView tempSelectComponent = (TextView) layout.findViewWithTag(selectId);
                            tempSelectComponent.setBackgroundResource(R.drawable.comm_btn_transparent);
                            tempSelectComponent.setTextColor(getResources().getColor(R.color.black));
                        }
                    }
                    filterSelectIds.put(filterKey, node.id);
                }
                tv.setBackgroundResource(R.drawable.radio_category_f);
                tv.setTextColor(getResources().getColor(R.color.white));
            } else {
                tv.setBackgroundResource(R.drawable.comm_btn_transparent);
                tv.setTextColor(getResources().getColor(R.color.black));
            }

            // The tag is the node id; click handling, scrolling and restyling all look options up
            // by it.
            tv.setTag(node.id);
            tv.setOnClickListener(new OnClickListener() {

                // With filterId as the stored selection: tapping another option selects it and
                // reverts the old one. Tapping the selected non-default option selects the default
                // instead, so stored "3" plus a tap on "3" highlights "0" and reverts "3". Tapping
                // the selected default keeps it highlighted and reverts nothing, and nothing is
                // reverted if the stored id has no view in the row. Every tap ends with
                // onFilterChanged carrying the whole map.
                @Override
                public void onClick(View v) {

                    // 未设置tag的视图不处理
                    if (tv.getTag() == null) {
                        return;
                    }
                    String id = (String) tv.getTag();

                    String filterId = filterSelectIds.get(filterKey);

                    TextView defaultSelectComponent = null;
                    TextView originSelectComponent;
                    if (filterId != null && layout.findViewWithTag(filterId) != null) {
                        originSelectComponent = (TextView) layout.findViewWithTag(filterId);
                        if (originSelectComponent == null) {
                            return;
                        }
                        // 再次点击已选中的项时，恢复为默认项
                        if (filterId.equals(id)) {
                            if (!defaultId.equals(id)) {
                                defaultSelectComponent = (TextView) layout.findViewWithTag(defaultId);
                                id = defaultId;
                            } else {
                                originSelectComponent = null;
                            }
                        }
                    } else {
                        originSelectComponent = null;
                    }

                    // Stored before restyling so the map sent below already holds the new choice.
                    filterSelectIds.put(filterKey, id);

                    if (defaultSelectComponent == null) {
                        tv.setBackgroundResource(R.drawable.radio_category_f);
                        tv.setTextColor(getResources().getColor(R.color.white));
                        scrollToView(hScrollView, tv);
                    } else {
                        defaultSelectComponent.setBackgroundResource(R.drawable.radio_category_f);
                        defaultSelectComponent.setTextColor(getResources().getColor(R.color.white));
                        scrollToView(hScrollView, defaultSelectComponent);
                    }

                    if (originSelectComponent != null) {
                        originSelectComponent.setTextColor(getResources().getColor(R.color.black));
                        originSelectComponent.setBackgroundResource(R.drawable.comm_btn_transparent);
                    }

                    if (filterViewClickListener != null) {
                        filterViewClickListener.onFilterChanged(columnShowType, filterSelectIds);
                    }

                }
            });

            // One LayoutParams, wrap-content wide and 30dp high, is created on first use and
            // shared by every option view in every row.
            if (itemLayoutParams == null) {
                int itemHeight = AppUtils.dpToPxFromContext(context, 30.0F);
                itemLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight);
            }
            layout.addView(tv, itemLayoutParams);
        }
    }

    /********************************************************************
     * 不重新填充标签，而是只更新已有标签的颜色
     ********************************************************************/
    private void updateOptionStyles(final LinearLayout ll, ArrayList<FilterNode> options, final String filterKey) {

        // Only recolors views that already exist: the option whose id equals the stored selection
        // gets the selected style and all others the plain one. Nothing is rebuilt, and ids
        // without a matching view are skipped.
        final LinearLayout layout = (LinearLayout) ll.findViewById(R.id.detail_Layout);
        final HorizontalScrollView hScrollView = (HorizontalScrollView) ll.findViewById(R.id.horizontal_scroll_view);

        if (layout == null || Utils.isEmpty(options) || TextUtils.isEmpty(filterKey)) {
            return;
        }

        String filterId = filterSelectIds.get(filterKey);

        for (int i = 0; i < options.size(); i++) {
            FilterNode node = options.get(i);
            if (TextUtils.isEmpty(node.id) || layout.findViewWithTag(node.id) == null) {
                continue;
            } else {
                TextView tv = (TextView) layout.findViewWithTag(node.id);
                if (node.id.equals(filterId)) {
                    tv.setBackgroundResource(R.drawable.radio_category_f);
                    tv.setTextColor(getResources().getColor(R.color.white));
                } else {
                    tv.setBackgroundResource(R.drawable.comm_btn_transparent);
                    tv.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }
    }

    public void requestFilterData() {
        // 客户端请求协议
        String url = "";
        // The show type picks the filter endpoint: 1 album, 2 song, 3 artist, 4 box, 5 tab, 6
        // video.
        if (columnShowType == 3) {
            url = "https://" + Urls.apiHost + "/artist/getfilter";
        } else if (columnShowType == 1) {
            url = "https://" + Urls.apiHost + "/album/getfilter";
        } else if (columnShowType == 2) {
            url = "https://" + Urls.apiHost + "/song/getfilter";
        } else if (columnShowType == 5) {
            url = "https://" + Urls.apiHost + "/tab/getfilter";
        } else if (columnShowType == 6) {
            url = "https://" + Urls.apiHost + "/video/getfilter";
        } else if (columnShowType == 4) {
            url = "https://" + Urls.apiHost + "/box/getfilter";
        }

        AsyncHttpGet getUrl = new AsyncHttpGet(url);
        // The response body is collected as raw bytes and decoded as UTF-8 later in
        // parseFilterJson.
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(getUrl, new AsyncHttpClient.DownloadCallback() {

            @Override
            public void onCompleted(Exception arg0, AsyncHttpResponse arg1, ByteBufferList data) {
                // Reset before parsing so that a missing or empty body reports -1. Even then
                // refreshTask runs, rebuilding rows from whatever categoryNodes holds and
                // notifying the listener.
                loadStatus = -1;
                if (data == null) {
                    handler.post(refreshTask);
                    return;
                }

                final byte[] bytes = data.getAllByteArray();

                // 通过报文解析筛选结果
                if (bytes == null || bytes.length == 0) {
                    handler.post(refreshTask);
                    return;
                }

                try {
                    // handler belongs to the thread that created this view, so parsing and rows
                    // happen there rather than on the HTTP callback thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            parseFilterJson(bytes);
                            refreshTask.run();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Run through handler on every path here: it rebuilds all rows from categoryNodes first and
     * then reports loadStatus, so the listener sees the rows already in place.
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            // 填充筛选器
            addCategoryViews();

            if (filterViewClickListener != null) {
                filterViewClickListener.onFilterLoaded(loadStatus);
            }
        }
    };

    public interface FilterViewClickListener {
        //筛选器控件的监听对象
        public void onFilterLoaded(int loadStatus);

        public void onFilterChanged(int columnShowType, Map<String, String> filterMap);
    }

    public FilterViewClickListener filterViewClickListener;

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setFilterViewClickListener(FilterViewClickListener mClickListener) {
        this.filterViewClickListener = mClickListener;
    }

    /**
     * \brief 获取被选中的筛选信息,在筛选条件中，排除了文字为空的选项
     */
    public Map<String, String> getFilterSelectInfo() {
        // Maps each category to the trimmed label of its selected option, which removes the
        // padding fillOptions adds. Categories without a row, without a matching view, or with
        // blank text are omitted; null is returned only when the selection map is null.
        if (filterSelectIds == null) {
            return null;
        } else {
            Map<String, String> retVal = new LinkedHashMap<String, String>();
            Iterator<String> it = filterSelectIds.keySet().iterator();
            while (it != null && it.hasNext()) {
                String filterItem = it.next();
                LinearLayout par = (LinearLayout) this.findViewWithTag(filterItem);
                if (par != null) {
                    LinearLayout layoutDetail = (LinearLayout) par.findViewById(R.id.detail_Layout);
                    TextView tv = (TextView) layoutDetail.findViewWithTag(filterSelectIds.get(filterItem));
                    if (tv != null) {
                        String text = tv.getText().toString().trim();
                        if (!TextUtils.isEmpty(text)) {
                            retVal.put(filterItem, text);
                        }
                    }
                }
            }
            return retVal;
        }
    }

    /**
     * Returns the live selection map, not a copy.
     */
    public Map<String, String> getgetFilterSelectIds() {
        return filterSelectIds;
    }

    /**
     * Clears the current selection and, when the caller's map is non-empty, adopts that map object
     * itself as the selection. It then drops all parsed categories and refetches; the rows stay as
     * they are until the response arrives and refreshTask rebuilds them.
     */
    void resetFilter(final Map<String, String> initFocusValueMap)
    {
        filterSelectIds.clear();
        if (!Utils.isEmpty(initFocusValueMap)) {
            filterSelectIds = initFocusValueMap;
        }
        categoryNodes.clear();
        requestFilterData();
    }

    /**
     * A null or empty map changes nothing; otherwise it becomes the selection. With bReMember
     * true, existing rows are only recolored; with false, each node's selected flag is recomputed
     * from the default id and the chosen id, and the row is shown and refilled.
     */
    public void setFilterSelection(final Map<String, String> focusValueMap, final boolean bReMember) {
        if (!Utils.isEmpty(focusValueMap)) {
            filterSelectIds = focusValueMap;
            if (categoryNodes != null) {
                Iterator<String> it = categoryNodes.keySet().iterator();
                while (it != null && it.hasNext()) {
                    String category = it.next();
                    ArrayList<FilterNode> options = categoryNodes.get(category); //得到已有选项
                    LinearLayout ll = (LinearLayout) this.findViewWithTag(category);
                    if (!Utils.isEmpty(options)) {
                        if (ll != null) {
                            if (bReMember) {
                                updateOptionStyles(ll, options, category);
                            } else {
                                String selectedId = filterSelectIds.get(category);
                                for (FilterNode node : options) {
                                    node.selected = defaultId.equals(node.id) || node.id.equals(selectedId);
                                }
                                ll.setVisibility(View.VISIBLE);
                                fillOptions(ll, options, category);
                            }

                        }
                    } else {
                        this.removeViewInLayout(ll);
                    }
                }
            }
        }
    }

    /**
     * 屏蔽外层滑动，解决滑动冲突问题
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Masking strips the pointer index so that actions compare by type only. DOWN switches
        // RoofSlideIntercepter on, UP or CANCEL switches it off, and whether to intercept is left
        // to the superclass.
        int action = ev.getAction();
        int act = action & MotionEvent.ACTION_MASK;


        switch (act) {
            case MotionEvent.ACTION_DOWN:
                //屏蔽外层滑动
                RoofSlideIntercepter.enable();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                RoofSlideIntercepter.disable();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 屏蔽外层滑动，解决冲突问题
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes the event only when the first pointer has id 0, which keeps the gesture in this
        // view; on UP, CANCEL or POINTER_UP it switches RoofSlideIntercepter off.
        int action = ev.getAction();
        int mActivePointerId = ev.getPointerId(0);
        if (mActivePointerId == 0) {
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    //恢复外层滑动功能
                    RoofSlideIntercepter.disable();
                    break;
                default:
                    break;
            }
            return true;
        } else {
            return false;
        }
    }
}
