package com.britenia.zanplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One choice of the timer page; select() marks it and unmarks the other TimerItemViews beside it.
 */
public class TimerItemView extends TextView {

	public TimerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void select() {
		if (getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) getParent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) instanceof TimerItemView) {
					parent.getChildAt(i).setSelected(false);
				}
			}
		}
		setSelected(true);
	}
}
