package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for lzyzsd JsBridge's BridgeWebView. Each loaded page gets window.WebViewJavascriptBridge
 * with callHandler(name, data, callback), then the event WebViewJavascriptBridgeReady; a call goes
 * through a JavascriptInterface to the handler registered under that name, on the main thread, and
 * the handler's onCallBack answers the page's callback.
 */
public class BridgeWebView extends WebView {
    private static final String SHIM = "javascript:(function(){if(window.WebViewJavascriptBridge)return;var cbs={},n=0;"
            + "window.WebViewJavascriptBridge={callHandler:function(name,data,cb){var id='cb'+(n++);cbs[id]=cb;"
            + "_bridgeNative.call(name,data==null?'':String(data),id);},_reply:function(id,data){var cb=cbs[id];delete cbs[id];"
            + "if(typeof cb==='function')cb(data);}};var e=document.createEvent('Events');"
            + "e.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(e);})();";
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "_bridgeNative");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadUrl(SHIM);
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /** Called by the page (any thread); runs the named handler on the main thread. */
    @JavascriptInterface
    public void call(final String handlerName, final String data, final String callbackId) {
        main.post(() -> {
            BridgeHandler handler = handlers.get(handlerName);
            if (handler != null) {
                handler.handler(data, reply -> loadUrl("javascript:WebViewJavascriptBridge._reply("
                        + JSONObject.quote(callbackId) + "," + JSONObject.quote(reply == null ? "" : reply) + ")"));
            }
        });
    }
}
