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

/**
 * Shows three ColumnTemplateView columns stacked in one LinearLayout, and reloads all of them when
 * the network changes.
 */
public class FragmentPageSinger extends BaseFragment implements NetworkStatusReceiver.INetworkChanged
{
    private NetworkStatusReceiver networkReceiver = null;
    ColumnTemplateView firstColumnView;
    ColumnTemplateView secondColumnView;
    ColumnTemplateView thirdColumnView;
    private int pageType = 4;

    @Override
    public void W0(Bundle savedInstanceState)
    {
        super.W0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_page_singer, container,
                false);
        LinearLayout linearlayoutContainer = (LinearLayout) view
                .findViewById(R.id.framelayout_container);

        // Columns appear in the order they are added. Only the first one gets setChangeDate(true),
        // and all three share pageCallback and the second setup argument 3.
        firstColumnView = new ColumnTemplateView(t());
        firstColumnView.setup(t(), pageCallback, 10, 3);
        firstColumnView.setChangeDate(true);
        linearlayoutContainer.addView(firstColumnView);
        secondColumnView = new ColumnTemplateView(t());
        secondColumnView.setup(t(), pageCallback, 11, 3);
        linearlayoutContainer.addView(secondColumnView);
        thirdColumnView = new ColumnTemplateView(t());
        thirdColumnView.setup(t(), pageCallback, 12, 3);
        linearlayoutContainer.addView(thirdColumnView);

        return view;
    }

    @Override
    public void onNetworkUnavailable()
    {
    }

    @Override
    public void onNetworkChanged(String curNetwork)
    {
        // Expects onCreateView to have run, because the column fields stay null until then.
        firstColumnView.reload();
        secondColumnView.reload();
        thirdColumnView.reload();
    }

    @Override
    public void t1()
    {
        super.t1();
        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(t(), networkReceiver);
    }

    @Override
    public void u1()
    {
        super.u1();
        // Unregisters the receiver built in t1, then drops it so the next t1 builds a new one.
        NetworkStatusReceiver.unregister(t(), networkReceiver);
        networkReceiver = null;
    }
}
