/*
 * A holder whose only state is the list of banner slides, read through getItems.
 */
package com.britenia.zanplayer.api.model;

import java.util.List;

/**
 * Reply of GET /plaza/banner.
 */
public class BannerListModel {

    private List<BannerItemModel> items;

    public List<BannerItemModel> getItems() {
        return items;
    }
}
