/*
 * Keeps the user's favorite songs in two forms: a local SQLite table mirrored by an in-memory
 * cache, used when LoginHelper reports no hasBduss(), and a server list fetched page by page, used
 * when it does. Table writes and the full load run on a single-thread executor while holding the
 * lock on mDatabase, so the table and mSongCache change together. Results are posted through
 * mHandler to registered listeners. The table handle arrives only through the DbManager.DbUser
 * callbacks after openDatabase registers, and the insert, update, delete and load methods return
 * early until attachDatabase has set it.
 */
package com.britenia.zanplayer.component.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.request.FavoriteSongListRequest;
import com.britenia.zanplayer.business.request.FavoriteSongRequest;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide instance obtained through getInstance; acts as the DbManager user that owns
 * favorite_song_table.
 */
public class FavoriteSongTable implements DbManager.DbUser
{
	static private FavoriteSongTable sInstance = null;
	
	// 索引ID
	static public final String COLUMN_ID = "id";
	// 歌名
	static public final String COLUMN_TITLE = "title";
	// 专辑图片
	static public final String COLUMN_ALBUM_URL = "albumurl";
	// 歌手名
	static public final String COLUMN_SINGER_NAME = "singername";

	/**
	 * Bit flags for updateTask and updateTasks, combined with OR; for example FLAG_TITLE |
	 * FLAG_SINGER_NAME = 5 rewrites title and singer name but not the album URL.
	 */
	static public final int FLAG_TITLE = 1;			// 歌名
	static public final int FLAG_ALBUM_URL = 2;		// 专辑图片
	static public final int FLAG_SINGER_NAME = 4;	// 歌手名
	
	/**
	 * Server page length, also used to decide whether more pages exist.
	 */
	private static final int PAGE_SIZE = 20;
	
	public static final int MSG_LOAD_COMPLETE = 1;
	public static final int MSG_DATA_CHANGED = 2;
	
	public static final int DB_VERSION = 1;
	
	public static final String TABLE_NAME = "favorite_song_table";
	
	
	private ExecutorService mExecutor = null;
	private SQLiteDatabase mDatabase = null;
	private DbManager mDbManager = null;
	private Context mContext = null;	
	
	private FavoriteSongListRequest mFavoriteSongListRequest = null;
	/**
	 * Local table rows keyed by song id, in insertion order. Every read and write is done while
	 * holding the mDatabase lock.
	 */
	private Map<String, PlayerTask> mSongCache = new LinkedHashMap<String, PlayerTask>();
	/**
	 * mLoading marks a full table load in progress, and mLoaded marks it finished, after which
	 * reads come from mSongCache instead of the database.
	 */
	boolean mLoading = false;
	boolean mLoaded = false;
	
	// 监听者列表
	private LinkedList<IFavoriteSongListener> mListeners = new LinkedList<IFavoriteSongListener>();
	
	public static interface IFavoriteSongListener
	{
		public void		onDataChanged();
		public void		onPageLoaded();
		public void		onLocalLoaded();
	}

	
	public interface IUploadInfoTableCallback
	{
		public void onTasksUploaded(ArrayList<PlayerTask> tasks, int tempuid);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the instance, so
	 * executor results reach listeners on that thread.
	 */
	private final Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
		{
	        switch(msg.what)
	        {
	        case MSG_LOAD_COMPLETE:
	        	notifyLocalLoaded();
	        	break;
	        	
	        case MSG_DATA_CHANGED:
	        	notifyDataChanged();
	        	break;
	        	
        	default:
        		break;
	        }
	    }
	};
	
	private LoginHelper mLoginHelper;
	/**
	 * Song ids of server favorites used as a membership set (every value is 0), kept alongside the
	 * ordered list mFavoriteTasks.
	 */
	private Map<String, Integer> mFavoriteIds = new LinkedHashMap<String, Integer>();
	private ArrayList<PlayerTask> mFavoriteTasks = new ArrayList<PlayerTask>();
	private int mLoadedPage = 0;
	/**
	 * mRequestedPage is the page of the request in flight, and mLoadedPage is the last page that
	 * arrived successfully. mRequesting allows only one request at a time.
	 */
	private int mRequestedPage = 0;
	private boolean mHasMore = true;
	private boolean mRequesting = false;
	
	public FavoriteSongTable(Context context)
	{
		mContext = context;
		mDbManager = DbManager.getInstance(context);
		mExecutor = Executors.newSingleThreadExecutor();
		openDatabase();
		mLoginHelper = LoginHelper.getInstance(mContext);
	}
	
	/**
	 * Wraps the application context so the singleton does not hold an activity. Returns null,
	 * without creating anything, when no usable context is given.
	 */
	public static synchronized FavoriteSongTable getInstance(Context context)
	{
		if(sInstance == null)
		{
			Context applicationContext = null;
			if(context != null && (applicationContext = context.getApplicationContext()) != null)
			{
				sInstance = new FavoriteSongTable(applicationContext);
			}
			else
			{
				return null;
			}
		}
		
		return sInstance;
	}
	
	
	private String buildCreateTableSql()
	{
		String strCreateSql = new String();
		
		strCreateSql += "CREATE TABLE IF NOT EXISTS ";
		strCreateSql += TABLE_NAME;
		strCreateSql += "(";
		
		// 歌曲ID,主键
		strCreateSql += COLUMN_ID + " TEXT PRIMARY KEY, ";
		// 歌名
		strCreateSql += COLUMN_TITLE + " TEXT, ";
		// 专辑图片URL
		strCreateSql += COLUMN_ALBUM_URL + " TEXT, ";
		// 歌手名字
		strCreateSql += COLUMN_SINGER_NAME + " TEXT, ";

		// Spare columns that nothing in this class reads or writes.
		strCreateSql += "int1" + " INTEGER, ";
		strCreateSql += "int2" + " INTEGER, ";
		strCreateSql += "int3" + " INTEGER, ";
		strCreateSql += "int4" + " INTEGER, ";
		strCreateSql += "int5" + " INTEGER, ";
		
		strCreateSql += "str1" + " TEXT, ";
		strCreateSql += "str2" + " TEXT, ";
		strCreateSql += "str3" + " TEXT, ";
		strCreateSql += "str4" + " TEXT, ";
		strCreateSql += "str5" + " TEXT";
		strCreateSql += ")";
		
		return strCreateSql;
	}
	private String buildDropTableSql()
	{
		String strDropSql = new String();
		
		strDropSql += "DROP TABLE ";
		strDropSql += TABLE_NAME;
		
		return strDropSql;
	}
	
	
	/**
	 * Rebuilds a task from the current cursor row, URL-decoding the text columns that
	 * toContentValues encoded. If an exception occurs, it returns the partly filled task rather
	 * than null.
	 */
	private PlayerTask cursorToTask(Cursor cursor)
	{
		if(cursor == null)
		{
			return null;
		}
		
		PlayerTask task = null;
		try
		{
			task = new PlayerTask();
			task.mSongId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));		// 歌曲id
			
			task.mSongName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));		// 歌曲名
			if(task.mSongName != null)
			{
				task.mSongName = URLDecoder.decode(task.mSongName);
			}
			
			task.mAlbumUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_URL));		// 专辑图片地址
			if(task.mAlbumUrl != null)
			{
				task.mAlbumUrl = URLDecoder.decode(task.mAlbumUrl);
			}
			
			task.mSingerName = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER_NAME));	// 歌手名字
			if(task.mSingerName != null)
			{
				task.mSingerName = URLDecoder.decode(task.mSingerName);
			}
		}
		catch(Exception e)
		{
			String stack = Log.getStackTraceString(e);
			LogUtil.error(stack);
		}
			
		return task;
	}
	
	
	
	/**
	 * Null text fields are stored as empty strings, and non-null ones URL-encoded, so cursorToTask
	 * must decode them on the way out.
	 */
	private ContentValues toContentValues(PlayerTask task)
	{
		if(task == null)
		{
			return null;
		}
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_ID, task.mSongId);			// 歌曲id
		values.put(COLUMN_TITLE, (task.mSongName!=null)?URLEncoder.encode(task.mSongName):"");	// 歌曲名
		values.put(COLUMN_ALBUM_URL, (task.mAlbumUrl!=null)?URLEncoder.encode(task.mAlbumUrl):"");		// 专辑图片地址
		values.put(COLUMN_SINGER_NAME, (task.mSingerName!=null)?URLEncoder.encode(task.mSingerName):"");	// 歌手名字
		
		return values;		
	}
	
	private void notifyDataChanged()
	{
		synchronized(mListeners)
		{
			for(IFavoriteSongListener l : mListeners)
			{
				if(l != null)
				{
					l.onDataChanged();
				}
			}
		}
	}
	
	private void notifyLocalLoaded()
	{
		synchronized(mListeners)
		{
			for(IFavoriteSongListener l : mListeners)
			{
				if(l != null)
				{
					l.onLocalLoaded();
				}
			}
		}
	}
	
	private void notifyPageLoaded()
	{
		synchronized(mListeners)
		{
			for(IFavoriteSongListener l : mListeners)
			{
				if(l != null)
				{
					l.onPageLoaded();
				}
			}
		}
	}
	
	// 带锁查询
	private PlayerTask queryTaskFromDb(String song_id)
	{
		// Single-row lookup by primary key, run on the caller's thread. Used by getTask when the
		// full load has not finished.
		if(mDatabase == null)
		{
			return null;
		}
		
		PlayerTask song = null;
		synchronized(mDatabase)
		{
			try
			{
				Cursor cursor = mDatabase.query(TABLE_NAME, null,
												COLUMN_ID + "=?",
												new String[]{song_id},
												null, null, null);
				   
				if(cursor != null && cursor.moveToFirst())
				{
					song = cursorToTask(cursor);
				}
				if(cursor != null)
				{
					cursor.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return song;
	}
	
	/**
	 * Ignores a listener that is already registered, as judged by equals.
	 */
	public void addListener(IFavoriteSongListener listener)
	{
		if(listener != null)
		{
			synchronized(mListeners)
			{
				for(IFavoriteSongListener l : mListeners)
				{
					if(l.equals(listener))
					{
						return;
					}
				}
				mListeners.add(listener);
			}
		}
	}
	
	/**
	 * Returns null until loadFromDatabase has finished. Afterwards it returns a new list holding
	 * the cached tasks in insertion order, so callers can change the list without touching the
	 * cache.
	 */
	public ArrayList<PlayerTask> getCachedTasks()
	{
		if(!mLoaded)
		{
			return null;
		}
		
		ArrayList<PlayerTask> tasks = new ArrayList<PlayerTask>();
		synchronized(mDatabase)
		{
			try
			{
				for(Map.Entry<String, PlayerTask> pair: mSongCache.entrySet())
				{
					tasks.add(pair.getValue());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return tasks;
	}
	
	public ArrayList<PlayerTask> getFavoriteTasks()
	{
		// Logged-in callers get the live mFavoriteTasks list itself, while logged-out callers get
		// a copy of the cache.
		if (mLoginHelper != null && mLoginHelper.hasBduss()) {
			return mFavoriteTasks;
		}
		return getCachedTasks();
	}
	
	public boolean hasMore()
	{
		return mHasMore;
	}
	
	/**
	 * Returns false if a handle already exists. Otherwise it returns true only when registerDbUser
	 * led to mDatabase being set, through attachDatabase, before returning.
	 */
	public boolean openDatabase()
	{
		if(mDatabase != null)
		{
			return false;
		}
		
		mDbManager.registerDbUser(TABLE_NAME, this);

		if(mDatabase != null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * When the load has already finished, it notifies listeners again and returns true. When a
	 * load is running, it returns false and adds no second one.
	 */
	public boolean loadFromDatabase()
	{
		if(mDatabase == null)
		{
			return false;
		}

		if(mLoaded)
		{
			notifyLocalLoaded();
			return true;
		}
		
		if(mLoading)
		{
			return false;
		}
		mLoading = true;
		
		mExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized(mDatabase)
				{
					Cursor cursor;
					try
					{
						// An empty selection with no arguments selects every row.
						cursor = mDatabase.query(TABLE_NAME, null,
								"", new String[]{},
								null, null, null, null);

						if(cursor != null && cursor.moveToFirst())
						{
							do {
								PlayerTask task = new PlayerTask();
								task.mSongId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));		// 歌曲id
								
								task.mSongName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));		// 歌曲名
								if(task.mSongName != null)
								{
									task.mSongName = URLDecoder.decode(task.mSongName);
								}
								
								task.mAlbumUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_URL));		// 专辑图片地址
								if(task.mAlbumUrl != null)
								{
									task.mAlbumUrl = URLDecoder.decode(task.mAlbumUrl);
								}
								
								task.mSingerName = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER_NAME));	// 歌手名字
								if(task.mSingerName != null)
								{
									task.mSingerName = URLDecoder.decode(task.mSingerName);
								}
								// Keeps an entry that is already cached, for example one added by
								// insertTasks before the load ran, rather than replacing it with
								// the row read here.
								if(!mSongCache.containsKey(task.mSongId))
								{
									mSongCache.put(task.mSongId, task);
								}
							} while(cursor.moveToNext());
						}
						
						mLoaded = true;
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
						mLoading = false;
					}
				}
				// Posted even when the query failed, so listeners always hear that the load
				// attempt ended.
				mHandler.sendEmptyMessageDelayed(MSG_LOAD_COMPLETE, 0);
			}
		});
		
		return true;
	}
	
	/**
	 * Inserts on the executor thread. A song whose id is already in the table breaks the primary
	 * key and is not inserted.
	 */
	public void insertTasks(final PlayerTask[] tasks, final boolean bNotifyOnDataChange)
	{
		if(mDatabase == null)
		{
			return;
		}
		
		if(tasks == null || tasks.length <= 0)
		{
			return;
		}
		
		mExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized(mDatabase)
				{
					for(PlayerTask song : tasks)
					{
						long ret;
						try
						{
        					ret = mDatabase.insertWithOnConflict(TABLE_NAME, null, toContentValues(song), SQLiteDatabase.CONFLICT_NONE);
							
        					// Only a row actually inserted enters the cache, which keeps
        					// mSongCache matching the table.
        					if(ret > 0)
        					{
        						mSongCache.put(song.mSongId, song);
        					}
						} catch (Exception e)
						{
							String stack = Log.getStackTraceString(e);
							LogUtil.error(stack);
						}
					}
				}

				if(bNotifyOnDataChange)
				{
					mHandler.sendEmptyMessageDelayed(MSG_DATA_CHANGED, 0);
				}
			}
		});
	}
	
	/**
	 * Logged-in only. Sends the favorite request and then puts the song at the front of the local
	 * list without using any result from the request. Listeners are called on the caller's thread,
	 * not through mHandler.
	 */
	public void addFavorite(PlayerTask task, final boolean bNotifyOnDataChange)
	{
		if (task == null) {
			return;
		}
		
		if (mLoginHelper == null || !mLoginHelper.hasBduss()) {
			return;
		}
		
		FavoriteSongRequest request = new FavoriteSongRequest();
		request.requestFavorite(mContext, task.mSongId, false);
		
		mFavoriteIds.put(task.mSongId, 0);
		mFavoriteTasks.add(0, task);
		if (bNotifyOnDataChange) {
			notifyDataChanged();
		}
	}
	
	/**
	 * Shared by refresh (page 1) and loadNextPage. The callback listener is created once and
	 * reused, so it reads mRequestedPage instead of capturing page.
	 */
	private void loadPage(final int page, final boolean isRefresh)
	{
		if (mLoginHelper == null || !mLoginHelper.hasBduss()) {
			return;
		}
		if (mRequesting) {
			return;
		}
		mRequesting = true;
		mRequestedPage = page;
		if (mFavoriteSongListRequest == null) {
			mFavoriteSongListRequest = new FavoriteSongListRequest();
			mFavoriteSongListRequest.setListener(new FavoriteSongListRequest.RequestCallbackListener() {
				
				@Override
				public void onSongsLoaded(ArrayList<PlayerTask> tasks) {
					// Page 1 replaces the whole list, so a refresh drops earlier pages before the
					// new songs are added.
					if (mRequestedPage == 1) {
						mFavoriteIds.clear();
						mFavoriteTasks.clear();
					}
					for (PlayerTask task : tasks) {
						mFavoriteIds.put(task.mSongId, 0);
					}
					mFavoriteTasks.addAll(tasks);
					mLoadedPage = mRequestedPage;
					// A full page suggests more may follow. With PAGE_SIZE 20, a reply of 20 songs
					// keeps mHasMore true, while 13 songs sets it false.
					mHasMore = (tasks.size() >= PAGE_SIZE);
					mRequesting = false;
					notifyPageLoaded();
				}
				
				@Override
				public void onError() {
					// On error mLoadedPage is left unchanged, so the next loadNextPage asks for
					// the same page again.
					mRequesting = false;
					notifyPageLoaded();
				}
			});
		}
		mFavoriteSongListRequest.loadFavoriteSongPage(mContext, page, PAGE_SIZE);
	}
	
	public boolean loadNextPage()
	{
		if (!mHasMore) {
			return false;
		}
		if (mRequesting) {
			return false;
		}
		// Requests the page after the last one that arrived, for example page 3 after pages 1 and
		// 2.
		loadPage(mLoadedPage + 1, false);
		return true;
	}
	
	/**
	 * Logged out, it reads the cache once loaded and otherwise queries the table directly. Logged
	 * in, it returns a new empty PlayerTask as a marker, so callers can only test the result for
	 * null.
	 */
	public PlayerTask getTask(String songId)
	{
		if (mLoginHelper == null || !mLoginHelper.hasBduss()) {
			if (mLoaded) {
				synchronized(mDatabase) {
					if (mSongCache.containsKey(songId)) {
						return mSongCache.get(songId);
					}
				}
				return null;
			}
			return queryTaskFromDb(songId);
		}
		if (mFavoriteIds.containsKey(songId)) {
			return new PlayerTask();
		}
		return null;
	}
	
	/**
	 * Like the logged-in branch of getTask, but always null when logged out, so it never checks
	 * the local table.
	 */
	public PlayerTask getFavoriteTask(String songId)
	{
		if (mLoginHelper == null || !mLoginHelper.hasBduss()) {
			return null;
		}
		if (mFavoriteIds.containsKey(songId)) {
			return new PlayerTask();
		}
		return null;
	}

	public void removeListener(IFavoriteSongListener listener)
	{
		if(listener != null)
		{
			synchronized(mListeners)
			{
				int index = 0;
				for(IFavoriteSongListener l : mListeners)
				{
					if(l.equals(listener))
					{
						// Removing by index and then breaking at once ends the loop before the
						// iterator can see the changed list.
						mListeners.remove(index);
						break;
					}
					index++;
				}
			}
		}
	}
	
	/**
	 * All deletions share one transaction, which is committed only if every delete succeeds.
	 * Otherwise endTransaction rolls the table back.
	 */
	public void deleteTasks(final PlayerTask[] tasks, final boolean bNotifyOnDataChange)
	{
		if(mDatabase == null)
		{
			return;
		}
		
		if(tasks == null || tasks.length <= 0)
		{
			return;
		}
		
		mExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized(mDatabase)
				{
					mDatabase.beginTransaction();
					
					try
					{
						for(PlayerTask task : tasks)
						{
							
							mDatabase.delete(TABLE_NAME,
											COLUMN_ID + "=?",
											new String[]{task.mSongId}
											);
							
							mSongCache.remove(task.mSongId);
						}
						mDatabase.setTransactionSuccessful();
					} catch (Exception e)
					{
						LogUtil.logException(e);
					} finally {
						mDatabase.endTransaction();
					}
				}
				if(bNotifyOnDataChange)
				{
					mHandler.sendEmptyMessageDelayed(MSG_DATA_CHANGED, 0);
				}
			}
		});
	}
	
	/**
	 * Logged-in only. Sends the unfavorite request and removes the song from both local structures
	 * at once. The break after remove stops the iteration over mFavoriteTasks right after the list
	 * changes.
	 */
	public void removeFavorite(PlayerTask task, final boolean bNotifyOnDataChange)
	{
		if (task == null) {
			return;
		}
		
		if (mLoginHelper == null || !mLoginHelper.hasBduss()) {
			return;
		}
		
		FavoriteSongRequest request = new FavoriteSongRequest();
		request.requestFavorite(mContext, task.mSongId, true);
		
		mFavoriteIds.remove(task.mSongId);
		for (PlayerTask t : mFavoriteTasks) {
			String songId = t.mSongId;
			if (songId != null && songId.equals(task.mSongId)) {
				mFavoriteTasks.remove(t);
				break;
			}
		}
		if (bNotifyOnDataChange) {
			notifyDataChanged();
		}
	}
	
	public void refresh() {
		loadPage(1, true);
	}
	
	/**
	 * flags[i] applies to tasks[i]. The arrays must be the same length, or nothing is done.
	 */
	public void updateTasks(final PlayerTask[] tasks, final int[] flags)
	{
		if(mDatabase == null)
		{
			return;
		}
		
		if(tasks == null || tasks.length <= 0)
		{
			return;
		}
		
		if(flags == null || flags.length != tasks.length)
		{
			return;
		}
		
		mExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized(mDatabase)
				{
					mDatabase.beginTransaction();
					
					try
					{
						int index = 0;
						for(PlayerTask task : tasks)
						{
							if(task != null)
							{
								executeUpdate(task, flags[index]);
							}
							// Advanced for null tasks as well, so later flags stay paired with
							// their tasks.
							index++;
						}
						mDatabase.setTransactionSuccessful();
					} catch (Exception e)
					{
						LogUtil.logException(e);
					} finally {
						mDatabase.endTransaction();
					}
				}
			}
		});
		
	}
	
	
	/**
	 * Any version change drops the table and creates it again, discarding all stored favorites.
	 */
	@Override
	public void onUpgrade(String dbUserId, int oldVersion, int newVersion)
	{
		mDatabase.execSQL(buildDropTableSql());
		mDatabase.execSQL(buildCreateTableSql());
	}
	
	@Override
	public void onDowngrade(String dbUserId, int oldVersion, int newVersion)
	{
		mDatabase.execSQL(buildDropTableSql());
		mDatabase.execSQL(buildCreateTableSql());
	}

	/**
	 * Stores the handle that every other method uses and reports this table's schema version to
	 * DbManager.
	 */
	@Override
	public int attachDatabase(SQLiteDatabase database, String userId)
	{
		mDatabase = database;
		return DB_VERSION;
	}
	
	@Override
	public void onCreate(String userId)
	{
		mDatabase.execSQL(buildCreateTableSql());
	}
	
	/**
	 * Unlike updateTasks, this runs on the caller's thread and uses no transaction, but takes the
	 * same lock so it cannot overlap executor work.
	 */
	public void updateTask(final PlayerTask task, final int updateFlag)
	{
		if(mDatabase == null)
		{
			return;
		}
		
		if(task == null)
		{
			return;
		}
		
		synchronized(mDatabase)
		{
			try
			{
				executeUpdate(task, updateFlag);
			} catch (Exception e)
			{
				LogUtil.logException(e);
			}
		}
	}
	
	/**
	 * Builds one SET clause per flagged column, adding a comma only while unhandled bits remain.
	 * For flag 5, the title clause leaves flag 4 and appends ", ", album is skipped, and the
	 * singer clause leaves 0. The result is "UPDATE favorite_song_table SET title='…',
	 * singername='…' WHERE id=?".
	 */
	private void executeUpdate(final PlayerTask task, final int updateFlag)
	{
		if(mDatabase == null)
		{
			return;
		}
		
		if(task == null)
		{
			return;
		}
		
		String strSql = new String("UPDATE " + TABLE_NAME + " SET ");
		int flag = updateFlag;
			
		// 更新歌名
		if((flag & FLAG_TITLE) == FLAG_TITLE)
		{
			strSql += COLUMN_TITLE + "=";
			// Values are URL-encoded here to match what toContentValues stores, and a null or
			// empty value becomes ''.
			strSql += ((task.mSongName != null && task.mSongName.length() > 0)?("'" + URLEncoder.encode(task.mSongName) + "'"):"''");
			flag &= ~FLAG_TITLE;
			
			if(flag != 0x00)
			{
				strSql += ", ";
			}
		}
		
		// 更新专辑地址
		if((flag & FLAG_ALBUM_URL) == FLAG_ALBUM_URL)
		{
			strSql += COLUMN_ALBUM_URL + "=";
			strSql += ((task.mAlbumUrl != null && task.mAlbumUrl.length() > 0)?("'" + URLEncoder.encode(task.mAlbumUrl) + "'"):"''");
			flag &= ~FLAG_ALBUM_URL;
			
			if(flag != 0x00)
			{
				strSql += ", ";
			}
		}
		
		// 更新歌手名
		if((flag & FLAG_SINGER_NAME) == FLAG_SINGER_NAME)
		{
			strSql += COLUMN_SINGER_NAME + "=";
			strSql += ((task.mSingerName != null && task.mSingerName.length() > 0)?("'" + URLEncoder.encode(task.mSingerName) + "'"):"''");
			flag &= ~FLAG_SINGER_NAME;
			
			if(flag != 0x00)
			{
				strSql += ", ";
			}
		}

		// 按主键匹配
		strSql += " WHERE ";
		strSql += (COLUMN_ID + "=?");
		
		mDatabase.execSQL(strSql, new Object[]{task.mSongId});
		
		// 更新缓存
		if(mSongCache.containsKey(task.mSongId))
		{
			PlayerTask cacheTask = mSongCache.get(task.mSongId);
			
			if((updateFlag & FLAG_TITLE) == FLAG_TITLE)
			{
				cacheTask.mSongName = task.mSongName;
			}
			if((updateFlag & FLAG_ALBUM_URL) == FLAG_ALBUM_URL)
			{
				cacheTask.mAlbumUrl = task.mAlbumUrl;
			}
			if((updateFlag & FLAG_SINGER_NAME) == FLAG_SINGER_NAME)
			{
				cacheTask.mSingerName = task.mSingerName;
			}
		}
	}
}
