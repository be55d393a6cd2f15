/*
 * Declares two setters through which an implementing view receives an empty-state View.
 */
package com.britenia.zanplayer.view.pulltorefesh;

import android.view.View;

public interface EmptyViewMethodAccessor {
	
    void setEmptyView(View emptyView);
    
    void setEmptyViewInternal(View emptyView);
    
}
