/*
 * Plain holder for server host strings filled through Gson field mapping, plus a factory for the
 * Intent announcing that they changed.
 */
package com.britenia.zanplayer.model.onlineparam;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

public class Host {
    public static final String HOST_UPDATED_ACTION = "ONLINE_PARMA_HOST_UPDATED";

    public String downloadHost;
    public String imageHost;
    public String playHost;
    /**
     * The JSON key "static" is a Java keyword, so it is mapped onto staticHost.
     */
    @SerializedName("static")
    public String staticHost;
    public String apiHost;
    public String wapHost;

    public static Intent createHostUpdatedIntent() {
        Intent intent = new Intent(HOST_UPDATED_ACTION);
        return intent;
    }

}
