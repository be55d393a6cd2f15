/*
 * A FrameLayout used as a pull-to-refresh indicator, built in one of two ways. The labelled
 * constructor inflates a text, arrow and progress header and creates two 180° arrow rotations. The
 * two-argument constructor inflates a custom header with a LoadingView and a theme image. Each
 * state call (onPullToRefresh, releaseToRefresh, refreshing, reset, showRetry, showAtLastPage)
 * checks isStandardMode: the standard branch updates the text, arrow and progress bar, and the
 * other branch drives the LoadingView. setThemeUrl loads a banner sized from the screen width and
 * tells an optional listener when the banner appears or disappears.
 */
package com.britenia.zanplayer.view.pulltorefesh;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.LoadingView;
import com.britenia.zanplayer.view.TXImageView;

public class LoadingLayout extends FrameLayout {
	public static final int MODE_PULL_FROM_START = 0x0;
	public static final int MODE_PULL_FROM_END = 0x1;

	private final int mode;
	/**
	 * Set to 1 by the two-argument constructor and to 0 by the labelled constructor; together with
	 * mode it decides isStandardMode.
	 */
	private final int layoutType;//0 normal, 1 custom


	private Animation rotateDownAnimation;
	private Animation rotateUpAnimation;

	private ImageView arrowImage;
	private ProgressBar progressBar;

	private TextView textView;
	/**
	 * Called from setThemeUrl only when the theme image changes between present and absent, and
	 * only when a listener has been set.
	 */
	public interface OnSizeChangeListener{

		/**
		 * Called when the theme image is shown or hidden
		 * @param show
		 */
		public void onSizeChange(boolean show);
	}
	private OnSizeChangeListener sizeChangeListener;
	private String releaseLabel;
	private String pullLabel;
	private String refreshingLabel;
	private String atLastPageLabel;
	private String clickRetryLabel;
	private LoadingView loadingView;
	/**
	 * Custom construction reads the screen width for sizing the theme image and creates no text,
	 * arrow, progress or rotation objects.
	 */
	public LoadingLayout(Context context, final int mode) {
		super(context);
       
		layoutType = 1;

		this.mode = mode;
		screenWidth = AppUtils.getScreenWidth(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.pulldown_refresh_view, this, true);
		themeImageView = (TXImageView)header.findViewById(R.id.portrait_view);
		loadingView = (LoadingView)header.findViewById(R.id.view_4_loading);
	}

	public LoadingLayout(Context context, final int mode, String releaseLabel, String pullLabel, String refreshingLabel) {
		super(context);
		layoutType = 0;
		
		
		this.mode = mode;

		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.pull_to_refresh_header, this, true);

		header.findViewById(R.id.pull_to_refresh_area);
		textView = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		arrowImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		progressBar = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);

		final LinearInterpolator interpolator = new LinearInterpolator();
		// The up rotation turns the arrow about its centre from 0° to -180°, and fillAfter keeps
		// it flipped between state calls. The down rotation turns it back from -180° to 0°.
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateUpAnimation.setInterpolator(interpolator);
		rotateUpAnimation.setDuration(300);
		rotateUpAnimation.setFillAfter(true);

		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateDownAnimation.setInterpolator(interpolator);
		rotateDownAnimation.setDuration(300);
		rotateDownAnimation.setFillAfter(true);

		this.releaseLabel = releaseLabel;
		this.pullLabel = pullLabel;
		this.refreshingLabel = refreshingLabel;
		// The at-last-page and retry labels always come from string resources, unlike the three
		// labels passed in.
		this.atLastPageLabel = context.getResources().getString(R.string.at_last_page);
		this.clickRetryLabel = context.getResources().getString(R.string.click_retry);

		// Mode 33 starts with the pull label and an up arrow. Modes 20 and 36 show only the
		// progress bar. Any other mode keeps the inflated text and sets a down arrow.
		switch (mode) {
		case 33:
			textView.setText(this.pullLabel);
			arrowImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
			break;
		case 20:
		case 36:
			// only the progress bar is shown
			textView.setVisibility(View.GONE);
			arrowImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			break;
		default:
			arrowImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
			break;
		}
	}

	/**
	 * Standard branch: shows the pull label and rotates the arrow back down. Custom branch: hides
	 * the LoadingView.
	 */
	public void onPullToRefresh() {
		if(isStandardMode()){
			textView.setText(pullLabel);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(rotateDownAnimation);
		}else{
			loadingView.hide();
		}
	}

	/**
	 * Standard branch: leaves only the progress bar visible. Custom branch: starts the LoadingView
	 * animation.
	 */
	public void reset() {
		if(isStandardMode()){
			textView.setVisibility(View.GONE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}else{
			loadingView.startLoading();
		}
	}

	/**
	 * Mirrors onPullToRefresh: shows the release label with the arrow rotated up, or shows the
	 * LoadingView.
	 */
	public void releaseToRefresh() {
		if(isStandardMode()){
			textView.setText(releaseLabel);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(rotateUpAnimation);
		}else{
			loadingView.show();
		}
	}

	/**
	 * Standard branch: brings back the text with the pull label and the arrow, and hides the
	 * progress bar. Custom branch: stops the LoadingView and hides it.
	 */
	public void refreshing() {
		if(isStandardMode()){
			textView.setVisibility(View.VISIBLE);
			textView.setText(pullLabel);
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}else{
			loadingView.stopLoading();
			loadingView.hide();

		}
	}

	/**
	 * Has an effect only in standard mode, showing the retry text alone.
	 */
	public void showRetry() {
		if(isStandardMode()){
			textView.setVisibility(View.VISIBLE);
			textView.setText(clickRetryLabel);
			arrowImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}
	public void showAtLastPage() {
		if(isStandardMode()){
			textView.setVisibility(View.VISIBLE);
			textView.setText(atLastPageLabel);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * In custom mode the LoadingView, when present, is the view to measure instead of the whole
	 * layout.
	 */
	public View getMeasureView() {
		if(isStandardMode()){
			return this;
		}else{
			View measureView=(loadingView!=null)?loadingView:this;
			return measureView;
		}
	}
	private String themeUrl;
	public void setThemeUrl(String themeUrl){
		// Trace: null to "a" changes presence, so the image is sized and the listener gets true.
		// "a" to "b" only reloads the image, with no callback. "a" to "a", or empty to empty,
		// returns early. "a" to empty changes presence, so the listener gets false. The image's
		// visibility is changed only inside the listener check.
		boolean isHasImage=!TextUtils.isEmpty(this.themeUrl);
		boolean willHasImage=!TextUtils.isEmpty(themeUrl);
		boolean sizeRelayout=(isHasImage!=willHasImage);//if from vis to hid or from hid to vis
		boolean imgUrlUnEqual=isHasImage&&willHasImage&&!themeUrl.equals(this.themeUrl);
		if(!sizeRelayout&&!imgUrlUnEqual){
			return;
		}
		
		this.themeUrl=themeUrl;
		if(!TextUtils.isEmpty(themeUrl)){
			// The banner spans the screen width at one third of that in height; for example, 1080
			// px wide gives 360 px tall.
			themeImageView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth,screenWidth/3));
			themeImageView.loadImageWithNinePatchPlaceholder(this.themeUrl, R.drawable.default_bg_transparent, true);

			if(sizeRelayout){//对组件的大小改变了才回调
				if(sizeChangeListener!=null){
					themeImageView.setVisibility(View.VISIBLE);
					sizeChangeListener.onSizeChange(true);
				}
			}
		}else{
			if(sizeRelayout){//如果是从有到无
				if(sizeChangeListener!=null){
					themeImageView.setVisibility(View.GONE);
					sizeChangeListener.onSizeChange(false);
				}
			}
		}
	}

	/**
	 * getLayoutParams must be non-null here, so this works only after the layout has been given
	 * params, for example after being added to a parent.
	 */
	public void setHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = height;
		requestLayout();
	}

	public void setInternalText(String lable){
		if(isStandardMode()){			
			textView.setText(lable);
			arrowImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}

	public void setWidth(int width) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		requestLayout();
	}

	/**
	 * Standard when built by the labelled constructor, or whenever mode is 33, 36 or 20, whatever
	 * layoutType is.
	 */
	private boolean isStandardMode(){
		return (layoutType==0||mode==33||mode==36||mode==20);
	}

	public void setOnSizeChangeListener(OnSizeChangeListener sizeChangeListener) {
		this.sizeChangeListener = sizeChangeListener;
	}

	public void setPullLabel(String label){
		this.pullLabel=label;
	}

	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	public void setReleaseImg(int image){
		if(isStandardMode()){
			arrowImage.setImageResource(image);	
		}
	}
	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	public void setTextColor(int color) {
		if(isStandardMode()){
			textView.setTextColor(color);
		}
	}

	public void setTextSize(float textSize) {
		if(isStandardMode()){
			textView.setTextSize(textSize);
		}
	}

	/**
	 * Visibility is pushed to the LoadingView and theme image before this view, so they change
	 * together; in labelled construction both are null and only this view changes.
	 */
	@Override
	public void setVisibility(int visibility) {
		if(loadingView!=null){
			loadingView.setVisibility(visibility);
		}
		if(themeImageView!=null){
			themeImageView.setVisibility(visibility);
		}		
		super.setVisibility(visibility);
	}

	/**
	 * Both screenWidth and themeImageView are assigned only by the two-argument constructor.
	 */
	private int screenWidth;
	private TXImageView themeImageView;


}
