/*
 * Hosts a web page in a bridge-enabled WebView whose JavaScript can call back into the activity.
 * start or createIntent pack the url, title and share-image url as extras, and onCreate reads them
 * back through getExtraOrDefault. onCreate then sets up zoom, JavaScript and a tagged user agent,
 * loads the url and registers the onLoginSuccess handler. The menu button opens a popup that
 * shares or opens the stored url in a browser. A login call from the page returns its data to the
 * caller and closes the screen, and onDestroy blanks and detaches the view before destroying it.
 */
package com.britenia.zanplayer.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.evlario.android.R;
import com.britenia.zanplayer.business.search.PopupListAdapter;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.util.NativeShareUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.util.WebViewAppearanceUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JsBridgeActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "JsBridgeActivity";
    public static final String EXTRA_URL = TAG + ".url";
    public static final String EXTRA_TITLE = TAG + ".title";
    public static final String EXTRA_SHARE_IMAGE_URL = TAG + ".shareImageUrl";

    private ImageButton backButton;
    private BridgeWebView webView;
    private Button menuButton;
    private TextView titleView;
    /**
     * Set in onCreate from the intent extras; a missing or empty extra leaves the field as the
     * empty string.
     */
    private String title;
    private String url;
    private String shareImageUrl;

    private PopupWindow popupWindow;
    private PopupListAdapter popupAdapter;
    private ListView popupListView;


    /**
     * Builds a new popup on every menu click, dropped under the menu button and shifted 20 pixels
     * left; focusable plus outside-touchable lets a tap elsewhere close it.
     */
    private void showPopupMenu() {
        //先填充menu布局 注意view的parent是NULL
        View popupView = LayoutInflater.from(this).inflate(R.layout.localvideo_popupwindow, null);

        //对希望点击的listView设置adapter和listener
        popupAdapter = new PopupListAdapter(this);
        popupListView = (ListView) popupView.findViewById(R.id.listview_localvideo_popupwindow);
        popupListView.setAdapter(popupAdapter);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //必须设置一下背景，否则不能在失去焦点时消失popupWindow
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAsDropDown(menuButton, -20, 0);

        // Positions follow the adapter's item order: 0 shares, 1 opens a browser, and any other
        // position only dismisses.
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) { // share
                    if (url != null) {
                        // Shares plain text made of the prefix, the title, a newline and the url,
                        // so an empty title still sends the prefix and url.
                        NativeShareUtil.shareText(JsBridgeActivity.this, "分享："+ title +"\n" + url);
                    }
                } else if (position == 1) {  //toBrowser
                    // Parsing or startActivity can throw, for example when no app handles the VIEW
                    // intent; the empty catch keeps the dismiss below reachable.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                popupWindow.dismiss();
            }
        });
    }


    /**
     * Returns ori for both a missing and a zero-length extra, so callers get a non-null value
     * whenever ori is non-null.
     */
    private String getExtraOrDefault(Intent intent, String name, String ori) {
        String ret = intent.getStringExtra(name);
        if (ret == null || ret.length() == 0) {
            return ori;
        }
        return ret;

    }

    /**
     * Extras are added only for a non-empty url, so a null or empty url gives an intent with none
     * and onCreate then calls finish().
     */
    public static Intent createIntent(Context ctx, String url, String title, String shareImageUrl) {
        Intent i = new Intent(ctx, JsBridgeActivity.class);
        if (url != null && url.length() > 0) {
            i.putExtra(EXTRA_URL, url);
            i.putExtra(EXTRA_TITLE, title);
            i.putExtra(EXTRA_SHARE_IMAGE_URL, shareImageUrl);
        }
        return i;
    }

    /**
     * Packs the same extras as createIntent; when ctx is an Activity it also plays the slide-in
     * transition, which the back paths reverse.
     */
    public static void start(Context ctx, String url, String title, String shareImageUrl) {
        Intent i = new Intent(ctx, JsBridgeActivity.class);
        if (url != null && url.length() > 0) {
            i.putExtra(EXTRA_URL, url);
            i.putExtra(EXTRA_TITLE, title);
            i.putExtra(EXTRA_SHARE_IMAGE_URL, shareImageUrl);
        }
        ctx.startActivity(i);
        if (ctx instanceof Activity) {
            ((Activity) ctx).overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }


    /**
     * Looks up setDisplayZoomControls by name among the public methods of the settings' runtime
     * class and invokes the first match with false, hiding the zoom buttons while pinch zoom stays
     * on. Errors from the lookup or the call are only printed, and a null args throws at
     * args.length into the outer catch.
     */
    public void disableDisplayZoomControls(WebSettings setting, Object[] args) {
        Class<?> webSetting = setting.getClass();
        try {
            Class<?>[] parameterTypes = new Class[args.length];
            //关联参数与值
            int i = 0, len = args.length;
            for (; i < len; i++) {
                parameterTypes[i] = args[i].getClass();
            }
            Method[] methods = webSetting.getMethods();
            for (int j = 0; j < methods.length; j++) {
                if (methods[j].getName().equals("setDisplayZoomControls")) {
                    try {
                        methods[j].invoke(setting, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.js_bridge_btn_back) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The empty default makes a missing extra and an empty extra take the same isEmpty path.
        url = getExtraOrDefault(intent, EXTRA_URL, "");
        if (TextUtils.isEmpty(url)) {
            // 没给地址，就不允许显示这个
            finish();
        }

        setContentView(R.layout.activity_js_bridge);
        // Pads the wrapper down by the status-bar height so the header sits below it; skipped when
        // the layout has no wrapper.
        if (findViewById(R.id.js_bridge_wrapper) != null) {
            findViewById(R.id.js_bridge_wrapper).setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }

        backButton = (ImageButton) findViewById(R.id.js_bridge_btn_back);
        backButton.setOnClickListener(this);

        webView = (BridgeWebView)findViewById(R.id.bridgewebview);
        WebViewAppearanceUtil.apply(webView);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends "; zanplayer=1" to the platform default, so every request from this view carries
        // the marker.
        String userAgent = settings.getUserAgentString() + "; zanplayer=1";
        settings.setUserAgentString(userAgent);

        // Build.VERSION.SDK is the API level as a string, hence the parse; level 11 and up hide
        // the buttons through settings, older levels through setZoomControlGone.
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 11) {
            disableDisplayZoomControls(webView.getSettings(), new Object[]{false});
        } else {
            setZoomControlGone(webView);
        }

        title = getExtraOrDefault(intent, EXTRA_TITLE, "");
        shareImageUrl = getExtraOrDefault(intent, EXTRA_SHARE_IMAGE_URL, "");
        webView.loadUrl(url);

        titleView = (TextView) findViewById(R.id.js_bridge_title);
        titleView.setText(title);

        menuButton = (Button) findViewById(R.id.js_bridge_btn_menu);
        menuButton.setOnClickListener(view -> onMenuClicked(view));

        // Called from page JavaScript with the login response string and a callback for answering
        // the page.
        webView.registerHandler("onLoginSuccess", (data, function) -> {
            // login 成功
            finishWithLoginResult(data, function);
        });


    }

    private void onMenuClicked(View view) {
        showPopupMenu();
    }


    /**
     * Answers the page with "done", then returns data under the key loginResponse with result code
     * 200, which a caller must match instead of RESULT_OK.
     */
    private void finishWithLoginResult(String data, CallBackFunction function) {
        function.onCallBack("done");
        Intent data_reuslt = new Intent();
        data_reuslt.putExtra("loginResponse", data);
        setResult(200, data_reuslt);  //设置返回数据
        finish();
    }


    @Override
    protected void onDestroy() {

        // The blank page replaces the current content before the view is detached and destroyed;
        // super.onDestroy runs last.
        webView.loadUrl("about:blank");
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Replaces WebView's private mZoomButtonsController field with a new controller whose zoom
     * controls are GONE. A view that is not a WebView makes field.set throw
     * IllegalArgumentException, and a missing field throws NoSuchFieldException; both are only
     * printed.
     */
    public void setZoomControlGone(View view) {
        Class classType;
        Field field;
        try {
            classType = WebView.class;
            field = classType.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
            mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
            try {
                field.set(view, mZoomButtonsController);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
}  //close class
