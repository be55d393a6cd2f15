/*
 * Holds one process-wide on/off flag that any code can set with enable or disable and read with
 * isIntercepting.
 */
package com.britenia.zanplayer.view;

public class RoofSlideIntercepter {
    private static boolean intercepting;

    public static void enable(){
        intercepting = true;
    }
    public static void disable(){
        intercepting = false;
    }
    public static boolean isIntercepting(){
        return intercepting;
    }
}
