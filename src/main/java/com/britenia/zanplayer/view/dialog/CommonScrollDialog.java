/*
 * Alert-style dialog with a title, a scrolling body, and either one button or a positive/negative
 * pair, chosen by whether a single-button label was given. onCreate inflates the layout, binds
 * texts and click handlers, then sizes the window from the measured body height. Button clicks go
 * to an optional ICallBack whose return value decides whether the dialog closes. Back-key
 * dismissal is blocked unless enabled.
 */
package com.britenia.zanplayer.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.utils.AppUtils;

public class CommonScrollDialog extends AlertDialog {

	private static final int SHORT_DURATION = 150;
	private static final int LONG_DURATION = 300;

	private TextView titleView;

	private TextView bodyView;

	private TextView singleButton;
	private TextView positiveButton;
	private TextView negativeButton;

	private LinearLayout singleButtonLayout;
	private LinearLayout twoButtonLayout;

	private Context context;
	private String titleText;
	private String bodyText;

	private String positiveText;
	private String negativeText;
	private String singleText;
	private ICallBack callBack;
	/**
	 * False by default, so Back is swallowed in onKeyUp unless a constructor or
	 * setDismissWhenBackPressed enables it.
	 */
	private boolean dismissWhenBackPressed = false;

	public CommonScrollDialog(Context context, String title, String body, String single) {
		super(context);
		this.context = context;
		singleText = single;
		titleText = title;
		bodyText = body;
		// Tapping outside never closes it; only the buttons do, or Back when allowed.
		setCanceledOnTouchOutside(false);
		// The owner activity matters later: dismiss and the click handler do nothing without one.
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}
	}

	public CommonScrollDialog(Context context, String title, String body, String positive, String negative) {
		super(context);
		this.context = context;
		titleText = title;
		bodyText = body;
		positiveText = positive;
		negativeText = negative;
		setCanceledOnTouchOutside(false);
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}
	}

	public CommonScrollDialog(Context context, String title, String body, String single, boolean dismissWhenBackPressed) {
		this(context, title, body, single);
		this.dismissWhenBackPressed = dismissWhenBackPressed;
	}


	public CommonScrollDialog(Context context, String title, String body, String positive, String negative, boolean dismissWhenBackPressed) {
		this(context, title, body, positive, negative);
		this.dismissWhenBackPressed = dismissWhenBackPressed;
	}

	private void bindViews() {
		titleView = findViewById(androidx.media.R.id.title);
		bodyView = findViewById(R.id.body);
		singleButton = findViewById(R.id.single_button);
		positiveButton = findViewById(R.id.positive_button);
		negativeButton = findViewById(R.id.negative_button);
		singleButtonLayout = findViewById(R.id.single_button_layout);
		twoButtonLayout = findViewById(R.id.two_button_layout);
		// A null single label selects two-button mode; an empty string still counts as
		// single-button mode.
		if (singleText == null) {
			singleButtonLayout.setVisibility(View.GONE);
			twoButtonLayout.setVisibility(View.VISIBLE);
		} else {
			twoButtonLayout.setVisibility(View.GONE);
			singleButtonLayout.setVisibility(View.VISIBLE);
		}
		// Both button sets are bound whatever the mode; the buttons in the hidden layout simply
		// stay invisible.
		if (singleButton != null) {
			singleButton.setText(singleText);
			singleButton.setOnClickListener(buttonClickListener);
		}
		if (TextUtils.isEmpty(titleText)) {
			titleView.setVisibility(View.GONE);
		} else {
			if (titleView != null) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(titleText);
			}
		}

		if (bodyView != null) {
			bodyView.setText(bodyText);
		}
		if (positiveButton != null) {
			positiveButton.setText(positiveText);
			positiveButton.setOnClickListener(buttonClickListener);
		}
		if (negativeButton != null) {
			negativeButton.setText(negativeText);
			negativeButton.setOnClickListener(buttonClickListener);
		}

	}

	public void adjustWindowSize() {
		// Change the width and height of the window.
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		Resources res = context.getResources();
		//获取屏幕得宽高
		Rect visibleFrame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		//测量内容高度
		int measuredHeight = 0;
		if (bodyView != null) {
			// Measured with unconstrained specs to get the body's natural height before the window
			// size is fixed.
			bodyView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			measuredHeight = bodyView.getMeasuredHeight();
		}
		// Leaves a 30 dp margin on each side of the visible frame width.
		int width = AppUtils.dpToPxFromContext(context, 30);
		params.width = visibleFrame.width() - width * 2;
		int newHeight = AppUtils.dpToPxFromContext(context, 50);
		// If the body would not fit in the visible height minus 210 dp, the window is fixed at the
		// visible height minus 50 dp top and bottom; shorter content keeps WRAP_CONTENT. For
		// example, with 2000 px visible and 3 px per dp, a 1500 px body exceeds 1370, so the
		// height becomes 1700.
		if (measuredHeight > visibleFrame.height() - AppUtils.dpToPxFromContext(context, 210)) {
			params.height = visibleFrame.height() - newHeight * 2;
		} else {
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}

		window.setAttributes(params);
	}

	public void setCallBack(ICallBack listener) {
		callBack = listener;
	}


	/**
	 * Skips dismissal when there is no owner activity, it is finishing, or the dialog is not
	 * showing. A dialog built from a non-Activity context is therefore never dismissed through
	 * this method.
	 */
	@Override
	public void dismiss() {
		if (getOwnerActivity() == null || getOwnerActivity().isFinishing() || !isShowing()) {
			return;
		}

		super.dismiss();
	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Without a callback the dialog is dismissed on any button
			boolean dismissDialog = true;
			switch (v.getId()) {
				case R.id.single_button:
					if (callBack != null) {
						dismissDialog = callBack.onButtonClick(CommonScrollDialog.this, ICallBack.BUTTON_SINGLE);
					}
					break;
				case R.id.positive_button:
					if (callBack != null) {
						dismissDialog = callBack.onButtonClick(CommonScrollDialog.this, ICallBack.BUTTON_POSITIVE);
					}
					break;
				case R.id.negative_button:
					if (callBack != null) {
						dismissDialog = callBack.onButtonClick(CommonScrollDialog.this, ICallBack.BUTTON_NEGATIVE);
					}
					break;
			}
			// A callback returning false keeps the dialog open; an unmatched id leaves
			// dismissDialog true.
			if (dismissDialog && getOwnerActivity() != null && !getOwnerActivity().isFinishing() && isShowing()) {
				dismiss();
			}

		}
	};


	/**
	 * Receives the dialog and one of the BUTTON_ constants; returning true lets the dialog
	 * dismiss.
	 */
	public interface ICallBack {
		int BUTTON_POSITIVE = 0;
		int BUTTON_NEGATIVE = 1;
		int BUTTON_SINGLE = 2;
		boolean onButtonClick(Dialog dialog, int buttonId);
	}

	public void setDismissWhenBackPressed(boolean dismissWhenBackPressed){
		this.dismissWhenBackPressed = dismissWhenBackPressed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before bindViews looks up views. adjustWindowSize runs last so
		// the body already holds its text when measured.
		setContentView(R.layout.dialog_commonscrolldialog);
		bindViews();
		adjustWindowSize();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// Returning true consumes the Back key-up so the base dialog never cancels; other keys, or
		// Back when allowed, fall through.
		if(!dismissWhenBackPressed && keyCode == KeyEvent.KEYCODE_BACK){
			return true;

		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
}
