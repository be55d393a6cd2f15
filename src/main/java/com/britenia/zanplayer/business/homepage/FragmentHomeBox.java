/*
 * Shows one song box as a page with a header, two pager tabs (song list and box info), play-all,
 * share and favourite buttons, and paged song loading. onCreateView builds the views and calls
 * loadBoxList at offset 0. Scrolling the ScrollView calls checkLoadMore, which requests the next
 * page from nextOffset and appends it to playerTasks. Each response refreshes the list, its footer
 * and the pager height, and the first page also fills the header through showBoxData. The loading,
 * hasMore and nextOffset fields are shared by every page request, and boxId must come from
 * setBoxInfo or the arguments before the view is created.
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
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.homepage.album.HomeDetailAlbumSongListView;
import com.britenia.zanplayer.business.homepage.box.HomeDetailBoxInfoView;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.request.BoxListRequest;
import com.britenia.zanplayer.component.dbmanager.FavoriteBoxTable;
import com.britenia.zanplayer.config.AppConfig;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.util.NativeShareUtil;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.TopTabView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FragmentHomeBox extends Fragment {
    private IFragmentPageCallback pageCallback = null;
    private BoxListRequest pageRequest = null;

    /**
     * Songs asked for per page request; passed to requestAlbum together with the offset.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Offset for the next append request, copied from nextOff of the last successful response.
     */
    private int nextOffset = 0;
    /**
     * True while a page request is outstanding, so loadBoxList starts no second one; after a cache
     * hit it stays true until the network answer arrives.
     */
    private boolean loading = false;
    /**
     * Copied from the response's more flag; once false, append requests are dropped and Play All
     * plays the already loaded list.
     */
    private boolean hasMore = true;
    /**
     * Set only when an appended page brought at least one song, and cleared by a fresh load; the
     * end footer needs it together with !hasMore.
     */
    private boolean reachedEnd = false;
    private boolean fetchingAll = false; // 播放全部时正在拉取完整列表
    private BoxListRequest fullListRequest = null;

    private LinearLayout baseLayout;
    private ScrollView scrollView;
    private List<TopTabView> tabViews = new ArrayList<>();

    /**
     * Every song loaded so far, in page order; given to songListView and to playTasks.
     */
    private ArrayList<PlayerTask> playerTasks = new ArrayList<>();

    private ImageView tabUnderline = null;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    private HomeDetailAlbumSongListView songListView ;
    private HomeDetailBoxInfoView boxInfoView;
    /**
     * Selected pager page, 0 for the song list and 1 for box info; also fixes where the tab
     * underline sits.
     */
    private int currentTab;
    
    private LoginHelper loginHelper;

    private TextView favsView;    // 收藏数（头部）
    private TextView songsView;   // 歌曲数（头部，格式: (N首)）

    // 歌单详情页控件
    private TXImageView albumImage;
    private TXImageView singerImage;
    private TextView singerNameView;
    private TextView hitsView;
    private Button unfavButton;
    private Button favButton;
    private Button playButton;
    private Button shareButton;

    /**
     * Node from the last first-page load; the favourite buttons add or remove this node.
     */
    private ShowDataNode boxNode;
    private String boxId;
    private String boxName;
    private String shareUrl;
    private String albumTitle;
    private String coverUrl;
    private FavoriteBoxTable favoriteTable;

    /** 触底加载更多 */
    final void checkLoadMore() {
        // Only the song list page pages in more songs, and nothing happens before onCreateView has
        // set the views.
        if (viewPager == null || scrollView == null || viewPager.getCurrentItem() != 0) {
            return;
        }
        View child = scrollView.getChildAt(0);
        if (child == null) {
            return;
        }
        // Example: at density 3 the 96 dp margin is 288 px, so with a 3000 px child and an 1800 px
        // viewport loading starts once scrollY reaches 912.
        int threshold = AppUtils.dpToPxFromContext(getActivity(), 96.0f);
        if (scrollView.getScrollY() + scrollView.getHeight() >= child.getHeight() - threshold) {
            // loadBoxList drops the call while a request runs or when no pages remain, so a burst
            // of scroll events starts at most one request.
            loadBoxList(nextOffset, true);
        }
    }

    /**
     * The form the system uses when it recreates the page: onAttach then sets pageCallback and
     * favoriteTable, and onCreate reads the box back from the arguments.
     */
    public FragmentHomeBox() {
    }

    /**
     * The callback is cast to MainActivity to get the favourite table; onAttach may later replace
     * both values.
     */
    public FragmentHomeBox(IFragmentPageCallback callback) {
        pageCallback = callback;
        favoriteTable = FavoriteBoxTable.getInstance((MainActivity)callback);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves the callback from the constructor in
        // place.
        if (context instanceof IFragmentPageCallback) {
            pageCallback = (IFragmentPageCallback) context;
        }

        favoriteTable = FavoriteBoxTable.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from setBoxInfo; without them boxId and boxName keep whatever was set
        // directly.
        if (getArguments() != null) {
            boxId = getArguments().getString("boxId");
            boxName = getArguments().getString("boxName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_box, container, false);        /* 顶部留出状态栏高度 */
        if (view.findViewById(R.id.ll_base) != null) {
            view.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        // bindViews runs first because it sets the header views and buttons that showBoxData fills
        // later.
        bindViews(view);
        ImageButton btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageCallback != null) {
                    pageCallback.goBack();
                }
            }
        });
        
        TextView title = (TextView) view.findViewById(R.id.textview_title);
        title.setText(boxName);

        tabUnderline = view.findViewById(R.id.imageview_tabunderline);
        viewPager = (ViewPager) view.findViewById(R.id.view_container);
        // The song list is page 0 and the box info view page 1; the tab list built below uses the
        // same order.
        songListView = new HomeDetailAlbumSongListView(getActivity());
        songListView.setOnContentHeightChangedListener(new HomeDetailAlbumSongListView.OnContentHeightChangedListener() {
            @Override
            public void onContentHeightChanged() {
                // The song list grows as pages arrive; the pager is resized here only while that
                // page is showing, and onPageSelected covers the other case.
                if (viewPager != null && viewPager.getCurrentItem() == 0) {
                    adjustViewPagerHeight(0);
                }
            }
        });
        boxInfoView = new HomeDetailBoxInfoView(getActivity());
        if (boxName != null) {
            boxInfoView.setName(boxName);
        }

        /* PagerAdapter */
        final ArrayList<View> pages = new ArrayList<View>();
        pages.add(songListView);
        pages.add(boxInfoView);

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
        pagerAdapter.notifyDataSetChanged();
        
        loginHelper = LoginHelper.getInstance(getActivity());

        //设置预加载（即当前页面的相邻N个页面也会被加载）
        viewPager.setOffscreenPageLimit(2);
        // With an offscreen limit of 2 both pages stay attached while the user switches tabs.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Guards tabViews.get against positions outside the two tabs.
                if (position < 0 || position >= tabViews.size())
                    return;
                /**
                 * 滑动过程中，实时的设定A、B两个页面图标的透明度 A page : 1 - positionOffset B page : positionOffset
                 * 这样不会出现突兀的跳跃现象
                 */
                if (positionOffset > 0) {
                    TopTabView left = tabViews.get(position);
                    left.setIconAlpha(1 - positionOffset);

                    // 利用此机会，给右侧的B页面图标设置透明度
                    int tabCount = tabViews.size() - 1;
                    int right = position + 1;
                    if (right >= 0 && right <= tabCount) {
                        tabViews.get(right).setIconAlpha(positionOffset);
                    }
                }

                // 指示器的实时滚动
                if (positionOffset > 0) {
                    int tabWidth = tabViews.get(position).getMeasuredWidth();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                    // Example: with 540 px tabs, position 0, offset 0.5 and 10 dp = 20 px,
                    // leftMargin is 270 + 20 = 290 and width 540 - 40 = 500, so the underline
                    // slides inset 10 dp on each side.
                    params.leftMargin = (int) (tabWidth * (position + positionOffset))
                            + AppUtils.dpToPxFromContext(getActivity(), 10.0f); // DIP：10,20
                    params.width = tabWidth - AppUtils.dpToPxFromContext(getActivity(), 20.0f);
                    tabUnderline.setLayoutParams(params);
                }
            }

            /**
             * 滑动停止时，重置其他图标透明度为0，将选中图标透明度设为1，并把指示器移到选中标签下
             */
            @Override
            public void onPageScrollStateChanged(int state) {
                // The 0..1 check matches the two tabs, so tabViews.get cannot go out of range.
                if (state == ViewPager.SCROLL_STATE_IDLE && (currentTab >= 0 && currentTab <= 1)) {
                    // When scrolling stops, icons and underline snap to currentTab, clearing any
                    // partial alpha left by onPageScrolled.
                    resetTabIcons();
                    tabViews.get(currentTab).setIconAlpha(1.0f);
                    viewPager.setCurrentItem(currentTab, true);

                    int tabWidth = tabViews.get(currentTab).getMeasuredWidth();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                    params.leftMargin = currentTab * tabWidth + AppUtils.dpToPxFromContext(getActivity(), 10.0f); // DIP：10,20
                    params.width = tabWidth - AppUtils.dpToPxFromContext(getActivity(), 20.0f);
                    tabUnderline.setLayoutParams(params);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Each page has its own content height, so the pager is resized for the page just
                // selected.
                adjustViewPagerHeight(position);
                currentTab = position;
            }
        });

        TopTabView tabHome = (TopTabView) view.findViewById(R.id.tab_songlist);
        TopTabView tabArt = (TopTabView) view.findViewById(R.id.tab_albumdetail);
        // tabViews outlives the view, so it is cleared to keep a recreated view from adding its
        // tabs after stale ones.
        tabViews.clear();
        tabViews.add(tabHome);
        tabViews.add(tabArt);

        // 标签按钮的点击切换
        tabHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabIcons();
                tabViews.get(0).setIconAlpha(1.0f);
                viewPager.setCurrentItem(0, true);
                currentTab = 0;
            }
        });

        tabArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabIcons();
                tabViews.get(1).setIconAlpha(1.0f);
                viewPager.setCurrentItem(1, true);
                currentTab = 1;
            }
        });

        viewPager.setCurrentItem(0, true);
        tabViews.get(0).setIconAlpha(1.0f);

        // A fresh load from offset 0 replaces playerTasks and fills the header.
        loadBoxList(0, false);

        // 监听scrollView的滚动事件
        scrollView = (ScrollView) view.findViewById(R.id.sv_list);
        baseLayout = view.findViewById(R.id.ll_base);
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                float alpha = 0;
                // 当滚动距离超过 AppConfig.maxItems 时计算背景透明度
                if (oldScrollY > AppConfig.maxItems) {
                    // With oldScrollY at or below maxItems alpha stays 0; above it the fade grows
                    // linearly and is clamped to 1 below.
                    alpha = ((float)(oldScrollY - AppConfig.maxItems)*AppConfig.scaleFactor)/(AppConfig.maxItems*DeviceUtils.density);
                }
                if (alpha > 1) { // 如果大于1则设置为1
                    alpha = 1;
                } else if (alpha < 0) {
                    alpha = 0;
                }
                // Example: alpha 0.5 gives (int) 127.5 = 127, hex "7f"; alpha 0.02 gives 5, hex
                // "5", padded to "05" so the string stays in #AARRGGBB form.
                String tmpAlpha = Integer.toHexString((int) (alpha * 0xff)); // 十六进制透明度
                if (tmpAlpha.length() == 1) {
                    tmpAlpha = "0" + tmpAlpha; // 如果是单字符则前面补0
                }
                String colorStr = "#" + tmpAlpha + "5F5B8B";
                baseLayout.setBackgroundColor(Color.parseColor(colorStr));

                // Every scroll also checks whether the next page should load.
                checkLoadMore();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowManager wm = (getActivity()).getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Example: on a 1080 px wide screen each tab gets 540 px, and with currentTab 1 the
        // underline starts at 540 px plus 10 dp and is 540 px minus 20 dp wide.
        int interval = outMetrics.widthPixels / 2; // 每个标签占屏幕宽度的一半
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
        params.width = interval - AppUtils.dpToPxFromContext(getActivity(), 20.0f); // DIP：10,20
        params.leftMargin = interval * currentTab + AppUtils.dpToPxFromContext(getActivity(), 10.0f); // DIP：10,20
        tabUnderline.setLayoutParams(params);
    }

    private boolean copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clipData);
            return true;
        }
        return false;
    }

    /**
     * Looks up the header views and sets the button listeners; showBoxData fills the contents
     * later.
     */
    private void bindViews(View view) {
        favsView = (TextView) view.findViewById(R.id.tv_favs);
        songsView = (TextView) view.findViewById(R.id.tv_songs);

        playButton = (Button) view.findViewById(R.id.button_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAllSongs();
            }
        });

        shareButton = (Button) view.findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shareUrl and albumTitle are set only by showBoxData with a non-null node, so
                // sharing does nothing until the box has loaded.
                if (shareUrl != null) {
                    String extraText = "分享歌单《" + albumTitle + "》，点击下方网址听歌 ♫ ♪\n"  + shareUrl;
                    NativeShareUtil.shareText(getActivity(), extraText);
                }
            }
        });

        unfavButton = (Button)view.findViewById(R.id.button_unfav);
        unfavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateFavButton shows unfavButton only while the box is not a favourite, so this
                // click adds it; it needs hasBduss, and otherwise a toast is shown and onPageShown
                // is called.
                if (loginHelper != null && loginHelper.hasBduss()) {
                    favoriteTable.addFavorite(boxNode, true);
                    updateFavButton(true);
                    CommonToast.show(getActivity(), "收藏成功");
                } else {
                    CommonToast.show(getActivity(), "收藏失败，请先登录");
                    if (pageCallback != null) {
                        pageCallback.onPageShown();
                    }
                }
            }
        });
        favButton = (Button)view.findViewById(R.id.button_fav);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginHelper != null && loginHelper.hasBduss()) {
                    // Mirror of the add handler: favButton is shown only for a favourite box, so
                    // this click removes it.
                    favoriteTable.removeFavorite(boxNode, true);
                    updateFavButton(false);
                    CommonToast.show(getActivity(), "取消收藏成功");
                } else {
                    CommonToast.show(getActivity(), "取消收藏失败，请先登录");
                    if (pageCallback != null) {
                        pageCallback.onPageShown();
                    }
                }
            }
        });

        albumImage = (TXImageView) view.findViewById(R.id.tximage_album);
        singerImage = (TXImageView) view.findViewById(R.id.tximage_singer);
        singerNameView = (TextView) view.findViewById(R.id.textview_singername);
        hitsView = (TextView) view.findViewById(R.id.textview_boxhits);
    }

    /**
     * Loads one page from offset; append adds it to playerTasks, while false replaces the list and
     * refreshes the header.
     */
    private void loadBoxList(final int offset, final boolean append) {
        if (loading || (append && !hasMore)) {
            return;
        }
        loading = true;
        // Size before the request; on append each response first drops everything after it, so a
        // cached page followed by the network copy is kept once. Example: 20 loaded, cache adds 20
        // for 40, network reply trims back to 20 and adds its 20 for 40.
        final int baseSize = playerTasks.size();

        if (!append) {
            reachedEnd = false;
        }
        if (append) {
            songListView.showLoadingFooter();
        }

        pageRequest = new BoxListRequest(getActivity());
        if (append) {
            pageRequest.setShowProgress(false);
        }
        pageRequest.setCallback(new BoxListRequest.RequestCallbackListener() {
            @Override
            public void onLoaded(ShowDataNode boxNode, ArrayList<PlayerTask> tasks, int totalCount, int nextOff,
                    boolean more, boolean fromCache, int error) {

                // A cache answer that failed or is empty is ignored and loading stays true while
                // the network request is pending.
                boolean emptyCache = fromCache && (error != 0 || tasks == null || tasks.isEmpty());
                if (emptyCache) {
                    return;
                }

                // On failure loading is released and the footer cleared; nextOffset and hasMore
                // stay unchanged, so the next scroll retries the same offset.
                if (error != 0) {
                    loading = false;
                    songListView.resetFooter();
                    return;
                }

                if (append) {
                    playerTasks.subList(baseSize, playerTasks.size()).clear();
                    playerTasks.addAll(tasks);
                    // Stays true once any appended page brings songs; a later fresh load resets
                    // it.
                    reachedEnd |= !tasks.isEmpty();
                } else {
                    playerTasks.clear();
                    playerTasks.addAll(tasks);
                }
                nextOffset = nextOff;
                hasMore = more;

                songListView.setData(playerTasks);
                // The end footer appears only after appending has reached the last page, with at
                // least one song loaded.
                if (!playerTasks.isEmpty() && !hasMore && reachedEnd) {
                    songListView.showEndFooter();
                } else {
                    songListView.resetFooter();
                }
                pagerAdapter.notifyDataSetChanged();
                // New songs change the song list height, so the pager is resized for page 0.
                adjustViewPagerHeight(0);

                if (!append) {
                    // Only a first-page load refreshes the header and box info.
                    showBoxData(boxNode);
                }

                // 命中缓存后继续请求网络；网络完成前不关闭 loading
                if (!fromCache) {
                    // Only the network answer releases loading, so a cache answer cannot let
                    // another page request start in between.
                    loading = false;
                }
            }
        });
        pageRequest.requestAlbum(boxId, offset, PAGE_SIZE);
    }

    private void resetTabIcons() {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setIconAlpha(0.0f);
        }
    }

    /**
     * 播放全部；若还有未加载的歌曲则先拉取完整歌单再播放
     */
    private void playAllSongs() {
        // Taps are ignored while the full list is being fetched.
        if (fetchingAll) {
            return;
        }
        // Everything is already loaded, so the local list is played without a request.
        if (!hasMore) {
            playTasks(playerTasks);
            return;
        }
        fetchingAll = true;
        CommonToast.show(getActivity(), "正在加载完整歌单...");
        fullListRequest = new BoxListRequest(getActivity());
        fullListRequest.setShowProgress(false);
        fullListRequest.setCallback(new BoxListRequest.RequestCallbackListener() {
            // If the callback fires more than once, only the first error-free, non-empty result
            // starts playback.
            private boolean played = false;

            @Override
            public void onLoaded(ShowDataNode boxNode, ArrayList<PlayerTask> tasks, int totalCount, int nextOffset,
                    boolean hasMore, boolean fromCache, int error) {
                // Cleared on the first callback, even on error or an empty list, so the user can
                // tap again.
                fetchingAll = false;
                if (!played && error == 0 && tasks != null && !tasks.isEmpty()) {
                    played = true;
                    playTasks(tasks);
                }
            }
        });
        // The one-argument request asks for the whole box; its songs go straight to the player and
        // playerTasks stays unchanged.
        fullListRequest.requestAlbum(boxId);
    }

    private void playTasks(ArrayList<PlayerTask> tasks) {
        if (tasks == null || tasks.isEmpty() || getActivity() == null) {
            return;
        }
        // The player queue is replaced by the whole list and playback starts at its first song.
        PlayerModel playerModel = PlayerModel.getInstance(getActivity().getApplicationContext());
        playerModel.replaceQueue(tasks);
        playerModel.playById(tasks.get(0).mSongId);
        if (boxName != null) {
            CommonToast.show(getActivity(), "正在播放歌单 " + boxName);
        } else {
            CommonToast.show(getActivity(), "正在播放歌单");
        }
    }

    private void showBoxData(ShowDataNode node) {
        // boxInfoView and boxNode get the node even when it is null; the header fields then keep
        // their previous values.
        boxInfoView.setData(node); // 通过 HomeDetailBoxInfoView.setData 更新页面描述
        this.boxNode = node;
        if(node != null && getActivity() != null) {
            favsView.setText(this.boxNode.favCount + ""); // 头部收藏数
            songsView.setText("(" + this.boxNode.songCount + "首)"); // 头部歌曲数
            albumImage.loadImageWithOptions(this.boxNode.coverUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.album_bg_loading, true);
            singerImage.loadImageWithOptions(this.boxNode.singerImageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.default_avatar, true);
            singerNameView.setText(this.boxNode.singerName);
            String hitsText = "播放 " + this.boxNode.hits + " 次";
            hitsView.setText(hitsText);

            // Example: with boxId 123 the link ends in /b123 under Urls.zanmsHost.
            this.shareUrl = "https://" + Urls.zanmsHost + "/b" + this.boxNode.boxId;
            this.albumTitle = this.boxNode.boxName;
            this.coverUrl = this.boxNode.coverUrl;

            // The favourite flag from the response decides which favourite button shows.
            updateFavButton(this.boxNode.favorite);
        }
    }

    /**
     * Exactly one of the two buttons is visible after each call.
     */
    private void updateFavButton(boolean bIsFav) {
        if (bIsFav) {
            favButton.setVisibility(View.VISIBLE);
            unfavButton.setVisibility(View.GONE);
        } else {
            favButton.setVisibility(View.GONE);
            unfavButton.setVisibility(View.VISIBLE);
        }
    }

    private void adjustViewPagerHeight(int position) {
        if (getActivity() == null || getActivity().getWindow() == null) {
            return;
        }

        // 动态调整 ViewPager 高度
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int screenH = rect.height();
        // 可见区域从顶部开始时扣除状态栏高度
        if (rect.top == 0) {
            screenH = rect.height() - getStatusBarHeight();
        }
        // 头部区域的高度
        int bottomTabH = AppUtils.dpToPxFromContext(getActivity(), 470.0f);
        // 不小于当前页内容的高度
        int currentH = screenH - bottomTabH;
        // Example: a 2000 px visible frame minus 470 dp (1410 px at density 3) leaves 590 px; a
        // song list 3000 px tall gets 3000, while positions other than 0 or 1 keep 590.
        if (position == 0) {
            currentH = Math.max(currentH, songListView.contentHeight);
        }
        else if (position == 1) {
            currentH = Math.max(currentH, boxInfoView.contentHeight);
        }
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
        linearParams.height = currentH;
        viewPager.setLayoutParams(linearParams);
    }

    /*
    * 通过反射读取系统状态栏高度，失败或为0时返回默认值
    */
    public int getStatusBarHeight() {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0;
        int statusBarHeight = 0;
        int defaultValue = 38;
        try {
            // Reads the dimen id from the internal R class by reflection and resolves it with this
            // fragment's resources; any exception or a result of 0 gives 38.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
            statusBarHeight = defaultValue;
        }
        if (0 == statusBarHeight) { // 未检测到
            statusBarHeight = defaultValue;
        }
        return statusBarHeight;
    }

    public boolean isSameBox(String newBoxId) {
        // A null or different id gives false.
        if (newBoxId != null && newBoxId.equals(boxId)) {
            return true;
        }
        return false;
    }

    public void setBoxInfo(String boxId, String boxName) {
        this.boxId = boxId;
        this.boxName = boxName;
        // Kept in the arguments, which the fragment manager restores after recreation.
        Bundle args = new Bundle();
        args.putString("boxId", boxId);
        args.putString("boxName", boxName);
        setArguments(args);
    }
}
