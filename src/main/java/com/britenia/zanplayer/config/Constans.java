package com.britenia.zanplayer.config;

public class Constans {

    public static String serviceCodeOne = "22000";
    /**
     * Same value, "22003", as serviceCodeFive, so a comparison against either one matches both.
     * These fields are not final and can be reassigned.
     */
    public static String serviceCodeTwo = "22003";
    public static String serviceCodeThree = "22001";
    public static String serviceCodeFour = "22002";


    public static String serviceCodeFive = "22003";
    public static String serviceCodeSix = "22004";
    public static String serviceCodeSeven = "22005";

    public static String serviceCodeEight = "22010";

    /**
     * The request codes 101 to 103 are distinct so that results can be told apart.
     */
    public static final int REQUEST_CODE_ONE = 101;

    public static final int REQUEST_CODE_TWO = 102;

    public static final int REQUEST_CODE_THREE = 103;

    public static final int TIMEOUT_SECONDS = 60;

}
