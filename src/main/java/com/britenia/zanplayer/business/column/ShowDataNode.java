package com.britenia.zanplayer.business.column;

import java.util.ArrayList;

/**
 * One item of any list or detail page (song, album, singer, box, sheet, video, radio, user info),
 * one field for each value. Ids travel as strings.
 */
public class ShowDataNode {

    public String title;
    public String description, detailText, publishTime, hits, coverUrl, imageUrl;
    public String songId, songName, songFeat, lyricText, playUrl;
    public String albumId, albumName, albumType, albumLang, albumGenre, cdUrl;
    public String singerId, singerName, singerImageUrl, followerCount;
    public String boxId, boxName, boxAddTime, songCount;
    public String sheetId, sheetName, tags, songbook;
    public String videoId, videoTitle, videoImageUrl, videoDuration, courseId;
    public String radioId, radioName, radioImage;
    public String avatarUrl, userName, email, phone;
    public String subtitle, gridSubtitle, thirdTitle, iconUrl;
    public int songsTotal, albumsTotal, videosTotal, artistVideosTotal, favCount, noDownload, boxSongCount;
    public int itemType, radioCid, favArtistCount, fansCount, boxCount;
    public boolean sustainEnabled, favorite, isPublic, boxStatus, wechatBound;
    public ArrayList<ShowDataNode> childNodes;
}
