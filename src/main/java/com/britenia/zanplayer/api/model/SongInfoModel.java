/*
 * Holds one song's details as private fields with plain getters and setters: album title, author,
 * hits, lyric link, download flag, picture links, ids, text, title and a list of file entries,
 * each a nested MSongUrlsModel with bitrate, extension, size and links. Nothing is validated;
 * setters store whatever they are given and getters return it unchanged.
 */
package com.britenia.zanplayer.api.model;

import java.io.Serializable;
import java.util.List;

public class SongInfoModel implements Serializable {

    /**
     * 专辑标题
     */
    private String mAlbumTitle;
    /**
     * 作者/歌名
     */
    private String mAuthor;
    /**
     * Kept as a String, unlike the int ids, so callers must parse it themselves if they need a
     * number.
     */
    private String mHits;
    /**
     * 歌词链接
     */
    private String mLrcLink;
    /**
     * 是否可下载
     */
    private int mNoDown;
    /**
     * 大图片连接
     */
    private String mPicBig;
    /**
     * 小图片连接
     */
    private String mPicSmall;

    /**
     * 歌曲id
     */
    private int mSongId;
    /**
     * 歌曲url
     */
    private List<MSongUrlsModel> mSongUrls;
    /**
     * 介绍
     */
    private String mText;
    /**
     * 小标题
     */
    private String mTitle;
    /**
     * 视频id
     */
    private String mvideoId;

    public String getMAlbumTitle() {
        return mAlbumTitle;
    }

    public String getMAuthor() {
        return mAuthor;
    }

    public String getMHits() {
        return mHits;
    }

    public String getMLrcLink() {
        return mLrcLink;
    }

    /**
     * Returns 0 when never set, since int fields default to 0.
     */
    public int getMNoDown() {
        return mNoDown;
    }

    public String getMPicBig() {
        return mPicBig;
    }

    public String getMPicSmall() {
        return mPicSmall;
    }

    /**
     * Also 0 when unset, whereas mvideoId is a String and is null when unset.
     */
    public int getMSongId() {
        return mSongId;
    }

    /**
     * Returns the stored list itself, not a copy, so callers that modify it change this model;
     * null until setMSongUrls is called.
     */
    public List<MSongUrlsModel> getMSongUrls() {
        return mSongUrls;
    }

    public String getMText() {
        return mText;
    }

    public String getMTitle() {
        return mTitle;
    }

    public String getMvideoId() {
        return mvideoId;
    }

    public void setMAlbumTitle(String mAlbumTitle) {
        this.mAlbumTitle = mAlbumTitle;
    }

    public void setMAuthor(String mAuthor) {
        this.mAuthor = mAuthor;
    }

    public void setMHits(String mHits) {
        this.mHits = mHits;
    }

    public void setMLrcLink(String mLrcLink) {
        this.mLrcLink = mLrcLink;
    }

    public void setMNoDown(int mNoDown) {
        this.mNoDown = mNoDown;
    }

    public void setMPicBig(String mPicBig) {
        this.mPicBig = mPicBig;
    }

    public void setMPicSmall(String mPicSmall) {
        this.mPicSmall = mPicSmall;
    }

    public void setMSongId(int mSongId) {
        this.mSongId = mSongId;
    }

    /**
     * Stores the caller's list reference without copying.
     */
    public void setMSongUrls(List<MSongUrlsModel> mSongUrls) {
        this.mSongUrls = mSongUrls;
    }

    public void setMText(String mText) {
        this.mText = mText;
    }

    public void setMTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setMvideoId(String mvideoId) {
        this.mvideoId = mvideoId;
    }

    /**
     * One file entry; fileSize is an int, so sizes above Integer.MAX_VALUE (about 2 GB) cannot be
     * stored.
     */
    public static class MSongUrlsModel {

        private String fileBitrate;
        private String fileExt;
        private String auditionUrl;
        private int fileSize;
        private String fileLink;

        /**
         * fileBitrate and fileExt are text, so a bitrate comes back as whatever string was set,
         * not a number.
         */
        public String getFileBitrate() {
            return fileBitrate;
        }

        public String getFileExt() {
            return fileExt;
        }

        public String getFileLink() {
            return fileLink;
        }

        public int getFileSize() {
            return fileSize;
        }

        public String getAuditionUrl() {
            return auditionUrl;
        }

        public void setFileBitrate(String fileBitrate) {
            this.fileBitrate = fileBitrate;
        }

        public void setFileExt(String fileExt) {
            this.fileExt = fileExt;
        }

        public void setFileLink(String fileLink) {
            this.fileLink = fileLink;
        }

        public void setFileSize(int fileSize) {
            this.fileSize = fileSize;
        }

        public void setAuditionUrl(String auditionUrl) {
            this.auditionUrl = auditionUrl;
        }
    }
}
