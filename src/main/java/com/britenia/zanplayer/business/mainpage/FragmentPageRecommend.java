/*
 * Builds the recommend page: a BannerView filled from a Retrofit and RxJava request, then a row of
 * category buttons, then six ColumnTemplateView sections, all stacked in one LinearLayout in that
 * order. Taps on banners, category buttons and column items are passed to pageCallback as a
 * numeric category with a ShowDataNode or a query string. The exception is web banners, which open
 * H5WebActivity. The banner subscription lives from onCreateView to onDestroyView. The network
 * receiver lives from onStart to onStop and refreshes every column when the network changes.
 */
package com.britenia.zanplayer.business.mainpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evlario.android.R;
import com.britenia.zanplayer.api.ZanApi;
import com.britenia.zanplayer.api.model.BannerItemModel;
import com.britenia.zanplayer.api.model.BannerListModel;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.BannerView;
import com.britenia.zanplayer.business.column.ColumnTemplateView;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.search.H5WebActivity;
import com.britenia.zanplayer.http.ZanRetrofit;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.britenia.zanplayer.utils.log.LogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentPageRecommend extends BaseFragment implements NetworkStatusReceiver.INetworkChanged, View.OnClickListener {

    private int pageIndex = 1;

    ColumnTemplateView firstColumnView;
    ColumnTemplateView secondColumnView;
    ColumnTemplateView thirdColumnView;
    ColumnTemplateView fourthColumnView;
    ColumnTemplateView fifthColumnView;
    ColumnTemplateView sixthColumnView;
    private NetworkStatusReceiver networkReceiver;


    private BannerView bannerView;
    /**
     * Held so onDestroyView can cancel a banner request that is still running once the view is
     * gone.
     */
    private Disposable bannerDisposable;
    /**
     * Banner type codes compared in setupBanner's click handler; any other type value shows an
     * upgrade toast.
     */
    private final int bannerTypeWeb = 2201;
    private final int bannerTypeAlbum = 2202;
    private final int bannerTypeSinger = 2203;
    private final int bannerTypePlaylist = 2204;
    private final int bannerTypeVideo = 2205;


    private void loadBannerList() {
        LogUtil.log("getBannerListData...");

        ZanApi service = ZanRetrofit.createService(ZanApi.class);
        // getBanner runs on the IO scheduler and both consumers run on the main thread, so they
        // can update bannerView directly.
        bannerDisposable = service.getBanner().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<BannerListModel>() {//observeOn 指定下面Cunsumer 的线程
            @Override
            public void accept(BannerListModel bannerListModel) throws Exception {
                bannerView.setImages(bannerListModel.getItems());

            }
        }, new Consumer<Throwable>() {//能够捕获到异常
            @Override
            public void accept(Throwable throwable) throws Exception {
                // An error only turns off the banner's loading state; this method schedules no
                // retry.
                LogUtil.log("exception..." + throwable.toString());
                bannerView.setLoading(false);
            }

        });
    }

    /**
     * Inflates the category row without attaching it, then adds it full-width with wrap-content
     * height. All five tap targets are handled by this fragment's onClick.
     */
    private void addCategoryButtons(LayoutInflater inflater, ViewGroup container, LinearLayout layoutContainer) {
        View spiritualView = inflater.inflate(R.layout.recommend_category, container, false);
        LinearLayout.LayoutParams spiritualParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutContainer.addView(spiritualView, spiritualParams);
        spiritualView.findViewById(R.id.ll_singer).setOnClickListener(this);
        spiritualView.findViewById(R.id.ll_album).setOnClickListener(this);
        spiritualView.findViewById(R.id.ll_ll_video).setOnClickListener(this);
        spiritualView.findViewById(R.id.ll_spiratual).setOnClickListener(this);
        spiritualView.findViewById(R.id.ll_box).setOnClickListener(this);
    }

    /**
     * Must run after bannerView is created, since it sets the click listener and starts the load
     * whose result is written to it.
     */
    public void setupBanner() {
        bannerView.setOnBannerItemClickListener(new BannerView.OnBannerItemClickListener() {
            @Override
            public void onBannerItemClick(BannerItemModel item) {
                // Ignores the click when getActivity() returns null or the item is missing.
                if (getActivity()== null || item == null)
                    return;
                final ShowDataNode node = new ShowDataNode();

                // The item's link is used as a web URL for web banners and as an id for singer,
                // playlist and album banners. For example, type 2203 with link "7" sends singer id
                // "7" under category 3.
                int type = item.getType();
                if (type == bannerTypeWeb) {
                    H5WebActivity.start(getActivity(), item.getLink(), item.getName(), item.getPicUrl());
                } else if (type == bannerTypeSinger) {
                    node.singerId = item.getLink();
                    node.singerName = item.getName();
                    pageCallback.onDataItemClick(3, node);
                } else if (type == bannerTypePlaylist) {
                    node.boxId = item.getLink();
                    node.boxName = item.getName();
                    pageCallback.onDataItemClick(4, node);
                } else if (type == bannerTypeAlbum) {
                    node.albumId = item.getLink();
                    node.albumName = item.getName();
                    pageCallback.onDataItemClick(1, node);
                } else if (type == bannerTypeVideo) {
                    // Video banners pass no node; only onEmptyData is called.
                    pageCallback.onEmptyData();
                } else {
                    Toast.makeText(getActivity(), "你的App版本不能识别此消息类型:" + type + "，请尽快升级App。", Toast.LENGTH_LONG).show();
                }
            }

        });

        loadBannerList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_recommend, container
                , false);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.framelayout_container);

        // ######################### BannerView
        bannerView = new BannerView(getActivity());
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(bannerView, bannerParams);
        // Called right after the banner is added, so the request starts while the rest of the page
        // is still being built.
        setupBanner();

        addCategoryButtons(inflater, container, layout);


        // Sections appear below the category row in the order they are added; each pairs the
        // shared pageCallback with its own two init arguments.
        firstColumnView = new ColumnTemplateView(getActivity());
        firstColumnView.init(getActivity(), pageCallback, 20, 4);
        layout.addView(firstColumnView);

        secondColumnView = new ColumnTemplateView(getActivity());
        secondColumnView.init(getActivity(), pageCallback, 1, 1);
        layout.addView(secondColumnView);

        thirdColumnView = new ColumnTemplateView(getActivity());
        thirdColumnView.init(getActivity(), pageCallback, 6, 2);
        layout.addView(thirdColumnView);

        fourthColumnView = new ColumnTemplateView(getActivity());
        fourthColumnView.init(getActivity(), pageCallback, 3, 1);
        layout.addView(fourthColumnView);

        fifthColumnView = new ColumnTemplateView(getActivity());
        fifthColumnView.init(getActivity(), pageCallback, 15, 6);
        layout.addView(fifthColumnView);

        sixthColumnView = new ColumnTemplateView(getActivity());
        sixthColumnView.init(getActivity(), pageCallback, 10, 3);
        layout.addView(sixthColumnView);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Disposing stops the consumers from running against a banner whose view has been
        // destroyed. Nulling the field makes a repeated call harmless.
        if (bannerDisposable != null) {
            bannerDisposable.dispose();
            bannerDisposable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onNetworkUnavailable() {
    }

    @Override
    public void onNetworkChanged(String curNetwork) {
        // Reloads all six columns in layout order. The banner is not reloaded on a network change.
        firstColumnView.refresh();
        secondColumnView.refresh();
        thirdColumnView.refresh();
        fourthColumnView.refresh();
        fifthColumnView.refresh();
        sixthColumnView.refresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_box:
                final ShowDataNode node = new ShowDataNode();
                // The box button opens box id "0", titled with the current month and day formatted
                // with the pattern MM月dd日 in the default locale, giving a two-digit month and day.
                SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String str = formatter.format(curDate);
                node.boxId = "0";
                node.boxName = str;
                pageCallback.onDataItemClick(4, node);
                break;
            case R.id.ll_singer:
                // Category buttons call onTitleUpdated with a category number and a query string.
                // Singer and album pass an empty string, while the spiritual and video buttons
                // pass fixed filter strings.
                pageCallback.onTitleUpdated(3, "");
                break;
            case R.id.ll_album:
                pageCallback.onTitleUpdated(1, "");
                break;
            case R.id.ll_spiratual:
                pageCallback.onTitleUpdated(1, "type=0&lang=0&genre=409&initial=0&sort=0");
                break;
            case R.id.ll_ll_video:
                pageCallback.onTitleUpdated(4, "isshow=1");
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // 注册网络监听广播
        networkReceiver = new NetworkStatusReceiver(this);
        // Registered here and unregistered in onStop, so column refreshes only happen while the
        // page is started.
        NetworkStatusReceiver.register(getActivity(), networkReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // 删除网络监听广播
        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        // Dropped so the next onStart creates a new receiver.
        networkReceiver = null;
    }

}
