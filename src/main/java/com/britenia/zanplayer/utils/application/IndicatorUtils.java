/*
 * Decides whether to lay a sequence of guide views over an activity's content FrameLayout, and
 * records the outcome in preferences through AppUtils. The first indicator shows until KEY_SHOWN
 * is set for the current version. A second indicator is pending while KEY_SECOND is STATE_ACTIVE,
 * and updateSecondState derives that state from the time since lastClickTime. shownActivities
 * remembers activities that already displayed an overlay, so the second indicator is not repeated
 * in them.
 */
package com.britenia.zanplayer.utils.application;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class IndicatorUtils {

	public static final String KEY_VERSION = "indicator_version";
	public static final String KEY_SHOWN = "indicator_shown";
	public static final String KEY_SECOND = "indicator_second";

	public static final int STATE_UNSET = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_DONE = 2;

	public static boolean shouldShowIndicator(Context context, int curVersion) {
		// KEY_SHOWN holds only for the version in KEY_VERSION, so a newer curVersion shows it again.
		return AppUtils.getIntPref(KEY_VERSION, 0) < curVersion ||
				!AppUtils.getBooleanPref(KEY_SHOWN, false);
	}

	/**
	 * Held weakly so finished activities can be collected; dead entries are pruned in
	 * showIndicator.
	 */
	private static ArrayList<WeakReference<Context>> shownActivities =
			new ArrayList<>();
	private static String TAG = "IndicatorUtils";

	/**
	 * Set when an overlay appears and on each tap; updateSecondState measures elapsed time from
	 * it.
	 */
	private static long lastClickTime = 0;

	public static boolean isSecondIndicatorPending(Context context) {
		for (WeakReference<Context> ref: shownActivities) {
			// Identity comparison: an activity that already showed an overlay never gets the
			// second one.
			if (context == ref.get()) {
				return false;
			}
		}
		return AppUtils.getIntPref(KEY_SECOND,
				0) == STATE_ACTIVE;
	}

	public static void markSecondShown(Context context) {
		AppUtils.putIntPref(KEY_SECOND, STATE_DONE);
	}

	public static void markIndicatorShown(Context ctx, int curVersion) {
		AppUtils.putIntPref(KEY_VERSION, curVersion);
		AppUtils.putBooleanPref(KEY_SHOWN, true);
		// Also retires a pending second indicator, so isSecondIndicatorPending turns false
		// afterwards.
		if (AppUtils.getIntPref(KEY_SECOND, 0) == STATE_ACTIVE) {
			AppUtils.putIntPref(KEY_SECOND, STATE_DONE);
		}
	}

	/**
	 * 展示indicator层
	 * @param curVersion 当前版本号
	 * @param activity 展示引导层的Activity
	 * @param v 引导图视图
	 */
	public static void showIndicator(final int curVersion, final Activity activity, final View... v) {
		boolean first = shouldShowIndicator(activity, curVersion);
		boolean second = isSecondIndicatorPending(activity);
		if(first || second){
			lastClickTime = System.currentTimeMillis();
			View contentView = activity.findViewById(android.R.id.content);
			if(contentView != null && contentView instanceof FrameLayout ){
				final FrameLayout frameLayout = (FrameLayout)contentView;
				boolean exist = false;
				for(int i=0;i<v.length;i++){
					final View child = v[i];
					if(child != null){
						final int finalI = i;
						// Only the first view starts visible; each tap removes the tapped view and
						// reveals the next non-null one, so the views appear one at a time.
						if (finalI > 0)
							child.setVisibility(View.INVISIBLE);
						child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						v[i].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								frameLayout.removeView(child);
								for (int j = finalI + 1; j < v.length; j++) {
									if (v[j] != null) {
										v[j].setVisibility(View.VISIBLE);
										break;
									}
								}
								lastClickTime = System.currentTimeMillis();
							}
						});

						frameLayout.addView(child);
					}
				}

				// Prefs are written as soon as the overlay is added, not when it is dismissed.
				AppUtils.putIntPref(KEY_VERSION, curVersion);
				AppUtils.putBooleanPref(KEY_SHOWN, true);

				Iterator<WeakReference<Context>> i = shownActivities.iterator();
				while (i.hasNext()) {
					WeakReference<Context> ref = i.next();
					Context ctx = ref.get();
					if (ctx == null) {
						i.remove();
					} else if (ctx == activity) {
						exist = true;
					}
				}
				if (!exist) {
					shownActivities.add(new WeakReference<Context>(activity));
					LogUtil.d(TAG, "addActivity");
				}
			}
        } else {
			LogUtil.info("No need to show indicator!:Context:" + activity.toString());
		}
	}

	public static void updateSecondState(Context context) {
		// Acts only from STATE_UNSET: a call within 1000 ms of the last display or tap marks the
		// second indicator done, and a later call activates it; e.g. 400 ms after a tap gives
		// STATE_DONE, while 1500 ms gives STATE_ACTIVE.
		if (AppUtils.getIntPref(KEY_SECOND, 0) == 0)
			if (System.currentTimeMillis() - lastClickTime < 1000)
				AppUtils.putIntPref(KEY_SECOND, STATE_DONE);
			else
				AppUtils.putIntPref(KEY_SECOND, STATE_ACTIVE);
	}
}
