/*
 * Shows three ColumnTemplateView columns in one LinearLayout and refreshes them on network changes
 * while the fragment is between onStart and onStop. onCreateView creates and adds the columns.
 * onStart registers a NetworkStatusReceiver that calls back into this fragment, and onStop
 * unregisters it. The column fields are set in onCreateView, which runs before onStart, so the
 * refresh calls have views to act on. Unlike the field names suggest, the column in
 * thirdColumnView is shown at the top.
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

public class FragmentPageSong extends BaseFragment implements NetworkStatusReceiver.INetworkChanged
{
    private NetworkStatusReceiver networkReceiver = null;
    ColumnTemplateView firstColumnView;
    ColumnTemplateView secondColumnView;
    ColumnTemplateView thirdColumnView;
    private int pageType = 3;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_page_song, container,
                false);
        LinearLayout linearlayoutContainer = (LinearLayout) view.findViewById(R.id.framelayout_container);

        // This column is added before the other two, so the screen order is the 8, 6, 7 columns
        // rather than the field order. onNetworkChanged refreshes by field, so it is not affected
        // by this order.
        thirdColumnView = new ColumnTemplateView(getActivity());
        thirdColumnView.init(getActivity(), pageCallback, 8, 2);
        linearlayoutContainer.addView(thirdColumnView);

        firstColumnView = new ColumnTemplateView(getActivity());
        firstColumnView.init(getActivity(), pageCallback, 6, 2);
        firstColumnView.setChangeDate(true);
        linearlayoutContainer.addView(firstColumnView);
        secondColumnView = new ColumnTemplateView(getActivity());
        secondColumnView.init(getActivity(), pageCallback, 7, 2);
        linearlayoutContainer.addView(secondColumnView);

        return view;
    }

    @Override
    public void onNetworkUnavailable()
    {
    }

    /**
     * Every column is refreshed on any network change; curNetwork is ignored.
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
        // Recreated on each start so the field always names the instance that onStop has to
        // unregister.
        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(getActivity(), networkReceiver);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Pairs with the registration in onStart. Nulling the field lets onStart create a fresh
        // receiver.
        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        networkReceiver = null;
    }
}
