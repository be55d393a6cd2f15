/*
 * Holds one song download's state, file path, byte counts and url request, and derives the key the
 * model stores it under.
 */
package com.britenia.zanplayer.business.download.model;

import android.content.Context;

import com.britenia.zanplayer.business.request.PlayerInfoRequest;
import com.britenia.zanplayer.component.download.SpeedEvaluator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadTask {
	/**
	 * WAITING and QUEUED count as active; only WAITING holds one of the model's slots.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_ERROR = 3;
	public static final int STATE_FINISHED = 4;
	public static final int STATE_REMOVED = 5;
	
	/**
	 * A new task is in ERROR until given another state; -1 for httpTaskId means no manager task.
	 */
	public int state = STATE_ERROR;
	public int httpTaskId = -1;
	
	public long noDownFlag = 0;  // 无权限不提供下载的标志
	
	public String taskKey;  // 歌曲 id 的 md5 值
	public String url;  // 申请的下载链接
	
	public String albumUrl;  // 专辑封面
	public String savePath;  // 存储路径
	public String songId;  // 歌曲 id
	public String errorMessage;  // 错误提示
	public String quality;
	public String singerName;
	public String albumName;
	
	public long downloadedBytes = 0;
	public long totalBytes;
	
	public SpeedEvaluator speedEvaluator;
	
	public PlayerInfoRequest playerInfoRequest = null;
	public long requestTime = 0;

	/**
	 * @param text 要计算的字符串
	 * @description 计算字符串的 md5，用作任务的 key
	 * */
	public static String computeMd5(String text){
		String result = null;
		if (text!=null && text.length()>0){
			try{
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(text.getBytes());
				byte[] digest = md5.digest();
				StringBuffer sb = new StringBuffer();
				for (byte b : digest){
					sb.append(Integer.toHexString(b));
				}
				result = new String(sb);				
			}catch(NoSuchAlgorithmException e){
			}
		}
		return result;
	}

	/**
	 * True with no request; otherwise true once over 20 seconds have passed since createRequest,
	 * e.g. created at 100 s it expires at 121 s, not 120 s.
	 */
	public boolean isPlayUrlExpired(){
		if (playerInfoRequest == null)
			return true;
		//以请求下载链接时间为起点，超过20秒视为过期
		return (System.currentTimeMillis()/1000 - requestTime > 20);
	}
	public void createRequest(Context context){
		if (playerInfoRequest != null) {
			playerInfoRequest = null;
		}
		playerInfoRequest = new PlayerInfoRequest(context);
		// Stamped in whole seconds, matching isPlayUrlExpired.
		requestTime = System.currentTimeMillis()/1000;
	}

	public boolean isActive() {
		return (state==STATE_WAITING || state==STATE_QUEUED);
	}
	/**
	 * True for every state but finished and removed, active ones included.
	 */
	public boolean isResumable() {
		return (state!=STATE_FINISHED && state!=STATE_REMOVED);
	}
}
