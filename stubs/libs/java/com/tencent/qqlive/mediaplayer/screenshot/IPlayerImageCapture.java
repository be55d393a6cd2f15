// Stand-in for the Tencent TVK media player SDK (com.tencent.qqlive.mediaplayer.screenshot): the frame-capture interface
// SysPlayerImageCapture implements.
package com.tencent.qqlive.mediaplayer.screenshot;

import android.graphics.Bitmap;

public interface IPlayerImageCapture {
    interface CaptureMediaImageListener {
        void onCaptureSucceed(int id, long positionMilsec, int width, int height, Bitmap bitmap, int costMilsec);
        void onCaptureFailed(int id, int errCode);
    }

    int CaptureImageWithPosition(CaptureMediaImageListener lis, String url, int avFormat, long position, int width, int height, int searchRange);
    int stopCaptureImage();
}
