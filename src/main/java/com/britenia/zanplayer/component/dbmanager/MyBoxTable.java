/*
 * Holds the user's album box list in memory only, and only while loginHelper.hasBduss() is true.
 * loadAlbums asks the server for the list and replaces albums and albumIds with the answer, then
 * tells listeners through onRequestFinished. addAlbum and removeAlbum send a change request and
 * update both collections at once without waiting for the reply, optionally calling onDataChanged
 * on the caller's thread. getFavoriteAlbum answers membership from albumIds.
 */
package com.britenia.zanplayer.component.dbmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.request.MyBoxListManageRequest;
import com.britenia.zanplayer.business.request.MyBoxListRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class MyBoxTable {
    private static MyBoxTable instance;

    public static final int MSG_DATA_LOADED = 1;
    public static final int MSG_DATA_CHANGED = 2;

    private Context context;
    private LinkedList<IFavoriteAlbumListener> listeners = new LinkedList<IFavoriteAlbumListener>();
    private final Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_DATA_CHANGED:
                    notifyDataChanged();
                    break;
            }
        }
    };
    private LoginHelper loginHelper;

    private MyBoxListRequest listRequest;
    /**
     * Used as a set of album ids in albums for quick membership tests; the stored value is always
     * 0.
     */
    private Map<String, Integer> albumIds = new LinkedHashMap<>();
    private ArrayList<ShowDataNode> albums = new ArrayList<>();

    public MyBoxTable(Context context) {
        this.context = context;

        loginHelper = LoginHelper.getInstance(context);
    }

    private void notifyDataChanged() {
        synchronized (listeners) {
            for (IFavoriteAlbumListener l : listeners) {
                if (l != null) {
                    l.onDataChanged();
                }
            }
        }
    }

    /**
     * Keeps the application context; with a null context nothing is created and null comes back.
     */
    public static synchronized MyBoxTable getInstance(Context ctx) {
        if (instance == null) {
            if (ctx == null) {
                return null;
            }

            Context appContext = ctx.getApplicationContext();
            if (appContext == null) {
                return null;
            }

            instance = new MyBoxTable(appContext);
        }

        return instance;
    }

    /**
     * Null and listeners equal to one already registered are ignored.
     */
    public void addListener(IFavoriteAlbumListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                for (IFavoriteAlbumListener l : listeners) {
                    if (l.equals(listener)) {
                        return;
                    }
                }

                listeners.add(listener);
            }
        }
    }

    /**
     * Returns the live list, which later adds, removes and loads keep changing; null when
     * hasBduss() is false.
     */
    public ArrayList<ShowDataNode> getAlbums() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            return albums;
        } else {
            return null;
        }
    }

    /**
     * Needs hasBduss(); the album goes to the front of albums. Adding the same id twice puts it in
     * albums twice while albumIds keeps one key.
     */
    public void addAlbum(ShowDataNode t, boolean bNotifyOnDataChange) {
        if (t == null) {
            return;
        }

        //先判断是否登陆了，如果登陆同步到服务器
        if(loginHelper == null || !loginHelper.hasBduss()) {
            return;
        }

        MyBoxListManageRequest boxListRequest = new MyBoxListManageRequest();
        // The last argument is false here and true in removeAlbum, the only difference between the
        // two requests.
        boxListRequest.sendBoxRequest(context,t.albumId ,false);
        albumIds.put(t.albumId, 0);
        albums.add(0,t);

        if (bNotifyOnDataChange) {
            notifyDataChanged();
        }
    }

    //已登录且专辑在收藏中时，返回一个空的ShowDataNode作为标记
    public ShowDataNode getFavoriteAlbum(String id) {
        if (loginHelper != null && loginHelper.hasBduss()) {
            // The returned node is new and empty, so callers can only test it against null.
            if (albumIds.containsKey(id)) {
                ShowDataNode task = new ShowDataNode();
                return task;
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Removes only the first equal listener, stopping right after removal by index so the iterator
     * is not advanced on the changed list.
     */
    public void removeListener(IFavoriteAlbumListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                int i = 0;
                for (Iterator it = listeners.iterator(); it.hasNext(); ++i) {
                    IFavoriteAlbumListener l = (IFavoriteAlbumListener) it.next();
                    if (l.equals(listener)) {
                        listeners.remove(i);
                        break;
                    }
                }
            }
        }
    }

    public void removeAlbum(ShowDataNode t, boolean bNotifyOnDataChange) {
        if (t == null) {
            return;
        }

        if(loginHelper == null || !loginHelper.hasBduss()) {
            return;
        }

        MyBoxListManageRequest boxListRequest = new MyBoxListManageRequest();
        boxListRequest.sendBoxRequest(context, t.albumId, true);
        albumIds.remove(t.albumId);
        for (ShowDataNode task : albums) {
            if(task.albumId != null && task.albumId.equals(t.albumId)) {
                // Removing inside a for-each loop would make the next iteration throw
                // ConcurrentModificationException, so the loop stops here.
                albums.remove(task);
                break;
            }
        }

        if (bNotifyOnDataChange) {
            notifyDataChanged();
        }
    }

    /**
     * Does nothing unless hasBduss() is true; the request and its callback are made once and
     * reused on later calls.
     */
    public void loadAlbums() {
        //判断是否登陆了
        if(loginHelper != null && loginHelper.hasBduss()) {
            //请求列表
            if(listRequest == null) {
                listRequest = new MyBoxListRequest();
                listRequest.setCallback(new MyBoxListRequest.RequestCallbackListener() {
                    @Override
                    public void onBoxesLoaded(ArrayList<ShowDataNode> nodes) {
                        // Both collections are rebuilt from the reply, so albums missing from it
                        // disappear.
                        albumIds.clear();
                        for(ShowDataNode node: nodes) {
                            albumIds.put(node.albumId, 0);
                        }

                        albums.clear();
                        albums.addAll(nodes);

                        notifyRequestFinished();
                    }

                    @Override
                    public void onError() {
                        notifyRequestFinished();
                    }
                });
            }
            listRequest.requestBoxList(context);
        }
    }

    /**
     * Called after both a successful load and an error, so listeners can always end a pending
     * refresh.
     */
    private void notifyRequestFinished() {
        synchronized (listeners) {
            for (IFavoriteAlbumListener l : listeners) {
                if (l != null) {
                    l.onRequestFinished();
                }
            }
        }
    }

    public interface IFavoriteAlbumListener {
        void onDataChanged();

        void onRequestFinished();
    }
}
