/*
 * Defines an adapter contract in which subclasses supply the item count, the items, their ids and
 * one view per row. Observers registered here are told of changes through a DataSetObservable
 * whenever notifyDataSetChanged is called.
 */
package com.britenia.zanplayer.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class UnRollListAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract long getItemId(int position);

    /**
     * Calls onChanged on every registered observer.
     */
    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    /**
     * Get one line view.
     */
    public abstract View getView(int position, View convertView, ViewGroup parent);

    public void registerDataSetObserver(DataSetObserver observer) {
        // DataSetObservable throws on a null observer or one that is already registered.
        // Unregistering an observer that is not registered also throws.
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
