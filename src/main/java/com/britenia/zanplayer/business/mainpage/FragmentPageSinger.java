/*
 * Shows three ColumnTemplateView columns stacked in one LinearLayout and keeps them current while
 * the fragment is started. onCreateView builds the columns. onStart registers a
 * NetworkStatusReceiver with this fragment as its listener, and onStop unregisters it. Each
 * network change the receiver reports refreshes all three columns. The column fields are only
 * assigned in onCreateView, which the fragment lifecycle runs before onStart, so they are set by
 * the time the receiver can call back.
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

public class FragmentPageSinger extends BaseFragment implements NetworkStatusReceiver.INetworkChanged
{
    private NetworkStatusReceiver networkReceiver = null;
    ColumnTemplateView firstColumnView;
    ColumnTemplateView secondColumnView;
    ColumnTemplateView thirdColumnView;
    private int pageType = 4;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_page_singer, container,
                false);
        LinearLayout linearlayoutContainer = (LinearLayout) view
                .findViewById(R.id.framelayout_container);

        // Each column gets the activity, the inherited pageCallback and two numbers. Only the
        // first column also gets setChangeDate(true). Columns appear in the container in the order
        // they are added.
        firstColumnView = new ColumnTemplateView(getActivity());
        firstColumnView.init(getActivity(), pageCallback, 10, 3);
        firstColumnView.setChangeDate(true);
        linearlayoutContainer.addView(firstColumnView);
        secondColumnView = new ColumnTemplateView(getActivity());
        secondColumnView.init(getActivity(), pageCallback, 11, 3);
        linearlayoutContainer.addView(secondColumnView);
        thirdColumnView = new ColumnTemplateView(getActivity());
        thirdColumnView.init(getActivity(), pageCallback, 12, 3);
        linearlayoutContainer.addView(thirdColumnView);

        return view;
    }

    @Override
    public void onNetworkUnavailable()
    {
    }

    /**
     * Any network change refreshes every column; the network name passed in is not read.
     */
    @Override
    public void onNetworkChanged(String curNetwork)
    {
        firstColumnView.refresh();
        secondColumnView.refresh();
        thirdColumnView.refresh();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A new receiver is built on every start, so the field holds the instance registered by
        // the latest onStart, which is the one onStop must unregister.
        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(getActivity(), networkReceiver);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unregisters the receiver built in onStart, then drops it so the next onStart builds a new
        // one.
        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        networkReceiver = null;
    }
}
