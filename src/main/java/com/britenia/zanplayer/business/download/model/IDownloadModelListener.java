/*
 * Callbacks the download model fires: progress, and a task's end with an exception or null.
 */
package com.britenia.zanplayer.business.download.model;

public interface IDownloadModelListener {
	void onDownloadProgress(DownloadTask task);

	void onDownloadError(DownloadTask task, Exception e);
}
