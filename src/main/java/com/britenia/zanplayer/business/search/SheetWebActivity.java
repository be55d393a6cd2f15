/*
 * Shows a song sheet page in an AdvancedWebView, loading it from an id passed in through start(),
 * and manages a loading dialog that hides on page events, at 60% progress or after a 12 second
 * timeout. Long-pressing an https image checks a storage permission that depends on the Android
 * version, inserts a media store row, then streams the image into that row with OkHttp on a
 * background thread. Every UI effect from that thread goes back through webView.post. A successful
 * download ends in a notification that opens the saved image. The share button turns the sheet URL
 * into a short link built from the first digits in its path.
 */
package com.britenia.zanplayer.business.search;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evlario.android.R;
import com.britenia.zanplayer.Notifications;
import com.britenia.zanplayer.Storage;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.util.NativeShareUtil;
import com.britenia.zanplayer.util.StatusBarUtil;
import com.britenia.zanplayer.util.WebViewAppearanceUtil;
import com.britenia.zanplayer.view.dialog.LoadingDialog;

import im.delight.android.webview.AdvancedWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import com.britenia.zanplayer.utils.AppUtils;

/**
 * The activity is its own click, long-click and web view listener. onCreate must run first because
 * it assigns webView, which the loading and download code posts to.
 */
public class SheetWebActivity extends BaseActivity implements View.OnClickListener, AdvancedWebView.Listener, View.OnLongClickListener
{
    /**
     * Extra keys written by start and read in onCreate. EXTRA_TITLE is written only when the id is
     * non-empty.
     */
    public static final String EXTRA_ID = "sheetwebactivity.id";
    public static final String EXTRA_TITLE = "sheetwebactivity.title";
    private AdvancedWebView webView;
    private ImageButton backButton;
    private Button shareButton;
    /**
     * Set only when the intent carries a non-empty id. While it is null, the share button does
     * nothing.
     */
    private String sheetUrl;
    /**
     * Rebuilt on every share tap from the current sheetUrl.
     */
    private String shareUrl;
    /**
     * Falls back to the id when the title extra is missing or empty. Saved image names are also
     * prefixed from it through Storage.toFileNamePrefix.
     */
    private String title;
    private Button popbtn;//菜单弹出按钮
    private PopupWindow pop;//菜单弹出框
    private PopupListAdapter popAdapter;//菜单ListView的适配器
    private ListView poplv;//会由PopupWindow加载的菜单ListView
    /**
     * onRequestPermissionsResult checks this code to tell the storage request apart from other
     * permission results.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 2000;
    /** 显示弹出菜单 */
    private void showPopuw()
    {
        // Each call inflates a new view, adapter and PopupWindow, replacing pop and poplv from any
        // earlier call.
        View view = LayoutInflater.from(this).inflate(R.layout.localvideo_popupwindow, null);
        popAdapter = new PopupListAdapter(this);
        poplv = (ListView) view.findViewById(R.id.listview_localvideo_popupwindow);
        poplv.setAdapter(popAdapter);
        pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg));
        pop.setFocusable(true);
        // With a background drawable set, focusable plus outside-touchable lets a tap outside the
        // popup or the back key close it.
        pop.setOutsideTouchable(true);
        // Anchored below popbtn and shifted 20 pixels to the left.
        pop.showAsDropDown(popbtn, -20, 0);
        poplv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                // Any item tap only closes the popup. The position and id are not used.
                pop.dismiss();
            }
        });
    }
    /**
     * Asks only for the single permission that hasStoragePermission checks, and only when it is
     * not yet granted. The answer arrives later in onRequestPermissionsResult, not as a return
     * value.
     */
    private void requestStoragePermission(){
        // From Android 13 (TIRAMISU) image access is READ_MEDIA_IMAGES; Android 10 to 12 use
        // READ_EXTERNAL_STORAGE, and older versions need WRITE_EXTERNAL_STORAGE to insert into
        // the media store. hasStoragePermission must check the same split.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
        {
            if (ContextCompat.checkSelfPermission(this,
                    "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED)
            {
                String[] permissions = {"android.permission.READ_MEDIA_IMAGES"};
                ActivityCompat.requestPermissions(this, permissions, STORAGE_PERMISSION_REQUEST_CODE);
            }
        }else{
            if (ContextCompat.checkSelfPermission(this,
                    legacyStoragePermission()) != PackageManager.PERMISSION_GRANTED)
            {
                String[] permissions = {legacyStoragePermission()};
                ActivityCompat.requestPermissions(this, permissions, STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }
    /**
     * Example: API 28 gives WRITE_EXTERNAL_STORAGE and API 31 gives READ_EXTERNAL_STORAGE. Both
     * callers branch on TIRAMISU first, so API 33 and above never reach this.
     */
    private static String legacyStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? Manifest.permission.WRITE_EXTERNAL_STORAGE
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }
    /**
     * Returns true for the default and enabled states and false for the three disabled states of
     * the system downloads provider package.
     */
    static boolean isDownloadsProviderEnabled(Context context) {
        int state = context.getApplicationContext().getPackageManager()
                .getApplicationEnabledSetting("com.android.providers.downloads");

        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }
    /**
     * Everything up to enqueue runs on the caller's thread. The OkHttp callbacks run on a
     * background thread, which is why each toast and the notification go through webView.post. The
     * media store row is created before the download starts, so every failure path after insert
     * deletes it again.
     */
    private void downloadImage(final String urlStr ){
        try {
            // The file name is parsed from the URL, then fName adds a prefix derived from title so
            // saves from different sheets can be told apart.
            final String fileName = Storage.getFileName(urlStr); // 解析出文件名
            final String fName =  Storage.toFileNamePrefix(title)+ fileName; // 增加自定义前缀

            // Without permission the method asks for it and stops. The user has to long-press
            // again after granting, which the grant toast in onRequestPermissionsResult tells
            // them.
            if (!hasStoragePermission()) {
                // 在主线程提示权限问题
                webView.post(this::showPermissionRequiredToast);
                requestStoragePermission();
                return;
            }
            // 确定存储位置和方式
            Uri collection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else {
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }

            ContentValues values = new ContentValues();
            // The display name is the title-prefixed fName, not the bare name from the URL.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fName); // 设置文件名
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/*"); // 设置MIME类型
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and above the image goes under Pictures/Zanplayer. IS_PENDING=1 hides the
                // entry from other apps until the flag is cleared after the write.
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/Zanplayer");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            // insert can return null. In that case no row exists, so the method only shows a toast
            // and returns.
            Uri uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                webView.post(this::showUriCreateFailedToast);
                return;
            }

            final OutputStream outputStream;
            // If opening the stream throws, the row is deleted before the rethrow. The outer catch
            // then shows the failure toast without leaving an empty entry behind.
            try {
                outputStream = getContentResolver().openOutputStream(uri);
            } catch (Exception e) {
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            // For a null stream the row is deleted only on Q and above.
            if (outputStream == null) {
                webView.post(this::showStreamOpenFailedToast);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    getContentResolver().delete(uri, null, null);
                }
                return;
            }

            // A new client is made for each download. enqueue returns at once, and from then on
            // only the callbacks close outputStream and delete the row.
            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder().get().url(urlStr).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    // Called when no response arrives at all. It closes the stream, then deletes
                    // the row. Errors from either step are only logged.
                    webView.post(() -> Toast.makeText(SheetWebActivity.this,"下载失败，请重试", Toast.LENGTH_SHORT).show());
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    // 删除未完成的文件
                    try {
                        getContentResolver().delete(uri, null, null);
                    } catch (Exception exDelete) {
                        exDelete.printStackTrace();
                    }
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    ResponseBody body = response.body();
                    Objects.requireNonNull(body);
                    InputStream inputStream = body.byteStream();
                    try {
                        // A non-2xx status is thrown into the same catch as read errors. For
                        // example, a 404 body is never copied, and the row is deleted.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // Copies in 2048-byte chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[2048];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        outputStream.flush();

                        // 若为Android Q+，更新is_pending标记为0，表示文件已完成写入
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // values is reused. Clearing it first drops the display name, MIME
                            // type and path, so the update changes only IS_PENDING.
                            values.clear();
                            values.put(MediaStore.Images.Media.IS_PENDING, 0);
                            getContentResolver().update(uri, values, null, null);
                        }

                        //通知下载成功并提示用户打开相册查看
                        webView.post(() -> showDownloadCompleteNotification(uri,fName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        webView.post(
                                () -> Toast.makeText(SheetWebActivity.this,
                                        "下载失败，请重试",
                                        Toast.LENGTH_SHORT)
                                        .show());
                        // 删除未完成的文件
                        try {
                            getContentResolver().delete(uri, null, null);
                        } catch (Exception exDelete) {
                            exDelete.printStackTrace();
                        }
                    } finally {
                        // Runs on both success and failure, closing the response body and the
                        // output stream. A failed close is only logged.
                        body.close();
                        try {
                            outputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Catches synchronous failures before or during enqueue, such as the rethrow from
            // openOutputStream or an IllegalArgumentException from Request.Builder for a malformed
            // URL.
            e.printStackTrace();
            webView.post(() -> Toast.makeText(SheetWebActivity.this,"下载失败，请重试", Toast.LENGTH_SHORT).show());
        }
    }
    /**
     * Uses the same version split as requestStoragePermission: READ_MEDIA_IMAGES on API 33 and
     * above, legacyStoragePermission below.
     */
    private boolean hasStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }else{
            if (ContextCompat.checkSelfPermission(this, legacyStoragePermission()) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }
    /**
     * Created on the first showLoadingDialog and reused for every later show.
     */
    private  LoadingDialog loadingDialog;

    /**
     * Raised on each show. Each timeout captures the value it had, so only the newest show's timer
     * can hide the dialog.
     */
    private int loadingRequestId;

    private void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void showPermissionRequiredToast() {
        Toast.makeText(SheetWebActivity.this, "需要存储权限才能保存歌谱", Toast.LENGTH_SHORT).show();
    }

    private void showUriCreateFailedToast() {
        Toast.makeText(SheetWebActivity.this, "下载失败：无法创建文件URI", Toast.LENGTH_SHORT).show();
    }

    private void showStreamOpenFailedToast() {
        Toast.makeText(SheetWebActivity.this, "下载失败：无法打开输出流", Toast.LENGTH_SHORT).show();
    }

    /**
     * Example: a show with id 1 at 0s and another with id 2 at 5s. The 12s timer for id 1 finds id
     * 2 current and does nothing, and the timer for id 2 hides the dialog at 17s.
     */
    private void hideLoadingDialogIfLatest(int requestId) {
        if (requestId == loadingRequestId) {
            hideLoadingDialog();
        }
    }

    private void showLoadingDialog() {
        // Pre-increment gives this call a fresh id before the timeout lambda captures it.
        final int requestId = ++loadingRequestId;
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(SheetWebActivity.this);
        }
        loadingDialog.show("正在加载歌谱…");
        // Posted on the web view, so the timeout runs on the main thread. Page events or progress
        // may hide the dialog earlier.
        webView.postDelayed(() -> hideLoadingDialogIfLatest(requestId), 12000);//最长时间12s
    }

    /**
     * 提供给外部的调用用来启动该Activity
     */
    public static void start(Activity context,String id,String title)
    {
        // Extras are added only for a non-empty id. Without them, onCreate loads no page and
        // sheetUrl stays null.
        Intent intent = new Intent(context, SheetWebActivity.class);
        if(null != id && id.length()>0)
        {
            intent.putExtra(EXTRA_ID, id);
            intent.putExtra(EXTRA_TITLE, title);
        }
        context.startActivity(intent);
        // Slide-in pair. The back key and back button play the reverse pair.
        context.overridePendingTransition(R.anim.right_in,R.anim.left_out);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon)
    {
        // Every page start raises loadingRequestId, so the timer from an earlier start can no
        // longer hide the dialog.
        showLoadingDialog();
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl)
    {
        // Hides the dialog without any message, leaving the web view's own error content visible.
        hideLoadingDialog();
    }

    @Override
    public void onExternalPageRequest(String url)
    {
    }

    @Override
    public void onPageFinished(String url)
    {
        hideLoadingDialog();
    }

    /**
     * Runs on the main thread through webView.post from the download callback. uri is the media
     * store row that was just written.
     */
    public void showDownloadCompleteNotification(Uri uri, String fName) {
        // 创建打开相册文件的Intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*"); // 打开相册所有文件的MIME类型
        // NEW_TASK plus a read grant let the viewing app open the content Uri from the
        // notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id comes from Notifications.createPraiseChannel, which is given the manager.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Notifications.createPraiseChannel(notificationManager));
        // Request code 0 and FLAG_ONE_SHOT: the intent can be used once. FLAG_IMMUTABLE keeps the
        // data and flags fixed.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.icon);
        try {
            // Decodes the whole saved image to use as the large icon. If opening fails, this is
            // only logged and the notification is still posted without the icon.
            InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                builder.setLargeIcon(BitmapFactory.decodeStream(inputStream));
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        builder.setAutoCancel(true);
        builder.setContentTitle(fName);
        builder.setContentInfo("成功");
        builder.setContentText("可在相册中查看");
        // The same one-shot PendingIntent also serves as the full-screen intent.
        builder.setFullScreenIntent(pendingIntent, true);
        // Fixed notification id 3, so each new download replaces the previous download
        // notification.
        notificationManager.notify(3, builder.build());

        // 同时弹出Toast以供即时查看
        Toast.makeText(this, "下载成功，请打开手机相册查看 Zanplayer 文件夹", Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength)
    {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse slide pair matches the transition in start.
        overridePendingTransition(R.anim.left_in,R.anim.right_out);
    }

    @Override
    public void onClick(View v)
    {
        // Only the back button is routed here. The share button has its own listener.
        if(v.getId()==R.id.btn_back)
        {
            finish();
            overridePendingTransition(R.anim.left_in,R.anim.right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_sheetweb);
        super.onCreate(savedInstanceState);

        StatusBarUtil.apply(this);
        // Both the container and the web view, when present, get top padding equal to the status
        // bar height.
        if(findViewById(R.id.ll_base)!=null) {
            int statusbarheight = AppUtils.getStatusBarHeight(this);
            findViewById(R.id.ll_base).setPadding(0, statusbarheight, 0, 0);
        }
        if(findViewById(R.id.advancedwebview)!=null) {
            int statusbarheight = AppUtils.getStatusBarHeight(this);
            ((AdvancedWebView) (findViewById(R.id.advancedwebview))).setPadding(0, statusbarheight, 0, 0);
        }

        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        webView = (AdvancedWebView) findViewById(R.id.advancedwebview);
        WebViewAppearanceUtil.apply(webView);
        // The activity receives page events through the Listener, and long-presses go to
        // onLongClick for image downloads.
        webView.setListener(this, this);
        webView.setOnLongClickListener(this);

        WebSettings webSet = webView.getSettings();
        webSet.setSupportZoom(true);
        webSet.setBuiltInZoomControls(true);
        webSet.setUseWideViewPort(true);
        String oldUA = webSet.getUserAgentString();
        // The suffix is added to the default user agent so the loaded pages can tell requests come
        // from this app.
        webSet.setUserAgentString(oldUA + "; nowebshare; zanplayer=1;");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the dialog at 60% progress, usually before onPageFinished, so a slow tail
                // of the load does not keep it up.
                if (newProgress >= 60) {
                    hideLoadingDialog();
                }
            }
        });

        Intent intent = getIntent();
        String id = intent.getStringExtra(EXTRA_ID);
        if(null != id && id.length()>0)
        {
            sheetUrl = "https://" + Urls.mainHost + "/tab/"  + id +"/full.html";
            showLoadingDialog();
            webView.loadUrl(sheetUrl);
        }

        title = intent.getStringExtra(EXTRA_TITLE);
        if(null == title || title.length() ==0)
        {
            // If the id is also missing, title stays null or empty.
            title = id;
        }

        // Build.VERSION.SDK is parsed as a number. At 11 or above the on-screen zoom buttons are
        // turned off by reflection; below that the web view's zoom controller is replaced.
        if(Integer.parseInt(Build.VERSION.SDK) >= 11) {
            setDisplayZoomControlsCompat(webView.getSettings(),
                    new Object[]{false});
        }else {
            setZoomControlGone(webView);
        }


        shareButton = (Button) findViewById(R.id.button_share);

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //分享
                if (null != sheetUrl)
                {
                    String content = "分享歌谱《" + title + "》";

                    try {
                        URI uri = new URI(sheetUrl);
                        String path = uri.getPath();

                        // 使用正则表达式匹配数字部分
                        Pattern pattern = Pattern.compile("\\d+");
                        Matcher matcher = pattern.matcher(path);
                        if (matcher.find()) {
                            String number = matcher.group();
                            shareUrl = "https://" + Urls.zanmsHost + "/tb" +  number;
                        }else{
                            // With no digits in the path, the full sheet URL is shared instead.
                            shareUrl = sheetUrl;
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        // The same fallback to the full sheet URL applies when the URL cannot be
                        // parsed.
                        shareUrl = sheetUrl;
                    }
                    NativeShareUtil.shareText(SheetWebActivity.this,content+"\n点击网址学唱这首歌曲吧：）\n" +shareUrl);
                }
            }

        });

    }

    @Override
    protected void onDestroy()
    {
        // The dialog is dismissed before the web view is torn down and before super.onDestroy.
        hideLoadingDialog();
        webView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // The cast holds because onCreate registers this listener only on the AdvancedWebView.
        WebView.HitTestResult hitTestResult = ((AdvancedWebView) v).getHitTestResult();
        int type = hitTestResult.getType();
        // 先确定是否为图片链接或带图片的链接
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            String url = hitTestResult.getExtra();
            // Only https sources are downloaded. For any other source the method returns false and
            // default long-press handling goes on.
            if (url != null && url.startsWith("https")) {
                Toast.makeText(this, "歌谱下载中，请稍等...", Toast.LENGTH_SHORT).show();
                // 启动下载
                downloadImage(url);
                // Returning true consumes the long press.
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // The web view is paused after the activity, and onResume resumes it in the same order.
        webView.onPause();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is cancelled, counts as denied.
            boolean hasPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (hasPermission){
                Toast.makeText(this, "权限已授予，请再次长按图片下载", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, "没有存储权限，无法下载歌谱到相册", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        webView.onResume();
    }


    /**
     * Searches the public methods by name only and invokes the first setDisplayZoomControls with
     * false. Any lookup or invoke failure is logged and ignored.
     */
    public void setDisplayZoomControlsCompat(WebSettings ws, Object[] args) {

        Class<? extends WebSettings> wsClass = ws.getClass();
            try {
                Class<?>[] params = new Class<?>[args.length];
                for (int i = 0; i < args.length; i++) {
                    params[i] = args[i].getClass();
                }
                java.lang.reflect.Method[] m = wsClass.getMethods();
                for (int i = 0; i < m.length; i++) {
                    if (m[i].getName().equals("setDisplayZoomControls")) {
                            try {
                                m[i].invoke(ws, false);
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
    /**
     * Swaps WebView's private mZoomButtonsController field for a new controller whose zoom
     * controls are set to GONE. If the field is missing or inaccessible, the error is logged and
     * nothing changes.
     */
    public void setZoomControlGone(View view) {
        Field mZoomButtonsController;
        try {
            mZoomButtonsController = WebView.class.getDeclaredField("mZoomButtonsController");
            mZoomButtonsController.setAccessible(true);
            ZoomButtonsController mZoomButtonsControllerIns = new ZoomButtonsController(view);
            mZoomButtonsControllerIns.getZoomControls().setVisibility(View.GONE);
            try {
                mZoomButtonsController.set(view, mZoomButtonsControllerIns);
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

}
