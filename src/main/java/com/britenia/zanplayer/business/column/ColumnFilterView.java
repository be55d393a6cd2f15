/*
 * A filter bar for a column page, with a search row and three filter buttons whose behaviour
 * depends on a show type. The constructors inflate nothing. init inflates the layout into this
 * view, wires the click handlers and, by show type, sets two preset query strings and button
 * labels. Clicks report back through IFragmentPageCallback: the search row calls onItemUpdated
 * with a code picked from the show type, and the filter buttons call onTitleUpdated with the show
 * type and a query.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evlario.android.R;
import com.britenia.zanplayer.IEntity;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.main.MainActivity;

public class ColumnFilterView extends FrameLayout implements IColumnTemplate, IEntity {
    public static final String TAG = "ColumnTemplateView";

    // 显示类型
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CLASSIC_POP = 1;
    public static final int TYPE_LANGUAGE = 2;
    public static final int TYPE_REGION = 3;

    /**
     * Has no case in init, so it leaves both hot queries empty and the button labels as the layout
     * defines them.
     */
    public static final int TYPE_GENERIC = 4;

    /**
     * Set only when init receives a MainActivity; otherwise it stays null.
     */
    private Context context = null;
    private IFragmentPageCallback callback = null;

    private View searchButtonRow = null;               // 顶部的搜索按钮
    private Button hotFilterButton1 = null;            // 热点一
    private Button hotFilterButton2 = null;            // 热点二
    private Button allFilterButton = null;             // 通用

    /**
     * Filled in init by show type; it stays empty for types without a case, so those buttons send
     * an empty query.
     */
    private String hotFilterQuery1 = "";            // 热点一查询
    private String hotFilterQuery2 = "";            // 热点二查询
    private int showType = TYPE_NONE;                 // 显示类型

    public ColumnFilterView(Context context) {
        super(context);
    }

    public ColumnFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColumnFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing for this template.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void initWithUrl(final Context appContext, IFragmentPageCallback callback, int position, final int showType, final String query) {
        // Forwards every argument but the query, which this template does not use.
        init(appContext, callback, position, showType);
    }

    @Override
    public void init(final Context appContext, IFragmentPageCallback callback, int position, final int showType) {
        // The parameters showType and callback shadow the fields, so the click handlers below name
        // the fields through ColumnFilterView.this and read them at click time.
        this.showType = showType;
        this.callback = callback;
        if (appContext instanceof MainActivity) {
            this.context = (MainActivity) appContext;
        }

        // 初始化View
        LayoutInflater.from(appContext).inflate(R.layout.view_column_filter, this);
        searchButtonRow = this.findViewById(R.id.button_search);
        searchButtonRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ColumnFilterView.this.callback != null) {
                    // Classic-pop sends code 2 and region sends 3. Every other type, including
                    // language, sends 1. Each call passes an empty string.
                    switch (ColumnFilterView.this.showType) {
                        case TYPE_CLASSIC_POP:
                            ColumnFilterView.this.callback.onItemUpdated(2, "");
                            break;
                        case TYPE_REGION:
                            ColumnFilterView.this.callback.onItemUpdated(3, "");
                            break;
                        default:
                            ColumnFilterView.this.callback.onItemUpdated(1, "");
                            break;
                    }
                }
            }
        });

        // 查询分类
        hotFilterButton1 = (Button) this.findViewById(R.id.button_hotfilter1);
        hotFilterButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ColumnFilterView.this.callback != null) {
                    // Reports the current show type with the first preset query, for example
                    // "type=0&lang=0&genre=402&initial=0&sort=0" for TYPE_CLASSIC_POP.
                    ColumnFilterView.this.callback.onTitleUpdated(ColumnFilterView.this.showType, hotFilterQuery1);
                }
            }
        });

        hotFilterButton2 = (Button) this.findViewById(R.id.button_hotfilter2);
        hotFilterButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ColumnFilterView.this.callback != null) {
                    ColumnFilterView.this.callback.onTitleUpdated(ColumnFilterView.this.showType, hotFilterQuery2);
                }
            }
        });

        allFilterButton = (Button) findViewById(R.id.button_allfilter);
        allFilterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ColumnFilterView.this.callback != null) {
                    // Always sends an empty query together with the current show type.
                    ColumnFilterView.this.callback.onTitleUpdated(ColumnFilterView.this.showType, "");
                }
            }
        });

        // 设置热点筛选
        switch (showType) {
            // Each case pairs a button label with a query string, so the text and the stored query
            // must be changed together.
            case TYPE_CLASSIC_POP:
                hotFilterQuery1 = "type=0&lang=0&genre=402&initial=0&sort=0";
                hotFilterButton1.setText("古典");

                hotFilterQuery2 = "type=0&lang=0&genre=404&initial=0&sort=0";
                hotFilterButton2.setText("流行");
                break;

            case TYPE_LANGUAGE:
                hotFilterQuery1 = "sort=0&genre=0&initial=0&type=0&tempo=0&lang=301";
                hotFilterButton1.setText("国语");

                hotFilterQuery2 = "sort=1&genre=0&initial=0&type=0&tempo=0&lang=0";
                hotFilterButton2.setText("人气");
                break;

            case TYPE_REGION:
                hotFilterQuery1 = "sort=0&area=101&gender=0&initial=0&type=0";
                hotFilterButton1.setText("内地");

                hotFilterQuery2 = "sort=0&area=102&gender=0&initial=0&type=0";
                hotFilterButton2.setText("港台");
                break;

            // The literal 6 has no named constant in this class but gets its own pair of type
            // queries and labels.
            case 6:
                hotFilterQuery1 = "sort=0&type=1703";
                hotFilterButton1.setText("MV");

                hotFilterQuery2 = "sort=0&type=1701";
                hotFilterButton2.setText("投影");
                break;

            // With no type, all three filter buttons are hidden while the search row stays visible
            // and still sends code 1.
            case TYPE_NONE:
                hotFilterButton1.setVisibility(GONE);
                hotFilterButton2.setVisibility(GONE);
                allFilterButton.setVisibility(GONE);
                break;

            // TYPE_GENERIC and unknown values change nothing here, keeping the layout's labels and
            // the empty queries.
            default:
                break;
        }
    }
}
