/*
 * Presents the choice of registration method and goes back once a login succeeds. The SMS option
 * opens the web registration page in JsBridgeActivity through the activity's
 * startActivityForResult. The WeChat option asks the application to start a WeChat login.
 * onLoginResult, registered with LoginHelper in onCreateView and removed in onDestroy, calls
 * pageCallback.goBack on any successful login event. A RegConfirmEvent received over EventBus
 * while the fragment is visible opens a confirmation dialog that can register the WeChat user.
 */
package com.britenia.zanplayer.business.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlario.android.R;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.model.RegConfirmEvent;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.JsBridgeActivity;
import com.britenia.zanplayer.business.login.model.ILoginListener;
import com.britenia.zanplayer.business.login.model.LoginConstants;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.dialog.CommonScrollDialog;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentRegister extends Fragment {

    private static final int STATE_NONE = 0;
    private static final int STATE_IDLE = 3;
    private static final int STATE_LOGGING_IN = 4;
    public static final int REQUEST_CODE_SMS_REGISTER = 5;
    /**
     * Set to STATE_IDLE on view creation and to STATE_LOGGING_IN when WeChat login starts;
     * onLoginResult does not check it.
     */
    private int state = STATE_NONE;

    private LoginHelper loginHelper = null;
    private IFragmentPageCallback pageCallback = null;
    /**
     * Kept in a final field so onDestroy removes the same listener instance that onCreateView
     * added; a new method reference would not match.
     */
    private final ILoginListener loginListener = this::onLoginResult;

    /**
     * Reacts to any successful login event from the shared helper, including ones this screen did
     * not start.
     */
    private void onLoginResult(int errorType, int errorCode, Object responseCode) {
        // 11 为登录事件，300 表示登录成功
        if (errorType == LoginConstants.MSG_LOGIN
                && errorCode == LoginConstants.LOGIN_SUCCESS) {
            pageCallback.goBack();
        }
    }

    /**
     * Does nothing when the helper is missing, hasBduss is true or no page callback is set.
     */
    private void onWechatClick(View view) {
        if (loginHelper == null) {
            return;
        }
        if (!loginHelper.hasBduss() && pageCallback != null) {
            state = STATE_LOGGING_IN;
            //发起微信登陆请求
            ZanplayerApplication.getInstance().requestWechatLogin();
        }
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
        loginHelper = LoginHelper.getInstance(getActivity());
        state = STATE_IDLE;
        // Goes back at once when hasBduss already holds, but the view is still inflated and
        // returned.
        if (loginHelper != null && loginHelper.hasBduss() && pageCallback != null) {
            pageCallback.goBack();
        }

        //注册监听
        loginHelper.addLoginListener(loginListener);

        View view = inflater.inflate(R.layout.myting_register_layout, container, false);

        if (view.findViewById(R.id.ll_base) != null) {
            view.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        state = STATE_IDLE;

        ((LinearLayout)view.findViewById(R.id.ll_sms)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = JsBridgeActivity.createIntent(getActivity(), Urls.registerUrl, "新用户注册", Urls.shareLogoUrl);
                getActivity().startActivityForResult(intent, REQUEST_CODE_SMS_REGISTER);
                if (getActivity() instanceof Activity) {
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        });

        view.findViewById(R.id.ll_wechat).setOnClickListener(FragmentRegister.this::onWechatClick);


        ImageButton backbutton = (ImageButton) view.findViewById(R.id.btn_back);
        backbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pageCallback != null) {
                    pageCallback.goBack();
                }
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.textview_title);
        textView.setText("请选择注册方式");

        // Same guard as the login screen: onCreateView may run again for the same instance, and
        // registering twice throws.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        loginHelper.removeLoginListener(loginListener);//必须解除监听
    }

    /**
     * Same reflective lookup as the login screen: a failure or a result of 0 gives 38.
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

    @Subscribe
    public void onEvent(RegConfirmEvent event) {
        if (!isVisible()) {
            return;
        }
        showRegisterConfirmDialog(event);
    }

    /**
     * Unlike the login screen's version, each branch also dismisses the dialog itself after going
     * back.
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
                        //确认注册
                        ZanplayerApplication.getInstance().registerWechatUser(event.user);
                        getActivity().onBackPressed();
                        dialog.dismiss();
                        break;
                    case 1:
                        //取消注册
                        getActivity().onBackPressed();
                        dialog.dismiss();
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
