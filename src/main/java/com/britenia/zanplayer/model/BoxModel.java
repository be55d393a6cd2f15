/*
 * Serializable box record from the server with its name, cover, intro and song list, plus the
 * inherited error code.
 */
package com.britenia.zanplayer.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BoxModel extends BaseModel implements Serializable {

    // 播单ID
    public int boxId;
    // 播单名
    public String boxName;
    // 封面图片
    public String boxCover;
    // 播单简介
    public String boxIntro;
    //播放单歌曲数量
    public int songNum;
    public ArrayList<SongModel> songList;
    public String boxHits;
    public boolean boxStatus;
}
