/*
 * Builds a page of two ColumnTemplateView sections stacked in the container of
 * fragment_page_boxes, and reloads both on a network change. The columns are created in
 * onCreateView with the shared pageCallback and the same last init argument. onStart registers a
 * NetworkStatusReceiver that calls back into this fragment, and onStop unregisters it, so
 * refreshes only happen while the fragment is started.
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

public class FragmentPageBox extends BaseFragment implements NetworkStatusReceiver.INetworkChanged {

    private int pageIndex = 7;
    ColumnTemplateView firstColumnView;
    ColumnTemplateView secondColumnView;
    /**
     * Non-null only between onStart and onStop; onStop must unregister exactly this instance.
     */
    private NetworkStatusReceiver networkReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_page_boxes, container
                , false);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.framelayout_container);

        firstColumnView = new ColumnTemplateView(getActivity());
        firstColumnView.init(getActivity(), pageCallback, 22, 4);
        layout.addView(firstColumnView);

        secondColumnView = new ColumnTemplateView(getActivity());
        secondColumnView.init(getActivity(), pageCallback, 21, 4);
        layout.addView(secondColumnView);

        return view;
    }

    @Override
    public void onNetworkUnavailable() {
    }

    @Override
    public void onNetworkChanged(String curNetwork) {
        // Both columns are reloaded in layout order; they must already exist from onCreateView.
        firstColumnView.refresh();
        secondColumnView.refresh();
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
        // Dropping the reference makes onStart create a new receiver each time the fragment starts
        // again.
        networkReceiver = null;
    }
}
