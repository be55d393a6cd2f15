/*
 * Builds a page of three ColumnTemplateView sections stacked inside the layout's LinearLayout
 * container, and reloads all of them when a network change is reported. onCreateView creates and
 * initializes the columns, and the network callbacks then use those same fields. onStart builds a
 * NetworkStatusReceiver with this fragment as its listener and registers it. onStop unregisters it
 * and drops it, so network notifications reach the columns only between those two calls.
 */
package com.britenia.zanplayer.business.mainpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlario.android.R;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ColumnTemplateView;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;

public class FragmentPageAlbums extends BaseFragment implements NetworkStatusReceiver.INetworkChanged {

    private int pageIndex = 2;

    ColumnTemplateView firstColumnView;
    ColumnTemplateView secondColumnView;
    ColumnTemplateView thirdColumnView;
    /**
     * Receiver registered in onStart. It is non-null only between onStart and onStop, and onStop
     * passes this same instance to unregister.
     */
    private NetworkStatusReceiver networkReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the container does not get the view here; the returned view is
        // attached by the fragment machinery.
        View view = inflater.inflate(R.layout.fragment_page_albums, container
                , false);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.framelayout_container);

        // Columns stack top to bottom in the order they are added. All share one page callback,
        // and only the last two init arguments differ.
        firstColumnView = new ColumnTemplateView(getActivity());
        firstColumnView.init(getActivity(), pageCallback, 3, 1);
        layout.addView(firstColumnView);

        secondColumnView = new ColumnTemplateView(getActivity());
        secondColumnView.init(getActivity(), pageCallback, 4, 1);
        layout.addView(secondColumnView);

        thirdColumnView = new ColumnTemplateView(getActivity());
        thirdColumnView.init(getActivity(), pageCallback, 5, 1);
        layout.addView(thirdColumnView);

        return view;
    }

    @Override
    public void onNetworkUnavailable() {
    }

    @Override
    public void onNetworkChanged(String curNetwork) {
        // Reloads the columns in the order they were added. The fields are assigned in
        // onCreateView, so this relies on the view having been created before the receiver fires.
        firstColumnView.refresh();
        secondColumnView.refresh();
        thirdColumnView.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // 注册网络监听广播
        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(getActivity(), networkReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // 删除网络监听广播
        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        // Cleared so that the next onStart builds a fresh receiver instead of holding on to the
        // unregistered one.
        networkReceiver = null;
    }

}
