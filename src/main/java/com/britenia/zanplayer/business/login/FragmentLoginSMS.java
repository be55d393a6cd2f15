/*
 * Runs the phone-number and SMS-code login screen. sendVerifyCode checks the number and sends an
 * async GET to /user/sendcode, then passes the returned service code to messageHandler. The
 * handler shows a toast and, on success, locks the send button behind a countdown. doLogin checks
 * the inputs, sets state to STATE_LOGGING_IN and calls loginHelper.loginWithPhone; loginListener
 * reacts only in that state, storing user info, refreshing the favorites tables and leaving
 * through pageCallback on success. The fragment also listens on EventBus for RegConfirmEvent and
 * shows a registration confirmation dialog; most paths assume onCreateView has already bound the
 * views and the helper.
 */
package com.britenia.zanplayer.business.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.model.RegConfirmEvent;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.login.model.ILoginListener;
import com.britenia.zanplayer.business.login.model.LoginConstants;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.search.H5WebActivity;
import com.britenia.zanplayer.component.dbmanager.FavoriteAlbumTable;
import com.britenia.zanplayer.component.dbmanager.FavoriteSingerTable;
import com.britenia.zanplayer.component.dbmanager.FavoriteSongTable;
import com.britenia.zanplayer.config.Constans;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.utils.Util;
import com.britenia.zanplayer.view.dialog.CommonScrollDialog;
import com.britenia.zanplayer.view.dialog.LoadingDialog;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLoginSMS extends Fragment {

    /**
     * Both fields are bound in onCreateView and read by sendVerifyCode, doLogin and hideKeyboard.
     */
    private EditText phoneEditText;
    private EditText codeEditText;

    /**
     * The countdown in messageHandler changes this button's text, colour and clickability.
     */
    private Button sendCodeButton;
    /**
     * Created on the first showLoading call and reused after that; hideLoading does nothing until
     * then.
     */
    private LoadingDialog loadingDialog;

    /**
     * Only STATE_LOGGING_IN lets loginListener act; STATE_IDLE and REQUEST_CODE_LOGIN both make it
     * ignore login events.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_IDLE = 3;
    private static final int STATE_LOGGING_IN = 4;
    public static final int REQUEST_CODE_LOGIN = 5;
    private int state = STATE_NONE;

    /**
     * Stays null until onCreateView, which is why the click handlers check it first.
     */
    private LoginHelper loginHelper = null;
    /**
     * Stays null when the host context does not implement IFragmentPageCallback.
     */
    private IFragmentPageCallback pageCallback = null;

    /**
     * Gets a service-code String in msg.obj from sendVerifyCode's HTTP callback; posting it here
     * moves the toast and view work onto this handler's looper thread.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Messages without an obj are ignored.
            if (msg.obj != null) {
                String serviceCode = (String) msg.obj;
                if (Constans.serviceCodeSuccess.equals(serviceCode)) {
                    Toast.makeText(getContext(), "验证码已发送", Toast.LENGTH_LONG).show();
                    codeEditText.requestFocus();
                    // Kept in h so the anonymous countdown runnable can repost itself on the same
                    // handler.
                    final Handler h = this;
                    // 60 秒倒计时结束后才允许重发
                    h.postDelayed(new Runnable() {
                        // Trace: the first run, one second after posting, sets i to 59 and shows
                        // "59S"; the run at 60 s shows "0S"; the run at 61 s takes i to -1,
                        // restores the button and stops reposting.
                        int i = 60;
                        @Override
                        public void run() {
                            i--;
                            if (i >= 0) {
                                sendCodeButton.setText(i + "S 后重发");
                                sendCodeButton.setTextColor(getResources().getColor(R.color.black_light));
                                sendCodeButton.setClickable(false);
                                h.postDelayed(this, 1000);
                            } else {
                                sendCodeButton.setText("重发验证码");
                                sendCodeButton.setTextColor(getResources().getColor(R.color.main_green_color));
                                sendCodeButton.setClickable(true);
                                h.removeCallbacks(this);
                            }
                        }
                    }, 1000);
                } else if (Constans.serviceCodeSendFailed.equals(serviceCode)) {
                    Toast.makeText(getContext(), R.string.code_send_failed, Toast.LENGTH_LONG).show();
                } else if (Constans.serviceCodePhoneNotRegistered.equals(serviceCode)) {
                    Toast.makeText(getContext(), R.string.phone_not_exist, Toast.LENGTH_LONG).show();
                } else if (Constans.serviceCodeFormatError.equals(serviceCode)) {
                    Toast.makeText(getContext(), R.string.phone_format_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.change_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    // 消息监听
    ILoginListener loginListener = new ILoginListener() {

        @Override
        public void onEvent(int errorType, int errorCode, Object responseCode) {
            // Runs for every event from loginHelper, but does nothing unless a doLogin request is
            // in progress and the event is a login event.
            String msg = (String) responseCode;
            // 11 为登录事件，300 表示登录成功
            if (state == STATE_LOGGING_IN && errorType == LoginConstants.MSG_LOGIN) {
                hideLoading();
                if (errorCode != LoginConstants.LOGIN_SUCCESS) {
                    // Going back to STATE_IDLE lets a later doLogin try again; LoginConstants maps
                    // errorCode to the text that is shown.
                    state = STATE_IDLE;
                    showToast(LoginConstants.getPhoneLoginErrorString(errorCode));
                } else {
                    hideKeyboard();
                    showToast("恭喜你，登录成功");
                    // User info is saved before the favorites tables are refreshed, so the refresh
                    // happens after the new account is stored.
                    PreferencesController.getInstance(getActivity())
                            .setUserInfo(loginHelper.getUserInfo());
                    state = STATE_IDLE;
                    // 清空之前收藏的歌曲、专辑、歌手数据
                    FavoriteSongTable.getInstance(getActivity()).refresh();
                    FavoriteAlbumTable.getInstance(getActivity()).refresh();
                    FavoriteSingerTable.getInstance(getActivity()).refresh();
                    // Leaving the page is the last step, after storage and refresh are done.
                    pageCallback.goBack();
                }
            }
        }

    };

    /**
     * Never reassigned in this class; it is passed unchanged to loginWithPhone.
     */
    private String inviteCode = "";

    /**
     * Hides the soft keyboard through whichever field has focus, using that field's window token;
     * if neither field has focus, nothing happens.
     */
    private void hideKeyboard() {
        if (codeEditText.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);

        }
        if (phoneEditText.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
        }
    }

    /**
     * Bound to the ll_wechat click. It hands off to the application only when the helper exists,
     * hasBduss is false and a page callback is present.
     */
    private void loginWithWechat(View view) {
        if (loginHelper == null) {
            return;
        }
        if (!loginHelper.hasBduss() && pageCallback != null) {
            // 发起微信登陆请求
            ZanplayerApplication.getInstance().requestWechatLogin();
        }
    }


    /**
     * Starts a VIEW intent for the URL; any exception, such as no app to handle it, is swallowed.
     */
    private void openUrl(String url) {
        try {
            Intent it = new Intent("android.intent.action.VIEW");
            it.setData(Uri.parse(url)); // url为你要链接的地址
            startActivity(it);
        } catch (Exception e) {

        }
    }

    /**
     * Checks run in order: empty after trim, then Util.isMobileNumber. Each failure shows a toast,
     * focuses the phone field and returns before any request is sent.
     */
    private void sendVerifyCode() {
        String phone = phoneEditText.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(getContext(), R.string.phone_not_empty, Toast.LENGTH_LONG).show();
            phoneEditText.requestFocus();
            return;
        }

        if(!Util.isMobileNumber(phone)){
            Toast.makeText(getContext(), R.string.mobile_error, Toast.LENGTH_LONG)
                    .show();
            phoneEditText.requestFocus();
            return;
        }

        // send_type "login" goes into the query that Urls.buildUrl builds for the /user/sendcode
        // path.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("send_type", "login");
        String checkPhone = Urls.buildUrl(getContext(), "/user/sendcode", params);
        AsyncHttpGet get = new AsyncHttpGet(checkPhone);
        // AndroidAsync calls this back on its own thread, so the outcome goes through
        // messageHandler instead of touching views here.
        AsyncHttpClient.getDefaultInstance().executeString(get, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                // A null or empty body, as on a network error, shows the send-failed toast. A
                // missing or unparseable mErrorCode leaves code as "", which the handler treats as
                // a generic failure.
                if (result != null && result.length() != 0) {
                    String code = "";
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        code = jsonObject.getString("mErrorCode");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Only obj is set; what stays 0, matching the obtainMessage(0, ...) call
                    // below, and the handler reads only obj.
                    Message message = new Message();
                    message.obj = code;
                    messageHandler.sendMessage(message);
                } else {
                    messageHandler.obtainMessage(0, Constans.serviceCodeSendFailed).sendToTarget();
                }
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IFragmentPageCallback) {
            pageCallback = (IFragmentPageCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registers the listener with the shared LoginHelper each time the view is created.
        loginHelper = LoginHelper.getInstance(getActivity());
        loginHelper.addLoginListener(loginListener);

        state = FragmentLoginSMS.STATE_IDLE;
        View view = inflater.inflate(R.layout.myting_login_phone_layout, container, false);

        // Pads the root below the status bar, but only when the layout has ll_base.
        if (view.findViewById(R.id.ll_base) != null) {
            view.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        state = FragmentLoginSMS.STATE_IDLE;
        phoneEditText = (EditText) view.findViewById(R.id.et_phone);
        codeEditText = (EditText) view.findViewById(R.id.et_verifycode);
        sendCodeButton = (Button) view.findViewById(R.id.btn_send_verify_code);

        // The protocol and privacy links open fixed URLs in H5WebActivity with a title and share
        // logo.
        view.findViewById(R.id.myting_login_tv_user_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H5WebActivity.start(getActivity(), Urls.serviceUrl, "服务协议", Urls.shareLogoUrl);
            }
        });

        view.findViewById(R.id.myting_login_tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H5WebActivity.start(getActivity(), Urls.privacyUrl, "隐私政策", Urls.shareLogoUrl);
            }
        });

        Button loginButton = (Button) view.findViewById(R.id.myting_login_btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();

            }
        });

        // Goes back only under the same conditions as loginWithWechat: helper present, hasBduss
        // false and callback present.
        view.findViewById(R.id.ll_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loginHelper == null) {
                    return;
                }
                if (!loginHelper.hasBduss() && pageCallback != null) {
                    pageCallback.goBack();
                }
            }
        });

        view.findViewById(R.id.ll_wechat).setOnClickListener(FragmentLoginSMS.this::loginWithWechat);

        // Under those same conditions this calls onPageShown instead of goBack.
        view.findViewById(R.id.ll_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loginHelper == null) {
                    return;
                }
                if (!loginHelper.hasBduss() && pageCallback != null) {
                    pageCallback.onPageShown();
                }
            }
        });

        view.findViewById(R.id.btn_send_verify_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendVerifyCode();
            }
        });

        ImageButton backbutton = (ImageButton) view.findViewById(R.id.btn_back);
        backbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden before leaving so it does not stay open over the previous
                // page.
                hideKeyboard();
                if (pageCallback != null) {
                    pageCallback.goBack();
                }
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.textview_title);
        textView.setText("短信验证码登录");

        // The guard matters because onCreateView can run again for the same instance while
        // onDestroy unregisters only once, and EventBus throws on a second register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message and the countdown runnable, so neither runs
        // after the fragment is destroyed.
        messageHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the status_bar_height dimension id by reflection on the internal R$dimen class and
     * converts it to pixels. Any exception, or a result of 0, gives 38.
     */
    public int getStatusBarHeight() {
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            result = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            result = 38;
            e1.printStackTrace();
        }
        if (result == 0) result = 38;
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only msg is passed to the dialog; the same LoadingDialog instance is reused across calls.
     */
    private void showLoading(String title, String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }
        loadingDialog.show(msg);
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void showToast(String msg) {
        CommonToast.show(getActivity(), msg);
    }

    /**
     * Even without a network the method only warns and goes on. Checks run in order: empty phone,
     * empty code, length not 11 (a 10-digit number fails here), code shorter than 4. When
     * matchesCredentials is true, no request is sent and state becomes REQUEST_CODE_LOGIN, so
     * loginListener ignores any later events.
     */
    private void doLogin() {
        // This local fetches the helper again and shadows the field.
        LoginHelper loginHelper = LoginHelper.getInstance(getActivity());
        if (!LoginHelper.isNetworkAvailable(getActivity())) {
            CommonToast.show(getActivity(), "网络未能成功连接,在线功能无法使用");
        }
        String phone = null;
        if (phoneEditText != null) {
            phone = phoneEditText.getText().toString();
        }
        String code = null;
        if (codeEditText != null) {
            code = codeEditText.getText().toString();
        }
        if (TextUtils.isEmpty(phone)) {
            CommonToast.show(getActivity(), "手机号码不能为空");
        } else if (TextUtils.isEmpty(code)) {
            CommonToast.show(getActivity(), "验证码不能为空");
        } else if (phone != null && phone.length() != 11) {
            CommonToast.show(getActivity(), "手机号码格式不对");
        } else if (code != null && code.length() < 4) {
            CommonToast.show(getActivity(), "验证码格式不对");
        } else {
            if (!loginHelper.matchesCredentials(phone, code)) {
                // 当前没有登录
                // 进行登录
                state = FragmentLoginSMS.STATE_LOGGING_IN;
                String hint = "";
                hint = "正在登录，请稍等";
                showLoading("", hint);
                String headimgurl = "";
                loginHelper.loginWithPhone(getActivity(), phone, code, headimgurl, inviteCode);
            } else {
                // 当前已经登录
                state = FragmentLoginSMS.REQUEST_CODE_LOGIN;
            }
        }
    }

    /**
     * EventBus calls this for each RegConfirmEvent posted while the fragment is registered.
     */
    @Subscribe
    public void onEvent(RegConfirmEvent event) {
        // Events that arrive while isVisible() returns false are dropped, not queued.
        if (!isVisible()) {
            return;
        }
        showRegisterConfirmDialog(event);
    }

    /**
     * Button 0 registers event.user through the application and goes back; button 1 only goes
     * back. Both return true.
     */
    private void showRegisterConfirmDialog(final RegConfirmEvent event) {
        CommonScrollDialog dialog = new CommonScrollDialog(getContext(), "",
                "点击确定注册按钮，将为您注册一个新的示例音乐账号。如您曾经注册过示例音乐账号，建议点击取消后，使用已经注册过的账号密码登录后再绑定当前微信",
                "确认注册", "取消");
        dialog.setCallBack(new CommonScrollDialog.ICallBack() {
            @Override
            public boolean onButtonClick(Dialog dialog, int which) {
                switch (which) {
                    case 0:
                        // 确认注册
                        ZanplayerApplication.getInstance().registerWechatUser(event.user);
                        getActivity().onBackPressed();
                        break;
                    case 1:
                        // 取消注册
                        getActivity().onBackPressed();
                        break;
                }
                return true;
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
