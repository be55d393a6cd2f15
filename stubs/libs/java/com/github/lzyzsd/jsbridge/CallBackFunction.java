package com.github.lzyzsd.jsbridge;

/** Stand-in for lzyzsd JsBridge: the reply to the page's callHandler callback. */
public interface CallBackFunction {
    void onCallBack(String data);
}
