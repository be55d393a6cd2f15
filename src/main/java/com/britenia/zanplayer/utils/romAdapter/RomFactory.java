/*
 * Chooses a ROM adapter by reading an Android system property through the getprop command. Only a
 * non-empty MIUI version name yields one (MIUIRom); every other case returns null, so callers must
 * handle null.
 */
package com.britenia.zanplayer.utils.romAdapter;

import com.britenia.zanplayer.utils.log.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RomFactory {
    public static final String MIUI_VERSION_PROP = "ro.miui.ui.version.name";

    public static IRom createRom() {
        String miuiVersionStr = null;
        if (null != (miuiVersionStr = getSystemProperty(MIUI_VERSION_PROP)) && miuiVersionStr.length() > 0) {
            return new MIUIRom(miuiVersionStr);
        }
        return null;
    }

    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Only the first output line is read; readLine gives null for empty output, and any
            // exec or read failure is logged and returns null.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (Exception ex) {
            LogUtil.logException(ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }
        }
        return line;
    }
}
