/*
 * Gives shared access to one IPlayManager through a synchronized static getter; the private field
 * starts as null.
 */
package com.tencent.httpproxy.api;

/**
 * 工厂管理类
 */
public class FactoryManager {

    /**
     * 播放引擎ID
     */
	public static final int PLAY = 101;

	private static IPlayManager playManager = null;



	/**
	 * 获取播放管理类
	 * 
	 * @return IPlayManager
	 */
	public static synchronized IPlayManager getPlayManager() {
		return playManager;
	}
}
