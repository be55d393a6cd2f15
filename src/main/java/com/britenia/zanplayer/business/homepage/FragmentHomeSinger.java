/*
 * Shows one singer's page: a header with picture, name, follower count and share, support and
 * follow buttons, above a four-page ViewPager (songs, albums, videos, singer info) inside a
 * vertical ScrollView. onCreateView builds the song page at once and creates the other three
 * lazily through createTabView the first time their index is selected, placing them into
 * containers that are already registered with the pager. The pager's height is set by
 * updatePagerHeight from the selected page's reported content height, so the outer ScrollView
 * scrolls the whole page. The currentTab field, shared by the tab click handlers and the page
 * listeners, decides where the tab icons and underline settle. A SingerInfoRequest fills the
 * header and the info page asynchronously, and scrolling both fades the header background and
 * triggers paging on the album and video lists.
 */
package com.britenia.zanplayer.business.homepage;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evlario.android.R;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.homepage.singer.HomeDetailSingerAlbumListView;
import com.britenia.zanplayer.business.homepage.singer.HomeDetailSingerInfoView;
import com.britenia.zanplayer.business.homepage.singer.HomeDetailSingerSongListView;
import com.britenia.zanplayer.business.homepage.singer.HomeDetailSingerVideoListView;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.request.SingerInfoRequest;
import com.britenia.zanplayer.component.dbmanager.FavoriteSingerTable;
import com.britenia.zanplayer.config.AppConfig;
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.util.NativeShareUtil;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.TopTabView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FragmentHomeSinger extends Fragment {
    /**
     * Tab views in page order, so index i here is the tab for pager page i (0 songs, 1 albums, 2
     * videos, 3 info); filled in onCreateView and emptied in onDestroyView.
     */
    private List<TopTabView> tabViews = new ArrayList<>();
    /**
     * Replaced with the song list's tasks every time the song page reports a load.
     */
    private ArrayList<PlayerTask> playerTasks = new ArrayList<>();
    private ImageView tabUnderline = null;
    private String singerId;
    private String singerName;
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private HomeDetailSingerSongListView songListView;
    private HomeDetailSingerAlbumListView albumListView;
    private HomeDetailSingerVideoListView videoListView;
    private HomeDetailSingerInfoView singerInfoView;
    private int videoSource;
    private SingerInfoRequest singerInfoRequest;
    private ShowDataNode singerNode;
    private IFragmentPageCallback pageCallback = null;
    private FrameLayout albumContainer;
    private FrameLayout videoContainer;
    private FrameLayout singerInfoContainer;
    private LinearLayout baseLayout;
    private ScrollView scrollView;
    /**
     * Index of the tab last chosen by a click or by onPageSelected; it survives view recreation
     * and is clamped to 0..3 when the view is rebuilt.
     */
    private int currentTab;

    private TXImageView singerImage;
    private TextView singerNameView;
    private TextView followersView;
    private Button shareButton;
    private Button sustainButton;
    private Button unfavButton;
    private Button favButton;
    private LoginHelper loginHelper;
    private FavoriteSingerTable favoriteTable;

    private String shareUrl;
    private String shareName;
    private String singerImageUrl;

    /**
     * Builds a lazy page only when its index matches and it does not exist yet, so repeated
     * selections of the same tab are no-ops; index 0 is never handled here because the song list
     * is created eagerly.
     */
    private void createTabView(int index) {
        if (index == 1 && albumListView == null) {
            albumListView = new HomeDetailSingerAlbumListView(getActivity(), singerId, pageCallback, new OnFragmentHomeSingerBackListener() {
                @Override
                public void onContentChanged() {
                    // Only resizes when the album page is the one showing, since the pager height
                    // must follow the visible page.
                    if (viewPager != null && viewPager.getCurrentItem() == 1) {
                        updatePagerHeight(1);
                    }
                }
            });
            albumContainer.addView(albumListView);
        } else if (index == 2 && videoListView == null) {
            videoListView = new HomeDetailSingerVideoListView(getActivity(), singerId, videoSource, pageCallback);
            // Video content changes are routed through onVideoContentSizeChanged, which defers the
            // resize with a post.
            videoListView.setContentSizeChangedListener(() -> FragmentHomeSinger.this.onVideoContentSizeChanged());
            videoContainer.addView(videoListView);
        } else if (index == 3 && singerInfoView == null) {
            singerInfoView = new HomeDetailSingerInfoView(getActivity(), singerId);
            singerInfoView.setOnContentHeightChangedListener(h -> FragmentHomeSinger.this.onInfoContentHeightChanged(h));
            // The name and the fetched node may both already be known before this page exists, so
            // they are pushed in here; otherwise onSingerInfo fills the page later.
            if (singerName != null) {
                singerInfoView.setName(singerName);
            }
            if (singerNode != null) {
                singerInfoView.setData(singerNode);
            }
            singerInfoContainer.addView(singerInfoView);
        }
    }

    /**
     * Binds the header views; the share handler reads shareUrl and shareName, which stay null
     * until onSingerInfo runs, so tapping share before the info arrives does nothing.
     */
    private void initHeaderViews(View root) {
        ImageButton backButton = (ImageButton) root.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageCallback != null) {
                    pageCallback.goBack();
                }
            }
        });

        singerImage = (TXImageView) root.findViewById(R.id.tximage_album);
        singerNameView = (TextView) root.findViewById(R.id.textview_singername);
        followersView = (TextView) root.findViewById(R.id.textview_followers);
        shareButton = (Button) root.findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareUrl != null) {
                    NativeShareUtil.shareText(
                            getActivity(),
                            "分享音乐人 " + shareName + "，点击下方网址听听TA的歌吧 ♫ ♪\n" + shareUrl);
                }
            }
        });
    }

    private void refreshVideoPageHeight() {
        updatePagerHeight(2);
    }

    /**
     * Ignores changes while another page is showing; posting the resize lets the current layout
     * pass finish before the new height is read.
     */
    private void onVideoContentSizeChanged() {
        if (viewPager == null || viewPager.getCurrentItem() != 2) {
            return;
        }
        viewPager.post(() -> FragmentHomeSinger.this.refreshVideoPageHeight());
    }

    private void refreshInfoPageHeight() {
        updatePagerHeight(3);
    }

    /**
     * Unlike the video handler this checks currentTab rather than the pager's current item, and
     * the reported height itself is not used: updatePagerHeight reads contentHeight from the info
     * view again.
     */
    private void onInfoContentHeightChanged(int height) {
        if (viewPager == null || currentTab != 3) {
            return;
        }
        viewPager.post(() -> FragmentHomeSinger.this.refreshInfoPageHeight());
    }

    /**
     * Called by the song list when its request completes; the pager is resized first, then the
     * stored task list is replaced wholesale.
     */
    private void onSongListLoaded(ArrayList tasks) {
        if (viewPager != null && viewPager.getCurrentItem() == 0) {
            updatePagerHeight(0);
        }
        playerTasks.clear();
        playerTasks.addAll(tasks);
    }

    private void onSupportClick(View view) {
        ZanplayerApplication.getInstance().startSustainActivity("ar", singerNode.singerId, "♥赞赏支持" + singerNode.singerName + "♥", "");
    }

    /**
     * Login is checked first; without a session it only shows the login hint and notifies the page
     * callback. With a session it writes the follow to the favorite table, then swaps the buttons
     * so the follow button hides and the unfollow one shows.
     */
    private void onFollowClick(View view) {
        if (loginHelper == null || !loginHelper.hasBduss()) {
            CommonToast.show(getActivity(), "关注失败，请先登录");
            if (pageCallback != null) {
                pageCallback.onPageShown();
            }
        } else {
            if (favoriteTable != null && singerNode != null) {
                favoriteTable.addFavorite(singerNode, true);
                updateFavButtons(true);
                CommonToast.show(getActivity(), "关注成功");
            }
        }
    }

    /**
     * Triggers paging on the album or video page when the scroll position is within 96 dp of the
     * end of the scroll content. Example: with scrollY 2000, view height 1500, child height 3700
     * and 96 dp equal to 288 px, 3500 >= 3412, so the visible list loads more.
     */
    private void loadMoreIfAtBottom() {
        if (viewPager == null || scrollView == null) {
            return;
        }

        View scrollChild = scrollView.getChildAt(0);
        if (scrollChild == null) {
            return;
        }
        int bottomOffset = AppUtils.dpToPxFromContext(getActivity(), 96);
        boolean isBottom = scrollView.getScrollY() + scrollView.getHeight() >= scrollChild.getHeight() - bottomOffset;
        if (isBottom) {
            int currentItem = viewPager.getCurrentItem();
            // Songs and singer info pages never page, so only indices 1 and 2 are handled.
            if (currentItem == 1 && albumListView != null) {
                albumListView.loadMore();
                return;
            }

            if (currentItem == 2 && videoListView != null) {
                videoListView.loadMore();
            }
        }
    }

    /**
     * Clears every tab's icon so the caller can then light exactly one.
     */
    private void resetTabIcons() {
        for (int i = 0; i < tabViews.size(); ++i) {
            tabViews.get(i).setIconAlpha(0.0f);
        }
    }

    /**
     * favButton is the visible control when the singer is already followed (its click unfollows);
     * unfavButton shows when not followed (its click follows).
     */
    private void updateFavButtons(boolean isFav) {
        if (isFav) {
            favButton.setVisibility(View.VISIBLE);
            unfavButton.setVisibility(View.GONE);
        } else {
            favButton.setVisibility(View.GONE);
            unfavButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts from the visible window height, subtracts the status bar only when the visible frame
     * begins at the top edge, then subtracts 470 dp for the header; page contents may then replace
     * that default. Example: a 1920 px frame with top 0, a 63 px status bar and density 3 gives
     * 1920 - 63 - 1410 = 447 px.
     */
    private void updatePagerHeight(int position) {
        // Returns without resizing once the fragment is detached, since posted resizes may arrive
        // after that.
        if (getActivity() == null || getActivity().getWindow() == null) {
            return;
        }
        Rect r = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int pageHeight = r.height();
        if (r.top == 0) {
            pageHeight = r.height() - getStatusBarHeight();
        }
        pageHeight = pageHeight - AppUtils.dpToPxFromContext(getActivity(), 470);

        if (position == 0) {
            // the song list page is at least as tall as its list
            pageHeight = Math.max(pageHeight, songListView.listHeight + 180);
        } else if (position == 1 && albumListView != null) {
            // A zero content height means the album page has not reported yet, so the default
            // computed above is kept.
            if (albumListView.contentHeight > 0) {
                pageHeight = albumListView.contentHeight;
            }
        } else if (position == 2 && videoListView != null) {
            if (videoListView.listHeight > 0) {
                pageHeight = videoListView.listHeight;
            }
        } else if (position == 3) {
            // With no measured info content yet the page collapses to a 48 dp strip instead of
            // using the default height.
            if (singerInfoView.contentHeight > 0) {
                pageHeight = singerInfoView.contentHeight;
            } else {
                pageHeight = AppUtils.dpToPxFromContext(getActivity(), 48);
            }
        }

        // The pager's layout params are LinearLayout params, so the pager is expected to sit in a
        // LinearLayout in the inflated layout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
        lp.height = pageHeight;
        viewPager.setLayoutParams(lp);
    }

    /**
     * Returns false when the clipboard service is unavailable; nothing is copied in that case.
     */
    private boolean copyToClipboard(String title, String content) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(title, content);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clipData);
            return true;
        }
        return false;
    }

    /**
     * Each lazy page gets a full-width, wrap-height holder so the pager can host it before the
     * real page exists.
     */
    private FrameLayout createPageContainer() {
        FrameLayout container = new FrameLayout(getActivity());
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(llp);
        return container;
    }

    /**
     * Reads the status bar height by reflection from the platform's internal dimension resources;
     * any failure, and a zero result, falls back to 38 pixels.
     */
    public int getStatusBarHeight() {
        int result = 38;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            result = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
            result = 38;
        }
        return result != 0 ? result : 38;
    }

    public FragmentHomeSinger() {
    }

    /**
     * Keeps the given callback; onAttach may still replace it if the host context implements the
     * callback interface.
     */
    public FragmentHomeSinger(IFragmentPageCallback callback) {
        super();
        pageCallback = callback;
        favoriteTable = FavoriteSingerTable.getInstance(getActivity());
    }

    /**
     * A null id never matches, even if no singer has been set.
     */
    public boolean isCurrentSinger(String id) {
        if (id != null && id.equals(singerId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The id and name are set on the fields for immediate use and also written to the arguments
     * that onCreate reads back.
     */
    public void setSinger(String id, String name) {
        singerId = id;
        singerName = name;
        // Kept in the arguments, which the fragment manager restores after recreation.
        Bundle args = new Bundle();
        args.putString("singerId", id);
        args.putString("singerName", name);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host implementing the callback takes precedence over one passed to the constructor.
        if (context instanceof IFragmentPageCallback) {
            pageCallback = (IFragmentPageCallback) context;
        }

        // Favorite lookups need a context, so the table is fetched again here once one is
        // available.
        favoriteTable = FavoriteSingerTable.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the singer set by setSinger; without arguments the fields keep whatever was set
        // directly.
        if (getArguments() != null) {
            singerId = getArguments().getString("singerId");
            singerName = getArguments().getString("singerName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_singer, container, false);
        // The list is rebuilt below, so any entries left from a previous view are dropped first.
        tabViews.clear();

        if (root.findViewById(R.id.ll_base) != null) {
            // Pads the base layout by the status bar height so header content is not drawn under
            // the status bar.
            root.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        initHeaderViews(root);

        tabUnderline = (ImageView) root.findViewById(R.id.imageview_tabunderline);
        viewPager = (ViewPager) root.findViewById(R.id.view_container);

        songListView = new HomeDetailSingerSongListView(getActivity(), singerId);
        albumContainer = createPageContainer();
        videoContainer = createPageContainer();
        singerInfoContainer = createPageContainer();

        songListView.setRequestCallbackListener(tasks -> FragmentHomeSinger.this.onSongListLoaded(tasks));
        ArrayList<View> pages = new ArrayList<View>();
        pages.add(songListView);
        pages.add(albumContainer);
        pages.add(videoContainer);
        pages.add(singerInfoContainer);
        // A fixed four-view adapter: each position always maps to the same view instance, so
        // instantiateItem re-adds it and isViewFromObject compares by identity.
        pagerAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        };

        loginHelper = LoginHelper.getInstance(getActivity());

        // Keeps one page on each side attached, so neighbouring lazy pages are not removed while
        // swiping.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        // During a drag the icons cross-fade and the underline slides; on idle both snap to
        // currentTab; on selection the page is created and the pager resized.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                if (position >= 0 && position < tabViews.size()) {
                    // positionOffset is the fraction dragged toward the next page, so the current
                    // icon fades by that amount while the next one brightens.
                    if (positionOffset > 0) {
                        TopTabView tab1 = tabViews.get(position);
                        tab1.setIconAlpha(1 - positionOffset);

                        int position2 = position + 1;
                        if (position2 >= 0 && position2 <= tabViews.size() - 1) {
                            TopTabView tab2 = tabViews.get(position2);
                            tab2.setIconAlpha(positionOffset);
                        }
                    }

                    if (positionOffset > 0) {
                        final int indexWidth = tabViews.get(position).getMeasuredWidth();
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                        // Example: tab width 270 px, position 1, offset 0.5 and density 3 give
                        // leftMargin 270 × 1.5 + 30 = 435 and width 270 - 60 = 210.
                        lp.leftMargin = (int) (indexWidth * (position + positionOffset)) + AppUtils.dpToPxFromContext(getActivity(), 10);
                        lp.width = indexWidth - AppUtils.dpToPxFromContext(getActivity(), 20);
                        tabUnderline.setLayoutParams(lp);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When the pager settles, icons and the underline snap to currentTab, for all four
                // tabs.
                if (state == ViewPager.SCROLL_STATE_IDLE && currentTab >= 0 && currentTab <= 3) {
                    resetTabIcons();
                    tabViews.get(currentTab).setIconAlpha(1.0f);
                    // Re-selecting currentTab pulls the pager back if it settled elsewhere;
                    // onPageSelected has already set currentTab when a swipe changes page.
                    viewPager.setCurrentItem(currentTab, true);

                    final int indexWidth = tabViews.get(currentTab).getMeasuredWidth();
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                    lp.leftMargin = indexWidth * currentTab + AppUtils.dpToPxFromContext(getActivity(), 10);
                    lp.width = indexWidth - AppUtils.dpToPxFromContext(getActivity(), 20);
                    tabUnderline.setLayoutParams(lp);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Creation comes before resizing so updatePagerHeight can read the new page's
                // height.
                createTabView(position);
                updatePagerHeight(position);
                currentTab = position;
            }
        });

        TopTabView tabView1 = (TopTabView) root.findViewById(R.id.tab_songlist);
        TopTabView tabView2 = (TopTabView) root.findViewById(R.id.tab_albumlist);
        TopTabView tabView3 = (TopTabView) root.findViewById(R.id.tab_videolist);
        TopTabView tabView4 = (TopTabView) root.findViewById(R.id.tab_singerdetail);
        tabViews.add(tabView1);
        tabViews.add(tabView2);
        tabViews.add(tabView3);
        tabViews.add(tabView4);
        // Measured with unspecified specs because the tabs are not laid out yet; this width sizes
        // the underline until onResume recomputes it from the screen width.
        tabView1.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        final int indexWidth = tabView1.getMeasuredWidth();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
        lp.width = indexWidth - AppUtils.dpToPxFromContext(getActivity(), 20);
        tabUnderline.setLayoutParams(lp);

        tabView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabIcons();
                tabViews.get(0).setIconAlpha(1.0f);
                viewPager.setCurrentItem(0, true);
                currentTab = 0;
            }
        });
        tabView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabIcons();
                tabViews.get(1).setIconAlpha(1.0f);
                viewPager.setCurrentItem(1, true);
                currentTab = 1;
            }
        });
        tabView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabIcons();
                tabViews.get(2).setIconAlpha(1.0f);
                viewPager.setCurrentItem(2, true);
                currentTab = 2;
            }
        });
        tabView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabIcons();
                tabViews.get(3).setIconAlpha(1.0f);
                viewPager.setCurrentItem(3, true);
                currentTab = 3;
            }
        });

        // Clamps a currentTab kept from an earlier view into 0..3 and shows it without animation;
        // createTabView is called directly because setCurrentItem does not notify the listener for
        // the page already current.
        int pos = Math.max(0, Math.min(currentTab, tabViews.size() - 1));
        currentTab = pos;
        viewPager.setCurrentItem(pos, false);
        createTabView(pos);
        resetTabIcons();
        tabViews.get(pos).setIconAlpha(1.0f);

        singerInfoRequest = new SingerInfoRequest(getActivity());
        // The callback fills the header, the info page if it already exists, and the share data; a
        // null node leaves everything unchanged.
        singerInfoRequest.setCallback(new SingerInfoRequest.RequestCallbackListener() {
            @Override
            public void onSingerInfo(ShowDataNode node) {
                singerNode = node;
                if (singerNode != null) {
                    singerImage.loadImageWithOptions(
                            singerNode.singerImageUrl,
                            ImageView.ScaleType.CENTER_CROP,
                            R.drawable.pic_round_bkd_default ,
                            true);
                    singerNameView.setText(singerNode.singerName);
                    // The support button only ever becomes visible here; it is never hidden again
                    // by this code.
                    if (singerNode.sustainEnabled) {
                        sustainButton.setVisibility(View.VISIBLE);
                    }
                    String followersText = singerNode.followerCount + " 人关注";
                    followersView.setText(followersText);
                    if (singerInfoView != null) {
                        singerInfoView.setData(singerNode);
                    }
                    // The share link is the singer's path on the app host, prefixed with https.
                    shareUrl = "https://" + Urls.zanmsHost + "/ar" + singerNode.singerId;
                    shareName = singerNode.singerName;
                    singerImageUrl = singerNode.singerImageUrl;
                }
            }
        });
        singerInfoRequest.requestSingerInfo(singerId);

        sustainButton = (Button) root.findViewById(R.id.button_sustain);
        sustainButton.setOnClickListener(v -> FragmentHomeSinger.this.onSupportClick(v));

        unfavButton = (Button) root.findViewById(R.id.button_unfav);
        unfavButton.setOnClickListener(v -> FragmentHomeSinger.this.onFollowClick(v));

        favButton = (Button) root.findViewById(R.id.button_fav);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginHelper == null || !loginHelper.hasBduss()) {
                    CommonToast.show(getActivity(), "取消关注失败，请先登录");
                    if (pageCallback != null) {
                        pageCallback.onPageShown();
                    }
                } else {
                    if (favoriteTable != null && singerNode != null) {
                        favoriteTable.removeFavorite(singerNode, true);
                        updateFavButtons(false);
                        CommonToast.show(getActivity(), "取消关注成功");
                    }
                }
            }
        });

        // Initial button state comes from whether the favorite table already holds this singer.
        if (favoriteTable != null) {
            updateFavButtons(favoriteTable.getFavorite(singerId) != null);
        }

        scrollView = (ScrollView) root.findViewById(R.id.sv_list);
        baseLayout = (LinearLayout) root.findViewById(R.id.ll_base);
        scrollView.setOnScrollChangeListener(new ScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Opacity rises linearly once the previous scroll position passes
                // AppConfig.maxItems and is clamped to 0..1 below.
                float opacity = (oldScrollY > AppConfig.maxItems) ? ((oldScrollY - AppConfig.maxItems) * AppConfig.scaleFactor / (AppConfig.maxItems * DeviceUtils.density)) : 0;
                if (opacity > 1) {
                    opacity = 1;
                } else if (opacity < 0) {
                    opacity = 0;
                }
                // The opacity becomes a two-digit hex alpha prefixed to a fixed RGB color.
                // Example: opacity 0.5 gives (int) 127.5 = 127, hex "7f", color "#7f5F5B8B";
                // opacity 0.02 gives 5, hex "5", padded to "05".
                String color = Integer.toHexString((int) (opacity * 255));
                color = color.length() == 1 ? "0" + color : color;
                color = "#" + color + "5F5B8B";
                baseLayout.setBackgroundColor(Color.parseColor(color));

                loadMoreIfAtBottom();
            }

        });

        return root;
    }

    /**
     * Drops the lazy pages and their containers so the next onCreateView creates them again;
     * currentTab is kept.
     */
    @Override
    public void onDestroyView() {
        albumListView = null;
        videoListView = null;
        singerInfoView = null;
        albumContainer = null;
        videoContainer = null;
        singerInfoContainer = null;

        tabViews.clear();
        super.onDestroyView();
    }

    /**
     * Recomputes the underline from a quarter of the screen width rather than a measured tab.
     * Example: 1080 px wide at density 3 gives 270 px per tab, width 210 and, on tab 2, leftMargin
     * 570.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        WindowManager windowManager = getActivity().getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        final int indexWidth = displayMetrics.widthPixels / 4;
        FrameLayout.LayoutParams newLp = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
        newLp.width = indexWidth - AppUtils.dpToPxFromContext(getActivity(), 20);
        newLp.leftMargin = indexWidth * currentTab + AppUtils.dpToPxFromContext(getActivity(), 10);
        tabUnderline.setLayoutParams(newLp);
    }

    /**
     * Callback that the album page calls when its content changes, so the fragment can resize the
     * pager while that page is showing.
     */
    public static interface OnFragmentHomeSingerBackListener {
        public void onContentChanged();
    };
}
