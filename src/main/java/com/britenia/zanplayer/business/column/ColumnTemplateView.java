package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.widget.LinearLayout;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.request.ColumnInfoRequest;
import com.britenia.zanplayer.config.AppConfig;

/**
 * One column of a main page: its items come from column/info and fill a ShowsModuleView grid
 * whose shape depends on the show type (1 album, 2 song, 3 singer, 4 box, 5 tab, 6 video).
 */
public class ColumnTemplateView extends LinearLayout implements IColumnTemplate {
    // rows and columns of the grid per show type
    private static final int[][] GRID = {{1, 3}, {2, 3}, {3, 1}, {1, 4}, {2, 3}, {2, 4}, {2, 2}};
    private static final int LIMIT = 30;

    private ShowsModuleView moduleView;
    private ColumnInfoRequest request;
    private String url;
    private int showType;
    private boolean changeDate = false;

    public ColumnTemplateView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** true: the items are shuffled before binding, so the column shows another pick each load. */
    public void setChangeDate(boolean changeDate) {
        this.changeDate = changeDate;
    }

    @Override
    public void init(Context context, IFragmentPageCallback callback, int position, int showType) {
        initWithUrl(context, callback, position, showType, Urls.baseUrl + "/column/info?column_id=" + position
                + "&show_type=" + showType + "&offset=0&limit=" + LIMIT);
    }

    @Override
    public void initWithUrl(Context context, IFragmentPageCallback callback, int position, int showType, String query) {
        this.showType = showType;
        this.url = query;
        int[] grid = GRID[showType >= 0 && showType < GRID.length ? showType : 0];
        moduleView = new ShowsModuleView(context);
        moduleView.setContentHorizontalPadding(AppConfig.densityPadding * 2);
        moduleView.buildGrid(context, callback, showType, grid[0], grid[1]);
        addView(moduleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        request = new ColumnInfoRequest(context);
        request.setRequestListener(nodes -> moduleView.bindShows(nodes, changeDate));
        refresh();
    }

    @Override
    public void refresh() {
        if (request != null) {
            request.requestColumn(showType, url);
        }
    }
}
