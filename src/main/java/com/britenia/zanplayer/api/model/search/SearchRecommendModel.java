package com.britenia.zanplayer.api.model.search;

import java.util.List;

/**
 * Reply of GET /search/recommendkeywords. The field keeps its m prefix, as in SongInfoModel.
 */
public class SearchRecommendModel<T> {

    private List<T> mItems;

    public List<T> getMItems() {
        return mItems;
    }
}
