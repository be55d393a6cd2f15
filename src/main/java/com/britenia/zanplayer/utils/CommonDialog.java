/*
 * Shows a centered, dimmed alert with an optional title, a body, and either one button or a
 * positive/negative pair, and reports each tap to an ICallBack. A non-null singleText selects the
 * one-button layout. The constructors only store the texts and the owner Activity; onCreate sets
 * the layout, sizes the window and then calls bindViews to find and fill the views. The callback's
 * return value decides whether a tap closes the dialog. dismissWhenBackPressed, false by default,
 * decides whether the back key may close it.
 */
package com.britenia.zanplayer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlario.android.R;

/**
 * 通用对话框
 * 
 */
public class CommonDialog extends AlertDialog {

	/**
	 * Preferred dialog width in dp, capped in onCreate by the screen width minus side margins.
	 */
	private static final int DIALOG_WIDTH_DP = 320;
	/**
	 * 回调接口
	 * 
	 */
	public interface ICallBack {
		/**
		 * BUTTON_POSITIVE
		 */
		static int BUTTON_POSITIVE = 0;
		/**
		 * BUTTON_NEGATIVE
		 */
		static int BUTTON_NEGATIVE = 1;
		/**
		 * BUTTON_SINGLE
		 */
		static int BUTTON_SINGLE = 2;

		/**
		 * 回调方法
		 * 
		 * @param nTag
		 * @return
		 * @see
		 */
		boolean onDialogButton(Dialog aDialog, int nTag);
	}

	/**
	 * titleText
	 */
	private String titleText;
	/**
	 * bodyText
	 */
	private String bodyText;

	/**
	 * singleText
	 */
	private String singleText;

	/**
	 * negativeText
	 */
	private String negativeText;

	/**
	 * positiveText 正确按钮
	 */
	private String positiveText;

	/**
	 * callBack
	 */
	private ICallBack callBack;

	/**
	 * Kept so onCreate can read display metrics for sizing.
	 */
	private Context dialogContext;

	/**
	 * titleView
	 */
	private TextView titleView;

	/**
	 * bodyView
	 */
	private TextView bodyView;

	private TextView singleButton;

	/**
	 * positiveButton
	 */
	private TextView positiveButton;

	/**
	 * negativeButton
	 */
	private TextView negativeButton;

	/**
	 * bindViews shows exactly one of these two button rows.
	 */
	private LinearLayout singleButtonLayout;
	private LinearLayout twoButtonLayout;
	/**
	 * dismissWhenBackPressed
	 */
	private boolean dismissWhenBackPressed = false;

	/**
	 * Two-button form that also sets back-key behavior after the main constructor runs.
	 */
	public CommonDialog(Context context, String title, String body,
			String positiveText, String negativeText, boolean dismissWhenBackPressed) {
		this(context, title, body, positiveText, negativeText);
		this.dismissWhenBackPressed = dismissWhenBackPressed;
	}

	/**
	 * Single-button form that also sets back-key behavior after the main constructor runs.
	 */
	public CommonDialog(Context context, String title, String body, String singleText,
			boolean dismissWhenBackPressed) {
		this(context, title, body, singleText);
		this.dismissWhenBackPressed = dismissWhenBackPressed;
	}

	/**
	 * 
	 * @param context
	 * @param title
	 * @param body
	 * @param singleText
	 * @category Constructor
	 */
	public CommonDialog(Context context, String title, String body,
			String singleText) {
		super(context, R.style.CommonDialogTheme);
		this.dialogContext = context;
		this.singleText = singleText;
		this.titleText = title;
		this.bodyText = body;
		// Touches outside never close the dialog. Passing an Activity makes it the owner, which
		// dismiss requires.
		setCanceledOnTouchOutside(false);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			setOwnerActivity(activity);
		}
	}

	/**
	 * 
	 * @param context
	 * @param title
	 * @param body
	 * @param positiveText
	 * @param negativeText
	 * @category Constructor
	 */
	public CommonDialog(Context context, String title, String body,
			String positiveText, String negativeText) {
		super(context, R.style.CommonDialogTheme);
		this.dialogContext = context;
		this.titleText = title;
		this.bodyText = body;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
		setCanceledOnTouchOutside(false);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			setOwnerActivity(activity);
		}
	}

	/**
	 * 绑定事件
	 * 
	 * @see
	 */
	private void bindViews() {
		titleView = (TextView) findViewById(androidx.media.R.id.title);
		bodyView = (TextView) findViewById(R.id.body);
		singleButton = (TextView) findViewById(R.id.single_button);
		positiveButton = (TextView) findViewById(R.id.positive_button);
		negativeButton = (TextView) findViewById(R.id.negative_button);
		singleButtonLayout = (LinearLayout) findViewById(R.id.single_button_layout);
		twoButtonLayout = (LinearLayout) findViewById(R.id.two_button_layout);
		// Null singleText selects the two-button row. Any other value selects the single-button
		// row, even an empty string.
		if(singleText ==null){
			singleButtonLayout.setVisibility(View.GONE);
			twoButtonLayout.setVisibility(View.VISIBLE);
		}else {
			twoButtonLayout.setVisibility(View.GONE);
			singleButtonLayout.setVisibility(View.VISIBLE);
		}
		if(singleButton!=null){
			singleButton.setText(singleText);
			singleButton.setOnClickListener(clickListener);
		}
		// A null or empty title hides the title view.
		if(TextUtils.isEmpty(titleText)){
			titleView.setVisibility(View.GONE);
		}else if (titleView != null) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(titleText);
		} 
		if (bodyView != null) {
			bodyView.setText(bodyText);
		}
		if (positiveButton != null) {
			positiveButton.setText(positiveText);
			positiveButton.setOnClickListener(clickListener);
		}
		if (negativeButton != null) {
			negativeButton.setText(negativeText);
			negativeButton.setOnClickListener(clickListener);
		}
	}

	/**
	 * 按钮点击回调事件
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A tap closes the dialog unless the callback returns false. With no callback set,
			// every button closes it.
			boolean needDismiss = true;
			switch (v.getId()) {
			case R.id.positive_button:// 确定按钮 （正向）
				if (null != callBack) {
					needDismiss = callBack.onDialogButton(CommonDialog.this,
							ICallBack.BUTTON_POSITIVE);
				}
				break;
			case R.id.single_button:// 单个按钮
				if (null != callBack) {
					needDismiss = callBack.onDialogButton(CommonDialog.this,
							ICallBack.BUTTON_SINGLE);
				}
				break;
			case R.id.negative_button:// 取消按钮（反向）
				if (null != callBack) {
					needDismiss = callBack.onDialogButton(CommonDialog.this,
							ICallBack.BUTTON_NEGATIVE);
				}
				break;
			}
			// Closes only while the dialog is showing and its owner Activity exists and is not
			// finishing. A dialog built from a non-Activity context has no owner, so it is not
			// closed here.
			if (needDismiss && getOwnerActivity() != null
					&& !getOwnerActivity().isFinishing() && isShowing()) {
				dismiss();
			}
		}
	};

	/**
	 * 设置按钮回调事件
	 * 
	 * @param aCallBack
	 * @see
	 */
	public void setCallBack(ICallBack aCallBack) {
		this.callBack = aCallBack;
	}

	/**
	 * 设置按下Back键的返回状态
	 * 
	 * @param dismiss
	 * @see
	 */
	public void setDismissWhenBackPressed(boolean dismiss) {
		this.dismissWhenBackPressed = dismiss;
	}

	@Override
	public void dismiss() {
		// Dismisses only while the dialog is showing and attached to an owner Activity that is not
		// finishing, so with no owner this call does nothing.
		if (getOwnerActivity() != null && !getOwnerActivity().isFinishing() && isShowing()) {
			super.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before bindViews, which looks up its views.
		setContentView(R.layout.dialog_commondialog);
        
        Window dialogWindow = getWindow();
       
        // Clears the default window background, so only the layout's own views are drawn.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        DisplayMetrics metrics = dialogContext.getResources().getDisplayMetrics();
        float density = metrics.density;
        int margin = (int) (24 * density);
        // Width is 320dp or the screen width minus 24dp on each side, whichever is smaller. At
        // density 3 on a 1080px screen this gives min(960, 1080 - 144) = 936.
        params.width = Math.min((int) (DIALOG_WIDTH_DP * density), metrics.widthPixels - margin * 2);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;// 设置对话框的高度适配
        params.gravity = Gravity.CENTER;
        // The dim amount takes effect through FLAG_DIM_BEHIND, which is added below.
        params.dimAmount = 0.32f;
        dialogWindow.setAttributes(params);   
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        bindViews();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// When back dismissal is off, the back key's up event is consumed, so the default
		// handling, which would cancel the dialog, never runs.
		if (!dismissWhenBackPressed && keyCode == KeyEvent.KEYCODE_BACK) {

			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
