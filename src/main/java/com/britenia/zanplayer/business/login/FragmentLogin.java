/*
 * Runs the login screen, which offers username-and-password login and phone-plus-SMS-code login in
 * two panels of one layout, plus Wechat login, registration and links to web pages. onCreateView
 * gets the LoginHelper instance, registers loginListener, binds every view and registers the
 * fragment on EventBus. onDestroy undoes the handler, bus and listener registrations. A login
 * click validates the inputs, sets loginState to STATE_LOGGING_IN and hands the request to
 * LoginHelper. The result comes back through loginListener, which ignores callbacks unless that
 * state is set. The SMS send request posts its service code to sendCodeHandler, which shows a
 * toast and runs a 60-second resend countdown on the button.
 */
package com.britenia.zanplayer.business.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.britenia.zanplayer.business.JsBridgeActivity;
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

/**
 * 登陆页面。
 */
public class FragmentLogin extends Fragment {
	// 无状态
	private static final int STATE_NONE = 0;
	// 就绪，等待输入
	private static final int STATE_READY = 3;
	// 正在登录中
	private static final int STATE_LOGGING_IN = 4;
	/**
	 * Request code used when the registration page is started for a result through the host
	 * activity.
	 */
	public static final int REQUEST_CODE_REGISTER = 5;
	// 状态
	private int loginState = STATE_NONE;
	// 登录模块核心
	private LoginHelper loginHelper = null;
	//用户名输入框
	private EditText etUsername;
	//密码输入框
	private EditText etPassword;
	//验证码输入框
	private EditText etCaptcha;
	//进度条
	private LoadingDialog loadingDialog;
	//登录页面回调
	private IFragmentPageCallback pageCallback = null;
	//登录方式
	private int loginType = LOGIN_TYPE_USERNAME;
	/**
	 * Login modes held in loginType; loginListener uses them to choose which error-string lookup
	 * turns a failure code into a message.
	 */
	private static final int LOGIN_TYPE_USERNAME = 1;
	private static final int LOGIN_TYPE_PHONE = 2;
	//手机号码输入框
	private EditText etPhone;
	//验证码
	private EditText etVerifyCode;
	//发送验证码按钮
	private Button btnSendVerifyCode;

	//处理发送验证码的结果
	private final Handler sendCodeHandler = new Handler() {
		// Runs on the handler's thread with the service code string that sendVerifyCode put in
		// obj; a message with a null obj is ignored.
		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				String code = (String) msg.obj;
				if (Constans.serviceCodeSuccess.equals(code) ) {
					Toast.makeText(getContext(), "验证码已发送", Toast.LENGTH_LONG).show();
					//倒计时60秒后才能重发
					etVerifyCode.requestFocus();
					// Keeps a reference to the handler so the anonymous Runnable can repost
					// itself; the Runnable's own remaining field carries the count between posts.
					final Handler refreshHandler = this;
					refreshHandler.postDelayed(new Runnable() {
						// Trace: the first run, 1 s after success, shows 59, and the run that
						// shows 0 comes at 60 s. One more run at 61 s drops remaining to -1 and
						// restores the button, so it is disabled from the first run until then.
						int remaining = 60;

						@Override
						public void run() {
							remaining = remaining - 1;
							if (remaining >= 0) {
								btnSendVerifyCode.setText(remaining + "S 后重发");
								btnSendVerifyCode.setTextColor(getResources().getColor(R.color.black_light));
								btnSendVerifyCode.setClickable(false);
								refreshHandler.postDelayed(this, 1000);
							} else {
								btnSendVerifyCode.setText("重发验证码");
								btnSendVerifyCode.setTextColor(getResources().getColor(R.color.main_green_color));
								btnSendVerifyCode.setClickable(true);
								// Nothing is reposted on this branch, so this only drops any other
								// queued copy of this Runnable.
								refreshHandler.removeCallbacks(this);
							}
						}
					}, 1000);
				} else if (Constans.serviceCodeSendFailed.equals(code)) {
					Toast.makeText(getContext(), R.string.code_send_failed, Toast.LENGTH_LONG).show();
				} else if (Constans.serviceCodePhoneNotRegistered.equals(code)) {
					Toast.makeText(getContext(), R.string.phone_not_exist, Toast.LENGTH_LONG).show();
				} else if (Constans.serviceCodeFormatError.equals(code)) {
					Toast.makeText(getContext(), R.string.phone_format_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getContext(), R.string.change_failed, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Hides the soft keyboard for each of the five inputs that has focus, using that input's
	 * window token. Needs onCreateView to have run, since the fields are dereferenced without null
	 * checks, and an attached activity.
	 */
	private void hideKeyboard() {
		if (etVerifyCode.hasFocus())
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(etVerifyCode.getWindowToken(), 0);
		if (etPhone.hasFocus())
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(etPhone.getWindowToken(), 0);
		if (etPassword.hasFocus())
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
		if (etUsername.hasFocus())
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
		if (etCaptcha.hasFocus())
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(etCaptcha.getWindowToken(), 0);
	}

	/**
	 * Receives LoginHelper callbacks as (what, arg1, obj); anything that arrives while loginState
	 * is not STATE_LOGGING_IN is dropped, so no toast or navigation happens unless a login was
	 * started from this screen.
	 */
	ILoginListener loginListener = (what, arg1, obj) -> {
		if (loginState != STATE_LOGGING_IN) {
			return;
		}
		// Only MSG_LOGIN is handled, and within it an arg1 of LOGIN_SUCCESS is the one success path;
		// every other arg1 goes to the error-message lookup for the current loginType.
		if (what == LoginConstants.MSG_LOGIN) {
			dismissLoadingDialog();
			if (arg1 != LoginConstants.LOGIN_SUCCESS) {
				// Back to STATE_READY, so later callbacks are ignored until the user submits
				// again.
				loginState = STATE_READY;
				switch (loginType) {
					case LOGIN_TYPE_USERNAME: {
						showToast(LoginConstants.getAccountLoginErrorString(arg1));
						break;
					}
					case LOGIN_TYPE_PHONE: {
						showToast(LoginConstants.getPhoneLoginErrorString(arg1));
						break;
					}
				}
				return;
			}
			hideKeyboard();
			showToast("恭喜你，登录成功");
			// Stores the user info that LoginHelper now holds, then refreshes the three favorite
			// tables before leaving the page.
			PreferencesController.getInstance(getActivity()).setUserInfo(loginHelper.getUserInfo());
			loginState = STATE_READY;
			//登录后刷新收藏数据
			FavoriteSongTable.getInstance(getActivity()).refresh();
			FavoriteAlbumTable.getInstance(getActivity()).refresh();
			FavoriteSingerTable.getInstance(getActivity()).refresh();
			// Called without a null check, so this path depends on the host activity implementing
			// IFragmentPageCallback.
			pageCallback.goBack();
		}
	};
	//邀请码
	private String inviteCode = "";

	/**
	 * 微信登录
	 */
	private void onWechatLoginClick(View v) {
		// Ignored before onCreateView has set loginHelper or while it reports a login in progress.
		// Setting STATE_LOGGING_IN lets loginListener accept a later MSG_LOGIN result.
		if (loginHelper == null || loginHelper.isLoggingIn()) {
			return;
		}
		if (pageCallback != null) {
			loginState = STATE_LOGGING_IN;
			ZanplayerApplication.getInstance().requestWechatLogin();
		}
	}

	/**
	 * 微信登录
	 */
	private void onWechatLoginAltClick(View v) {
		// Same checks and request as onWechatLoginClick, bound to the second Wechat entry in the
		// layout.
		if (loginHelper == null || loginHelper.isLoggingIn()) {
			return;
		}
		if (pageCallback != null) {
			loginState = STATE_LOGGING_IN;
			ZanplayerApplication.getInstance().requestWechatLogin();
		}
	}


	/**
	 * 发送验证码
	 */
	private void sendVerifyCode() {
		// The phone is trimmed, must be non-empty and must pass Util.isMobileNumber; each failure
		// shows a toast and puts focus back on the phone field.
		String phone = etPhone.getText().toString().trim();
		if (phone.isEmpty()) {
			Toast.makeText(getContext(), R.string.phone_not_empty, Toast.LENGTH_LONG).show();
			etPhone.requestFocus();
			return;
		}
		if (!Util.isMobileNumber(phone)) {
			Toast.makeText(getContext(), R.string.mobile_error, Toast.LENGTH_LONG).show();
			etPhone.requestFocus();
			return;
		}
		HashMap<String, Object> params = new HashMap<>();
		params.put("phone", phone);
		params.put("send_type", "login");
		// Issues GET /user/sendcode with phone and send_type=login. The callback may run off the
		// main thread, so results are passed to sendCodeHandler instead of touching views there.
		AsyncHttpGet request = new AsyncHttpGet(Urls.buildUrl(getContext(), "/user/sendcode", params));
		AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse sreponse, String response) {
                // An empty or missing response, as on a network error, shows the send-failed toast.
                if (response == null || response.length() == 0) {
                    sendCodeHandler.obtainMessage(0, Constans.serviceCodeSendFailed).sendToTarget();
                    return;
                }
				String code = "";
                try {
                    JSONObject json = new JSONObject(response);
                    // Reads the service code from mErrorCode; if the body is not JSON or lacks
                    // that field, code keeps its initial value and is still posted to the handler.
                    code = json.getString("mErrorCode");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                Message msg = new Message();
                msg.obj = code;
                sendCodeHandler.sendMessage(msg);
            }
        });
	}

	/**
	 * Creates one LoadingDialog lazily and reuses it, showing the given content text.
	 */
	private void showLoadingDialog(String title, String content) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(getActivity());
		}
		loadingDialog.show(content);
	}

	private void showToast(String message) {
		CommonToast.show(getActivity(), message);
	}


	/**
	 * 用户名加密码登录的逻辑
	 */
	private void loginWithUsername(){
		// The mode is recorded first so loginListener uses the account error lookup. The network
		// check only warns; validation and the request still go ahead.
		loginType = LOGIN_TYPE_USERNAME;
		LoginHelper loginHelper = LoginHelper.getInstance(getActivity());
		if(!LoginHelper.isNetworkAvailable(getActivity())) {
			CommonToast.show(getActivity(), "网络未能成功连接,在线功能无法使用");
		}
		// A null field reads as an empty string; username and password are then rejected as empty,
		// while an empty captcha is allowed.
		String username = this.etUsername!=null?
				etUsername.getText().toString():"";
		String password = this.etPassword!=null?
				etPassword.getText().toString():"";
		String captcha = this.etCaptcha!=null?
				etCaptcha.getText().toString():"";
		if(TextUtils.isEmpty(username)){
			CommonToast.show(getActivity(), "账户名称不能为空");
			return;
		}
		if(TextUtils.isEmpty(password)){
			CommonToast.show(getActivity(), "登录密码不能为空");
			return;
		}
		// A request is sent only when matchesCredentials returns false. When it returns true,
		// loginState becomes 5, which is not STATE_LOGGING_IN, so loginListener ignores results
		// until another login sets that state.
		if(!loginHelper.matchesCredentials(username, password)){
			loginState = STATE_LOGGING_IN;
			showLoadingDialog("", "正在登录，请稍等");
			// The captcha text is sent as entered, empty if the field is blank, along with
			// inviteCode.
			loginHelper.loginWithPassword(getActivity(), username, password, captcha, inviteCode);
		}else{
			loginState = 5;
		}
	}

	/**
	 * 验证码登录的逻辑
	 */
	private void loginWithPhone(){
		// Same flow as loginWithUsername for the phone panel. Unlike sendVerifyCode, the phone is
		// not trimmed, so "13800000000 " has length 12 and fails the 11-character check. A
		// 3-character code fails the minimum of 4.
		loginType = LOGIN_TYPE_PHONE;
		LoginHelper loginHelper = LoginHelper.getInstance(getActivity());
		if(!LoginHelper.isNetworkAvailable(getActivity())) {
			CommonToast.show(getActivity(), "网络未能成功连接,在线功能无法使用");
		}
		String phone = etPhone!=null?
				etPhone.getText().toString():"";
		String verifycode = etVerifyCode!=null?
				etVerifyCode.getText().toString():"";
		if(TextUtils.isEmpty(phone)){
			CommonToast.show(getActivity(), "手机号码不能为空");
			return ;
		}
		if(TextUtils.isEmpty(verifycode)){
			CommonToast.show(getActivity(), "验证码不能为空");
			return ;
		}
		if(phone != null && phone.length() != 11){
			CommonToast.show(getActivity(), "手机号码格式不对");
			return ;
		}
		if(verifycode != null && verifycode.length() < 4){
			CommonToast.show(getActivity(), "验证码格式不对");
			return ;
		}
		if(!loginHelper.matchesCredentials(phone, verifycode)){
			loginState = STATE_LOGGING_IN;
			showLoadingDialog("", "正在登录，请稍等");
			// The third argument is an empty string and inviteCode is passed through.
			loginHelper.loginWithPhone(getActivity(), phone, verifycode, "", inviteCode);
		}else{
			loginState = 5;
		}
	}

	/**
	 * Does nothing when no dialog was ever shown.
	 */
	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}


	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		if(activity instanceof IFragmentPageCallback){
			pageCallback = (IFragmentPageCallback) activity;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The listener registered here is removed in onDestroy.
		loginHelper = LoginHelper.getInstance(getActivity());
		loginHelper.addLoginListener(loginListener);
		loginState = STATE_READY;

		final View root = inflater.inflate(R.layout.myting_login_layout, container, false);
		// Pads ll_base by the status bar height from AppUtils so the content starts below the
		// status bar.
		if (root.findViewById(R.id.ll_base)!=null) {
			root.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
		}
		loginState = STATE_READY;

		etUsername = (EditText)
				root.findViewById(R.id.myting_login_usrname);
		etPassword = (EditText)
				root.findViewById(R.id.myting_login_pwd);
		etCaptcha = (EditText)
				root.findViewById(R.id.myting_login_vcode);
		// Enter in the captcha field submits a username login and consumes the key.
		etCaptcha.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        loginWithUsername();
                        return true;
                }
                return false;
            }
        });

		etPassword.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        // Enter submits from the password field only while the captcha field is
                        // hidden. Otherwise it returns false, and Enter in the captcha field does
                        // the submitting.
                        if (etCaptcha != null && etCaptcha.getVisibility() != View.VISIBLE) {
                            loginWithUsername();
                            return true;
                        }

                }
                return false;
            }
        });


		//手机号登录的输入框
		etPhone = root.findViewById(R.id.et_phone);
		etVerifyCode = root.findViewById(R.id.et_verifycode);
		btnSendVerifyCode = root.findViewById(R.id.btn_send_verify_code);

		//用户协议
		root.findViewById(R.id.myting_login_tv_user_protocol).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				H5WebActivity.start(getActivity(), Urls.serviceUrl, "服务协议", Urls.shareLogoUrl);
			}
		});
		root.findViewById(R.id.myting_login_tv_user_protocol1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				H5WebActivity.start(getActivity(), Urls.serviceUrl, "服务协议", Urls.shareLogoUrl);
			}
		});
		//隐私政策
		root.findViewById(R.id.myting_login_tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				H5WebActivity.start(getActivity(), Urls.privacyUrl, "隐私政策", Urls.shareLogoUrl);
			}
		});
		root.findViewById(R.id.myting_login_tv_privacy_policy1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				H5WebActivity.start(getActivity(), Urls.privacyUrl, "隐私政策", Urls.shareLogoUrl);
			}
		});
		//用户名密码登录
		Button btnLogin = (Button) root
				.findViewById(R.id.myting_login_btn_login);
		// Both login buttons call their login method directly, with no check on loginState or
		// isLoggingIn.
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				loginWithUsername();
			}
		});
		//手机号码登录
		Button btnLogin1 = (Button) root
				.findViewById(R.id.myting_login_btn_login1);
		btnLogin1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				loginWithPhone();
			}
		});

		//切换到验证码登录界面
		LinearLayout ll_sms = root.findViewById(R.id.ll_sms);
		// Switching panels only toggles ll_loginbyphone and ll_loginbyusername. It is ignored
		// while a login is in progress or when pageCallback is null. loginType changes only when a
		// login is submitted.
		ll_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (loginHelper == null || loginHelper.isLoggingIn()) {
					return;
				}
				if (pageCallback != null) {
					LinearLayout ll_loginbyphone = root.findViewById(R.id.ll_loginbyphone);
					ll_loginbyphone.setVisibility(View.VISIBLE);
					LinearLayout ll_loginbyusername = root.findViewById(R.id.ll_loginbyusername);
					ll_loginbyusername.setVisibility(View.GONE);
				}
			}
		});
		//切换到密码登录
		LinearLayout ll_account = root.findViewById(R.id.ll_account);
		ll_account.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (loginHelper == null || loginHelper.isLoggingIn()) {
					return;
				}
				if (pageCallback != null) {
					LinearLayout ll_loginbyphone = root.findViewById(R.id.ll_loginbyphone);
					ll_loginbyphone.setVisibility(View.GONE);
					LinearLayout ll_loginbyusername = root.findViewById(R.id.ll_loginbyusername);
					ll_loginbyusername.setVisibility(View.VISIBLE);
				}
			}
		});
		//发送验证码
		root.findViewById(R.id.btn_send_verify_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				sendVerifyCode();
			}
		});

		//微信登录
		root.findViewById(R.id.ll_wechat).setOnClickListener(this::onWechatLoginClick);
		//微信登录
		root.findViewById(R.id.ll_wechat1).setOnClickListener(this::onWechatLoginAltClick);

		//新用户注册
		LinearLayout ll_register = root.findViewById(R.id.ll_register);
		// Sets STATE_LOGGING_IN before opening the registration page, so loginListener accepts a
		// MSG_LOGIN result that arrives afterwards. The activity starts the page, so the result
		// code is delivered to the activity, not to this fragment.
		ll_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				loginState = STATE_LOGGING_IN;
				Intent intent = JsBridgeActivity.createIntent(getActivity(), Urls.registerUrl, "新用户注册", Urls.shareLogoUrl);
				getActivity().startActivityForResult(intent, REQUEST_CODE_REGISTER);
				// Plays the slide transition for the newly opened page.
				if (getActivity() instanceof Activity) {
					getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		//新用户注册
		LinearLayout ll_register1 = root.findViewById(R.id.ll_register1);
		// This second entry only calls pageCallback.onSearchClosed, with the same guards as the
		// panel switches.
		ll_register1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (loginHelper == null || loginHelper.isLoggingIn()) {
					return;
				}
				if (pageCallback != null) {
					pageCallback.onSearchClosed();
				}
			}
		});
		//忘记密码
		root.findViewById(R.id.myting_login_tv_forgot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				H5WebActivity.start(getActivity(), Urls.forgotUrl, "忘记密码", Urls.shareLogoUrl);
			}
		});
		//标题条的返回按钮
		ImageButton back = (ImageButton) root.findViewById(R.id.btn_back);
		// Hides the keyboard before going back so it does not stay open over the previous page.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				hideKeyboard();
				if (pageCallback != null) {
					pageCallback.goBack();
				}
			}
		});
		//登陆界面标题
		TextView mainTitleView = (TextView) root.findViewById(R.id.textview_title);
		mainTitleView.setText("会员登录");

		// The check avoids registering twice if onCreateView runs again, which EventBus rejects
		// with an exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending countdown runnables and messages so nothing updates the button after the
		// fragment is destroyed.
		sendCodeHandler.removeCallbacksAndMessages(null);
		EventBus.getDefault().unregister(this);
		// Without removal, LoginHelper keeps a reference to loginListener and, through it, to this
		// fragment.
		loginHelper.removeLoginListener(loginListener);//必须解除监听
	}

	// 通过反射读取系统状态栏高度，失败时返回38
	public int getStatusBarHeight() {
		int result = 0;
		try {
			// Reads the platform's internal status_bar_height resource id by reflection, then
			// resolves it to pixels with this fragment's resources. A result of 0 is also turned
			// into 38.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			// field.get returns the id as a boxed value; it goes through toString and parseInt to
			// become the int id.
			int x = Integer.parseInt(field.get(obj).toString());
			// getResources throws IllegalStateException when the fragment is detached; the catch
			// turns that into 38 as well.
			result = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
			result = 38;
		}

		return result != 0 ? result : 38;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds a two-button scroll dialog for a Wechat account that is logging in for the first
	 * time. Position 0 registers event.user through the application; position 1 only closes the
	 * dialog.
	 */
	private void showRegisterDialog(final RegConfirmEvent event) {
		String title = "";
		String content = "当前微信号为首次在示例音乐登录，点击 直接注册 系统将为您创建一个新的账号（如您曾经注册过示例音乐账号，建议先使用老账号登录后再绑定当前微信）";
		String pos = "直接注册";
		String neg = "登录";
		CommonScrollDialog dialog = new CommonScrollDialog(getContext(), title, content, pos, neg);
		dialog.setCallBack(new CommonScrollDialog.ICallBack() {
			@Override
			public boolean onButtonClick(Dialog dialog, int position) {
				switch (position) {
					case 0:
						ZanplayerApplication.getInstance().registerWechatUser(event.user);
						dialog.dismiss();
						break;
					case 1:
						dialog.dismiss();
						break;
				}
				// Returns true for every position, including ones the switch does not handle.
				return true;
			}
		});
		dialog.show();
	}
	/**
	 * No threadMode is given, so EventBus delivers on the posting thread; showRegisterDialog
	 * creates a dialog, which must happen on the main thread.
	 */
	@Subscribe
	public void onEvent(final RegConfirmEvent event){
		// Events that arrive when isVisible() is false show no dialog.
		if (!isVisible()) {
			return;
		}
		showRegisterDialog(event);
	}
}
