/*
 * Shows a share screen with a title and a back button. As soon as it is created, it opens the
 * system share flow through NativeShareUtil with a fixed recommendation text. That text ends in a
 * download address built from Urls.zanmsHost. The back button only finishes the activity.
 */
package com.britenia.zanplayer.main;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.util.NativeShareUtil;
import com.britenia.zanplayer.utils.AppUtils;

/**
 * 应用分享页
 */
public class ShareAppActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shareapp);
        if(findViewById(R.id.ll_base) != null){
            // Top padding equal to the status bar height, applied only when the layout has
            // ll_base.
            findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(this),0,0);
        }
        initViews();
        // A zero delay still posts shareApp to the main looper, so it runs after onCreate returns
        // rather than during it.
        new Handler().postDelayed(() -> shareApp(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 复制文本到剪贴板
    private boolean copyToClipboard(String name, String content) {
        ClipboardManager cm = (ClipboardManager) this.getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData myClip = ClipData.newPlainText(name, content);
        if (cm != null) {
            cm.setPrimaryClip(myClip);
            return true;
        }
        return false;
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.textview_title);
        title.setText(R.string.share_app);

        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void shareApp(){
        // The download address is the zanmsHost host with the path "/c", added as the last line of
        // the shared text.
        String appUrl = "https://" + Urls.zanmsHost + "/c";
        String content = "推荐您安装经典赞美诗音乐APP 爱赞美！听音乐，分享爱！\n点击下方网址在浏览器中打开即可下载安装：\n" + appUrl;
        NativeShareUtil.shareText(this,content);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so other ids never reach here.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
