package com.github.lzyzsd.jsbridge;

/** Stand-in for lzyzsd JsBridge (com.github.lzyzsd:jsbridge, JitPack only): a handler the page calls by name. */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
