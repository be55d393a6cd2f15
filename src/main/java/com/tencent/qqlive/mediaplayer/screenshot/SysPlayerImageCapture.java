/*
 * Grabs one video frame at a position on a background thread and reports it to a
 * CaptureMediaImageListener. CaptureImageWithPosition stores the listener, starts the worker when
 * needed and queues a CaptureMsg. The worker wakes on a semaphore, runs doRealCaptureImage with
 * MediaMetadataRetriever and only then drops the message, so any request made in the meantime gets
 * -1. The isStoped flag, shared with the worker, ends its loop.
 */
package com.tencent.qqlive.mediaplayer.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.tencent.qqlive.mediaplayer.opengl.TCSemaphore;
import com.tencent.qqlive.mediaplayer.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SysPlayerImageCapture implements IPlayerImageCapture {
	private CaptureMediaImageListener mCapLis;
	private static SysPlayerImageCapture gInstance;
	private WorkThread mWorkThread = new WorkThread();
	private final static String TAG = "MediaPlayerMgr";
	private final static String FILE_NAME = "SysPlayerImageCapture.java";
	/**
	 * Set by stopCaptureImage and cleared by each capture request; the worker checks it only right
	 * after its semaphore acquire returns.
	 */
	private boolean isStoped = false;
	
	private SysPlayerImageCapture(Context context) {
		
	}
	
	public static SysPlayerImageCapture GetImageCaptureInstance(Context context){
		if(null == gInstance){
			gInstance = new SysPlayerImageCapture(context);
		}
		return gInstance;
	}
	
	
	private void doRealCaptureImage(CaptureMsg msg)throws IOException{
		Bitmap bmap = null;
		// Once a callback has been made, a later exception, such as one thrown by the listener, is
		// logged without a second onCaptureFailed.
		boolean notified = false;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			long start = System.currentTimeMillis();
			retriever.setDataSource(msg.getUrl(),new HashMap<String,String>());
			// Multiplying by 1000 gives the microseconds getFrameAtTime takes, e.g. 1500 becomes
			// 1500000; OPTION_CLOSEST asks for the nearest frame, not just a sync frame.
			bmap = retriever.getFrameAtTime(msg.getPosition()*1000L, MediaMetadataRetriever.OPTION_CLOSEST);
			long cost = System.currentTimeMillis() - start;
			if(null != bmap){
				notified = true;
				this.mCapLis.onCaptureSucceed(msg.getId(), msg.getPosition(), msg.getWidth(), msg.getHeight(), bmap, (int)(cost));
			}else{
				notified = true;
				this.mCapLis.onCaptureFailed(msg.getId(), -1);
			}
		} catch (Exception ex) {
			LogUtil.e(TAG, ex);
			LogUtil.printTag(FILE_NAME, 0, LogUtil.ERROR, TAG, "doRealCaptureImage, Exception: " + ex.toString());
			if(!notified){
				this.mCapLis.onCaptureFailed(msg.getId(), -1);
			}
		} finally {
			retriever.release();
		}		
	}
	
	class WorkThread extends Thread{
		private TCSemaphore mBufSem=null;
		private int mBaseID=0;
		public final static int MSG_ID_START =1;
		public final static int MSG_ID_SEEK =2;
		public final static int MSG_ID_STOP_AND_RELEASE =3;
		public final static int MSG_ID_RELEASE =4;
		private List<CaptureMsg> mMsgList = new ArrayList<CaptureMsg>();
		
		public WorkThread()
		{

			mBufSem = new TCSemaphore(0);
		}
		
		// Only one pending request is accepted at a time; returns -1 while busy.
		public synchronized int sendMsgToWorkThread(CaptureMsg msg)
		{
			
			if(this.mMsgList.size()>0){
				return -1;			
			}
			// Ids start at 1 and grow by one per accepted request, letting callers match callbacks
			// to requests.
			msg.setId(++this.mBaseID);
			this.mMsgList.add(msg);
			mBufSem.sem_realse();
			return this.mBaseID;
		}
		
		public void run()
		{

			while(true)
			{
				mBufSem.sem_acquire();
				if(isStoped)
				{
					LogUtil.printTag(FILE_NAME,0,LogUtil.ERROR,"MediaPlayerMgr", "cap thread stopped ");
					return;
				}
				
				while(true){
					CaptureMsg msg;
					synchronized(this){
						if(this.mMsgList.isEmpty()){
							break;
						}
						// The message stays in the list while it is captured, so
						// sendMsgToWorkThread keeps refusing new requests until the removal below.
						msg = this.mMsgList.get(0);
					}
					try {
						doRealCaptureImage(msg);
					} catch (IOException e) {
						e.printStackTrace();
					}
					synchronized(this){
						this.mMsgList.remove(0);
					}
				}			
				

			}

		}
	}

	@Override
	public int CaptureImageWithPosition(CaptureMediaImageListener lis,
			String url, int avFormat, long position, int width, int height,
			int searchRange) {
		// Replaced even if the request is refused below; the worker reads this field at callback
		// time, so the latest listener gets the result.
		this.mCapLis = lis;
		LogUtil.printTag(FILE_NAME,0,LogUtil.INFO,"MediaPlayerMgr", "CaptureImageWithPosition, position: " + position + ", width: " + width + ", height: " + height);
		CaptureMsg msg = new CaptureMsg();
		msg.setUrl(url);
		msg.setPosition((int)position);
		msg.setWidth(width);
		msg.setHeight(height);
		this.isStoped = false;
		// A Thread can be started only once, so a finished worker is replaced before start; an
		// unstarted one is started as is.
		if(!this.mWorkThread.isAlive()){
			if(this.mWorkThread.getState() == Thread.State.TERMINATED){
				this.mWorkThread = new WorkThread();
			}
			this.mWorkThread.start();
		}
		return this.mWorkThread.sendMsgToWorkThread(msg);
	}
	
	
	class CaptureMsg{
		private String url;
		private int position ;
		private int width ;
		public int getHeight() {
			return height;
		}
		public int getId() {
			return id;
		}
		public int getPosition() {
			return position;
		}
		public String getUrl() {
			return url;
		}
		public int getWidth() {
			return width;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public void setId(int id) {
			this.id = id;
		}
		public void setPosition(int position) {
			this.position = position;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		private int height;
		private int id;
	}

	@Override
	public int stopCaptureImage() {
		LogUtil.printTag(FILE_NAME,0,LogUtil.INFO,"MediaPlayerMgr", "stopCaptureImage ");
		// Only raises the flag; nothing releases the semaphore here, so a blocked worker does not
		// wake.
		this.isStoped = true;
		return 0;
	}
}
