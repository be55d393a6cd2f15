/*
 * Runs the song download queue: tasks come from the database, enqueueTask or addTasks, and move
 * between queued, waiting, paused, error, finished and removed states. dispatchQueue is the hub:
 * it checks the mobile-data setting, starts and binds the download service when needed, and turns
 * queued tasks into waiting ones while runningCount is below maxConcurrent. A waiting task first
 * fetches a url through requestPlayUrl when it has none, then startDownload sends a ranged request
 * to the bound manager. Manager callbacks update byte counts, queue database writes and post to
 * handler, where a task's end frees its slot and dispatches again.
 */
package com.britenia.zanplayer.business.download.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.request.PlayerInfoRequest;
import com.britenia.zanplayer.component.dbmanager.DownloadInfoTable;
import com.britenia.zanplayer.component.dbmanager.DownloadInfoTableCacher;
import com.britenia.zanplayer.component.download.DownloadService;
import com.britenia.zanplayer.component.download.IHttpDownloadListener;
import com.britenia.zanplayer.component.download.IHttpDownloadManager;
import com.britenia.zanplayer.component.download.SpeedEvaluator;
import com.britenia.zanplayer.util.NetHelper;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.utils.URLHelper;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

// 下载模块的总体管理
public class DownloadModel implements DownloadInfoTable.IDownloadInfoTableCallback{
	private static final int DEFAULT_MAX_CONCURRENT = 3;
	private static DownloadModel instance = null;
	
	private Context context = null;
	/**
	 * Binder obtained in onServiceConnected; null until the service connects and set back to null
	 * when dispatchQueue finds no slot in use, so callers check it first.
	 */
	IHttpDownloadManager downloadManager = null;
	private ServiceConnection serviceConnection = null;
	
	/**
	 * Checked only when promoting queued tasks, so lowering it does not stop tasks already
	 * waiting.
	 */
	private int maxConcurrent = DEFAULT_MAX_CONCURRENT;
	/**
	 * Slots in use: raised when dispatchQueue turns a queued task into a waiting one, lowered when
	 * that task fails, completes, is paused or removed; promotion happens only while it is below
	 * maxConcurrent.
	 */
	int runningCount = 0;
	
	/**
	 * Tasks by taskKey, the md5 of the song id; its monitor also guards the walk over taskQueue in
	 * dispatchQueue.
	 */
	private HashMap<String, DownloadTask> taskMap = new HashMap<String, DownloadTask>();
	/**
	 * Order in which dispatchQueue visits tasks; removeTasks takes tasks out of both this list and
	 * taskMap.
	 */
	private LinkedList<DownloadTask> taskQueue = new LinkedList<DownloadTask>();
	/**
	 * Set only by the runnable posted from onQueryResult; until then dispatchQueue returns at once
	 * and resolveAndStart leaves tasks waiting.
	 */
	private boolean loaded = false;
	/**
	 * True from the start of a bind until onServiceConnected or a refused bindService, so
	 * dispatchQueue and onQueryResult do not bind twice.
	 */
	private boolean bindingService = false;
	
	DownloadModelPublisher publisher = new DownloadModelPublisher();
	
	private DownloadInfoTable infoTable = null;
	/**
	 * Queues database updates; the flag bits passed with each task name the columns that changed.
	 */
	DownloadInfoTableCacher infoCacher = null;
	
	/**
	 * Created on the constructor's thread; listener notifications after manager callbacks and the
	 * last step of loading run through it.
	 */
	Handler handler = null; 
	
	/*
	 * 启动下载服务
	 * */
	private void startDownloadService(){
		// Starting the service as well as binding keeps it alive after unbindService, which
		// dispatchQueue calls whenever no slot is in use.
		if (DownloadService.isStarted())
			return;
		
		Intent intent = new Intent();
		intent.setClass(context, DownloadService.class);
		context.startService(intent);
	}
	
	/*
	 * 绑定下载服务
	 * */
	private void bindDownloadService(){
		// Returns when already connected and builds the connection only once; while
		// serviceConnection exists a later call does nothing until dispatchQueue clears it.
		if (downloadManager!=null)
			return;
		
		if (serviceConnection==null){
			serviceConnection = new ServiceConnection(){

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					bindingService = false;
					
					// Any other binder type leaves downloadManager null, and resolveAndStart then
					// keeps tasks waiting.
					if (service!=null && service instanceof DownloadService.HttpDownloadBinder){
						downloadManager = (DownloadService.HttpDownloadBinder)service;						
					}
					
					// Tasks that resolveAndStart left waiting because no manager existed are
					// started by this dispatch.
					DownloadModel.this.dispatchQueue();
					
					
				}
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			Intent intent = new Intent();
			intent.putExtra("extra_binder_type", 0);
			intent.setClass(context, DownloadService.class);
			if (context.bindService(intent, serviceConnection, 
					Context.BIND_AUTO_CREATE)==false){
				// A refused bind clears both fields so the next dispatchQueue can start the
				// service and bind again.
				serviceConnection = null;
				bindingService = false;
			}
		}
	}
	
	/*
	 * 开始下载任务：生成下载任务、监听下载过程
	 * */
	private void startDownload(final DownloadTask task){
		// Without a manager the task stays waiting with its slot counted, and the next
		// dispatchQueue resolves it again because its httpTaskId is not positive.
		if (downloadManager==null)
			return;
		
		//因版权限制不提供免费下载：启动下一个任务
		if (task.noDownFlag == 1){
			task.state = DownloadTask.STATE_ERROR;
			task.errorMessage = "版权限制不提供免费下载";
			publisher.onDownloadError(task, null);

			runningCount--;
			dispatchQueue();
			return;
		}
		
		// The request is a POST to the url encoded as UTF-8; the manager writes into savePath, the
		// ".tmp" file for a new task.
		AsyncHttpRequest request = new AsyncHttpPost(
				URLHelper.encodeUrl(task.url, "UTF-8"));
		// Resumes from the bytes already saved. For example, 1048576 bytes gives "bytes=1048576-",
		// and the same offset tells the manager where to continue writing.
		request.addHeader("Range", "bytes=" + String.valueOf(
				task.downloadedBytes)+"-");
		
		// Every callback compares its task id with httpTaskId, so reports from a task paused,
		// removed or restarted since then are ignored.
		task.httpTaskId = downloadManager.addFileTaskWithOffset(
				request, task.savePath, task.downloadedBytes);
		
		// pauseTasks and removeTasks drop the evaluator; a kept one is reset so speed is measured
		// from this start.
		if (task.speedEvaluator==null){
			task.speedEvaluator = new SpeedEvaluator();
		}
		task.speedEvaluator.reset();
		
		downloadManager.startTask(task.httpTaskId, new
				IHttpDownloadListener(){

			@Override
			public void onProgress(int nTaskID,
					long lDownloadedBytes, long lTotalBytes) {
				if (task.httpTaskId!=nTaskID)
					return;
				task.totalBytes = lTotalBytes;
				// Only forward progress is recorded: with 2048 bytes saved, a report of 2048
				// neither writes the database nor notifies, while 4096 does both.
				if (lDownloadedBytes>task.downloadedBytes){
					task.downloadedBytes = lDownloadedBytes;
					infoCacher.addUpdate(task,
							DownloadInfoTable.TOTAL_SIZE_FLAG | DownloadInfoTable.DOWNLOADED_SIZE_FLAG);
					
					// 更新下载进度
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Listeners run on the handler's thread rather than inside the manager
							// callback.
							publisher.onDownloadProgress(task);
						}
					});
					
				}		
			}

			@Override
			public void onComplete(
					final int nTaskID,
					final Exception ex,
					long lDownloadedBytes,
					byte[] fileHash) {
				if (task.httpTaskId!=nTaskID)
					return;
				// The final count replaces the saved one even when lower.
				task.downloadedBytes = lDownloadedBytes;
				int updBits = DownloadInfoTable.DOWNLOADED_SIZE_FLAG;
				// Complete only when the count reaches a positive total; then the path is cut at
				// its last ".tmp", e.g. "/m/a.mp3.tmp" becomes "/m/a.mp3", the file is renamed and
				// the task finished.
				if (task.downloadedBytes>=task.totalBytes && task.totalBytes>0){
					int idxDot = task.savePath.lastIndexOf(".tmp");
					if (idxDot>=0){
						File fp = new File(task.savePath);
						task.savePath = task.savePath.substring(0, idxDot);
						fp.renameTo(new File(task.savePath));					
						task.state = DownloadTask.STATE_FINISHED;
						updBits = updBits | DownloadInfoTable.SAVE_FILENAME_FLAG
								| DownloadInfoTable.INT1_FLAG;
					}
				}
				infoCacher.addUpdate(task, updBits);
				
				// 更新下载进度 & 启动下一个下载任务
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A pause or removal between the callback and this runnable sets
						// httpTaskId to -1 and frees the slot itself, so it is not freed twice
						// here.
						if (task.httpTaskId!=nTaskID)
							return;
						if (downloadManager!=null){
							downloadManager.removeTask(task.httpTaskId);
						}
						task.httpTaskId = -1;
						
						// Success and failure both end through onDownloadError; listeners tell
						// them apart by STATE_FINISHED.
						task.state = DownloadTask.STATE_ERROR;
						if (task.downloadedBytes>=task.totalBytes && 
								task.totalBytes>0){
							task.state = DownloadTask.STATE_FINISHED;
						}
						publisher.onDownloadError(task, ex);
						
						// Frees the slot taken in dispatchQueue and starts the next queued task.
						runningCount--;
						dispatchQueue();
					}
				});
				
			}

		});
	}
	
	/*
	 * 判断链接是否存在，如不存在，向服务器发起请求得到下载链接
	 * */
	private void resolveAndStart(final DownloadTask task){
		// Manager missing or loading unfinished: the task waits with its slot kept and
		// dispatchQueue retries it. No url: one is requested first. Otherwise the download starts
		// now.
		if (downloadManager==null || !isLoaded()){
			task.state = DownloadTask.STATE_WAITING;
		}
		else if (task.url==null || task.url.length()<=0){
			requestPlayUrl(task);
		}
		else{
			startDownload(task);
		}
	}

	/**
	 * 启动下载service。
	 * 获取下载链接。判断网络状态，是否允许下载
	 * 未启动的下载任务若表中有链接，利用已有链接进行下载；若表中无链接，向服务器获取链接
	 * 下载任务达到最大值则停止下发
	 * */
	final void dispatchQueue(){
		// Does nothing until loading from the database has finished.
		if (loaded==false)
			return;
		
		// On a non-wifi network with mobile data disabled, a toast is shown and nothing starts;
		// tasks keep their states for a later dispatch.
		if (NetHelper.getNetworkGeneration(context).equals("wifi") == false
				&& FragmentPageMine.isOpen3gEnabled() == false) {
        	CommonToast.show(context, "您已设置不使用移动数据，已停止下载");
        	return;
    	}
		
		if (downloadManager==null && bindingService==false){
			startDownloadService();
			// Set before binding because a refused bindService resets it to false.
			bindingService = true;
			bindDownloadService();
		}
		
		// Waiting tasks with no manager task yet are resolved again without taking another slot,
		// and a url request younger than 20 seconds is not repeated. Queued tasks are promoted in
		// list order while slots remain: with maxConcurrent 3 and runningCount 2, only the first
		// queued task starts.
		synchronized(taskMap){
			for (DownloadTask task : taskQueue){
				if (task==null) continue;
				if (task.state==DownloadTask.STATE_WAITING 
					&& task.httpTaskId<=0){
					resolveAndStart(task);
				}
				else if (runningCount<maxConcurrent 
					&& task.state==DownloadTask.STATE_QUEUED){
					task.state = DownloadTask.STATE_WAITING;
					runningCount++;
					
					resolveAndStart(task);
				}
			}
		}
		
		// With no slot in use the binding is released and its state reset, so a later dispatch
		// starts and binds the service again.
		if (runningCount<=0){
			if (serviceConnection!=null && context!=null){
				context.unbindService(serviceConnection);
			}
			serviceConnection = null;
			downloadManager = null;
			bindingService = false;
		}
	}

	/**
	 * 获取下载模块的单例，在此方法中获取从数据库
	 * */
	// DownloadService (START_STICKY) can be restarted without the app: this makes sure the model exists.
	public static void onServiceStarted(Context context){
		getInstance(context);
	}

	/**
	 * Synchronized and keeps only the application context; a null context yields null only before
	 * the first instance exists.
	 */
	public static synchronized DownloadModel getInstance(Context context){
		if (instance==null){
			if (context==null) return null;
			context = context.getApplicationContext();
			if (context==null) return null;
			
			LogUtil.info("DownloadModel.getSingleInstance-->appcontext="+context);
			instance = new DownloadModel(context);
		}
		return instance;
	}
	
	/*
	 * 下载模块内部初始化
	 * */
	private DownloadModel(Context appContext){
		context = appContext;
		infoTable = new DownloadInfoTable(context);
		
		// Created before loadFromDatabase because onQueryResult posts its final step to handler.
		handler = new Handler();
		
		infoCacher = new DownloadInfoTableCacher(infoTable);
		
		// 从数据库加载下载项目
		loadFromDatabase();
		
		// Both listeners are singletons, and addListener ignores one already registered.
		addListener(DownloadErrorParser.getInstance(context));
		addListener(DownloadSuccessBussiness.getInstance(context));
	}

	/*
	 * 从数据库加载下载项目
	 * */
	private void loadFromDatabase() {
		// Results arrive in onQueryResult, which merges them and finally sets loaded.
		if (!loaded){
			infoTable.openDatabase();
			infoTable.queryAllTasks(this);
		}
	}
	
	/*
	 * 添加下载任务
	 * */
	public void addTasks(final DownloadTask[] pTasks){
		// pTasks must not be null. Keys already present are skipped; new tasks are stored and
		// queued with whatever state they carry, and no dispatch happens.
		for (DownloadTask task : pTasks){
			if (findTask(task.taskKey,false)==null){
				synchronized(taskMap){
					taskMap.put(task.taskKey, task);
				}
				infoTable.insertRecords(new DownloadTask[]{task});
				taskQueue.add(task);
			}
		}
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	/*
	 * 检查歌曲是否已经下载完成或正在下载
	 * */
	public boolean isTaskPresent(String strSongId){
		// A finished task whose file is gone is removed, without deleting any file, and reported
		// absent; a task in any other state counts as present.
		if (strSongId==null || strSongId.length()<=0)
			return false;
		String strTaskKey = DownloadTask.computeMd5(strSongId);
		DownloadTask result = findTask(strTaskKey, false);
		if (result != null && result.state == DownloadTask.STATE_FINISHED) {
			if (result.savePath == null
					|| !new File(result.savePath).exists()) {
				ArrayList<String> idList = new ArrayList<String>();
				idList.add(strTaskKey);
				removeTasks(idList, false);
				return false;
			}
		}
		return result!=null;
	}
	
	/*
	 * 入队等待列表
	 * */
	public DownloadTask enqueueTask(String strUrl, String strSongId,
			String strSaveFilename, String albumUrl, String authorName,
			long noDown){
		// An existing task is returned as it stands, paused or failed alike, except a finished one
		// whose file is gone, which is removed and created anew.
		if (strSaveFilename==null || strSaveFilename.length()<=0)
			return null;
		String taskKey = DownloadTask.computeMd5(strSongId);
		DownloadTask result = findTask(taskKey,false);
		if (result != null && result.state == DownloadTask.STATE_FINISHED) {
			if (result.savePath == null
					|| !new File(result.savePath).exists()) {
				ArrayList<String> taskList = new ArrayList<String>();
				taskList.add(taskKey);
				removeTasks(taskList, false);
				result = null;
			}
		}
		if (result!=null) return result;
		
		result = new DownloadTask();
		// Downloads go to a ".tmp" file, e.g. "a.mp3" becomes "a.mp3.tmp"; onComplete renames it
		// once all bytes arrive.
		result.savePath = new String(strSaveFilename)+".tmp";
		result.url = strUrl;
		result.songId = strSongId;
		result.taskKey = taskKey;
		result.albumUrl = albumUrl;
		result.singerName = authorName;
		result.noDownFlag = noDown;
		
		synchronized(taskMap){
			taskMap.put(taskKey, result);
		}
		infoTable.insertRecords(new DownloadTask[]{result});
		taskQueue.add(result);
		// A flag of 1 stores the task but reports it failed without dispatching; onQueryResult
		// drops such unfinished records on the next load.
		if (result.noDownFlag == 1){
			result.state = DownloadTask.STATE_ERROR;
			result.errorMessage = "下载失败，因版权限制该歌曲仅提供免费试听";
			publisher.onDownloadError(result, null);
		}
		else{
			result.state = DownloadTask.STATE_QUEUED;
			dispatchQueue();
		}
		
		return result;
	}
	
	public void removeMissingFiles(){
		ArrayList<String> idList = new ArrayList<String>();
		// Only finished tasks with a missing file are collected; unfinished tasks stay even when
		// their temporary file is gone.
		for (Map.Entry<String, DownloadTask> entry : taskMap.entrySet()){
			String strPath = entry.getValue().savePath;
			File fp = new File(strPath);
			if (!fp.exists()) {
				if (entry.getValue().state == DownloadTask.STATE_FINISHED) {
					idList.add(entry.getKey());
				}
			}
		}
		removeTasks(idList, false);
	}
	
	public void addListener(IDownloadModelListener newListener){
		publisher.addListener(newListener);
	}
	public void removeListener(IDownloadModelListener oldListener){
		publisher.removeListener(oldListener);
	}
	
	/**
	 * Returns false only for a null or empty list, true otherwise whether or not anything resumed.
	 */
	public boolean resumeTasks(ArrayList<String> pTaskIds){
		if (pTaskIds==null || pTaskIds.size()<=0)
			return false;
		boolean bResumed = false;
		for (String strId : pTaskIds){
			DownloadTask task = findTask(strId, false);
			// Paused and failed tasks go back to queued; removed tasks are no longer in taskMap,
			// so findTask does not return them.
			if (task!=null && !task.isActive()){
				if (task.state != DownloadTask.STATE_FINISHED && 
					task.state!=DownloadTask.STATE_WAITING){
					task.state = DownloadTask.STATE_QUEUED;
					bResumed = true;
				}
			}
		}
		if (bResumed){
			dispatchQueue();
		}
		return true;
	}
	
	// 暂停任务：暂停下载，任务状态修改为暂停
	public boolean pauseTasks(ArrayList<String> pTaskIds){
		// Acts only on queued or waiting tasks and returns true for any non-empty list.
		if (pTaskIds==null || pTaskIds.size()<=0)
			return false;
		boolean bPaused = false;
		for (String strId : pTaskIds){
			DownloadTask task = findTask(strId, false);
			if (task!=null && task.isActive()){
				if (task.httpTaskId>=0){
					if (downloadManager!=null)
						downloadManager.removeTask(task.httpTaskId);
					
					task.httpTaskId = -1;
				}
				int oldState = task.state;
				task.state = DownloadTask.STATE_PAUSED;
				// startDownload creates a new evaluator on resume.
				task.speedEvaluator = null;
				
				// Only a waiting task held a slot; pausing a queued one frees nothing and triggers
				// no dispatch.
				if (oldState==DownloadTask.STATE_WAITING){
					runningCount--;
					bPaused = true;
				}
			}
		}
		if (bPaused){
			dispatchQueue();
		}
		return true;
	}
	
	/*
	 * 删除任务：如果下载中则停止下载，从数据库中删除
	 * */
	public void removeTasks(ArrayList<String> pTaskIds, boolean bRemoveFile){
		// Each task leaves taskMap first, then its manager task, optional file at savePath,
		// database record and queue entry go; for an unfinished task that file is the ".tmp" one.
		if (pTaskIds==null || pTaskIds.size()<=0)
			return;
		boolean bOccupied = false;
		for (String strId : pTaskIds){
			DownloadTask tempTask = findTask(strId, true);
			if (tempTask!=null){
				// Finished in onComplete, it holds its slot still: the posted runnable will skip it.
				boolean bFinishing = tempTask.state == DownloadTask.STATE_FINISHED && tempTask.httpTaskId>=0;
				tempTask.speedEvaluator = null;
				if (tempTask.httpTaskId>=0){
					if (downloadManager!=null){
						downloadManager.removeTask(tempTask.httpTaskId);
					}
					tempTask.httpTaskId = -1;
				}
				if (bRemoveFile){
					File fp = new File(tempTask.savePath);
					fp.delete();
				}
				
				if (tempTask.state == DownloadTask.STATE_WAITING || bFinishing){
					bOccupied = true;
					runningCount--;
				}
				// A pending url callback acts only on STATE_WAITING, so it does nothing for a
				// removed task.
				tempTask.state = DownloadTask.STATE_REMOVED;
				infoTable.removeRecords(new DownloadTask[]{tempTask});
				taskQueue.remove(tempTask);
			}
		}
		
		// Dispatches only when a slot was freed.
		if (bOccupied){
			dispatchQueue();
		}
	}
	
	public void updateTaskCache(LinkedList<DownloadTask> pTasks, int updBits){
		// Does nothing for a null list or zero bits.
		if (pTasks==null || updBits==0)
			return;
		for (DownloadTask task : pTasks)
			infoCacher.addUpdate(task, updBits);
	}
	
	public void setMaxConcurrent(int nMaxCount){
		// Dispatching at once starts more tasks when the limit rises; a lower limit only stops
		// further promotion.
		maxConcurrent = nMaxCount;
		dispatchQueue();
	}
	
	public int getMaxConcurrent(){
		return maxConcurrent;
	}
	
	public LinkedList<DownloadTask> getTaskQueue(){
		// Returns the live list, not a copy, so changes by the caller change the model's queue.
		return taskQueue;
	}
	
	public DownloadTask findTask(String strTaskKey, boolean bRemove){
		DownloadTask result = null;
		// Removing here takes the task out of the map only; removeTasks handles the queue and
		// database.
		synchronized(taskMap){
			if (bRemove)
				result = taskMap.remove(strTaskKey);
			else
				result = taskMap.get(strTaskKey);
		}
		return result;
	}
	
	/*
	 * 申请下载歌曲url，传入任务得到下载链接后，调用下载任务
	 * */
	public void requestPlayUrl(final DownloadTask task){
		// A new request is made only when none exists or the current one is over 20 seconds old;
		// otherwise the pending request's callback carries the task on.
		if (task.isPlayUrlExpired()){
			task.createRequest(context);
			task.playerInfoRequest.setShowTips(false);
			task.playerInfoRequest.setUseCache(false);
			task.playerInfoRequest.setCallback(new PlayerInfoRequest.RequestCallbackListener(){
				@Override
				public void onSongInfo(PlayerTask pRet) {
					task.playerInfoRequest = null;
					
					String strPlayUrl = null;
					if (pRet==null){
					}
					else{
						strPlayUrl = AppUtils.getDownloadUrl(pRet.mPlayUrl, pRet.mHQDown);
					}	
					if (strPlayUrl==null || strPlayUrl.length()<=0) {
						// Only a task still waiting is failed and its slot freed; one paused or
						// removed meanwhile is left alone.
						if (task.state==DownloadTask.STATE_WAITING){
							task.state = DownloadTask.STATE_ERROR;
							publisher.onDownloadError(task, null);
							
							runningCount--;
							dispatchQueue();
						}
					} else {
						task.url = strPlayUrl;
						task.quality = pRet.mHQDown;
						task.singerName = pRet.mSingerName;
						task.albumName = pRet.mAlbumName;
						task.albumUrl = pRet.mAlbumUrl;
						task.noDownFlag = pRet.mNoDown;
						infoCacher.addUpdate(task, DownloadInfoTable.URL_FLAG
								| DownloadInfoTable.ALBUM_URL_FLAG | DownloadInfoTable.ALBUM_NAME_FLAG
								| DownloadInfoTable.AUTHOR_NAME_FLAG | DownloadInfoTable.INT2_FLAG);
						
						// A task no longer waiting keeps the new url for when it is resumed.
						if (task.state==DownloadTask.STATE_WAITING){
							if (downloadManager!=null && isLoaded()){
								startDownload(task);
							}
							else{
								dispatchQueue();
							}
						}
					}
					
					task.playerInfoRequest = null;
				}
			});
			task.playerInfoRequest.requestSongInfo(task.songId);
		}
	}

	@Override
	public void onQueryResult(final ArrayList<DownloadTask> result,
			int resultCount) {
		// Reconciles database records with files on disk and with tasks added before loading
		// finished.
		if (result!=null && resultCount>0){
			for (int i=0;i<resultCount && i<result.size();i++){
				DownloadTask srcTask = result.get(i);
				if (srcTask == null) continue;
				
				File fp = new File(srcTask.savePath);
				// 版权限制且未下载完成的任务，从数据库删除记录
				if (srcTask.noDownFlag == 1 && srcTask.state != DownloadTask.STATE_FINISHED) {
					infoTable.removeRecords(new DownloadTask[]{srcTask});
					continue;
				}
				if (srcTask.state == DownloadTask.STATE_FINISHED){
					if (!fp.exists()){
						infoTable.removeRecords(new DownloadTask[]{srcTask});
						continue;
					}
				}
				else{
					// An unfinished record whose file is missing restarts from zero; if it claimed
					// all bytes, ".tmp" is appended so the download writes a temporary file again.
					if (!fp.exists()){
						if (srcTask.downloadedBytes>=srcTask.totalBytes &&
							srcTask.totalBytes>0){
							srcTask.savePath = srcTask.savePath+".tmp";
						}
						srcTask.downloadedBytes = 0;
					}
					
					// E.g. 5000 of 5000 bytes becomes finished, 3000 of 5000 goes back to queued.
					if (srcTask.downloadedBytes>=srcTask.totalBytes &&
						srcTask.totalBytes>0){
						srcTask.state = DownloadTask.STATE_FINISHED;
					}
					else{
						srcTask.state = DownloadTask.STATE_QUEUED;
					}
				}
				
				if (srcTask.taskKey==null) continue;
				DownloadTask dstTask;
				synchronized(taskMap){
					dstTask = taskMap.get(srcTask.taskKey);
				}
				// A task added before loading keeps its object but takes the saved path and
				// counts; the record leaves result, and i and resultCount step back so the next
				// record is not skipped.
				if (dstTask!=null){
					result.remove(i);
					i--;
					resultCount--;
					
					dstTask.savePath = srcTask.savePath;
					dstTask.downloadedBytes = srcTask.downloadedBytes;
					dstTask.totalBytes = srcTask.totalBytes;
					if (dstTask.downloadedBytes>=dstTask.totalBytes &&
						srcTask.totalBytes>0){
						dstTask.state = DownloadTask.STATE_FINISHED;
					}
				}
				else{
					synchronized(taskMap){
						taskMap.put(srcTask.taskKey, srcTask);
					}
				}

			}
		}
		
		final int recordCount = resultCount;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Counts active tasks already queued plus active loaded ones.
				int aliveCount = 0;
				for (DownloadTask task : taskQueue)
				{
					if (task!=null && task.isActive())
						aliveCount++;
				}
				
				if (result!=null && recordCount>0){
					for (DownloadTask task : result){
						if (task== null) continue;
						if (task.isActive())
							aliveCount++;
						File fp = new File(task.savePath);
						// These repeat the earlier checks because records deleted from the
						// database above are still in result.
						if (task.state == DownloadTask.STATE_FINISHED  && !fp.exists()){
							continue;
						}
						// 版权限制且未下载完成的任务，不加入队列
						if (task.noDownFlag == 1 && task.state != DownloadTask.STATE_FINISHED) {
							continue;
						}
						taskQueue.add(task);
					}
				}
				// Only from here on can dispatchQueue proceed.
				loaded = true;
				
				// No dispatch here: onServiceConnected calls dispatchQueue, which by then sees
				// loaded true.
				if (aliveCount>0 && bindingService==false){
					startDownloadService();
					bindingService = true;
					bindDownloadService();
				}
			}
		});
	}
	

	public ArrayList<DownloadTask> getTasksByState(int nState){
		// Returns a new list; the tasks themselves are shared.
		ArrayList<DownloadTask> result = new ArrayList<DownloadTask>();
		for (DownloadTask task : taskQueue){
			if (task==null) continue;
			if (task.state==nState) 
				result.add(task);
		}
		return result;
	}

	

}
