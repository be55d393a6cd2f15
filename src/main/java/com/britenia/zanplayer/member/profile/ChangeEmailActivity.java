/*
 * Lets a signed-in user rebind the account e-mail. onCreate wires the confirm button and, when
 * LoginHelper reports a session, asks UserInfoRequest for the profile so the current address can
 * be shown. Pressing confirm runs submit, which validates both fields, disables the button and
 * POSTs them to /user/email. Its callback reduces every outcome to one code string and hands it to
 * resultHandler on the main looper, which re-enables the button, picks a toast and finishes only
 * on success. onDestroy cancels the request, drops queued messages and detaches the user-info
 * listener.
 */
package com.britenia.zanplayer.member.profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evlario.android.R;
import com.koushikdutta.async.future.Future;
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

public class ChangeEmailActivity extends BaseActivity implements View.OnClickListener {

    // view

    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView currentEmailText;
    private Button confirmButton;

    // data
    private UserInfoRequest userInfoRequest = null;
    private LoginHelper loginHelper;

    private Future<String> pendingRequest;

    /**
     * Bound to the main looper so toasts and button changes run on the UI thread, whatever thread
     * the HTTP callback completes on.
     */
    private final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (isFinishing() || isDestroyed())
                return;

            // Re-enabled before the code check, so every reply, success or not, unlocks another
            // attempt; submit disables it while a request is in flight.
            confirmButton.setEnabled(true);

            if (msg.obj != null) {
                String error = (String) msg.obj;
                // Codes are compared in order against the Constans values; the first match picks
                // the toast, and a code matching none of them falls through to the generic
                // change_failed message.
                if (Constans.serviceCodeSuccess.equals(error)) {
                    Toast.makeText(mContext, R.string.change_success, Toast.LENGTH_LONG).show();
                    finish();
                } else if (Constans.serviceCodeWrongCredential.equals(error)) {
                    Toast.makeText(mContext, R.string.password_error, Toast.LENGTH_LONG).show();
                } else if (Constans.serviceCodeAlreadyTaken.equals(error)) {
                    Toast.makeText(mContext, R.string.email_exist, Toast.LENGTH_LONG).show();
                } else if (Constans.serviceCodeFormatError.equals(error)) {
                    Toast.makeText(mContext, R.string.email_format_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, R.string.change_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private void submit() {
        // The disabled button doubles as an in-flight flag: while a request is pending, repeated
        // clicks return here without sending a second POST.
        if (isFinishing() || isDestroyed() || !confirmButton.isEnabled())
            return;

        // Both values are trimmed before the empty checks, so input of only spaces counts as empty
        // and surrounding spaces are never sent.
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (email.isEmpty()) {
            CommonToast.show(this, R.string.email_not_empty, Toast.LENGTH_LONG);
            emailEdit.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            CommonToast.show(this, R.string.password_not_be_empty, Toast.LENGTH_LONG);
            passwordEdit.requestFocus();
            return;
        }

        // The e-mail and the password go in the POST body, not in the address.
        Multimap form = new Multimap();
        form.add("email", email);
        form.add("password", password);
        AsyncHttpPost post = new AsyncHttpPost(Urls.buildUrl(mContext, "/user/email", null));
        post.setBody(new UrlEncodedFormBody(form));
        // Disabled only after validation passes, so a rejected form leaves the button usable.
        confirmButton.setEnabled(false);
        pendingRequest = AsyncHttpClient.getDefaultInstance().executeString(post,
                new AsyncHttpClient.StringCallback() {

                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        BaseModel baseModel = null;

                        // The body is parsed only for a completed exchange with a 2xx status and
                        // non-empty text; an exception, a missing response, a 404 or an empty body
                        // leaves baseModel null.
                        if (e == null && source != null &&
                                source.code() >= 200 && source.code() < 300 &&
                                !TextUtils.isEmpty(result)) {

                            // a reply that does not parse counts as a failure
                            try {
                                baseModel = JsonUtil.fromJson(result, BaseModel.class);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        String error;
                        // A null model or a blank error code becomes the fixed request_failed
                        // string, so the handler always gets a code and always re-enables the
                        // button.
                        if (baseModel == null || TextUtils.isEmpty(baseModel.mErrorCode)) {
                            error = "request_failed";
                        } else {
                            error = baseModel.mErrorCode;
                        }

                        resultHandler.obtainMessage(0, error).sendToTarget();
                    }
                });
    }

    private void initViews() {
        emailEdit = (EditText) findViewById(R.id.et_email);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        currentEmailText = (TextView) findViewById(R.id.current_email);

        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                submit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_changeemail);
        super.onCreate(savedInstanceState);
        setTitleText("改绑邮箱");
        initViews();

        userInfoRequest = new UserInfoRequest();
        // Shows the bound address when the profile has one, otherwise a prompt label; the
        // finishing check keeps a late reply from touching a closing screen.
        userInfoRequest.setCallbackListener(new UserInfoRequest.RequestCallbackListener() {

            @Override
            public void onUserInfoLoaded(ShowDataNode userinfo) {
                if (isFinishing() || isDestroyed())
                    return;

                if (userinfo != null && !TextUtils.isEmpty(userinfo.email)) {
                    currentEmailText.setText("当前使用邮箱为：" + userinfo.email);
                } else {
                    currentEmailText.setText("绑定邮箱地址：");
                }
            }
        });

        loginHelper = LoginHelper.getInstance(this);
        // The profile is fetched only when LoginHelper reports a stored session; without one the
        // label keeps its layout text.
        if (loginHelper.hasBduss()) {
            userInfoRequest.requestUserInfo(this);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling the request, clearing queued messages and removing the listener before
        // super.onDestroy keeps late network replies from reaching this destroyed activity.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        resultHandler.removeCallbacksAndMessages(null);
        if (userInfoRequest != null) {
            userInfoRequest.setCallbackListener(null);
        }
        super.onDestroy();
    }
}
