package com.britenia.zanplayer.widget.lrcview;

/** One timed lyric line. */
public class LrcRow {
    /** Start time in milliseconds. */
    public long time;
    public String content;

    public LrcRow(long time, String content) {
        this.time = time;
        this.content = content;
    }
}
