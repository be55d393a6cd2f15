/*
 * Holds the logged-in user's favorite song lists, keyed by albumId, from the server only, with no
 * local table. refresh replaces the whole list through FavoriteBoxListRequest and then calls
 * onDataChanged, while addFavorite and removeFavorite send a change request and update the local
 * list at once, calling onDataInserted. While logged out, getNodes and getFavorite return null and
 * changes are ignored.
 */
package com.britenia.zanplayer.component.dbmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.request.FavoriteBoxListManageRequest;
import com.britenia.zanplayer.business.request.FavoriteBoxListRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class FavoriteSongListTable{

    // Message ID
    public static final int MSG_DATA_LOADED = 1;
    public static final int MSG_DATA_CHANGED = 2;

    private static FavoriteSongListTable sInstance;

    /**
     * Bound to the Looper of the constructing thread; MSG_DATA_CHANGED reaches listeners as
     * onDataInserted and any other message is ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA_CHANGED:
                    notifyDataInserted();
                    break;
                default:
                    break;
            }
        }
    };

    private LinkedList<IFavoriteAlbumListener> listeners = new LinkedList<IFavoriteAlbumListener>();

    public interface IFavoriteAlbumListener {
        public void onDataInserted();
        public void onDataChanged();
    }

    /**
     * Lazily builds the single instance from the application context; returns null while no
     * instance exists and context is null.
     */
    public static synchronized FavoriteSongListTable getInstance(Context context) {
        if (sInstance == null) {
            if (context == null) {
                return null;
            }
            context = context.getApplicationContext();
            if (context == null) {
                return null;
            }
            sInstance = new FavoriteSongListTable(context);
        }

        return sInstance;
    }

    public FavoriteSongListTable(Context context) {
        this.context = context;
        loginHelper = LoginHelper.getInstance(context);
    }

    /**
     * Keys are favorite albumIds with values always 0, used for membership tests; nodeList keeps
     * the same lists in display order.
     */
    private Map<String, Integer> favoriteIds = new LinkedHashMap<>();
    private ArrayList<ShowDataNode> nodeList = new ArrayList<ShowDataNode>();
    private FavoriteBoxListRequest albumRequest;

    private Context context;

    private LoginHelper loginHelper;

    private void notifyDataInserted() {
        synchronized (listeners) {
            for (IFavoriteAlbumListener listener : listeners) {
                if (listener != null) {
                    listener.onDataInserted();
                }
            }
        }
    }

    private void notifyDataChanged() {
        synchronized (listeners) {
            for (IFavoriteAlbumListener listener : listeners) {
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        }
    }

    public void addListener(IFavoriteAlbumListener newListener) {
        if (newListener == null) {
            return;
        }

        boolean bFound = false;

        synchronized (listeners){
            for (IFavoriteAlbumListener listener : listeners) {
                if(listener.equals(newListener)) {
                    bFound = true;
                    break;
                }
            }

            if(!bFound) {
                listeners.add(newListener);
            }
        }
    }

    /**
     * Returns the live nodeList that refresh and add/removeFavorite change, or null while logged
     * out.
     */
    public ArrayList<ShowDataNode> getNodes() {
        if (loginHelper != null && loginHelper.hasBduss()){
            return nodeList;
        } else {
            return null;
        }
    }

    /**
     * Sends the add request without waiting for its result and puts the node at the front of the
     * list straight away.
     */
    public void addFavorite(ShowDataNode node, boolean bNotifyOnDataChange){
        if (node == null) return;

        if(loginHelper!=null && loginHelper.hasBduss()) {
            FavoriteBoxListManageRequest request = new FavoriteBoxListManageRequest();
            request.requestBoxSongListChange(context, node.albumId,false);

            favoriteIds.put(node.albumId, 0);
            nodeList.add(0,node);
            if (bNotifyOnDataChange) {
                notifyDataInserted();
            }
        }
    }

    /**
     * A non-null result is an empty ShowDataNode that only marks albumId as a favorite.
     */
    public ShowDataNode getFavorite(String albumId) {
        if (loginHelper!=null && loginHelper.hasBduss()) {
            if (favoriteIds.containsKey(albumId))
                return new ShowDataNode();
        }

        return null;
    }

    public void removeListener(IFavoriteAlbumListener oldListener) {
        if (oldListener == null) {
            return;
        }

        synchronized (listeners) {
            boolean bFound = false;

            Iterator<IFavoriteAlbumListener> iterator = listeners.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                if (iterator.next().equals(oldListener)) {
                    bFound = true;
                    break;
                }
                index++;
            }

            if (bFound) {
                listeners.remove(index);
            }
        }
    }

    /**
     * Removes only the first node with a matching albumId; the break stops iteration over the
     * changed list.
     */
    public void removeFavorite(ShowDataNode node, boolean bNotifyOnDataChange){
        if (node == null) return;

        if (loginHelper!=null && loginHelper.hasBduss()) {
            FavoriteBoxListManageRequest request = new FavoriteBoxListManageRequest();
            request.requestBoxSongListChange(context,node.albumId,true);

            favoriteIds.remove(node.albumId);
            for (ShowDataNode showDataNode: nodeList) {
                if(showDataNode.albumId!=null && showDataNode.albumId.equals(node.albumId)) {
                    nodeList.remove(showDataNode);
                    break;
                }
            }

            if (bNotifyOnDataChange)
                notifyDataInserted();
        }
    }

    /**
     * The callback is built once; success replaces favoriteIds and nodeList wholesale, failure
     * leaves them as they were, and both notify onDataChanged so the UI can stop waiting.
     */
    public void refresh() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (albumRequest == null){
                albumRequest = new FavoriteBoxListRequest();
                albumRequest.setRequestListener(new FavoriteBoxListRequest.RequestCallbackListener() {
                    @Override
                    public void onSuccess(ArrayList<ShowDataNode> tasks) {
                        favoriteIds.clear();
                        for (ShowDataNode node : tasks) {
                            favoriteIds.put(node.albumId,0);
                        }
                        nodeList.clear();
                        nodeList.addAll(tasks);
                        notifyDataChanged();
                    }

                    @Override
                    public void onFailure() {
                        notifyDataChanged();
                    }
                });
            }
            albumRequest.requestBoxes(context);
        }
    }
}
