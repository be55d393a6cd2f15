/*
 * Hosts five sub-pages (albums, singer, song, video, box) in a ViewPager and keeps a row of five
 * TopTabView tabs and an underline image in step with it. Tab clicks and pager callbacks share
 * currentPageIndex. A click sets it and scrolls the pager, and onPageSelected sets it during
 * swipes. When scrolling goes idle, the tab at that index is highlighted and the underline is
 * snapped under it. While the pager moves, the two neighbouring tab icons cross-fade and the
 * underline slides with the offset. The sub-pages live in the child fragment manager and are
 * reused after a restore only when all five are found.
 */
package com.britenia.zanplayer.business.mainpage.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evlario.android.R;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.mainpage.FragmentPageAlbums;
import com.britenia.zanplayer.business.mainpage.FragmentPageBox;
import com.britenia.zanplayer.business.mainpage.FragmentPageSinger;
import com.britenia.zanplayer.business.mainpage.FragmentPageSong;
import com.britenia.zanplayer.business.mainpage.FragmentPageVideo;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.log.LogUtil;
import com.britenia.zanplayer.widget.TopTabView;

import java.util.ArrayList;
import java.util.List;

public class FragmentPageLibrary extends BaseFragment implements NetworkStatusReceiver.INetworkChanged
{
    private NetworkStatusReceiver networkReceiver;

    private FragmentManager fragmentManager = null;
    private FragmentPageAlbums albumsPage = null;
    private FragmentPagerAdapter pagerAdapter;
    private FragmentPageSong songPage = null;
    private FragmentPageSinger singerPage = null;
    private FragmentPageVideo videoPage = null;
    private ViewPager viewPager;
    private FragmentPageBox boxPage = null;

    /**
     * List index equals pager position. initTabs fills it in the order albums, singer, song,
     * video, box, which matches getItem.
     */
    private List<TopTabView> tabViews = new ArrayList<TopTabView>();
    private boolean suppressPageCallback = false;       //标志，为true时忽略页面滑动的回调
    private ImageView tabUnderline = null;
    private int currentPageIndex;       //每次手滑的时候，记录页面停止的位置

    /**
     * 初始化tab以及点击事件
     */
    private void initTabs(View view)
    {
        final TopTabView albumsTab = (TopTabView) view.findViewById(R.id.tab_albums);
        TopTabView singerTab = (TopTabView) view.findViewById(R.id.tab_singer);
        TopTabView songTab = (TopTabView) view.findViewById(R.id.tab_song);
        TopTabView videoTab = (TopTabView) view.findViewById(R.id.tab_video);
        TopTabView boxTab = (TopTabView) view.findViewById(R.id.tab_box);
        // Cleared because onCreateView, and so this method, runs again whenever the view is
        // recreated. Without it the list would grow past five and positions would stop matching
        // the pages.
        tabViews.clear();
        tabViews.add(albumsTab);
        tabViews.add(singerTab);
        tabViews.add(songTab);
        tabViews.add(videoTab);
        tabViews.add(boxTab);


        // Every tab listener follows the same steps: dim all icons, light its own, smooth-scroll
        // the pager and record the index. The idle handler then settles on that same page.
        albumsTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetTabIcons();         //先全部置0
                tabViews.get(0).setIconAlpha(1.0f);      //再把点击的tab置为选中
                viewPager.setCurrentItem(0, true);
                currentPageIndex= 0;
            }
        });

        singerTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetTabIcons();
                tabViews.get(1).setIconAlpha(1.0f);
                viewPager.setCurrentItem(1, true);
                currentPageIndex= 1;
            }
        });

        songTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetTabIcons();
                tabViews.get(2).setIconAlpha(1.0f);
                viewPager.setCurrentItem(2, true);
                currentPageIndex= 2;
            }
        });

        videoTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetTabIcons();
                tabViews.get(3).setIconAlpha(1.0f);
                viewPager.setCurrentItem(3, true);
                currentPageIndex= 3;
            }
        });

        boxTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetTabIcons();
                tabViews.get(4).setIconAlpha(1.0f);
                viewPager.setCurrentItem(4, true);
                currentPageIndex= 4;
            }
        });

        // Runs after the adapter is attached in onCreateView, so position 0 exists. The first icon
        // is lit here directly rather than left to the pager callbacks.
        viewPager.setCurrentItem(0, true);       //初始化viewPager的起始位置
        albumsTab.setIconAlpha(1.0f);     //默认选中第一个

        //等布局完成之后，再根据第一个tab的宽度调整tabUnderline的左边距和宽度
        albumsTab.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Measured width is zero before layout, which is why this runs in a posted
                // Runnable. Example: a 120 px tab where 15 dp converts to 30 px gives leftMargin
                // 30 and width 120 - 60 = 60, leaving 15 dp of inset on each side.
                int first_tab_width = albumsTab.getMeasuredWidth();
                FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                mlp.leftMargin = AppUtils.dpToPxFromContext(getActivity(), 15.0f);
                mlp.width = first_tab_width - AppUtils.dpToPxFromContext(getActivity(), 30.0f);
                tabUnderline.setLayoutParams(mlp);
            }
        });


    }

    /**
     * Makes every icon fully transparent; callers then raise the single tab that should show.
     */
    private void resetTabIcons()
    {
        for (int i = 0; i < tabViews.size(); i++)
        {
            tabViews.get(i).setIconAlpha(0.0f);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_page_library, container,
                false);
        viewPager = (ViewPager) view.findViewById(R.id.fragment_container);

        // The child manager ties the sub-pages to this fragment, so after a restore their
        // instances are found here rather than in the activity's manager.
        fragmentManager = getChildFragmentManager();
        // Reset on each view creation, so only fragments found in the manager below or newly
        // created are used.
        albumsPage = null;
        songPage = null;
        singerPage = null;
        videoPage = null;
        boxPage = null;

        tabUnderline = (ImageView) view.findViewById(R.id.imageview_tabunderline);

        if (savedInstanceState != null)     //当APP重新启动，重新加载activity的时候，需要重新提取加载在这些fragment对象
        {
            LogUtil.log("when resuming application, fragment manager already has this fragment's instance, get instance from manager");
            List<Fragment> fragments = fragmentManager.getFragments();
            // Matches by class. If several instances of one class are present, the last one in the
            // list is kept.
            for (Fragment iter: fragments)
            {
                if (iter instanceof FragmentPageAlbums)
                {
                    albumsPage = (FragmentPageAlbums) iter;
                    LogUtil.info("get FragmentPageAlbums instance");
                }
                else if (iter instanceof FragmentPageSong)
                {
                    songPage =(FragmentPageSong) iter;
                    LogUtil.info("get FragmentPageSong instance");
                }
                else if (iter instanceof FragmentPageSinger)
                {
                    singerPage = (FragmentPageSinger) iter;
                    LogUtil.info("get FragmentPageSinger instance");
                }
                else if (iter instanceof FragmentPageVideo)
                {
                    videoPage= (FragmentPageVideo) iter;
                    LogUtil.info("get FragmentPageRadio instance");
                }
                else if (iter instanceof FragmentPageBox)
                {
                    boxPage= (FragmentPageBox) iter;
                    LogUtil.info("get FragmentPageSong instance");
                }
            }
        }

        // After a restore with all five found, getItem returns the restored instances instead of
        // new ones.
        if(albumsPage == null || boxPage == null || singerPage == null || songPage == null || videoPage== null)       //有一个为空（例如首次启动）就全部重新创建
        {

            albumsPage = new FragmentPageAlbums();
            singerPage = new FragmentPageSinger();
            songPage = new FragmentPageSong();
            videoPage = new FragmentPageVideo();
            boxPage = new FragmentPageBox();
        }
        (pagerAdapter = new FragmentPagerAdapter(fragmentManager)
        {
            @Override
            public int getCount()
            {
                return 5;               //页面数量
            }

            @Override
            public Fragment getItem(int position)
            {
                // Positions follow the same order as tabViews. A position outside 0 to 4 returns
                // null, but getCount keeps the pager from asking for one.
                switch (position)
                {
                    case 0:
                        return albumsPage;
                    case 1:
                        return singerPage;
                    case 2:
                        return songPage;
                    case 3:
                        return  videoPage;
                    case 4:
                        return boxPage;
                }
                return null;
            }
        }).notifyDataSetChanged();

        // With five pages, two on each side of the middle page keeps all five in memory at once.
        viewPager.setOffscreenPageLimit(2);      //左右各预加载2页
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels)
            {
                if (suppressPageCallback) return;

                if (position >= 0 && position < tabViews.size() && positionOffset > 0
                        && positionOffset < 1)        //防止快速滑动时越界
                {
                    // Example: at position 1 with offset 0.25, the singer icon gets alpha 0.75 and
                    // the song icon 0.25, so the pair sums to 1 throughout the swipe.
                    TopTabView left = tabViews.get(position);     //当前滑动的左边的Tab
                    left.setIconAlpha(1.0f - positionOffset);            //左边的tab淡出

                    //tabViews在左右滑动的时候可能会越界，所以做一次判断
                    TopTabView right;
                    // This check excludes the last tab, which has no right neighbour.
                    if (position + 1 >= 0 && position + 1 <= tabViews.size() - 1)
                    {
                        right = tabViews.get(position + 1);   //当前滑动的右边的Tab
                        right.setIconAlpha(positionOffset);
                    }

                    //取tab的宽度
                    int tabWidth = left.getMeasuredWidth();
                    //下划线的左间距随页面的滚动而改变，这里计算需要滚动的距离
                    int leftMargin = (int) (tabWidth * (position + positionOffset));
                    // Uses the left tab's width for every step, so it assumes tabs of equal width.
                    // Example: tabWidth 200, position 1, offset 0.5 gives leftMargin 300 before
                    // the 15 dp inset is added.
                    FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                    mlp.leftMargin = leftMargin + AppUtils.dpToPxFromContext(getActivity(), 15.0f);       //需要加上初始化时设置的偏移量
                    mlp.width = tabWidth - AppUtils.dpToPxFromContext(getActivity(), 30.0f);
                    tabUnderline.setLayoutParams(mlp);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)  //滑动停止时，把最终停下的页面对应的tab显示出来
            {
                // Only the idle state is handled, so the final highlight and underline are applied
                // once the page settles. It uses the index set by a tab click or by
                // onPageSelected.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                {
                    if (currentPageIndex >= 0 && currentPageIndex <= 5)
                    {
                        resetTabIcons();
                        tabViews.get(currentPageIndex).setIconAlpha(1.0f);      //切换到正确的tab
                        viewPager.setCurrentItem(currentPageIndex, true);
                        int tabWidth = tabViews.get(currentPageIndex).getMeasuredWidth();
                        FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                        // Example: page 3 with 200 px tabs, where 15 dp converts to 30 px, gives
                        // leftMargin 600 + 30 = 630 and width 200 - 60 = 140.
                        mlp.leftMargin = currentPageIndex * tabWidth + AppUtils.dpToPxFromContext(getActivity(), 15.0f);    //需要加上初始化时设置的偏移量
                        mlp.width = tabWidth - AppUtils.dpToPxFromContext(getActivity(), 30.0f);

                        tabUnderline.setLayoutParams(mlp);
                    }
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                // Fires when the pager commits to a page during a swipe, before scrolling settles,
                // so the idle handler works from the page being settled on.
                currentPageIndex = position;
            }
        });


        initTabs(view);
        return view;
    }

    /**
     * Each sub-page registers its own receiver, so network changes reach their columns without
     * going through this page.
     */
    @Override
    public void onNetworkUnavailable()
    {
    }

    @Override
    public void onNetworkChanged(String curNetwork)
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The receiver is kept so onStop can unregister this same instance. The network callbacks
        // on this page are empty.
        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(getActivity(), networkReceiver);

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unregisters the instance created in onStart. Nulling it means the next onStart builds a
        // new receiver.
        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        networkReceiver = null;

    }


}
