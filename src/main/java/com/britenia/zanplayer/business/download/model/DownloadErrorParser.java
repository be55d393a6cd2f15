/*
 * Listens for download events and writes any non-null exception from a failed or finished task to
 * the app log, ignoring progress. One instance, built lazily from the application context, is
 * registered by the download model.
 */
package com.britenia.zanplayer.business.download.model;

import android.content.Context;

import com.britenia.zanplayer.utils.log.LogUtil;

// 下载任务失败处理类
public class DownloadErrorParser implements IDownloadModelListener {
	private static DownloadErrorParser instance = null;

	private Context context = null;
	
	private DownloadErrorParser(Context context) {
		this.context = context.getApplicationContext();
	}
	
	/**
	 * Double-checked creation; a null context yields null only while no instance exists, and later
	 * calls ignore the argument.
	 */
	public static DownloadErrorParser getInstance(Context context){
		if (instance == null) {
			if (context==null) return null;
			synchronized (DownloadErrorParser.class) {
				if (instance == null) {
					instance = new DownloadErrorParser(context);
				}
			}
		}
		return instance;
	}
	
	@Override
	public void onDownloadProgress(DownloadTask task){
	}
	
	@Override
	public void onDownloadError(final DownloadTask task, Exception e){
		if (e==null) return;
		LogUtil.logException(e);
	}
}
