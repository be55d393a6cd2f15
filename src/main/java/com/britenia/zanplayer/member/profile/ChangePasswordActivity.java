/*
 * Changes the account password by proving the old one. submit checks that all three fields are
 * filled and that the two new entries match, then POSTs the old and new password to
 * /user/password. The response callback turns the reply into a code string and sends it to
 * resultHandler, which either shows success and goes back or shows a generic failure toast. Two
 * other buttons open the SMS-based reset screen and the phone binding screen instead. onCreate
 * also requests the user profile when a session exists and keeps its phone number.
 */
package com.britenia.zanplayer.member.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.request.UserInfoRequest;
import com.britenia.zanplayer.config.Constans;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.utils.CommonToast;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    // view

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    private Button confirmButton;
    private Button smsButton;

    private TextView bindPhoneText;

    //data
    private String userPhone;

    private UserInfoRequest userInfoRequest = null;
    private ShowDataNode userInfo;

    private LoginHelper loginHelper;

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs the activity, which is the main thread; the callback's messages are handled
     * there.
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Only the success code is told apart and any other code shows the same change_failed
            // toast; a null obj, as when the parsed model carries no error code, shows nothing.
            if (msg.obj != null) {
                String error = (String) msg.obj;
                if (Constans.serviceCodeSuccess.equals(error)) {

                    Toast.makeText(mContext, R.string.change_success, Toast.LENGTH_LONG).show();
                    // Leaves through onBackPressed, so after a success the screen closes as a back
                    // press would.
                    onBackPressed();

                } else {

                    Toast.makeText(mContext, R.string.change_failed, Toast.LENGTH_LONG).show();

                }
            }
        }
    };

    private void initViews() {
        oldPasswordEdit = (EditText) findViewById(R.id.et_old_password);
        newPasswordEdit = (EditText) findViewById(R.id.et_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_password2);

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        smsButton = (Button) findViewById(R.id.btn_bysms);
        bindPhoneText = (TextView) findViewById(R.id.btn_bindphone);

        confirmButton.setOnClickListener(this);
        smsButton.setOnClickListener(this);
        bindPhoneText.setOnClickListener(this);
    }

    /**
     * Checks run in order (old, new, confirmation, then equality); the first failing one toasts
     * and focuses its field, so only one problem is reported per press.
     */
    private void submit() {
        // validate
        if (TextUtils.isEmpty(oldPasswordEdit.getText().toString())) {
            CommonToast.show(this, R.string.old_password_not_be_empty, Toast.LENGTH_LONG);
            oldPasswordEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(newPasswordEdit.getText().toString())) {
            CommonToast.show(this, R.string.password_not_be_empty, Toast.LENGTH_LONG);
            newPasswordEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(confirmPasswordEdit.getText().toString())) {
            CommonToast.show(this, R.string.password2_not_be_empty, Toast.LENGTH_LONG);
            confirmPasswordEdit.requestFocus();
            return;
        }

        // The entries are compared exactly and untrimmed, so "abc" and "abc " count as different
        // and the form stops here.
        if (!(newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString()))) {
            CommonToast.show(this, R.string.password_not_equal, Toast.LENGTH_LONG);
            confirmPasswordEdit.requestFocus();
            return;
        }

        // The passwords go in the POST body, not in the address.
        Multimap form = new Multimap();
        // The raw field text is sent as typed, without trimming.
        form.add("oldpassword", oldPasswordEdit.getText().toString());
        form.add("newpassword", newPasswordEdit.getText().toString());
        AsyncHttpPost post = new AsyncHttpPost(Urls.buildUrl(this, "/user/password", null));
        post.setBody(new UrlEncodedFormBody(form));
        AsyncHttpClient.getDefaultInstance().executeString(post,
                new AsyncHttpClient.StringCallback() {

                    // A null or empty body is reported as an empty code without consulting the
                    // exception or the status code; otherwise the body is parsed.
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        // 错误处理
                        if (result == null || result.length() == 0) {
                            resultHandler.obtainMessage(0, "").sendToTarget();
                            return;
                        }
                        // 解析 Json; a reply that does not parse counts as a failure
                        BaseModel baseModel = null;
                        try {
                            baseModel = JsonUtil.fromJson(result, BaseModel.class);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // A parsed model's error code is forwarded as is and may be null; a parse
                        // failure sends an empty code instead, both through resultHandler so the
                        // toast runs on its thread.
                        if (baseModel != null) {
                            Message message = new Message();
                            message.obj = baseModel.mErrorCode;

                            resultHandler.sendMessage(message);
                        } else {
                            resultHandler.obtainMessage(0, "").sendToTarget();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Besides submitting, the screen offers two exits, the SMS reset flow and the phone
        // binding screen, each started on top of this one.
        switch (v.getId()) {
            case R.id.btn_confirm:
                submit();
                break;
            case R.id.btn_bysms:
                Intent changePasswordPhoneIntent = new Intent(this, ChangePasswordPhoneActivity.class);
                startActivity(changePasswordPhoneIntent);
                break;
            case R.id.btn_bindphone:
                Intent bindPhoneIntent = new Intent(this, ChangePhoneActivity.class);
                startActivity(bindPhoneIntent);
                break;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout first, then super.onCreate, so BaseActivity's setup finds the content view.
        setContentView(R.layout.activity_change_password);
        super.onCreate(savedInstanceState);
        setTitle(R.string.modify_password);

        userInfoRequest = new UserInfoRequest();
        userInfoRequest.setCallbackListener(new UserInfoRequest.RequestCallbackListener() {

            @Override
            public void onUserInfoLoaded(ShowDataNode userinfo) {
                // Stores the profile and its phone number when the user-info reply arrives.
                userInfo = userinfo;
                userPhone = userInfo.phone;

            }
        });

        loginHelper = LoginHelper.getInstance(this);
        // The profile is requested only when LoginHelper reports a stored session.
        if (loginHelper.hasBduss()) {
            userInfoRequest.requestUserInfo(this);
        }
        initViews();
    }

}
