/*
 * Keeps favorite boxes as ShowDataNode records in two stores: a local SQLite table, mirrored by
 * the nodesById cache, and a server-backed list in favoriteIds and favoriteList that is used only
 * while loginHelper.hasBduss() is true. The table is registered with DbManager, which hands over
 * the database through attachDatabase and drives onCreate, onUpgrade and onDowngrade. Table writes
 * run on one single-thread executor while holding the database object's lock, then post a message
 * to the handler, which fans out to the registered IFavoriteBoxListener callbacks. Text columns
 * are stored URL-encoded and decoded again on every read.
 */
package com.britenia.zanplayer.component.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.request.FavoriteBoxListRequest;
import com.britenia.zanplayer.business.request.FavoriteBoxRequest;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoriteBoxTable implements DbManager.DbUser {
	public static final String TABLE_NAME            = "favorite_box_table";

	public static final String COLUMN_ID             = "id";
	public static final String COLUMN_TITLE          = "title";
	public static final String COLUMN_URL       	   = "url";
	public static final String COLUMN_AUTHOR       	   = "author";
	
	public static final int DB_VERSION               = 1;
	
	private static FavoriteBoxTable instance;
	private SQLiteDatabase database;
	
	/**
	 * Mirror of the table rows keyed by box id, in insertion order; it is complete only after
	 * loadFavorites has set loaded, and it is read and written under the database lock.
	 */
	private Map<String,ShowDataNode> nodesById = new LinkedHashMap<String,ShowDataNode>();
	
	/**
	 * loading stops a second background load from starting while one runs; loaded switches getNode
	 * and getCachedNodes from SQL queries to the cache.
	 */
	boolean loading = false;
	boolean loaded = false;
	
	private LinkedList<IFavoriteBoxListener> listeners = new LinkedList<IFavoriteBoxListener>();
	
	public static final int FLAG_TITLE        = (1<<0);
	public static final int FLAG_URL     	      = (1<<1);
	public static final int FLAG_AUTHOR         = (1<<2);
	

	private Context context;
	private DbManager dbManager;
	private ExecutorService executor;
	private LoginHelper loginHelper;
	private FavoriteBoxListRequest listRequest;
	/**
	 * Created with no explicit Looper, so messages run on the looper of the thread that first
	 * constructed the instance; SYNC_ADD leads to onDataLoaded and SYNC_REMOVE leads to
	 * onDataChanged.
	 */
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ){
			case SYNC_ADD:
				notifyDataLoaded();
				break;
			case SYNC_REMOVE:
				notifyDataChanged();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Used as a set of server favorite ids for getFavoriteNode; the value is always 0.
	 */
	private Map<String, Integer> favoriteIds = new LinkedHashMap<String, Integer>();
	private ArrayList<ShowDataNode> favoriteList  = new ArrayList<>();

	/**
	 * Returns null rather than throwing when no usable context is given; the application context
	 * is kept so the singleton does not hold an Activity.
	 */
	public static synchronized FavoriteBoxTable getInstance(Context context){
		if( instance == null ){
			if(context == null){
				return null;
			}
			Context appContext = context.getApplicationContext();
			if(appContext == null){
				return null;
			}
			instance = new FavoriteBoxTable( appContext );
		}
		return instance;
	}
	
	public FavoriteBoxTable( Context context ){
		this.context = context;
		dbManager = DbManager.getInstance( context );
		executor = Executors.newSingleThreadExecutor();
		// ensureDatabase registers with DbManager, and database becomes non-null only when
		// DbManager calls attachDatabase back.
		ensureDatabase();
		loginHelper = LoginHelper.getInstance( context );
	}
	
	/**
	 * Fields are left null when a column is null; any failure is logged and the partly filled node
	 * is still returned.
	 */
	private ShowDataNode readNode( Cursor cursor ){
		if( cursor == null ){
			return null;
		}
		ShowDataNode node = null;
		try{
			node = new ShowDataNode();
			node.boxId = cursor.getString( cursor.getColumnIndex( COLUMN_ID ) );
			node.boxName = cursor.getString( cursor.getColumnIndex( COLUMN_TITLE ) );
			
			if( node.boxName != null ){
				node.boxName = URLDecoder.decode( node.boxName );
			}
			
			node.coverUrl = cursor.getString( cursor.getColumnIndex( COLUMN_URL ) );
			if( node.coverUrl != null ){
				node.coverUrl = URLDecoder.decode(node.coverUrl);
			}
			
			node.singerName = cursor.getString( cursor.getColumnIndex( COLUMN_AUTHOR ) );
			if( node.singerName != null ){
				node.singerName = URLDecoder.decode(node.singerName);
			}


		}catch( Exception e ){
			LogUtil.error(Log.getStackTraceString(e));
		}
		return node;
	}
	
	/**
	 * Builds the SET list from the bits in infoFlags, e.g. FLAG_TITLE|FLAG_AUTHOR (5) gives
	 * "UPDATE favorite_box_table SET title='…', author='…' WHERE id=?". It is called under the
	 * database lock, and afterwards it copies the same fields into the cached node if that id is
	 * cached.
	 */
	private void updateFields(final ShowDataNode node, final int infoFlags) {
		if(database == null || node == null){
			return;
		}
		// Masking with all 32 bits leaves the value unchanged; the local copy has bits cleared as
		// each field is written, while infoFlags stays whole for the cache update below.
		int flags =  infoFlags & 0xFFFFFFFF;
		String sql = new String("UPDATE ").concat(TABLE_NAME).concat(" SET ");

		String fieldName = "";

		if((flags & FLAG_TITLE) ==  FLAG_TITLE){
			fieldName = "title";
			String fieldValue = "''";
			// Null or empty values are written as an empty string literal instead of NULL.
			if(node.boxName != null && node.boxName.length() > 0){
				fieldValue = "'"+ URLEncoder.encode(node.boxName) + "'";		
			}
			sql += fieldName + "=" + fieldValue;
			flags &= (~FLAG_TITLE);
			// A comma is added only if some flag is still set: for flags 5, clearing the title bit
			// leaves 4, so a comma follows, and clearing the author bit leaves 0, so none does.
			if(flags != 0){
				sql += ", ";
			}
		}

		if((flags & FLAG_URL) == FLAG_URL){
			fieldName = "url";
			String fieldValue = "''";
			if(node.coverUrl != null && node.coverUrl.length() > 0){
				fieldValue = "'"+URLEncoder.encode(node.coverUrl) + "'";
			}
			sql += fieldName + "=" + fieldValue;
			flags &= (~FLAG_URL);
			if(flags != 0){
				sql += ", ";
			}
		}
		if((flags & FLAG_AUTHOR) == FLAG_AUTHOR){
			fieldName = "author";
			String fieldValue = "''";
			if(node.singerName != null && node.singerName.length() > 0){
				fieldValue = "'"+URLEncoder.encode(node.singerName) + "'";
			}
			sql += fieldName + "=" + fieldValue;
			flags &= (~FLAG_AUTHOR);
			if(flags != 0){
				sql += ", ";
			}
		}

		sql += " WHERE ";
		sql +=  COLUMN_ID +"=?" ;


		database.execSQL(sql, new Object[]{ node.boxId });
		// Only entries already in the cache are patched; an uncached id is updated in the table
		// alone.
		if( nodesById.containsKey( node.boxId ) ){
			ShowDataNode cachedNode = nodesById.get( node.boxId );
			if((infoFlags & FLAG_TITLE )== FLAG_TITLE ){
				cachedNode.boxName = node.boxName;
			}
			if((infoFlags & FLAG_URL )== FLAG_URL ){
				cachedNode.coverUrl = node.coverUrl;
			}
			if((infoFlags & FLAG_AUTHOR )== FLAG_AUTHOR ){
				cachedNode.singerName = node.singerName;
			}

		}
	}
	
	private String createTableSql(){
		String sql = "";
		sql = sql.concat( "CREATE TABLE IF NOT EXISTS ");
		sql = sql.concat( TABLE_NAME );
		sql = sql.concat( "(" );

		sql = sql.concat( COLUMN_ID ).concat(" TEXT PRIMARY KEY, ");
		sql = sql.concat( COLUMN_TITLE ).concat( " TEXT, " );
		sql = sql.concat( COLUMN_URL ).concat( " TEXT, " );
		sql = sql.concat( COLUMN_AUTHOR ).concat( " TEXT, " );

		// Spare int and str columns are created but never read or written by this class.
		sql = sql.concat( "int1 INTEGER, int2 INTEGER, int3 INTEGER, int4 INTEGER, int5 INTEGER, " );
		sql = sql.concat( "str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT)" );
		return sql;
	}
	
	private String dropTableSql(){
		return new StringBuilder().append("DROP TABLE ").append(TABLE_NAME).toString();
	}
	
	/**
	 * A null field becomes "" rather than NULL, which readNode later decodes back to an empty
	 * string.
	 */
	private ContentValues toContentValues( ShowDataNode node ){
		if( node == null ){
			return null;
		}
		ContentValues values = new ContentValues();
		values.put( COLUMN_ID, node.boxId );
		values.put( COLUMN_TITLE,
				node.boxName != null ? URLEncoder.encode( node.boxName ) : "" );
		values.put( COLUMN_URL, 
				node.coverUrl != null ? URLEncoder.encode( node.coverUrl ) : "" );
		values.put( COLUMN_AUTHOR, 
				node.singerName != null ? URLEncoder.encode( node.singerName ) : "" );
		return values;
	}
	
	private void notifyDataChanged(){
		synchronized( listeners ){
			for( IFavoriteBoxListener listener : listeners ){
				if( listener != null ){
					listener.onDataChanged();
				}
			}
		}
	}
	
	private void notifyDataLoaded(){
		synchronized( listeners ){
			for( IFavoriteBoxListener listener : listeners ){
				if( listener != null ){
					listener.onDataLoaded();
				}
			}
		}
	}

	private void notifyListUpdated(){
		synchronized( listeners ){
			for( IFavoriteBoxListener listener : listeners ){
				if( listener != null ){
					listener.onListUpdated();
				}
			}
		}
	}
	
	/**
	 * Reads only the first row with a matching id; exceptions are printed and yield null.
	 */
	private ShowDataNode queryNode( final String id ){
		if( database == null ){
			return null;
		}
		ShowDataNode result = null;
		synchronized( database ){
			try{
				Cursor cursor = database.query(
						TABLE_NAME,
						null,
						COLUMN_ID + "=?",
						new String[]{ id },
						null, null, null
						);
				if( cursor != null ){
					if( cursor.moveToFirst() ){
						result = readNode( cursor );
					}
					cursor.close();
				}
			}catch( Exception e ){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns false when a database is already attached, and otherwise true only if attachDatabase
	 * ran during registerDbUser.
	 */
	public boolean ensureDatabase(){
		if( database != null ){
			return false;
		}
		dbManager.registerDbUser( TABLE_NAME, this );
		return ( database != null );
	}
	
	/**
	 * Returns false with no database or when a load is in progress; once loaded, it notifies
	 * onDataLoaded at once, on the caller's thread, without re-reading.
	 */
	public boolean loadFavorites() {
        if (database == null) {
            return false;
        }
        if (loaded) {
            notifyDataLoaded();
            return true;
        }
        if (loading) {
            return false;
        }
        loading = true;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    try {
                        // An empty selection and no arguments read every row of the table.
                        Cursor cursor = database.query(
                                TABLE_NAME,
                                null,
                                "",
                                new String[]{},
                                null,
                                null,
                                null,
								null
                        );
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                do {
									ShowDataNode node = new ShowDataNode();

									node.boxId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
									node.boxName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
									if (node.boxName != null) {
										node.boxName = URLDecoder.decode(node.boxName);
									}


									node.coverUrl = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
									if (node.coverUrl != null) {
										node.coverUrl = URLDecoder.decode(node.coverUrl);
									}

									node.singerName = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
									if (node.singerName != null) {
										node.singerName = URLDecoder.decode(node.singerName);
									}

									// The first node seen for an id is kept, so entries cached
									// earlier by insertNodes are not replaced.
									if( !nodesById.containsKey( node.boxId ) ){
										nodesById.put( node.boxId, node );
									}
                                } while (cursor.moveToNext());
                            }
                        }
                        loaded = true;
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // loading is cleared and SYNC_ADD is posted even after an exception, but loaded
                // stays false then, so a later call tries again.
                loading = false;
                handler.sendEmptyMessageDelayed(SYNC_ADD, 0);
            }
        });
        return true;
    }
	
	/**
	 * Inserts on the executor; a node is cached only when the returned row id is positive, and a
	 * row that throws is logged while the loop moves on to the next node.
	 */
	public void insertNodes( final ShowDataNode[] nodes, final boolean notify ){
		if(database == null || nodes == null || nodes.length <= 0){
			return;
		}
		
		executor.submit(new Runnable() {
			@Override
			public void run() {
				synchronized( database ){
					for( ShowDataNode node : nodes ){
						try{
							if( 0 < database.insertWithOnConflict( TABLE_NAME, null, toContentValues( node ), SQLiteDatabase.CONFLICT_NONE )){
								nodesById.put( node.boxId, node );
							}
						}catch( Exception e ){
							LogUtil.error( Log.getStackTraceString( e ) );
						}
					}	
				}
				if( notify ){
					// Posts SYNC_REMOVE, so listeners get onDataChanged for inserts too.
					handler.sendEmptyMessageDelayed(SYNC_REMOVE, 0);
				}
			}
		});
	}

	/**
	 * Sends the add request to the server and puts the node at the front of favoriteList without
	 * touching the SQLite table; nothing happens unless hasBduss() is true.
	 */
	public void addFavorite(ShowDataNode newFavorite, boolean bNotifyOnDataChange){
		if(newFavorite == null ){
			return;
		}

		if(loginHelper == null  || !loginHelper.hasBduss()){
			return;
		}

		new FavoriteBoxRequest().requestFavoriteBox(context, newFavorite.boxId, false);
		favoriteIds.put(newFavorite.boxId, 0);
		favoriteList.add(0, newFavorite);

		if (bNotifyOnDataChange){
			notifyDataChanged();
		}
	}
	
	/**
	 * After loading, only the cache is consulted, so an id missing from the map gives null without
	 * a query; before that, each call reads the table.
	 */
	public ShowDataNode getNode( final String id ){
		if(loaded){
			synchronized( database ){
				if(nodesById.containsKey( id )){
					return nodesById.get( id );
				}
			}
			return null;
		}

		return queryNode( id );
	}

	/**
	 * Returns a new empty ShowDataNode only as a marker that the id is a server favorite; it
	 * carries none of the stored fields.
	 */
	public ShowDataNode getFavoriteNode(final String id){
    	if(loginHelper == null || !loginHelper.hasBduss()){
    		return null;
		}
    	if(favoriteIds.containsKey(id)){
    		return new ShowDataNode();
		}
		return null;
	}
	
	public void removeListener( final IFavoriteBoxListener oldListener ){
		if( oldListener == null ){
			return;
		}
		synchronized( listeners ){
			int index = 0;
			for( IFavoriteBoxListener listener : listeners ){
				if( listener.equals( oldListener ) ){
					// Removal is by position, and returning at once keeps the iterator from being
					// used after the list has changed.
					listeners.remove( index );
					return;
				}
				index++;
			}
		}
	}
	
	/**
	 * All deletes share one transaction: if one throws, setTransactionSuccessful is skipped and
	 * endTransaction rolls back the table changes.
	 */
	public void deleteNodes( final ShowDataNode[] nodesToDelete, final boolean notify ){
		if( database == null || nodesToDelete == null || nodesToDelete.length <= 0 ){
			return;
		}
		
		executor.submit( new Runnable() {
			@Override
			public void run() {
				synchronized( database ){
					database.beginTransaction();
					try{
						for( ShowDataNode node : nodesToDelete ){
							database.delete( TABLE_NAME, COLUMN_ID + "=?", new String[]{ node.boxId } );
							nodesById.remove( node.boxId );
						}
						database.setTransactionSuccessful();
					}catch( Exception e ){
						LogUtil.logException( e );
					}finally{			
						database.endTransaction();
					}
				}
				if( notify ){
					handler.sendEmptyMessageDelayed(SYNC_REMOVE, 0);
				}
			}
		} );
	}

	public void removeFavorite(ShowDataNode favoriteToRemove, boolean bNotifyOnDataChange){
		if(favoriteToRemove == null ){
			return;
		}

		if(loginHelper == null  || !loginHelper.hasBduss()){
			return;
		}

		// The true flag marks a removal request, the counterpart of the false passed in
		// addFavorite.
		new FavoriteBoxRequest().requestFavoriteBox(context, favoriteToRemove.boxId, true);
		favoriteIds.remove(favoriteToRemove.boxId);

		for (ShowDataNode node : favoriteList){
			if(node.boxId != null && node.boxId.equals(favoriteToRemove.boxId)){
				favoriteList.remove(node);
				// Breaking right after the removal avoids iterating further over the modified
				// list, and only the first node with that id is removed.
				break;
			}
		}

		if (bNotifyOnDataChange){
			notifyDataChanged();
		}
	}

	public void refreshFavorites(){
    	if(loginHelper == null  || !loginHelper.hasBduss()){
    		return;
		}
		// The request and its callback are made once and reused by later refreshes.
		if (listRequest == null){
    		listRequest = new FavoriteBoxListRequest();
			listRequest.setRequestListener(new FavoriteBoxListRequest.RequestCallbackListener() {
				@Override
				public void onSuccess(ArrayList<ShowDataNode> nodes) {
					// On success both the id set and the list are replaced by the server result,
					// keeping its order.
					favoriteIds.clear();

					for (ShowDataNode node : nodes){
						favoriteIds.put(node.boxId, 0);
					}

					favoriteList.clear();
					favoriteList.addAll(nodes);

					notifyListUpdated();
				}

				@Override
				public void onFailure() {
					// Listeners are told on failure too, with the previous list left unchanged.
					notifyListUpdated();
				}
			});
		}

    	listRequest.requestBoxes(context);
	}
	
	/**
	 * infoAndFlags must match nodesToUpdate index by index; the call is dropped when the lengths
	 * differ.
	 */
	public void updateNodes( final ShowDataNode[] nodesToUpdate, final int[] infoAndFlags ){		
		if( database == null || nodesToUpdate == null || nodesToUpdate.length <= 0 ){
			return;
		}
		if(infoAndFlags == null || infoAndFlags.length != nodesToUpdate.length){
			return;
		}

		executor.submit(new Runnable() {
			@Override
			public void run() {
				synchronized( database ){
					database.beginTransaction();
					try{
						int index = 0;
						for( ShowDataNode node : nodesToUpdate ){
							if(node == null){
								// The index still advances for a null node, so later nodes keep
								// their matching flags.
								++ index;
								continue;
							}
							updateFields( node, infoAndFlags[index] );
							++ index;
						}
						// No listener notification follows a batch update.
						database.setTransactionSuccessful();
					}catch( Exception e ){
						LogUtil.logException( e );
					}finally{			
						database.endTransaction();
					}
				}
			}
		} );
	}

	@Override
	public void onUpgrade( final String dbName, final int oldVersion, final int newVersion ){
		// Upgrading or downgrading drops the table and rebuilds it empty, so every stored favorite
		// is lost.
		database.execSQL( dropTableSql() );
		database.execSQL( createTableSql() );
	}
	
	@Override
	public void onDowngrade( final String dbName, final int oldVersion, final int newVersion ){
		database.execSQL( dropTableSql() );
		database.execSQL( createTableSql() );
	}
	
	@Override
	public int attachDatabase( final SQLiteDatabase db, final String dbName ){
		// The only place the database is set; every other method checks it or assumes it.
		database = db;
		// The schema version this table expects. DbManager compares it when choosing onCreate,
		// onUpgrade or onDowngrade.
		return DB_VERSION;
	}

	@Override
	public void onCreate(String dbName) {
		database.execSQL( createTableSql() );
	}
	
	/**
	 * Unlike updateNodes, this runs on the caller's thread, outside any transaction, and errors
	 * are logged, not thrown.
	 */
	public void updateNode( final ShowDataNode node, final int infoAndFlags){
		if( database == null || node == null ){
			return;
		}
		synchronized (database) {
			try {
				updateFields( node, infoAndFlags );
			} catch (Exception e) {
				LogUtil.logException(e);
			}
		}
	}
	
	public void addListener( final IFavoriteBoxListener newListener ){
		if( newListener == null ){
			return;
		}
		synchronized( listeners ){
			for( IFavoriteBoxListener listener : listeners ){
				// Duplicates by equals are ignored, so a listener is called at most once per
				// event.
				if( listener.equals( newListener ) ){
					return;
				}
			}
			listeners.add( newListener );
		}
	}
	
	/**
	 * Gives null before loading finishes, so callers can tell "not loaded" from an empty table;
	 * otherwise a new list of the cached nodes in insertion order.
	 */
	public ArrayList<ShowDataNode> getCachedNodes() {
		if( loaded == false ){
			return null;
		}
		
		ArrayList<ShowDataNode> result = new ArrayList<ShowDataNode>();
		synchronized( database ){
			try{
				Iterator<Map.Entry<String, ShowDataNode>> iter = nodesById.entrySet().iterator(); 
				while(iter.hasNext() ){ 
					Map.Entry<String, ShowDataNode> entry = iter.next(); 
					result.add(entry.getValue());
				} 
			}catch( Exception e ){
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * When signed in, this returns the live favoriteList itself, which later adds, removes and
	 * refreshes change; otherwise it falls back to the local cache.
	 */
	public ArrayList<ShowDataNode> getFavoriteNodes(){
    	if(loginHelper != null && loginHelper.hasBduss()){
    		return favoriteList;
		}
		return getCachedNodes();
	}

	/**
	 * Handler message codes: SYNC_ADD follows loadFavorites, and SYNC_REMOVE follows insertNodes
	 * and deleteNodes when notify is true.
	 */
	public static final int SYNC_ADD    = 1;
	public static final int SYNC_REMOVE = 2;

	public interface IUploadInfoTableCallback {
		public void onTasksResult( ArrayList<ShowDataNode> tasks, int taskCount );
	}

	/**
	 * onDataLoaded follows loadFavorites; onDataChanged follows inserts, deletes and favorite add
	 * or remove when asked; onListUpdated follows each refreshFavorites response.
	 */
	public interface IFavoriteBoxListener {
		public void onDataChanged();
		public void onDataLoaded();
		public void onListUpdated();
	}
}
