/*
 * Picks the screenshot implementation: the system-player capture when PlayerStrategy reports the
 * self player unavailable, otherwise the self-player capture, each from its own singleton
 * accessor.
 */
package com.tencent.qqlive.mediaplayer.screenshot;

import android.content.Context;

import com.tencent.qqlive.mediaplayer.logic.PlayerStrategy;

public class PlayerImageCaptureFactory {
	public static IPlayerImageCapture CreatePlayerImageCaptrue(Context context){
		IPlayerImageCapture captrue = null;
		if(!PlayerStrategy.isSelfPlayerAvailable(context)){
			captrue = SysPlayerImageCapture.GetImageCaptureInstance(context);			
		}else if(PlayerStrategy.isSelfPlayerAvailable(context)){
			captrue = SelfPlayerImageCapture.GetImageCaptureInstance(context);
		}
		return captrue;
	}
}
