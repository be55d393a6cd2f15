/*
 * Plain data holder pairing a Host with app update details: APK url and checksum, several version
 * strings, a launch prompt flag and a description.
 */
package com.britenia.zanplayer.model.onlineparam;

public class OnlineParameter {

    public Host host;
    // app 是否需要更新
    public String apkurl;
    public String tipversion;
    public String manualversion;
    public String apkMd5;
    public Boolean showUpdateOnLaunch;
    public String suggestversion;
    public String description;

}
