// Stand-in for the Tencent TVK media player SDK (com.tencent.qqlive.mediaplayer.screenshot): the self player's capturer.
// The stand-in has no self player, so it hands out the system-player capturer.
package com.tencent.qqlive.mediaplayer.screenshot;

import android.content.Context;

public class SelfPlayerImageCapture {
    public static IPlayerImageCapture GetImageCaptureInstance(Context context) {
        return SysPlayerImageCapture.GetImageCaptureInstance(context);
    }
}
