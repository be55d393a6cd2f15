/*
 * Holds the server's error code, which the profile screens compare against Constans codes.
 */
package com.britenia.zanplayer.model;

public class BaseModel {
    public String mErrorCode;
}
