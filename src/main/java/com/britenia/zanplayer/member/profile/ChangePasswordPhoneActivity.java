/*
 * Resets the password with an SMS code instead of the old password. onCreate asks UserInfoRequest
 * for the profile when a session exists; the reply supplies the phone number, which is shown
 * masked, or it closes the screen if the number is not a mobile number. The send-code button calls
 * sendVerifyCode, a GET to /user/sendcode, and confirm calls submitPasswordReset, a POST to
 * /user/passwordphone. Both callbacks send a code string to resultHandler, with msg.what 0 for the
 * send-code reply and 1 for the reset reply. The handler starts a resend countdown or finishes to
 * the profile screen on success, and shows an error toast otherwise.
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
import com.koushikdutta.async.http.AsyncHttpGet;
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
import com.britenia.zanplayer.utils.Util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用手机重置密码
 */
public class ChangePasswordPhoneActivity extends BaseActivity implements View.OnClickListener {

    // view
    private EditText codeEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    private TextView phoneText;
    /**
     * Phone number with its middle four digits hidden, built when the profile arrives and shown in
     * phoneText.
     */
    private String maskedPhone;
    private Button sendCodeButton;

    private Button confirmButton;
    private Button byPasswordButton;

    //data
    private String phone;

    private UserInfoRequest userInfoRequest = null;
    private ShowDataNode userNode;
    private LoginHelper loginHelper;

    /**
     * Handles both request kinds, told apart by msg.what: 0 is the verification-code send and 1
     * the password reset. It is created with the no-argument constructor, so it runs on the thread
     * that builds the activity.
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (msg.obj != null) {
                String error = (String) msg.obj;
                int type = msg.what;
                // Success splits by request kind, but the error codes below are shared, so a
                // wrong-credential reply shows code_error whichever request produced it.
                if (Constans.serviceCodeSuccess.equals(error)) {
                    if (type == 0) {
                        Toast.makeText(mContext, "验证码已发送", Toast.LENGTH_LONG).show();
                        // Inside the Runnable, this would mean the Runnable itself, so the handler
                        // is captured here for rescheduling.
                        final Handler handler = this;
                        // Counts down from 60 with one tick per second. The first run, one second
                        // after the send, shows 59 and the sixtieth shows 0. The next run finds i
                        // at -1 and restores the resend label and clickability, about 61 seconds
                        // after the success toast.
                        Runnable countdown = new Runnable() {
                            int i = 60;

                            @Override
                            public void run() {
                                i--;
                                if (i >= 0) {
                                    sendCodeButton.setText(i + "S 后重发");
                                    sendCodeButton.setTextColor(getResources().getColor(R.color.black_light));
                                    // Unclickable until the countdown ends, so taps do not request
                                    // another code in the meantime.
                                    sendCodeButton.setClickable(false);
                                    handler.postDelayed(this, 1000);
                                } else {
                                    sendCodeButton.setText("重发验证码");
                                    sendCodeButton.setTextColor(getResources().getColor(R.color.main_green_color));
                                    sendCodeButton.setClickable(true);
                                    // Removes any pending post of this runnable so the countdown
                                    // stops here.
                                    handler.removeCallbacks(this);
                                }
                            }
                        };
                        handler.postDelayed(countdown, 1000);

                    } else {
                        Toast.makeText(mContext, R.string.change_success, Toast.LENGTH_LONG).show();
                        // On reset success the screen is finished and ProfileActivity is started
                        // fresh.
                        finish();
                        Intent personInfo = new Intent(ChangePasswordPhoneActivity.this, ProfileActivity.class);
                        startActivity(personInfo);
                    }
                } else if (Constans.serviceCodeWrongCredential.equals(error)) {
                    Toast.makeText(mContext, R.string.code_error, Toast.LENGTH_LONG).show();


                } else if (Constans.serviceCodeAlreadyTaken.equals(error)) {
                    Toast.makeText(mContext, R.string.phone_exist, Toast.LENGTH_LONG).show();
                } else if (Constans.serviceCodeFormatError.equals(error)) {
                    Toast.makeText(mContext, R.string.phone_format_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, R.string.change_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private void initViews() {
        codeEdit = (EditText) findViewById(R.id.et_code);
        newPasswordEdit = (EditText) findViewById(R.id.et_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_password2);

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        byPasswordButton = (Button) findViewById(R.id.btn_bypw);

        phoneText = (TextView) findViewById(R.id.tv_phone);

        sendCodeButton = (Button) findViewById(R.id.btn_send_verify_code);
        sendCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        byPasswordButton.setOnClickListener(this);
    }

    /**
     * Validation mirrors the old-password screen: code, new password and confirmation must be
     * non-empty and the two passwords must match exactly, untrimmed. The first failing check
     * toasts and focuses its field.
     */
    private void submitPasswordReset() {
        // validate
        if (TextUtils.isEmpty(codeEdit.getText().toString())) {
            CommonToast.show(this, R.string.verifycode_not_be_empty, Toast.LENGTH_LONG);
            codeEdit.requestFocus();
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

        if (!(newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString()))) {
            CommonToast.show(this, R.string.password_not_equal, Toast.LENGTH_LONG);
            confirmPasswordEdit.requestFocus();
            return;
        }

        // The code and the new password go in the POST body, not in the address.
        Multimap form = new Multimap();
        // The phone number is not sent here; only the code and the new password go in the form.
        form.add("code", codeEdit.getText().toString());
        form.add("newpassword", newPasswordEdit.getText().toString());
        AsyncHttpPost post = new AsyncHttpPost(Urls.buildUrl(this, "/user/passwordphone", null));
        post.setBody(new UrlEncodedFormBody(form));
        AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {

            // A null or empty body is sent as an empty code with what set to 1, so the handler
            // treats it as a reset reply rather than a code send.
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                // 错误处理
                if (result == null || result.length() == 0) {
                    Message failMessage = new Message();
                    failMessage.obj = "";
                    failMessage.what = 1;
                    resultHandler.sendMessage(failMessage);
                    return;
                }
                // 解析 Json; a reply that does not parse counts as a failure
                BaseModel baseModel = null;
                try {
                    baseModel = JsonUtil.fromJson(result, BaseModel.class);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // A parsed model forwards its error code, possibly null, in which case the handler
                // ignores the message; a parse failure sends an empty code tagged 1.
                if (baseModel != null) {
                    Message message = new Message();
                    message.obj = baseModel.mErrorCode;
                    message.what = 1;
                    resultHandler.sendMessage(message);
                } else {
                    resultHandler.obtainMessage(1, "").sendToTarget();
                }

            }
        });
    }

    private void sendVerifyCode() {
        // phone is filled only by the profile reply, so before it arrives, or without a session,
        // this stops with phone_not_bind.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(mContext, R.string.phone_not_bind, Toast.LENGTH_LONG).show();
            return;
        }
        // Util.isMobileNumber is the same check onCreate uses before masking.
        if (!Util.isMobileNumber(phone)) {
            Toast.makeText(mContext, R.string.phone_format_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Unlike the reset, the phone and the send_type marker travel as query parameters on a GET
        // built by Urls.buildUrl.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("phone", phone);
        map.put("send_type", "resetpw");
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(Urls.buildUrl(mContext, "/user/sendcode", map)), new AsyncHttpClient.StringCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                // An empty reply gets its own code_send_failed toast, posted to resultHandler so
                // it shows on that handler's thread and never starts a countdown.
                if (result == null || result.length() == 0) {
                    resultHandler.post(() -> Toast.makeText(mContext, R.string.code_send_failed, Toast.LENGTH_LONG).show());
                    return;
                }
                // Starts empty and stays empty if the body is not JSON or lacks mErrorCode, since
                // getString throws JSONException for a missing key.
                String error = "";
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    error = jsonResult.getString("mErrorCode");

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Tagged 0 so that a success starts the resend countdown instead of closing the
                // screen.
                Message message = new Message();
                message.obj = error;
                message.what = 0;
                resultHandler.sendMessage(message);
            }

        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                submitPasswordReset();
                break;
            case R.id.btn_bypw:
                // The by-password button only finishes, returning to whichever screen started this
                // one.
                finish();
                break;
            case R.id.btn_send_verify_code:
                sendVerifyCode();
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_password_phone);
        super.onCreate(savedInstanceState);
        setTitle(R.string.modify_password);
        userInfoRequest = new UserInfoRequest();
        userInfoRequest.setCallbackListener(new UserInfoRequest.RequestCallbackListener() {

            @Override
            public void onUserInfoLoaded(ShowDataNode userinfo) {
                userNode = userinfo;
                phone = userNode.phone;
                // The reply must hold a mobile number. Its middle four digits are then hidden by
                // keeping the first three characters and characters 7 to 10, so 12345678901
                // becomes 123****8901. Otherwise the user is told no phone is bound and the screen
                // closes, since sendVerifyCode needs that number.
                if (Util.isMobileNumber(phone)) {
                    // 隐藏手机号中间四位
                    maskedPhone = phone.substring(0, 3) + "****" + phone.substring(7, 11);
                    phoneText.setText("接收验证码手机为：" + maskedPhone);
                } else {
                    Toast.makeText(mContext, R.string.phone_not_bind, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        loginHelper = LoginHelper.getInstance(this);
        if (loginHelper.hasBduss()) {
            userInfoRequest.requestUserInfo(this);
        }
        initViews();

    }

    @Override
    public void onDestroy() {
        // Removing all callbacks also drops a running countdown runnable, so it stops updating
        // sendCodeButton after destroy.
        resultHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
