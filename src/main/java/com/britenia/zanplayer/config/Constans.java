package com.britenia.zanplayer.config;

public class Constans {

    public static String serviceCodeSuccess = "22000";
    /**
     * Same value, "22003", as serviceCodeAlreadyTaken, so a comparison against either one matches
     * both. These fields are not final and can be reassigned.
     */
    public static String serviceCodeAlreadyInBox = "22003";
    public static String serviceCodeWrongCredential = "22001";
    public static String serviceCodeSendFailed = "22002";


    public static String serviceCodeAlreadyTaken = "22003";
    public static String serviceCodeFormatError = "22004";
    public static String serviceCodePhoneNotRegistered = "22005";

    public static String serviceCodeBoxFull = "22010";

    /**
     * The request codes 101 to 103 are distinct so that results can be told apart.
     */
    public static final int REQUEST_CODE_CAMERA = 101;

    public static final int REQUEST_CODE_GALLERY = 102;

    public static final int REQUEST_CODE_GALLERY_PERMISSION = 103;

    public static final int TIMEOUT_SECONDS = 60;

}
