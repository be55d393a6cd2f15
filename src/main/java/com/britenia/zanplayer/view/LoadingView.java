/*
 * Runs a three-dot loading indicator that slides the whole view in from above and back out, while
 * a repeating task restarts a per-dot animation on one dot at a time. The view starts invisible.
 * show() and hide() only run the slide animations. startLoading() and stopLoading() start and stop
 * the dot cycle, which a main-thread Handler drives and which shares the step and running fields
 * with its task. Window attach and detach pause and resume a cycle that is still running.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlario.android.R;

/*
 * LoadingView.
 * Shows a three-dot loading animation that slides in and out.
 */
public class LoadingView extends FrameLayout {
	/**
	 * Kept so createDotAnimation can load the animation resource, so init must set it before
	 * calling initAnimations.
	 */
	private Context mContext;

	private ImageView loadingImg1;
	private ImageView loadingImg2;
	private ImageView loadingImg3;

	private Animation slideOutAnimation, slideInAnimation;

	private Animation firstDotAnimation, secondDotAnimation, thirdDotAnimation;

	private LoadingAnimationRunnable animationRunnable;
	private int step = 0;
	private boolean running = false;
	/**
	 * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
	 * view.
	 */
	private final Handler handler = new Handler();

	public LoadingView(Context context) {
		super(context);
		init(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;

		View loadingView = LayoutInflater.from(context).inflate(
				R.layout.loading_animation_view, this, true);
		loadingImg1 = (ImageView) loadingView.findViewById(R.id.loading_img1);
		loadingImg2 = (ImageView) loadingView.findViewById(R.id.loading_img2);
		loadingImg3 = (ImageView) loadingView.findViewById(R.id.loading_img3);

		setVisibility(INVISIBLE);
		initAnimations();
	}

	/**
	 * Each run restarts one dot and, while running is true, reposts itself 350 ms later and
	 * advances step. For example, 0 animates dot one, 1 dot two, 2 dot three, and 3 wraps to 0, so
	 * each dot restarts every 1050 ms. If running is false, a run that is already pending still
	 * animates one dot but neither reposts nor advances.
	 */
	final class LoadingAnimationRunnable implements Runnable {
		@Override
		public void run() {
			step = step % 3;
			switch (step) {
			case 0:
				loadingImg1.clearAnimation();
				loadingImg1.startAnimation(firstDotAnimation);
				break;
			case 1:
				loadingImg2.clearAnimation();
				loadingImg2.startAnimation(secondDotAnimation);
				break;
			case 2:
				loadingImg3.clearAnimation();
				loadingImg3.startAnimation(thirdDotAnimation);
				break;
			default:
				break;
			}
			if (running) {
				handler.postDelayed(this, 350);
				step++;
			}
		}

		public void cancel() {
			handler.removeCallbacks(this);
		}
	}

	private void initAnimations() {
		LinearInterpolator lir = new LinearInterpolator();
		// Moves from one own-height above to its place. Fill-before with fill enabled applies the
		// first frame before the animation starts.
		slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		slideInAnimation.setInterpolator(lir);
		slideInAnimation.setDuration(300);
		slideInAnimation.setFillBefore(true);
		slideInAnimation.setFillAfter(false);
		slideInAnimation.setFillEnabled(true);
		
		slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f);
		slideOutAnimation.setInterpolator(lir);
		slideOutAnimation.setDuration(300);
		// Fill-after keeps the content shifted one height up when the slide ends. hide() never
		// changes visibility, so this is what keeps the view out of sight.
		slideOutAnimation.setFillAfter(true);

		// Each dot gets its own instance, so starting one dot does not restart an animation object
		// another dot is still running.
		firstDotAnimation = createDotAnimation();
		secondDotAnimation = createDotAnimation();
		thirdDotAnimation = createDotAnimation();
	}

	private Animation createDotAnimation() {
		return AnimationUtils.loadAnimation(mContext, R.anim.loading_item_animation);
	}

	public void show() {
		running = false;
		setVisibility(VISIBLE);
		clearAnimation();
		loadingImg1.clearAnimation();
		loadingImg2.clearAnimation();
		loadingImg3.clearAnimation();
		startAnimation(slideInAnimation);
	}

	public void hide() {
		running = false;
		clearAnimation();
		startAnimation(slideOutAnimation);
	}

	public void startLoading() {
		running = true;
		step = 0;
		clearAnimation();
		// Removes any pending post first, so a second call restarts the same runnable at step 0
		// instead of adding a parallel cycle.
		if (animationRunnable != null) {
			animationRunnable.cancel();
		}
		if (animationRunnable == null) {
			animationRunnable = new LoadingAnimationRunnable();
		}
		handler.post(animationRunnable);
	}

	public void stopLoading() {
		running = false;
		loadingImg1.clearAnimation();
		loadingImg2.clearAnimation();
		loadingImg3.clearAnimation();
		if (animationRunnable != null) {
			animationRunnable.cancel();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching cancels the posts but leaves running true, so the cycle resumes here. The
		// cancel keeps a leftover post from doubling it.
		if (running && animationRunnable != null) {
			animationRunnable.cancel();
			handler.post(animationRunnable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animationRunnable != null) {
			animationRunnable.cancel();
		}
		super.onDetachedFromWindow();
	}
}
