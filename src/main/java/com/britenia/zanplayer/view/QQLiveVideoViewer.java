/*
 * Sizes a SurfaceView so the video keeps its aspect ratio inside the space the parent offers.
 * Callers pass the video's pixel size through setVideoSize, and the next measure pass shrinks one
 * side to match. Until then, or with a zero size, the view takes the default size.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class QQLiveVideoViewer extends SurfaceView {

	private int videoWidth;
	private int videoHeight;

	public QQLiveVideoViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public QQLiveVideoViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QQLiveVideoViewer(Context context) {
		super(context);
	}

	public void setVideoSize(int width, int height) {
		this.videoWidth = width;
		this.videoHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// getDefaultSize uses the video size only when the spec is UNSPECIFIED; otherwise it uses
		// the spec's own size.
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		// Keep the video's aspect ratio inside the available space
		if (videoWidth > 0 && videoHeight > 0) {
			// Cross-multiplying compares the two ratios without division: a 1920x1080 video in
			// 1080x1080 gives 1920*1080 > 1080*1080, so height becomes 1080*1080/1920 = 607.
			if (videoWidth * height > width * videoHeight) {
				height = width * videoHeight / videoWidth;
			} else if (videoWidth * height < width * videoHeight) {
				width = height * videoWidth / videoHeight;
			}
		}
		setMeasuredDimension(width, height);

	}

}
