/*
 * Song record from the server with artist, album and a list of boxes. GenSongModel builds a
 * partial record from a player task.
 */
package com.britenia.zanplayer.model;

import android.text.TextUtils;

import com.britenia.zanplayer.business.player.PlayerTask;

import java.io.Serializable;
import java.util.List;

public class SongModel extends BaseModel implements Serializable {

    public int artistId;
    public String artistName;
    public String artistCover;//艺人图片

    public int songId;
    public String songName;
    public String albumName;
    public String issueDate;
    public int albumId;

    public String albumCover;
    public String singer;

    public List<BoxModel> boxes;

    /**
     * Copies the song name, album cover, singer name and both ids from the task, and other fields
     * keep their defaults. An empty id becomes 0, so an mSongId of "" gives songId 0. A null task
     * gives null.
     */
    public static SongModel GenSongModel(PlayerTask task){
        if (task == null){
            return null;
        }
        try {
            SongModel songModel = new SongModel();
            songModel.songName = task.mSongName;
            songModel.albumCover = task.mAlbumUrl;
            songModel.artistName = task.mSingerName;
            songModel.songId     = TextUtils.isEmpty(task.mSongId) ? 0 : Integer.valueOf(task.mSongId);
            songModel.artistId   = TextUtils.isEmpty(task.mSingerId) ? 0 : Integer.valueOf(task.mSingerId);
            return songModel;

        }catch (Exception e){
            // non-numeric ids yield no model
        }
        return null;
    }

}
