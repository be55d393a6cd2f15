/*
 * Lets the user change the account username by sending it to the server and reporting the outcome.
 * submitChange sends a single GET request. Its callback posts the server's error code string to
 * resultHandler, or an empty string when there is no reply or the JSON does not parse. The handler
 * shows a toast for the result and closes the screen on success. On create, the current username
 * is fetched when hasBduss returns true and shown as the input hint.
 */
package com.britenia.zanplayer.member.profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.HashMap;

/**
 * 
 * 修改用户名
 *
 */
public class ChangeUsernameActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText  usernameEdit;
	private Button    confirmButton;
	private LoginHelper loginHelper;
	private UserInfoRequest userInfoRequest = null;

	/**
	 * Runs on the activity's thread, so the toast and onBackPressed can follow the background HTTP
	 * callback; an empty code falls through to the generic failure toast.
	 */
	private final Handler resultHandler = new Handler()
	{
		@Override
		public void handleMessage(@NonNull Message msg)
		{
			super.handleMessage(msg);
			String val = (String)msg.obj;
			if (null != val) {
				if (Constans.serviceCodeSuccess.equals(val)) {
					Toast.makeText(mContext, R.string.change_success, Toast.LENGTH_LONG).show();
					onBackPressed();
				} else if (Constans.serviceCodeAlreadyTaken.equals(val)) {
	        		Toast.makeText(mContext, R.string.username_exist, Toast.LENGTH_LONG).show();
	        	} else if (Constans.serviceCodeFormatError.equals(val)) {
	        		Toast.makeText(mContext, R.string.username_format_error, Toast.LENGTH_LONG).show();
	        	} else {
	        		Toast.makeText(mContext, R.string.change_failed, Toast.LENGTH_LONG).show();
	        	}
			}
		}
	};
	
	private void submitChange() {
		String username = usernameEdit.getText().toString().trim();
				
		// Only emptiness is checked here; format and uniqueness problems come back from the server
		// as codes.
		if (username.isEmpty()) {
			CommonToast.show(this, R.string.username_not_empty, Toast.LENGTH_LONG);
			usernameEdit.requestFocus();
			return;
		}
		
		HashMap<String, Object> prs = new HashMap<String, Object>();
		prs.put("username", username);
		
		String url = Urls.buildUrl(mContext, "/user/username", prs);
		AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
				// A missing or empty response, including on error, is reported to the user as a
				// failed change.
				if (null == result || 0 == result.length()) {
					Message failMsg = new Message();
					failMsg.obj = "";
					resultHandler.sendMessage(failMsg);
					return;
				}
				
				// A reply that does not parse counts as a failure.
				BaseModel model = null;
				try {
					model = JsonUtil.fromJson(result, BaseModel.class);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (null != model) {
					Message msg = new Message(); 
					msg.obj = model.mErrorCode;
					resultHandler.sendMessage(msg);
				} else {
					// As in the branch above, an empty obj reaches the handler's generic failure
					// toast; the what value is never read.
					resultHandler.obtainMessage(0, "").sendToTarget();
				}
			}
		});
	}
	
	private void initViews() {
		usernameEdit  = (EditText)findViewById(R.id.et_username);
		confirmButton = (Button)findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_confirm) {
			submitChange();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_changeusername);
		super.onCreate(savedInstanceState);
		
		setTitleText("修改账户ID");	
		
		userInfoRequest = new UserInfoRequest();
		userInfoRequest.setCallbackListener(new UserInfoRequest.RequestCallbackListener() {
			@Override
			public void onUserInfoLoaded(ShowDataNode userNode) {
				// Shows the current username as a hint, so the field stays empty for new input.
				usernameEdit.setHint(userNode.userName);
			}
		});
		
		loginHelper = LoginHelper.getInstance(this);
		// Without hasBduss the hint keeps its layout value.
		if (loginHelper.hasBduss()) {
			userInfoRequest.requestUserInfo(this);
		}
		
		initViews();
	}
}
