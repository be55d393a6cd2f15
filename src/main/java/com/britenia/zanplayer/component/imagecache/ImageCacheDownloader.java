/*
 * Loads bitmaps for queued requests on a fixed thread pool, looking first in the in-memory cache,
 * then in the on-disk cache file, then on the network for http/https URLs or in a local file for
 * file: URLs. Network downloads resume from a per-URL temp file with a Range header. A complete
 * body moves to the cache path, and a partial one stays in the temp file for the next attempt.
 * Each task ends by calling finish on its request with status 0 or 2. All steps share the caches
 * array, the HTTP client wrapper and the executor that the constructor sets up.
 */
package com.britenia.zanplayer.component.imagecache;

import android.graphics.Bitmap;

import com.britenia.zanplayer.component.manager.TemporaryThreadManager;
import com.britenia.zanplayer.component.net.APN;
import com.britenia.zanplayer.component.protocol.ApiHttpClient;
import com.britenia.zanplayer.util.BitmapUtil;
import com.britenia.zanplayer.util.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class ImageCacheDownloader {

	public static final String TAG = "ThumbnailDownloader";
							
	private ExecutorService executor;
	
	/**
	 * Holds a single entry, so caches has length one and the type argument taken by the methods
	 * here must be 0; any other value indexes past the array.
	 */
	private static final ImageCacheParameters[] PARAMETERS = {
			new ImageCacheParameters("middle", 200, 400),
	};
	
	private ImageCache[] caches = new ImageCache[PARAMETERS.length];
	
	private ApiHttpClient apiClient = new ApiHttpClient();
	
	private static final int DEFAULT_THREAD_COUNT = 2;
	
	private int threadCount = DEFAULT_THREAD_COUNT;
	
	public ImageCacheDownloader() {		
		float density = DeviceUtils.density;
	
		// Both thresholds are multiplied by screen density and truncated, so a value of 200 at
		// density 1.5 becomes 300.
		caches[0] = new ImageCache(PARAMETERS[0].cacheName, 
				PARAMETERS[0].cacheName, 
				(int)(PARAMETERS[0].cacheMemoryThreshold * density), 
				(int)(PARAMETERS[0].cachePersistenceThreshold * density), 
				false);
		
		// Disk-cache setup runs on another thread, and the constructor returns without waiting for
		// it.
		checkCacheAsync();
		
		int threadsPerCore = DeviceUtils.getThreadsPerCore();
		int numThreads = DEFAULT_THREAD_COUNT;
		// The pool size is the larger of 2 and cores times threads per core: 4 cores at 1 thread
		// each gives 4, while 1 core gives 2.
		if (numThreads < Runtime.getRuntime().availableProcessors() * threadsPerCore) {
			numThreads = Runtime.getRuntime().availableProcessors() * threadsPerCore;
		}
		threadCount = numThreads;
		executor = Executors.newFixedThreadPool(numThreads);
	}
	
	/**
	 * 从网络获取图片
	 */
    private int fetchFromNetwork(ImageCacheRequest.Request request, String url, String cacheFilepath, 
    		int type, ByteArrayOutputStream bos) {
    	int errorCode = ImageCacheErrorCode.SUCCESS;
    	HttpClient client = apiClient.getClient();
    	HttpGet httpGet = new HttpGet(cacheFilepath);
    	// The HttpGet is stored on the request before it executes, so it can be reached through
    	// the request while the download runs.
    	request.httpGet = httpGet;
    	String tempPath = caches[type].getTempPath(url);
    	long downloadResumingSize = caches[type].getFileSize(tempPath);
    	// The resume offset is the temp file's size: a 1000-byte temp file sends "bytes=1000-",
    	// and a size of 0 asks for the whole body.
    	httpGet.addHeader("Range", "bytes=" + downloadResumingSize + "-");
        HttpResponse response = null;
        
        try {
        	response = client.execute(httpGet);
            errorCode = readResponse(url, type, response, downloadResumingSize, bos);
            
        } catch (ClientProtocolException e) {
        	errorCode = ImageCacheErrorCode.PROTOCOL_ERROR;
        } catch (IOException e) {
			// ConnectTimeoutException is checked before the generic IOException, because it is a
			// subclass of IOException and would otherwise be reported as NETWORK_ERROR.
			if (e instanceof ConnectTimeoutException) {
				errorCode = ImageCacheErrorCode.CONNECT_TIMEOUT;
			} else if ((e instanceof SocketTimeoutException)) {
				errorCode = ImageCacheErrorCode.SOCKET_TIMEOUT;
			} else {
				errorCode = ImageCacheErrorCode.NETWORK_ERROR;
			}
        } catch (Exception e) {
        	errorCode = ImageCacheErrorCode.UNKNOWN_ERROR;
        }
		
		return errorCode;
	}
	
    /**
     * Appends the image bytes to bos and reports the outcome as a code; on a resumed download, bos
     * gets the saved bytes before the new ones.
     */
    private int readResponse(String url, int type, HttpResponse response, long downloadResumingSize, ByteArrayOutputStream bos) {    	
    	int errorCode = ImageCacheErrorCode.SUCCESS;
    	
        if (null == response) {
        	errorCode = ImageCacheErrorCode.NO_RESPONSE;
		} else {
			String tempPath = caches[type].getTempPath(url);
			String cachePath = caches[type].getCachePath(url);
			InputStream is = null;
            HttpEntity entity = null;
            
			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200 and 206 are read; every other status fails and its body is discarded.
			if (HttpStatus.SC_OK != statusCode && HttpStatus.SC_PARTIAL_CONTENT != statusCode) {
				errorCode = ImageCacheErrorCode.BAD_RESPONSE;
				consumeEntity(response);
			} else {
				int contentLength = -1;
				int contentCount = 0;
				boolean gotRanged = false;
				boolean noCache = false;
				for (Header header : response.getAllHeaders()) {
					// "bytes 1000-1499/1500" yields contentCount 1000; a start that differs from
					// the temp file's size deletes the temp file, so the next attempt starts from
					// zero.
					if ("Content-Range".toLowerCase().equals(header.getName().toLowerCase())) {
						int startRangeIndex = header.getValue().indexOf("bytes ") + 6;
						int stopRangeIndex = header.getValue().indexOf("-");
						contentCount = Integer.valueOf(header.getValue().substring(startRangeIndex, stopRangeIndex));
						
						if (contentCount != downloadResumingSize) {
							caches[type].deleteDiskFile(tempPath);
							consumeEntity(response);
							return ImageCacheErrorCode.BAD_RESPONSE;
						} else {
							gotRanged = true;
						}
					}
					
					if ("Content-Length".toLowerCase().equals(header.getName().toLowerCase())) {
						// A non-numeric value throws out of this method, and fetchFromNetwork
						// reports it as UNKNOWN_ERROR.
						contentLength = Integer.valueOf(header.getValue());
					}
					
					// Only a header value that is exactly "no-cache" or "no-store" sets noCache; a
					// combined value such as "no-cache, max-age=0" does not.
					if ("Cache-Control".toLowerCase().equals(header.getName().toLowerCase())
							&& (header.getValue().toLowerCase().equals("no-cache") 
									|| header.getValue().toLowerCase().equals("no-store"))) {
						noCache = true;
					}
				} 
				
				try {
	        		entity = response.getEntity();	
	        		is = entity.getContent();
                    byte[] buf = new byte[1024];
                    int ch = -1;
                    // Resuming needs a matching Content-Range; a 200 reply without one, or an
                    // unreadable temp file, deletes the temp file and fails instead of joining
                    // mismatched bytes.
                    if (0 != downloadResumingSize) {
                    	if (gotRanged) {
                        	byte[] alreadyBuf= caches[type].readBytes(tempPath);	
                        	if (alreadyBuf != null) {
	                            bos.write(alreadyBuf, 0, alreadyBuf.length);
                        	} else {
	                    		caches[type].deleteDiskFile(tempPath);
	                    		return ImageCacheErrorCode.BAD_RESPONSE;
                        	}
                    	} else {
                    		caches[type].deleteDiskFile(tempPath);
                    		return ImageCacheErrorCode.BAD_RESPONSE;
                    	}
                    }
                    
                	while ((ch = is.read(buf, 0, 1024)) != -1) {
                        bos.write(buf, 0, ch);
                    }
            		bos.flush();
            		
            		// The body is complete only when the total equals Content-Length plus the
            		// range start; 1000 saved plus Content-Length 500 must give 1500. Without a
            		// Content-Length header a body read to its end is taken as complete.
            		if (contentLength < 0 || bos.size() == (contentLength + contentCount)) {
                		byte[] b = bos.toByteArray();
                		caches[type].deleteDiskFile(tempPath);
                		
                		// With noCache the complete bytes stay in bos but no file is written, and
                		// INCOMPLETE_DOWNLOAD tells the caller to decode them without caching.
                		if (!noCache) {
                    		caches[type].writeBytes(cachePath, b);	                				
                		} else {
                			// 下载完成但响应禁止缓存
                			errorCode = ImageCacheErrorCode.INCOMPLETE_DOWNLOAD;
                		}
                    } else {
                		errorCode = ImageCacheErrorCode.BAD_RESPONSE;
                    	
                		if (!noCache) {
                    		// The partial body, including any bytes resumed from before, replaces
                    		// the temp file so a later Range request continues from its size.
                    		caches[type].writeBytes(tempPath, bos.toByteArray());
                    	}
                    }
                } catch (Exception e) {
                    errorCode = ImageCacheErrorCode.STREAM_ERROR;
                    if (null != bos){
                    	if (!noCache) {
                        	// Bytes read before the stream failed are kept in the temp file for
                        	// resuming, unless the response forbade caching.
                        	caches[type].writeBytes(tempPath, bos.toByteArray());
                    	}
                    }
                } finally {
                    // Closing the stream and consuming the entity happen on every path, including
                    // the early returns above, so the client's connection is released.
                    try {
                        if (null != is) {
                            is.close();
                        }
                    } catch (IOException e) {
	        			e.printStackTrace();
                    }
                    
                    try {
                        if (null != entity) {
                            entity.consumeContent();
                        }
                    } catch (IOException e) {
	        			e.printStackTrace();
                    }
                }
			}
		}
		
		return errorCode;
	}
    
    /**
     * Drains the body of a rejected response so its connection can be reused.
     */
    private void consumeEntity(HttpResponse response) {
    	try {
    		HttpEntity entity = response.getEntity();
    		if (null != entity) {
    			entity.consumeContent();
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    private Callable<ImageCacheRequest.Request> createTask(final ImageCacheRequest.Request request) {
    	return new Callable<ImageCacheRequest.Request>() {
            @Override
            public ImageCacheRequest.Request call() {
            	// progress is set to the milliseconds between createdTime and the start of the
            	// task; retries is later set to the milliseconds spent after that.
            	request.progress = (int) (System.currentTimeMillis() - request.createdTime);
            	String cachePath = caches[request.getType()].getCachePath(request.getUrl());
            	// This is the only cancellation check that returns with the request unfinished;
            	// later returns inside the try still pass through the finally block.
            	if (request.cancelled) {
            		return request;
            	}
            	
            	Bitmap bitmap = null;
        		ByteArrayOutputStream bos = null;
                try {
            		bitmap = caches[request.getType()].get(request.getUrl());
            		
            		if (null == bitmap || bitmap.isRecycled()) {
		            	// After this return the finally block runs: a null bitmap deletes the
		            	// cache and temp files and finishes the request with status 2.
		            	if (request.cancelled) {
		            		return request;
		            	}
		            	
			            // The disk cache file is tried next; if it decodes, the line that puts the
			            // bitmap into the cache copies it into memory.
			            bitmap = BitmapUtil.decodeByteArrayScaled(caches[request.getType()].readBytes(cachePath)); 
            			
						if (null == bitmap) {
					        if (request.cancelled) {
			            		return request;
			            	}
		                	
							// http and https URLs go to the network; file: URLs decode the path
							// after the five-character prefix; any other scheme leaves bitmap null
							// and the request fails.
							if (request.getUrl().startsWith("http") 
									|| request.getUrl().startsWith("https")) {
				        		bos = new ByteArrayOutputStream();
				            	int errorCode = fetchFromNetwork(request, request.getUrl(), request.getUrl(), request.getType(), bos);
				            	if (errorCode == ImageCacheErrorCode.SUCCESS
				            			|| (errorCode == ImageCacheErrorCode.INCOMPLETE_DOWNLOAD && bos.size() > 0)) {
									bitmap = BitmapUtil.decodeByteArrayScaled(bos.toByteArray());
				            		
									if (bitmap != null && errorCode != ImageCacheErrorCode.INCOMPLETE_DOWNLOAD) {
						                caches[request.getType()].put(request.getUrl(), bitmap);
									}
				            	}

							} else if (request.getUrl().startsWith("file:")) {
								bitmap = BitmapUtil.decodeFileToDefaultSize(request.getUrl().substring(5));
								
								if (bitmap != null) {
					                caches[request.getType()].put(request.getUrl(), bitmap);
								}
				            }
		                } else {
			                caches[request.getType()].put(request.getUrl(), bitmap);
						}
            		}
            	} catch (Exception e) {
            		bitmap = null;
            		e.printStackTrace();            		
				} catch (OutOfMemoryError e) {
            		// Clearing the memory cache releases cached bitmaps before the request is
            		// failed.
            		clearMemory();
            		bitmap = null;
					e.printStackTrace();
                } finally {
		        	if (null != bos) {
				        try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
                	}
		        	
	            	if (null != bitmap) {
	            		// Nonzero because the bitmap is set on the request before finish is called
	            		// with status 0.
	            		request.retries = (int) (System.currentTimeMillis() - request.createdTime) - request.progress;
	            		request.bitmap = bitmap;	            		
	            		setRequestStatus(request, 0);
	            		
	            	} else {
		            	// Any run without a bitmap calls deleteDiskFile on both the cache file and
		            	// the temp file before reporting failure.
		            	caches[request.getType()].deleteDiskFile(cachePath);				     
					     String tempPath = caches[request.getType()].getTempPath(request.getUrl());
					     caches[request.getType()].deleteDiskFile(tempPath);
			        	setRequestStatus(request, 2);
					}
                }
                
                return request;
            }

        };
    }
    
    
    // 0: 完成, 2: 出错
    private void setRequestStatus(ImageCacheRequest.Request request, int status) {
    	switch (status) {
		case 0:
		case 2:
			request.finish(status);
			break;
		}
    }

    /**
     * 判断指定URL的图片是否有缓存
     */
    
    public boolean isCached(String url, int type) {
        if (url == null) {
            return false;
        }

        // Checks only the cache file on disk, which must exist and be non-empty; the memory cache
        // is not consulted.
        String cachepath = caches[type].getCachePath(url);
        File file = new File(cachepath);
        if (file.exists() && file.isFile() && file.length() > 0) {
            return true;
        } else {
        	return false;
        }
    }

    protected void checkCacheAsync() {
    	TemporaryThreadManager.getInstance().execute(new Runnable() {
    		
    		@Override
    		public void run() {
    			 // Only caches with a positive persistence threshold get a disk cache; the loop is
    			 // bounded by both arrays in case their lengths differ.
    			 for (int i = 0; i < PARAMETERS.length && i < caches.length; i++) {
    			        if (PARAMETERS[i].cachePersistenceThreshold > 0) {
    			            caches[i].initDiskCache();
    			        }
    			 }
			}
    	});
    }
    
    public void clearCacheAsync() {
    	TemporaryThreadManager.getInstance().execute(new Runnable() {
    		
    		@Override
    		public void run() {
    			 // Runs flushDiskCache for each persistent cache on a background thread and
    			 // returns immediately.
    			 for (int i = 0; i < PARAMETERS.length && i < caches.length; i++) {
    			        if (PARAMETERS[i].cachePersistenceThreshold > 0) {
    			            caches[i].flushDiskCache();
    			        }
    			 }
			}
    	});
    }
    
    /**
     * 添加请求到队列
     */
    public Future<ImageCacheRequest.Request> submit(ImageCacheRequest.Request request) {
        Callable<ImageCacheRequest.Request> task = createTask(request);
        // createTask always returns a task, so this branch always submits and returns the
        // executor's Future.
        if (task != null) {
            return executor.submit(task);
        }
        return null;
    }

    /**
     * 获得存储的bitmap
     */
    public Bitmap getBitmap(String url, int type) {
        return caches[type].get(url);
    }
    
    public int getThreadCount() {
        return threadCount;
    }
    
    /**
     * 清理图片缓存
     */
    public void clearMemory() {
        // Acts only on the first cache, which is the only one the constructor creates.
        caches[0].clear();
    }
 
    /**
     * 当网络环境发生变化时，重置网络客户端
     */
	public void onNetworkChanged(APN apn) {
		// Fetches that start after the reset use the client that apiClient.getClient() then
		// returns.
		apiClient.resetClient();
	}
	
	/**
	 * 将图片文件加入缓存
	 */
    public void putBitmap(Bitmap bitmap, String url, int type) {
        caches[type].put(url, bitmap);
    }
    
    /**
	 * 释放内存缓存
	 */
	public void trimMemory() {
		caches[0].trimMemory(0.5f);
	}
}
