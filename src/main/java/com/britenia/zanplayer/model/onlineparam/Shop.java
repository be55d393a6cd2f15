package com.britenia.zanplayer.model.onlineparam;

// 商城信息
public class Shop {
    /**
     * Java defaults this to false, so unset means disabled.
     */
    public boolean enabled; // 是否启用
    public String name; // 名称
    public String imageUrl; // 图标URL
    public String description; // 描述
    public String url; // 商城链接

}
