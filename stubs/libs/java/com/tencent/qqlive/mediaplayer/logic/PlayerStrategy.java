// Stand-in for the Tencent TVK media player SDK (com.tencent.qqlive.mediaplayer.logic): the stand-in plays only through
// the system player, so the self player is never available.
package com.tencent.qqlive.mediaplayer.logic;

import android.content.Context;

public class PlayerStrategy {
    public static boolean isSelfPlayerAvailable(Context context) {
        return false;
    }
}
