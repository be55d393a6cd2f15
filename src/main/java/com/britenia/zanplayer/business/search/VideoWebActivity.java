/*
 * Shows a web video page in an AdvancedWebView with a title bar, a back button and a popup menu
 * for sharing or opening the page elsewhere. onCreate configures the WebView, loads the start URL
 * from the launch intent and installs a WebChromeClient that swaps the page layout for a landscape
 * fullscreen video container and back. A token-guarded loading dialog is shown on each page start
 * and hidden by progress, finish, error or a 12 s timeout. onPageFinished rewrites url and title,
 * which the share menu then reads. onResume and onPause pause and later restart the app's own
 * PlayerModel playback around this screen.
 */
package com.britenia.zanplayer.business.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.evlario.android.R;
import com.britenia.zanplayer.ZanJavascriptInterface;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.util.CookieUtil;
import com.britenia.zanplayer.util.NativeShareUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.util.WebViewAppearanceUtil;
import com.britenia.zanplayer.view.dialog.LoadingDialog;

import im.delight.android.webview.AdvancedWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoWebActivity extends BaseActivity implements View.OnClickListener, AdvancedWebView.Listener {

    public static final String EXTRA_URL = "videowebactivity.url";

    public static final String EXTRA_TITLE = "videowebactivity.title";

    public static final String EXTRA_SHARE_URL = "videowebactivity.shareurl";

    private AdvancedWebView webView;

    private LoadingDialog loadingDialog;

    private ImageButton backButton;

    private TextView titleView;

    private String title;

    /**
     * True from onShowCustomView until 800 ms after onHideCustomView (or until handleBack clears
     * it), and chooses whether handleBack leaves fullscreen or navigates history.
     */
    private boolean inFullscreen; // 视屏全屏状态

    private Button menuButton; // 菜单：分享或用外部浏览器打开

    private PopupWindow popupWindow;

    private PopupListAdapter popupAdapter;

    private ListView popupListView;

    /**
     * Start URL from the intent, later replaced in onPageFinished by the loaded or rebuilt share
     * address; the share and open-externally menu items read it.
     */
    private String url;

    /**
     * Filled from EXTRA_SHARE_URL, which launch sets from its image argument; empty string when
     * absent.
     */
    private String shareUrl;

    /**
     * Incremented by each showLoadingWithTimeout call so a timeout only hides the dialog if no
     * newer load began after it was scheduled.
     */
    private int loadToken;

    private static final int LOADING_TIMEOUT_MS = 12000;

    private LinearLayout webContainer;

    private FrameLayout videoContainer;

    private WebChromeClient chromeClient;

    /**
     * Callback handed over by onShowCustomView; handleBack calls it once and nulls it so it is not
     * invoked twice.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Set by onResume only when it paused a playing PlayerModel, so onPause restarts playback only
     * in that case and leaves playback the user had stopped alone.
     */
    private boolean playerPausedByActivity = false;

    /**
     * A new popup view, adapter and window are built on every menu tap and dropped after one item
     * click.
     */
    private void showPopupMenu() {
        // 显示弹出菜单
        View mView = LayoutInflater.from(this).inflate(
                R.layout.localvideo_popupwindow, null);
        popupAdapter = new PopupListAdapter(this);
        popupListView = (ListView) mView
                .findViewById(R.id.listview_localvideo_popupwindow);
        popupListView.setAdapter(popupAdapter);
        popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.popup_bg));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 显示在适当位置
        popupWindow.showAsDropDown(menuButton, -20, 0);
        // 点击事件
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                switch (position) {
                    case 0:
                        // 分享
                        if (VideoWebActivity.this.url != null) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("\u5206\u4eab\u89c6\u9891\u300a").append(VideoWebActivity.this.title).append("\u300b\uff0c\u70b9\u51fb\u4e0b\u65b9\u7f51\u5740\u89c2\u770b \u266b \u266a\n");
                            sb.append(VideoWebActivity.this.url);
                            String content = sb.toString();
                            NativeShareUtil.shareText(VideoWebActivity.this,content);
                        }
                        break;
                    case 1:
                        // Exceptions such as no app able to handle the view intent are swallowed,
                        // so the tap only closes the menu.
                        try {
                            Uri uri = Uri.parse(VideoWebActivity.this.url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                        break;
                }
                // Runs for every position, including ones without a case, so any item click closes
                // the popup.
                popupWindow.dismiss();
            }
        });

    }

    /**
     * 后退处理
     */
    private void handleBack() {
        // With no history the activity finishes even while in fullscreen; with history, a
        // fullscreen video is closed first instead of navigating back.
        if (webView.canGoBack()) {
            if (!inFullscreen) {
                webView.goBack();
            } else if (chromeClient != null) {
                if (customViewCallback != null) {
                    // Tells the WebView the custom view is gone, then onHideCustomView below
                    // restores the normal layout and orientation.
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                chromeClient.onHideCustomView();
            }
            inFullscreen = false;
        } else {
            finish();
        }
    }

    private void hideLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    private void initViews() {
        webContainer = (LinearLayout) findViewById(R.id.ll_web);
        videoContainer = (FrameLayout) findViewById(R.id.fl_web_video_container);
    }

    private void onMenuButtonClick(View v) {
        showPopupMenu();
    }

    /**
     * Example: load A gets token 1, load B gets token 2; when A's 12 s timeout fires with
     * loadToken at 2, nothing is hidden.
     */
    private void hideLoadingIfCurrent(int token) {
        if (token == this.loadToken) {
            hideLoading();
        }
    }

    private void showLoadingWithTimeout() {
        int token = ++this.loadToken;
        if (this.loadingDialog == null) {
            this.loadingDialog = new LoadingDialog(this);
        }
        this.loadingDialog.show("\u6B63\u5728\u52A0\u8F7D\u89C6\u9891\u2026");
        // Posted on the WebView's queue, so the timeout callback runs on the UI thread with the
        // token captured for this call.
        webView.postDelayed(() -> VideoWebActivity.this.hideLoadingIfCurrent(token), LOADING_TIMEOUT_MS);
    }

    /**
     * Extras are added only for a non-empty url; otherwise the screen opens with nothing to load
     * and empty title and share fields.
     */
    public static void launch(Context context, String url, String title,
            String image) {
        Intent it = new Intent(context, VideoWebActivity.class);
        if (url != null && url.length() > 0) {
            // 这里添加参数
            it.putExtra(EXTRA_URL, url);
            it.putExtra(EXTRA_TITLE, title);
            it.putExtra(EXTRA_SHARE_URL, image);
        }
        context.startActivity(it);
        // The slide transition is applied only when the caller is an Activity; other contexts
        // start the screen with the default animation.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.right_in,
                    R.anim.left_out);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 防止屏幕休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 调用Activity的onCreate方法
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(R.layout.activity_videoweb);
        // 沉浸
        if (findViewById(R.id.ll_base) != null) {
            findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        // 标题部分
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        // 设置控件
        webView = (AdvancedWebView) findViewById(R.id.advancedwebview);
        WebViewAppearanceUtil.apply(webView);
        // The activity serves as both the host Activity and the listener that receives page start,
        // finish, error and external link callbacks.
        webView.setListener(VideoWebActivity.this, VideoWebActivity.this);

        WebSettings s = webView.getSettings();
        // 设置允许缩放
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        // 自适应屏幕
        s.setUseWideViewPort(true);
        // 设置支持Javascript
        s.setJavaScriptEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        String oldAgent = s.getUserAgentString();
        // Appends markers to the default user agent so the loaded pages can detect this app and
        // its fullscreen video support.
        s.setUserAgentString(oldAgent + "; zanplayer=1;videofullscreen=1");
        // On SDK 11 or later the display zoom buttons are hidden through the settings method;
        // older versions get the private controller field replaced instead.
        if (Integer.parseInt(Build.VERSION.SDK) >= 11) { // 11
                                                         // (Build.VERSION_CODES.HONEYCOMB)
            disableDisplayZoomControls(webView.getSettings(), new Object[] {
                    false
            });
        } else {
            setZoomControlGone(webView);
        }
        // JavaScript交互
        webView.addJavascriptInterface(new ZanJavascriptInterface(this), "zan");
        // 判断参数
        url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null || url.length() == 0) {
            url = "";
        }
        if (url != null && url.length() > 0) {
            // Cookies for the start URL are synced before the first request so that request can
            // carry them.
            CookieUtil.syncCookies(url);
            // the page can call the "zan" bridge, so only the start page's host is browsed here;
            // links to other hosts go to onExternalPageRequest
            webView.addPermittedHostname(Uri.parse(url).getHost());
            // Shown before loadUrl so the first page gets a token and a 12 s timeout like later
            // navigations.
            showLoadingWithTimeout();
            webView.loadUrl(url);
        }
        initViews();
        inFullscreen = false;
        title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title == null || title.length() == 0) {
            title = "";
        }
        shareUrl = getIntent().getStringExtra(EXTRA_SHARE_URL);
        if (shareUrl == null || shareUrl.length() == 0) {
            shareUrl = "";
        }
        // 菜单按钮
        menuButton = (Button) findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(v -> VideoWebActivity.this.onMenuButtonClick(v));
        titleView = (TextView) findViewById(R.id.textview_title);
        titleView.setText(title);

        // 视频全屏切换
        webView.setWebChromeClient(chromeClient = new WebChromeClient() {

            @Override
            public void onHideCustomView() {
                // Forcing portrait then releasing to unspecified turns the screen upright and
                // afterwards lets the sensor or system choose the orientation again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);// 自动
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // 显示非全屏
                webContainer.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.GONE);
                videoContainer.removeAllViews();
                // 延迟重置全屏状态
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        inFullscreen = false;
                    }
                }, 800);
                super.onHideCustomView();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the dialog once 60% is reached rather than waiting for onPageFinished.
                if (newProgress >= 60) {
                    hideLoading();
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                webContainer.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                // The video view the WebView provides is placed in the separate container while
                // the page layout is hidden.
                videoContainer.addView(view);
                customViewCallback = callback;
                // 全屏变量
                inFullscreen = true;
                super.onShowCustomView(view, callback);
            }
        });
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        if (webView != null) {
            // Replaces the page with empty content and removes the view before destroying it, then
            // nulls the field so the null checks elsewhere skip it.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webContainer.removeView(webView);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Swaps WebView's private mZoomButtonsController for one whose zoom controls are already GONE;
     * if the field does not exist or cannot be set, the error is printed and zoom buttons stay as
     * they were.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        // Back button: history first, otherwise finish with the reverse slide animation used by
        // launch.
        switch (v.getId()) {
            case R.id.btn_back:
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every back key press and routes it to handleBack, which also handles leaving
        // fullscreen video.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // Pairs with onResume: only playback this screen paused is restarted when it goes to the
        // background.
        PlayerModel presenter = PlayerModel.getInstance(this);
        if (presenter != null && playerPausedByActivity) {
            presenter.startPlayback();
            playerPausedByActivity = false;
        }
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs cookies for the current url field on every return to the screen.
        CookieUtil.syncCookies(url); // fresh cookie
        webView.onResume();
        PlayerModel presenter = PlayerModel.getInstance(this);
        // Pausing the app's own player avoids two audio sources while the web video plays.
        if (presenter != null && presenter.isPlaying()) {
            presenter.pausePlayback();
            playerPausedByActivity = true;
        }
        if (webView != null) {
            webView.onResume();
        }
    }

    @SuppressWarnings("rawtypes")
    public void disableDisplayZoomControls(WebSettings settings, Object[] args) {
        Class sClass = settings.getClass();
        try {
            Method m;
            Class[] inPara = new Class[args.length];
            int i = 0;
            for (Object tmp : args) {
                inPara[i] = tmp.getClass();
                i++;
            }

            Method[] methods = sClass.getMethods();
            for (int j = 0; j < methods.length; j++) {
                m = methods[j];
                String methodName = m.getName();
                if (methodName.equals("setDisplayZoomControls")) {
                    try {
                        m.invoke(settings, false);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Each navigation starts a new token, so timeouts from earlier pages cannot close this
        // page's dialog.
        showLoadingWithTimeout();
    }

    @Override
    public void onPageFinished(String loadedUrl) {
        // The title bar and the title used for sharing both take the page's own title after each
        // finished load.
        hideLoading();
        // 设置标题 -- 关键
        if (webView != null && titleView != null) {
            titleView.setText(webView.getTitle());
            // 判断url写入
            URI uri;
            try {
                uri = new URI(loadedUrl);
                String path = uri.getPath();
                Pattern pattern = Pattern.compile("\\d+");
                Matcher matcher = pattern.matcher(path != null ? path : "");
                if (matcher.find()) {
                    String fileid = matcher.group();
                    // 还原分享用的网址
                    url = "https://" + Urls.zanmsHost + "/v" + fileid;
                } else {
                    url = loadedUrl;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
                url = loadedUrl;
            }
            title = webView.getTitle();
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        hideLoading();
    }

    @Override
    public void onExternalPageRequest(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition,
            String mimeType, long contentLength) {
    }

    /**
     * Returns the last slash-separated segment without its query. Example: a/b/clip.mp4?x=1 gives
     * clip.mp4; a/b/ gives b because split drops trailing empty strings.
     */
    protected String extractFileName(String url) {
        String[] filePath = url.split("/");
        String fileName = filePath[filePath.length - 1];
        if (fileName.indexOf("?") > -1) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        return fileName;
    }

    protected String extractFileNameFromUrl(URL url) {
        // URL.getFile returns the path plus any query string, so the query is stripped by
        // extractFileName.
        return extractFileName(url.getFile());
    }
}
