/*
 * Fans each progress and error event out to registered listeners in insertion order, holding the
 * list's lock while calling them. addListener skips a listener equal to one already present, and
 * removeListener drops the first equal one.
 */
package com.britenia.zanplayer.business.download.model;

import java.util.LinkedList;

// 下载模块的事件通知
public class DownloadModelPublisher implements IDownloadModelListener {
	LinkedList<IDownloadModelListener> listeners = new LinkedList<IDownloadModelListener>();
	
	@Override
	public void onDownloadProgress(DownloadTask task){
		synchronized(listeners){
			for (IDownloadModelListener listener : listeners){
				listener.onDownloadProgress(task);
			}
		}
	}

	@Override
	public void onDownloadError(DownloadTask task, Exception e) {
		synchronized(listeners){
			for (IDownloadModelListener listener : listeners){
				listener.onDownloadError(task, e);
			}
		}
	}

	public void addListener(IDownloadModelListener newListener) {
		if (newListener!=null){
			synchronized(listeners){
				boolean bFound = false;
				for (IDownloadModelListener listener : listeners){
					if (listener.equals(newListener)){
						bFound = true;
						break;
					}
				}
				if (!bFound){
					listeners.add(newListener);
				}
			}
		}
	}

	public void removeListener(IDownloadModelListener oldListener) {
		if (oldListener!=null){
			synchronized(listeners){
				int idx = 0;
				for (IDownloadModelListener listener : listeners){
					if (listener.equals(oldListener)){
						// Removing by index and breaking at once ends the loop before the iterator
						// is used again.
						listeners.remove(idx);
						break;
					}
					idx++;
				}
			}
		}
	}

	
}
