package com.britenia.zanplayer.api.model;

import java.io.Serializable;

/**
 * One banner slide of GET /plaza/banner. type tells what link holds (a web address or the id of a
 * singer, box or album page).
 */
public class BannerItemModel implements Serializable {

    private int type;
    private String link;
    private String name;
    private String picUrl;

    public int getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return picUrl;
    }
}
