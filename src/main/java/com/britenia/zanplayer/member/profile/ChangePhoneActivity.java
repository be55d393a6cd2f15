/*
 * Lets the user bind a new phone number in two steps: request an SMS code, then submit the number
 * with that code. Both requests go out through AsyncHttpClient. Their callbacks turn the reply
 * into a message whose what is 0 for the code request and 1 for the change, with obj holding the
 * server's error code string. The shared resultHandler shows the matching toast, starts the resend
 * countdown after a code is sent, and leaves the screen after a successful change. On create, the
 * current number is fetched and shown masked when hasBduss returns true.
 */
package com.britenia.zanplayer.member.profile;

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
import com.koushikdutta.async.http.AsyncHttpResponse;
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
 * 
 * 改绑手机
 *
 */
public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText  phoneEdit;
	private EditText  codeEdit;
	private TextView  phoneText;
	private Button    confirmButton;
	private Button    sendCodeButton;
	
	private LoginHelper loginHelper;
	/**
	 * Set only when user info arrives with a non-empty phone.
	 */
	private String maskedPhone;
	private UserInfoRequest userInfoRequest = null;
	/**
	 * Created on the activity's thread, so messages and runnables sent from the background HTTP
	 * callbacks run here, where touching views is allowed; a message with a null obj is ignored.
	 */
	private final Handler resultHandler = new Handler()
	{
		@Override
		public void handleMessage(@NonNull Message msg)
		{
			super.handleMessage(msg);
			String val = (String)msg.obj;
			if (null != val) {
				int request = msg.what;//标识是获取验证码操作，还是更换手机
				// serviceCodeSuccess means success for both requests; the other codes show the same
				// toast whichever request sent them.
				if (Constans.serviceCodeSuccess.equals(val)) {
					if(request==0){//发送短信业务
						Toast.makeText(mContext, "验证码已发送", Toast.LENGTH_LONG).show();
						codeEdit.requestFocus();
						
						//重发倒计时
						final Handler handler = this;
	                	// The countdown runs on this same handler. The first tick, after 1 s,
	                	// makes delay 59 and shows "59S 后重发". Ticks then repeat each second, and
	                	// the 61st tick takes delay to -1 and re-enables the button, about 61 s
	                	// after the code was sent.
	                	handler.postDelayed(new Runnable() {
	                		int delay = 60;	                		
							@Override
							public void run() {
								
								if(--delay<0){
									sendCodeButton.setText("重发验证码");
									sendCodeButton.setTextColor(getResources().getColor(R.color.main_green_color));
									sendCodeButton.setClickable(true);
									handler.removeCallbacks(this);
								}else{
									sendCodeButton.setText(delay+"S 后重发");
									sendCodeButton.setTextColor(getResources().getColor(R.color.black_light));
									sendCodeButton.setClickable(false);
									handler.postDelayed(this, 1000);
								}							
							}
						}, 1000);
					}else{//改绑手机成功
						Toast.makeText(mContext, R.string.change_success, Toast.LENGTH_LONG).show();
						// Leaves the screen once the new number is accepted.
						onBackPressed();
					}
				} else if (Constans.serviceCodeSendFailed.equals(val)) {
					Toast.makeText(mContext, R.string.code_send_failed, Toast.LENGTH_LONG).show();
				} else if (Constans.serviceCodeAlreadyTaken.equals(val)) {
	        		Toast.makeText(mContext, R.string.phone_exist, Toast.LENGTH_LONG).show();
	        	} else if (Constans.serviceCodeFormatError.equals(val)) {
	        		Toast.makeText(mContext, R.string.phone_format_error, Toast.LENGTH_LONG).show();
	        	} else {
	        		Toast.makeText(mContext, R.string.change_failed, Toast.LENGTH_LONG).show();
	        	}
			}
		}
	};
	
	/**
	 * Checks only that both fields are non-empty, unlike sendVerifyCode, so a malformed number is
	 * reported only through the server's format-error code.
	 */
	private void submitChange() {
		String phone = phoneEdit.getText().toString().trim();
		String code  = codeEdit.getText().toString().trim();
		
		if (phone.isEmpty()) {
			CommonToast.show(this, R.string.phone_not_empty, Toast.LENGTH_LONG);
			phoneEdit.requestFocus();
			return;
		}
		
		if (code.isEmpty()) {
			CommonToast.show(this, R.string.code_not_be_empty, Toast.LENGTH_LONG);
			codeEdit.requestFocus();
			return;
		}
		HashMap<String, Object> prs = new HashMap<String, Object>();
		prs.put("phone", phone);
		// The verification code travels under the "password" parameter.
		prs.put("password", code);
		
		String url = Urls.buildUrl(mContext, "/user/phone", prs);
		AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
				// A missing or empty response, including on error, is reported as a failed
				// change.
				if (null == result || 0 == result.length()) {
					resultHandler.sendMessage(resultHandler.obtainMessage(1, ""));
					return;
				}
				
				// A reply that does not parse counts as a failed change.
				BaseModel model = null;
				try {
					model = JsonUtil.fromJson(result, BaseModel.class);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (null != model) {
					Message msg = new Message(); 
					msg.obj = model.mErrorCode;
		        	msg.what=1;
					resultHandler.sendMessage(msg); 	
				} else {
					resultHandler.sendMessage(resultHandler.obtainMessage(1, ""));
				}
			}
		});
	}
	
	private void initViews(){
		phoneEdit      = (EditText)findViewById(R.id.et_phone);
		codeEdit       = (EditText)findViewById(R.id.et_verifycode);
		confirmButton  = (Button)findViewById(R.id.btn_confirm);
		phoneText      = (TextView)findViewById(R.id.tv_phone);
		sendCodeButton = (Button)findViewById(R.id.btn_send_verify_code);
		sendCodeButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}
	
	/**
	 * Checks the number locally with Util.isMobileNumber before asking the server to text a code,
	 * sending send_type "register".
	 */
	private void sendVerifyCode() {
		
		String phone = phoneEdit.getText().toString().trim();
		if (phone.isEmpty()) {
			Toast.makeText(mContext, R.string.phone_not_empty, Toast.LENGTH_LONG).show();
			phoneEdit.requestFocus();
			return;
		}
		
		if (!Util.isMobileNumber(phone)) {
			Toast.makeText(mContext, R.string.mobile_error, Toast.LENGTH_LONG).show();
			phoneEdit.requestFocus();
			return;
		}
		
		HashMap<String, Object> prs = new HashMap<String, Object>();
        prs.put("phone", phone);
        prs.put("send_type", "register");
        String url = Urls.buildUrl(mContext, "/user/sendcode", prs);
        
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
				// An empty reply shows the send-failed toast directly through the handler's post
				// instead of through a coded message.
				if (null == result || 0 == result.length()) {
					resultHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, R.string.code_send_failed, Toast.LENGTH_LONG).show();
						}
					});
					return;
				}

				// If the reply is not JSON or lacks mErrorCode, value stays empty and the handler
				// falls through to the generic change-failed toast.
				String value = "";
				try {
					JSONObject json = new JSONObject(result);
					value = json.getString("mErrorCode");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				Message msg = new Message(); 
				msg.obj = value;
	        	msg.what=0;//发送短信
				resultHandler.sendMessage(msg); 	
			}
		});        
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_confirm) {
			submitChange();
		} else if (id == R.id.btn_send_verify_code) {
			sendVerifyCode();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_changephone);
		super.onCreate(savedInstanceState);
		
		setTitleText("改绑手机");	
		
		userInfoRequest = new UserInfoRequest();
		userInfoRequest.setCallbackListener(new UserInfoRequest.RequestCallbackListener() {
			@Override
			public void onUserInfoLoaded(ShowDataNode userNode) {
				if (null != userNode) {
					String phone = "绑定新手机号码：";
					if (TextUtils.isEmpty(userNode.phone)) {
						phoneText.setText(phone);						
					} else {
						// Keeps characters 0–2 and 7–10 of the stored number, so 13812345678
						// becomes 138****5678.
						maskedPhone = userNode.phone.substring(0, 3) + "****" + userNode.phone.substring(7, 11);
						phoneText.setText("当前绑定手机为：" + maskedPhone);
					}
				}
			}
		});
		loginHelper = LoginHelper.getInstance(this);
		// User info, and with it the current-number text, is requested only when hasBduss returns
		// true; otherwise phoneText keeps its layout value.
		if (loginHelper.hasBduss()) {
			userInfoRequest.requestUserInfo(this);
		}
		
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		// The countdown runnable is posted to this same handler, so clearing it here also stops
		// the countdown and drops pending results once the activity is gone.
		resultHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
