// Stand-in for the Tencent TVK media player SDK (com.tencent.qqlive.mediaplayer.api): the log listener LogUtil forwards to.
package com.tencent.qqlive.mediaplayer.api;

public class TVK_SDKMgr {
    public interface OnLogListener {
        void d(String tag, String msg);
        void e(String tag, String msg);
        void i(String tag, String msg);
        void v(String tag, String msg);
        void w(String tag, String msg);
    }
}
