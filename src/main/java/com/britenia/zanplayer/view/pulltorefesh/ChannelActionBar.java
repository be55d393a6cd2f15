/*
 * A FrameLayout bar that holds one measured child view and slides itself in from above or back out
 * upward. Both slides are 300 ms linear translate animations. The child's measured height is
 * stored as fitHeight, and getInSightEdge adds it to the bar's top to find where the bar's bottom
 * edge sits on screen. A separate viewState records whether the bar was found inside a given
 * content view; updateViewState sets it, and setViewState can set it directly.
 */
package com.britenia.zanplayer.view.pulltorefesh;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.britenia.zanplayer.utils.AppUIUtils;

/**
 * 所有的频道列表的ListView顶部统一的searchBannerItem的状态管理层<p>  
 * 将控制其animation 
 * animateShow, animateHide, cancelAnimation等
 *
 */
public class ChannelActionBar extends FrameLayout{
	public static final String TAG = ChannelActionBar.class.getSimpleName();
	
	/**
	 * Length in milliseconds of both the show and hide slides.
	 */
	static final int DURATION = 300;
	
    /**
     * Values for viewState; STATE_PINNED is never assigned inside this class and can only be set
     * through setViewState.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_ATTACHED = 1;
    public static final int STATE_PINNED=2;

    private final Animation showAnimation;
    private final Animation hideAnimation;
    private int viewState = STATE_NONE;
    private int fitHeight;

	public ChannelActionBar(Context context) {
		super(context);
        LinearInterpolator interpolator = new LinearInterpolator();

        // The show slide moves from -1.0 of the bar's own height, fully above its resting spot,
        // down to 0; fillAfter keeps the end position once the slide finishes.
        showAnimation = new TranslateAnimation(
        		  TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        		  TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        		  TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
        		  TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        showAnimation.setInterpolator(interpolator);
        showAnimation.setDuration(DURATION);
        showAnimation.setFillAfter(true);
        
        // The hide slide is the show slide reversed, moving from 0 up to -1.0 of the bar's own
        // height.
        hideAnimation = new TranslateAnimation(
      		  TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
      		  TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
      		  TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
      		  TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        hideAnimation.setInterpolator(interpolator);
        hideAnimation.setDuration(DURATION);
        hideAnimation.setFillAfter(true);
        
        viewState = STATE_NONE;  //默认是STATE_NONE
	}

    /**
     * The view is added before it is measured because addView supplies default layout params,
     * which the height assignment below writes to; the measured height is then fixed into those
     * params so layout and fitHeight agree.
     */
    public void addMeasuredView(View view) {
        if (view != null) {
            addView(view);
            AppUIUtils.measureView(view);
            final int height = view.getMeasuredHeight();
            view.getLayoutParams().height = height;
            fitHeight = height;
        }
    }
    
    /**
     * Inserts the view at index 0 without requesting a layout pass; the measured height is
     * recorded in fitHeight but is not copied into the caller's params.
     */
    public void addMeasuredViewInLayout(View view, ViewGroup.LayoutParams params) {
        if (view != null && params != null) {
            addViewInLayout(view, 0, params);
            AppUIUtils.measureView(view);
            final int height = view.getMeasuredHeight();
            fitHeight = height;
        }
    }
    
    /**
     * 此方法将控制当前Banner的隐藏动画
     */
    public void animateHide() {
        // Clearing first stops a show slide that is still running, so the hide slide starts from a
        // known state.
        clearAnimation();
        startAnimation(hideAnimation);
        this.setVisibility(View.GONE);
    }


    public boolean hasViewState() {
        return viewState != STATE_NONE;
    }
    
    public boolean isAttached(){
    	return viewState == STATE_ATTACHED;
    }
    
    /**
     * 此方法将控制当前Banner立即被关闭
     */
    public void hideImmediately() {
    	this.clearAnimation();
    	this.setVisibility(View.GONE);    	
    }

    /**
     * The bar counts as attached only when contentView contains a view with this bar's id; a null
     * contentView resets the state to STATE_NONE.
     */
    public void updateViewState(View contentView) {
        if (contentView != null && contentView.findViewById(getId()) != null) {
            viewState = STATE_ATTACHED;
        } else {
            viewState = STATE_NONE;
        }
    }

    public int getFitHeight() {
        return fitHeight;
    }
    
    /**
     * Example: with a top of 10 px and a fitHeight of 120 px the result is 130 px, where the bar's
     * bottom edge sits in its parent.
     */
    public int getInSightEdge() {
        return getTop() + fitHeight;
    }

    public int getViewState() {
        return viewState;
    }

    /**
     * 此方法将控制当前Banner显示动画
     */
    public void animateShow() {
        // The bar is raised above its siblings and made visible before the slide starts, so the
        // whole slide is drawn on top.
        bringToFront();
        this.setVisibility(View.VISIBLE);
        clearAnimation();
        startAnimation(showAnimation);
    }
   
    public void cancelAnimation() {
    	clearAnimation();
    }
    
    public void setFitHeight(int mFitHeight) {
		fitHeight = mFitHeight;
	}
    
    public void setViewState(int viewState) {
		this.viewState = viewState;
	}


}
