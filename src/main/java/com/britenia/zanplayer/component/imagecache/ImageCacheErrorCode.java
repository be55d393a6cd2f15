/*
 * Integer result codes from the downloader's network fetch: zero means success, 102–106 are
 * connection failures and 111–114 are response or stream failures.
 */
package com.britenia.zanplayer.component.imagecache;

public interface ImageCacheErrorCode {
	
	public static final int SUCCESS = 0;
	
	public static final int CONNECT_TIMEOUT = 102;
	
	public static final int SOCKET_TIMEOUT = 103;
	
	public static final int NETWORK_ERROR = 104; 
	
	public static final int PROTOCOL_ERROR = 105; 
	
	public static final int UNKNOWN_ERROR = 106;
	
	public static final int NO_RESPONSE = 111;
	
	public static final int BAD_RESPONSE = 112;
	
	public static final int STREAM_ERROR = 113;
	
	/**
	 * Also returned for a complete body whose response forbids caching.
	 */
	public static final int INCOMPLETE_DOWNLOAD = 114;
	
}
