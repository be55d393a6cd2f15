/*
 * Listener whose only work is to set a task's httpTaskId to -1 whenever an error or completion is
 * reported; progress is ignored. One instance is built from the application context and registered
 * by the download model.
 */
package com.britenia.zanplayer.business.download.model;

import android.content.Context;

// 下载成功后的业务处理类
public class DownloadSuccessBussiness implements IDownloadModelListener {
	private static final String TAG = "DownloadSuccessBussiness";
	private static DownloadSuccessBussiness instance = null;

	private Context context = null;
	
	private DownloadSuccessBussiness(Context context) {
		this.context = context.getApplicationContext();
	}
	
	/**
	 * A null context yields null only while no instance exists.
	 */
	public static DownloadSuccessBussiness getInstance(Context context){
		if (instance == null) {
			if (context==null) return null;
			synchronized (DownloadSuccessBussiness.class) {
				if (instance == null) {
					instance = new DownloadSuccessBussiness(context);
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
		task.httpTaskId = -1;
	}
}
