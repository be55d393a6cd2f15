/*
 * Fragment base that captures its host as an IFragmentPageCallback when attached, for subclasses
 * to use through pageCallback.
 */
package com.britenia.zanplayer.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;

public class BaseFragment extends Fragment {

    protected IFragmentPageCallback pageCallback;

    public BaseFragment(){
        pageCallback = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stays null if the host does not implement the interface, so subclasses must check before
        // use.
        if(context instanceof IFragmentPageCallback){
            pageCallback = (IFragmentPageCallback)context;
        }
    }
}
