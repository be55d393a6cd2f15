package com.britenia.zanplayer.api.model.search;

/**
 * One suggested keyword of the song search.
 */
public class SearchSongRecommendItemModel {

    private String title;

    public String getTitle() {
        return title;
    }
}
