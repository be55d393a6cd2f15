package com.britenia.zanplayer.component.net;

/** Kind of network connection. */
public enum APN {
    NO_NETWORK, WIFI, MOBILE, OTHER
}
