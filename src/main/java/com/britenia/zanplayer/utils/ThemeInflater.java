package com.britenia.zanplayer.utils;

import android.content.Context;

import com.britenia.zanplayer.base.ZanplayerApplication;

public class ThemeInflater {

    /** Context whose theme supplies theme attributes: the application's; null before it starts. */
    public static Context getThemeContext() {
        return ZanplayerApplication.getAppContext();
    }
}
