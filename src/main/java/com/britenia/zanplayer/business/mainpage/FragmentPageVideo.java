/*
 * Shows two ColumnTemplateView columns in a LinearLayout and refreshes both when the network
 * changes. onCreateView builds the columns, and onStart registers a NetworkStatusReceiver with
 * this fragment as listener. onStop unregisters that receiver, so refreshes only happen while the
 * fragment is started. Neither column calls setChangeDate.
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

public class FragmentPageVideo extends BaseFragment implements NetworkStatusReceiver.INetworkChanged
{
    private NetworkStatusReceiver networkReceiver = null;
    ColumnTemplateView firstColumnView;
    ColumnTemplateView secondColumnView;
    private int pageType = 5;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflates the layout resource fragment_page_recommend. The code only needs it to contain
        // a LinearLayout with id framelayout_container; otherwise the cast or the addView calls
        // fail.
        View view = inflater.inflate(R.layout.fragment_page_recommend, container,
                false);
        LinearLayout layoutContainer = (LinearLayout) view
                .findViewById(R.id.framelayout_container);

        firstColumnView = new ColumnTemplateView(getActivity());
        firstColumnView.init(getActivity(), pageCallback, 15, 6);
        layoutContainer.addView(firstColumnView);
        secondColumnView = new ColumnTemplateView(getActivity());
        secondColumnView.init(getActivity(), pageCallback, 16, 6);
        layoutContainer.addView(secondColumnView);
        return view;
    }

    @Override
    public void onNetworkUnavailable()
    {
    }

    /**
     * Both columns are refreshed for every change, whatever network name is passed.
     */
    @Override
    public void onNetworkChanged(String curNetwork)
    {
        firstColumnView.refresh();
        secondColumnView.refresh();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(getActivity(), networkReceiver);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Releases the receiver registered in onStart.
        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        networkReceiver = null;
    }
}
