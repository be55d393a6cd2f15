/*
 * Collects a feedback message and a contact email and sends them to the feedback endpoint as a GET
 * request. The user name is read when the screen is created. A send-button click checks both
 * inputs, builds the query with Urls.buildUrl and runs it through the shared AndroidAsync client.
 * The callback only posts a success or failure code to resultHandler, which shows a toast on the
 * activity's thread and closes the screen on success. A second link opens a help page in a
 * browser.
 */
package com.britenia.zanplayer.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.config.Constans;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.utils.application.AppInfoUtils;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.utils.CommonToast;

import java.util.HashMap;

public class FeedbackActivity extends BaseActivity {

    /**
     * Wired in onCreate, so submitFeedback and the click listeners only work after setContentView
     * and the findViewById calls have run.
     */
    private Button sendButton;
    private EditText contentInput;
    private EditText emailInput;

    private LoginHelper loginHelper;
    /**
     * Sent as the "name" parameter: the logged-in user's name, or a fixed default label when there
     * is no login.
     */
    private String userName;

    /**
     * Tags the success message; resultHandler ignores every what value other than these two.
     */
    private final int successMessageWhat = 10001;

    /**
     * Tags the failure message.
     */
    private final int failureMessageWhat = 10002;

    // 打开url
    private void openUrl(String url) {
        // Any exception from starting the view intent is caught and dropped, for example when no
        // app handles the URL, so the screen stays as it is.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }catch (Exception e){
        }
    }

    private void submitFeedback(){
       String content = contentInput.getText().toString();
       String email = emailInput.getText().toString();
       // The email is checked before the content, so when both are empty only the email prompt is
       // shown and focus moves to the email field.
       if (TextUtils.isEmpty(email)){
           CommonToast.show(this,"请留下联系邮箱",1);
           emailInput.requestFocus();
           return;
       }
       if (TextUtils.isEmpty(content)){
            CommonToast.show(this,"请输入反馈内容",1);
            contentInput.requestFocus();
            return;
       }
        HashMap<String,Object> params = new HashMap<>();
        params.put("name",userName);
        params.put("email",email);
        // The version name is appended to the user's text after " | " and a fixed label, so "hi"
        // with version 1.2 is sent as "hi | " plus the label and "1.2".
        params.put("content",content + " | " + "赞！版本号：" + AppInfoUtils.getVersionName(this));
       String url = Urls.buildUrl(this,"/profile/feedback",params);
       AsyncHttpGet get = new AsyncHttpGet(url);
        // The request runs asynchronously, so submitFeedback returns at once and the result
        // arrives later through resultHandler.
        AsyncHttpClient.getDefaultInstance().executeString(get, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                // A failure in e, a null, empty or unparsable body, or any code other than
                // Constans.serviceCodeSuccess shows a failure message.
                if (e != null || result == null || result.length() == 0){
                    resultHandler.sendEmptyMessage(failureMessageWhat);
                    return;
                }
                BaseModel response = null;
                try {
                    // A parse exception is only printed and leaves response null, which the next
                    // check treats as a failure.
                    response = JsonUtil.fromJson(result, BaseModel.class);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (response == null || !Constans.serviceCodeSuccess.equals(response.mErrorCode)){
                    resultHandler.sendEmptyMessage(failureMessageWhat);
                    return;
                }
                resultHandler.sendEmptyMessage(successMessageWhat);
            }
        });

    }

    /**
     * Created with the activity on the main thread, so toasts and finish() run there whatever
     * thread the HTTP callback uses.
     */
    private Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == successMessageWhat){
                CommonToast.show(FeedbackActivity.this,"反馈提交成功，感谢您的宝贵意见",1);
                // The screen closes only after success; after a failure it stays open with the
                // input kept, so the user can send again.
                finish();
            } else if (msg.what == failureMessageWhat){
                CommonToast.show(FeedbackActivity.this,"反馈提交失败，请稍后重试",1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback);
        super.onCreate(savedInstanceState);
        setTitleText("我要反馈");
        loginHelper = LoginHelper.getInstance(this);
        // When hasBduss() is true the name comes from getUname(); otherwise a fixed default label
        // is sent.
        if(loginHelper.hasBduss()){
            userName = loginHelper.getUname();
        } else {
            userName = "Android用户";
        }
        sendButton = (Button) findViewById(R.id.btn_send);
        contentInput = (EditText) findViewById(R.id.et_content);
        emailInput = (EditText) findViewById(R.id.et_email);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
        findViewById(R.id.questions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a help page on the host in Urls.mainHost through openUrl, so a missing
                // browser is ignored silently.
                openUrl("https://" + Urls.mainHost + "/help/306_1.html");
            }
        });
    }
}
