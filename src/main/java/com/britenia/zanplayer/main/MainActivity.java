/*
 * Runs the app's main screen: a three-page tab pager, a left navigation drawer with account and
 * settings controls, a sliding-up player panel, and an overlay FrameLayout into which detail,
 * filter, search, login and other pages are pushed as fragments under one shared tag. Child-page
 * callbacks and deep links mostly end in showFragment, which adds the first overlay page directly
 * and replaces later ones onto the back stack. The back key unwinds the player panel, then the
 * overlay, then the drawer, and finally sends the app to the background. Login state from
 * LoginHelper decides which drawer controls are visible. A pending deep-link string held by
 * ZanplayerApplication is consumed once in onResume.
 */
package com.britenia.zanplayer.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.evlario.android.R;
import com.britenia.zanplayer.IEntity;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.model.RefreshUserInfoEvent;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.about.AboutActivity;
import com.britenia.zanplayer.business.about.AboutFragment;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.download.FragmentDownload;
import com.britenia.zanplayer.business.download.config.MutilScreenConfig;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteAlbums;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteBox;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoritePager;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteSinger;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteSong;
import com.britenia.zanplayer.business.filterpage.FragmentFilterAlbums;
import com.britenia.zanplayer.business.filterpage.FragmentFilterBoxes;
import com.britenia.zanplayer.business.filterpage.FragmentFilterSheet;
import com.britenia.zanplayer.business.filterpage.FragmentFilterSinger;
import com.britenia.zanplayer.business.filterpage.FragmentFilterSong;
import com.britenia.zanplayer.business.filterpage.FragmentFilterVideos;
import com.britenia.zanplayer.business.help.HelpFragment;
import com.britenia.zanplayer.business.homepage.FragmentHomeAlbum;
import com.britenia.zanplayer.business.homepage.FragmentHomeBox;
import com.britenia.zanplayer.business.homepage.FragmentHomeSinger;
import com.britenia.zanplayer.business.login.FragmentLogin;
import com.britenia.zanplayer.business.login.FragmentLoginSMS;
import com.britenia.zanplayer.business.login.FragmentRegister;
import com.britenia.zanplayer.business.login.model.ILoginListener;
import com.britenia.zanplayer.business.login.model.LoginConstants;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.business.mainpage.FragmentPageRecommend;
import com.britenia.zanplayer.business.mainpage.FragmentTabAdapter;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.mainpage.library.FragmentPageLibrary;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.radio.FragmentRadio;
import com.britenia.zanplayer.business.request.UserInfoRequest;
import com.britenia.zanplayer.business.search.FragmentSearch;
import com.britenia.zanplayer.business.search.SheetWebActivity;
import com.britenia.zanplayer.business.search.VideoWebActivity;
import com.britenia.zanplayer.business.update.AppUpdateMgr;
import com.britenia.zanplayer.component.net.NetworkMonitor;
import com.britenia.zanplayer.member.FragmentSongHistory;
import com.britenia.zanplayer.member.box.FragmentMyBox;
import com.britenia.zanplayer.member.player.PlayerDragView;
import com.britenia.zanplayer.member.player.box.ChooseBoxFragment;
import com.britenia.zanplayer.member.profile.ProfileActivity;
import com.britenia.zanplayer.util.CacheUtil;
import com.britenia.zanplayer.utils.ActionParserUtils;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.utils.log.LogUtil;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.TopTabView;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends BaseActivity implements IFragmentPageCallback, IEntity {

    public static final String TAG = "MainActivity";

    /**
     * Request code for ProfileActivity started from the drawer; onActivityResult only closes the
     * drawer when a result with this code comes back.
     */
    private static final int REQUEST_CODE_PROFILE = 1000;

    private DrawerLayout drawerLayout;
    private ImageButton toggleButton;
    private RelativeLayout libraryTab;
    private RelativeLayout recommendTab;
    private RelativeLayout mineTab;
    private TextView libraryLabel;
    private TextView recommendLabel;
    private TextView mineLabel;
    private ImageButton searchButton;
    private ViewPager mainPager;
    /**
     * Pager pages in tab order: index 0 library, 1 recommend, 2 mine. This matches the TAB_INDEX
     * constants and the tabViews list built alongside it in initTabs.
     */
    private List<Fragment> fragments;
    /**
     * Tab header views kept parallel to fragments, so FragmentTabAdapter can restyle the header at
     * the same index as the selected page.
     */
    private List<RelativeLayout> tabViews;

    private NavigationView navigationView;
    private View navHeader;
    private LinearLayout loginLayout;
    private LinearLayout profileLayout;

    private TextView userNameText;
    private Button loginNameButton;
    private Button wifiOnlyButton = null;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout timerStopLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout setupLayout;
    private Button logoutButton;
    private Button loginButton;
    private TextView menuTitleText;
    private Button shareButton;
    private TextView cacheSizeText;

    private TXImageView avatarView = null;
    /**
     * Loads the logged-in user's info, and its callback refreshes the avatar. A request is sent in
     * onCreate when a session exists, after a successful login, and on a RefreshUserInfoEvent.
     */
    private UserInfoRequest userInfoRequest = null;

    private LoginHelper loginHelper;
    /**
     * Registered with LoginHelper in onCreate and removed in onDestroy. It switches the drawer
     * controls between the logged-in and logged-out layouts when login or logout events arrive.
     */
    private ILoginListener loginListener;

    /**
     * Top tab views collected in initViews in display order; resetTabIcons walks this list.
     */
    private List<TopTabView> topTabs = new ArrayList<TopTabView>();
    /**
     * Player panel; onBackPressed checks its state first, and its expand and collapse callbacks
     * toggle FLAG_KEEP_SCREEN_ON on the window.
     */
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Assigned in initViews. showFragment, dismissPageFragment and isColumnShowing all use it, so
     * overlay pages can only be opened after initViews; isColumnShowing treats a null manager as
     * nothing showing.
     */
    private FragmentManager fragmentManager = null;

    /**
     * Pager pages plus one field per overlay page type. Most overlay fields are overwritten with a
     * fresh instance each time their page opens, while songHistoryFragment and downloadFragment
     * are created once and then reused.
     */
    private FragmentPageLibrary libraryFragment;
    private FragmentPageRecommend recommendFragment = null;
    private FragmentPageMine mineFragment = null;
    private FragmentFilterAlbums filterAlbumsFragment = null;
    private FragmentFilterSong filterSongFragment = null;
    private FragmentFilterSinger filterSingerFragment = null;
    private FragmentFilterSheet filterSheetFragment = null;
    private FragmentFilterVideos filterVideosFragment = null;
    private FragmentFilterBoxes filterBoxesFragment = null;
    private FragmentHomeAlbum homeAlbumFragment = null;
    private FragmentHomeSinger homeSingerFragment = null;
    private FragmentDownload downloadFragment = null;
    private FragmentFavoriteAlbums favoriteAlbumsFragment = null;
    private FragmentFavoritePager favoritePagerFragment = null;
    private FragmentFavoriteSong favoriteSongFragment = null;
    private FragmentSongHistory songHistoryFragment = null;
    private FragmentSearch searchFragment = null;
    private AboutFragment aboutFragment = null;
    private HelpFragment helpFragment = null;
    private FragmentRegister registerFragment = null;
    private FragmentLogin loginFragment = null;
    private FragmentLoginSMS loginSmsFragment = null;
    private FragmentFavoriteBox favoriteBoxFragment = null;
    private FragmentFavoriteSinger favoriteSingerFragment = null;
    private FragmentHomeBox homeBoxFragment = null;
    private FragmentRadio radioFragment = null;
    private FragmentMyBox myBoxFragment = null;
    private ChooseBoxFragment chooseBoxFragment = null;
    /**
     * Overlay container; its visibility marks whether an overlay page is open and decides between
     * add and replace in showFragment.
     */
    private FrameLayout pageContainer = null;
    /**
     * Underline under the top tabs, sized and positioned in onStart from the screen width and
     * selectedTabIndex.
     */
    private ImageView tabUnderline = null;
    private PlayerDragView playerDragView = null;

    /**
     * Tag given to every fragment placed in the page container, so findFragmentByTag always
     * returns whichever overlay page is current.
     */
    public static final String TAG_FRAGMENT_PAGE = "tag_fragment_page";
    public static final String DATA_KEY = "MainActivity.DATA";

    /**
     * Time in milliseconds of the last back press that showed the exit toast; a second press less
     * than 2000 ms later sends the task to the background.
     */
    private long lastBackPressTime;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public static final String FLAG_ONE = "1";

    /**
     * Column type codes shared by onDataItemClick, onTitleUpdated, isColumnShowing and the numeric
     * "type" values of deep links; songs use the literal 2 in those switches.
     */
    public static final int COLUMN_TYPE_ALBUM = 1;
    public static final int COLUMN_TYPE_SINGER = 3;
    public static final int COLUMN_TYPE_BOX = 4;

    /**
     * Pager positions of the three main tabs, matching the order in which initTabs adds the
     * fragments.
     */
    public static final int TAB_INDEX_LIBRARY = 0;
    public static final int TAB_INDEX_RECOMMEND = 1;
    public static final int TAB_INDEX_MINE = 2;

    public static final int PAGE_SLOT_3 = 3;
    public static final int PAGE_SLOT_4 = 4;

    public static final int COLUMN_TYPE_SHEET = 5;
    public static final int COLUMN_TYPE_VIDEO = 6;
    public static final int PAGE_SLOT_7 = 7;
    /**
     * Request code whose result triggers the all-files access check on Android 11 and later in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_STORAGE_ACCESS = 100001;

    /**
     * Slot index used in onStart: the underline's left margin is this index times one sixth of the
     * screen width.
     */
    private int selectedTabIndex;
    private boolean pendingFlag = false;
    private View.OnClickListener clickListener;

    /**
     * If intent contains open player flag, expand sliding panel.
     */
    private void handleOpenPlayerIntent() {
        Intent intent = getIntent();
        // Both onNewIntent and onResume call this method. The extra is removed before expanding,
        // so the onResume that follows onNewIntent finds it gone and does not expand a second
        // time.
        if (intent != null && intent.getBooleanExtra("com.evlario.android.player.OPEN_PLAYER", false)) {
            // When slidingPanel is still null the extra is kept, so a call after initViews can
            // still act on it.
            if (slidingPanel != null) {
                intent.removeExtra("com.evlario.android.player.OPEN_PLAYER");
                // Posting puts the expansion on the panel's message queue, after any layout work
                // already pending for the view.
                slidingPanel.post(this::expandPanel);
            }
        }
    }

    /**
     * Binds the header and pager views and wires the drawer, the search button and the tab pager.
     * It must run after initViews has set libraryFragment, recommendFragment and mineFragment,
     * because those references are copied into the adapter's page list here.
     */
    private void initTabs() {
        drawerLayout = findViewById(R.id.drawer_layout);
        toggleButton = findViewById(R.id.ibtn_toggle);
        libraryTab = findViewById(R.id.tab_rl_library);
        recommendTab = findViewById(R.id.tab_rl_recommend);
        mineTab = findViewById(R.id.tab_rl_mine);
        libraryLabel = findViewById(R.id.tv_library);
        recommendLabel = findViewById(R.id.tv_recommend);
        mineLabel = findViewById(R.id.tv_mine);
        searchButton = findViewById(R.id.ibtn_search);
        mainPager = findViewById(R.id.vp_main);
        // Locked closed, so an edge swipe cannot open the drawer and only the toggle button opens
        // it. The listener unlocks it once it is open, so it can be swiped shut, and locks it
        // again when it closes.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle flips the drawer: closed opens it, open closes it.
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.openDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the search overlay with type 1 and an empty key, the same path that search
                // deep links take.
                onItemUpdated(1, "");
            }
        });
        libraryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        recommendTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        mineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Insertion order sets pager positions 0, 1 and 2, which the TAB_INDEX constants and
        // selectTab rely on.
        fragments = new ArrayList<>();
        fragments.add(libraryFragment);
        fragments.add(recommendFragment);
        fragments.add(mineFragment);
        tabViews = new ArrayList<>();
        tabViews.add(libraryTab);
        tabViews.add(recommendTab);
        tabViews.add(mineTab);
        FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments, tabViews);
        mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Restyles the headers on every page change, so swipes keep the header in step
                // with the visible page.
                tabAdapter.updateTabStyles(position);
            }
        });
        mainPager.setAdapter(tabAdapter);
        // Starts on the recommend page, position 1.
        mainPager.setCurrentItem(1);
        // The limit counts pages on each side of the current one, so 3 keeps all three pages alive
        // while switching tabs.
        mainPager.setOffscreenPageLimit(3);
    }

    /**
     * Binds the navigation header's controls and routes all their clicks to one listener that
     * dispatches on view id. initViews calls this first because onCreate sets visibility on
     * several of these views right after initViews returns.
     */
    private void initNavHeader() {
        navigationView = findViewById(R.id.nav_view);
        navHeader = navigationView.getHeaderView(0);
        loginLayout = navHeader.findViewById(R.id.ll_login);
        loginNameButton = navHeader.findViewById(R.id.tv_name);
        avatarView = (TXImageView) navHeader.findViewById(R.id.riv_avatar);
        timerStopLayout = navHeader.findViewById(R.id.rl_timer_stop);
        wifiOnlyButton = navHeader.findViewById(R.id.sbtn_wifi_only);
        cacheSizeText = navHeader.findViewById(R.id.tv_cache);
        clearCacheLayout = navHeader.findViewById(R.id.rl_clear_cache);
        feedbackLayout = navHeader.findViewById(R.id.rl_feedback);
        aboutLayout = navHeader.findViewById(R.id.rl_about);
        setupLayout = navHeader.findViewById(R.id.rl_setup);
        logoutButton = navHeader.findViewById(R.id.btn_logout);
        loginButton = navHeader.findViewById(R.id.btn_login);
        shareButton = navHeader.findViewById(R.id.btn_share);
        menuTitleText = navHeader.findViewById(R.id.tv_menu_title);
        userNameText = navHeader.findViewById(R.id.tv_user_name);
        clickListener = this::onNavHeaderClick;
        loginLayout.setOnClickListener(clickListener);
        loginNameButton.setOnClickListener(clickListener);
        timerStopLayout.setOnClickListener(clickListener);
        wifiOnlyButton.setOnClickListener(clickListener);
        clearCacheLayout.setOnClickListener(clickListener);
        feedbackLayout.setOnClickListener(clickListener);
        aboutLayout.setOnClickListener(clickListener);
        setupLayout.setOnClickListener(clickListener);
        logoutButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        try {
            // The cache size is read only once here. If computing it fails, the exception is
            // printed and the label keeps its layout text.
            cacheSizeText.setText(CacheUtil.getCacheSize(MainActivity.this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen in a fixed order: drawer header, player panel and player view, then the
     * pager pages (reused from a restore when possible), then the tabs and panel listeners. The
     * final collapse is posted so it runs once the panel has been laid out.
     */
    private void initViews(Bundle savedInstanceState) {
        initNavHeader();
        slidingPanel = findViewById(R.id.sliding_layout);
        slidingPanel.setEnabled(true);
        slidingPanel.setTopOffsetHeight(0);
        slidingPanel.setEnableDragViewTouchEvents(true);
        tabUnderline = findViewById(R.id.imageview_tabunderline);
        playerDragView = findViewById(R.id.layout_playerView);
        // The player view receives this activity twice in initView, as context and as
        // IFragmentPageCallback, which is how player actions reach the callbacks below.
        playerDragView.initView(this, this);
        fragmentManager = getSupportFragmentManager();
        pageContainer = findViewById(R.id.framelayout_pagecontainer);

        // Cleared so the check after the restore block can tell whether restoration supplied these
        // pages.
        recommendFragment = null;
        mineFragment = null;
        // After a process or configuration restore, FragmentManager has already recreated the
        // fragments. The loop picks them up by type instead of creating duplicates.
        if (savedInstanceState != null) {
            LogUtil.log("when resuming application, fragment manager already has this fragment's instance, get instance from manager");
            List<Fragment> fragmentList = fragmentManager.getFragments();
            Iterator<Fragment> fragmentIterator = fragmentList.iterator();
            while (fragmentIterator.hasNext()) {
                Fragment fragment = fragmentIterator.next();
                // instanceof also matches subclasses, so each fragment is assigned only by the
                // first branch whose class it matches.
                if (fragment instanceof FragmentPageLibrary) {
                    libraryFragment = (FragmentPageLibrary) fragment;
                    LogUtil.info("get mFragmentRecommendBase instance");
                } else if (fragment instanceof FragmentPageRecommend) {
                    recommendFragment = (FragmentPageRecommend) fragment;
                    LogUtil.info("get FragmentPageRecommend instance");
                } else if (fragment instanceof FragmentPageMine) {
                    mineFragment = (FragmentPageMine) fragment;
                    LogUtil.info("get FragmentPageMine instance");
                } else if (fragment instanceof FragmentHomeAlbum) {
                    homeAlbumFragment = (FragmentHomeAlbum) fragment;
                } else if (fragment instanceof FragmentHomeSinger) {
                    homeSingerFragment = (FragmentHomeSinger) fragment;
                } else if (fragment instanceof FragmentDownload) {
                    downloadFragment = (FragmentDownload) fragment;
                } else if (fragment instanceof FragmentFavoritePager) {
                    favoritePagerFragment = (FragmentFavoritePager) fragment;
                } else if (fragment instanceof FragmentFavoriteAlbums) {
                    favoriteAlbumsFragment = (FragmentFavoriteAlbums) fragment;
                } else if (fragment instanceof FragmentFavoriteSong) {
                    favoriteSongFragment = (FragmentFavoriteSong) fragment;
                } else if (fragment instanceof FragmentSearch) {
                    searchFragment = (FragmentSearch) fragment;
                } else if (fragment instanceof AboutFragment) {
                    aboutFragment = (AboutFragment) fragment;
                } else if (fragment instanceof HelpFragment) {
                    helpFragment = (HelpFragment) fragment;
                } else if (fragment instanceof FragmentLoginSMS) {
                    loginSmsFragment = (FragmentLoginSMS) fragment;
                } else if (fragment instanceof FragmentLogin) {
                    loginFragment = (FragmentLogin) fragment;
                } else if (fragment instanceof FragmentFavoriteBox) {
                    favoriteBoxFragment = (FragmentFavoriteBox) fragment;
                } else if (fragment instanceof FragmentFavoriteSinger) {
                    favoriteSingerFragment = (FragmentFavoriteSinger) fragment;
                } else if (fragment instanceof FragmentHomeBox) {
                    homeBoxFragment = (FragmentHomeBox) fragment;
                } else if (fragment instanceof FragmentRadio) {
                    radioFragment = (FragmentRadio) fragment;
                }
            }
            // A tagged overlay page survived the restore, so the container is made visible to show
            // it.
            if (fragmentManager.findFragmentByTag(TAG_FRAGMENT_PAGE) != null) {
                pageContainer.setVisibility(View.VISIBLE);
            }
        }
        // If either the recommend page or the mine page was not restored, all three pager pages
        // are created fresh, which also replaces any restored library page.
        if ((recommendFragment == null) || (mineFragment == null)) {
            libraryFragment = new FragmentPageLibrary();
            recommendFragment = new FragmentPageRecommend();
            mineFragment = new FragmentPageMine();
        }
        initTabs();
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        });
        /*
         * Top custom View
         * */
        TopTabView topTabRecommend = (TopTabView) findViewById(R.id.tab_recommend);
        TopTabView topTabAlbums = (TopTabView) findViewById(R.id.tab_albums);
        TopTabView topTabSinger = (TopTabView) findViewById(R.id.tab_singer);
        TopTabView topTabVideo = (TopTabView) findViewById(R.id.tab_video);
        TopTabView topTabMine = (TopTabView) findViewById(R.id.tab_mine);
        topTabs.add(topTabRecommend);
        topTabs.add(topTabAlbums);
        topTabs.add(topTabSinger);
        topTabs.add(topTabVideo);
        topTabs.add(topTabMine);
        // Forwards every panel callback to the player view. The window is kept awake from the
        // start of expansion until collapsing begins.
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                playerDragView.onPanelSlide(panel, slideOffset);
            }

            @Override
            public void onPanelCollapsing(View panel) {
                playerDragView.onPanelCollapsing(panel);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onPanelExpandStart(View panel) {
                playerDragView.onPanelExpandStart(panel);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                playerDragView.onPanelCollapsed(panel);
            }

            @Override
            public void onPanelExpanded(View panel) {
                playerDragView.onPanelExpanded(panel);
            }
        });

        // Posted so the collapsed state, and the player view's collapsed callback, apply after the
        // first layout pass.
        slidingPanel.post(this::collapsePanel);
    }

    /**
     * Hides every top tab's icon by setting its alpha to 0.
     */
    private void resetTabIcons() {
        TopTabView tabView;
        for (int index = 0; index < topTabs.size(); index++) {
            tabView = topTabs.get(index);
            tabView.setIconAlpha(0.0f);
        }
    }

    // 保存是否允许非Wifi播放
    public static void setPlayOver3g(boolean bIsOpen) {
        try {
            // Stored under "isopen3g" in the app preferences. commit writes synchronously, so the
            // next isPlayOver3g read sees the new value; if any exception occurs, it is printed
            // and the stored value stays as it was.
            SharedPreferences prefs = AppUtils.getAppPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isopen3g", bIsOpen);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the key is absent or the preferences object is null. onStart and the
     * drawer switch use the result to choose the switch drawable.
     */
    public static boolean isPlayOver3g() {
        boolean bRet = false;
        SharedPreferences pref = AppUtils.getAppPreferences();
        if (null != pref) {
            bRet = pref.getBoolean("isopen3g", false);
        }
        return bRet;
    }

    /**
     * The dialog cannot be dismissed by touching outside, so the user must choose. Allow calls
     * request.proceed(), which lets PermissionsDispatcher show the system prompt; Deny calls
     * request.cancel(), which leads to onStorageDenied.
     */
    private void showRationaleDialog(String rational, PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.button_allow, (dialog, which) -> proceedWithPermission(request, dialog, which))
                .setNegativeButton(R.string.button_deny, (dialog, which) -> denyPermission(request, dialog, which))
                .setCancelable(false).setMessage(rational);
        builder.show();
    }

    private static void proceedWithPermission(PermissionRequest request, DialogInterface dialog, int which) {
        request.proceed();
    }

    private static void denyPermission(PermissionRequest request, DialogInterface dialog, int which) {
        request.cancel();
    }

    /**
     * Handle corresponding operations when an item is clicked
     *
     * @param columnShowType item type
     * @param itemData       item data
     */
    @Override
    public void onDataItemClick(int columnShowType, ShowDataNode itemData) {
        // A null item is ignored, so deep links and pages can pass through missing data without a
        // crash.
        if (itemData == null) {
            return;
        }
        // If the fragment showing is already the same one which is opening now, ignore the clicking.
        if (isColumnShowing(columnShowType, itemData)) {
            return;
        }
        // Type 2 plays a song in place; album, singer and box open an overlay page; sheet and
        // video launch web activities; any other type does nothing.
        switch (columnShowType) {
            case 2:
                PlayerModel model = PlayerModel.getInstance(getApplicationContext());
                // The cover passed to the player is imageUrl when it is non-empty, otherwise
                // coverUrl.
                if (TextUtils.isEmpty(itemData.imageUrl)) {
                    model.createTaskFull(itemData.songId, itemData.songName, itemData.albumId, null, itemData.coverUrl, itemData.singerName);
                } else {
                    model.createTaskFull(itemData.songId, itemData.songName, itemData.albumId, null, itemData.imageUrl, itemData.singerName);
                }
                // The task is created first so playById can find the song by the id just
                // registered.
                model.playById(itemData.songId);
                break;
            case COLUMN_TYPE_ALBUM:
                // A new page instance each time; the isColumnShowing check above has already
                // skipped clicks on the album that is currently open.
                homeAlbumFragment = new FragmentHomeAlbum(this);
                homeAlbumFragment.setAlbum(itemData.albumId, itemData.albumName);
                showFragment(R.id.framelayout_pagecontainer, homeAlbumFragment);
                break;
            case COLUMN_TYPE_SINGER:
                homeSingerFragment = new FragmentHomeSinger(this);
                homeSingerFragment.setSinger(itemData.singerId, itemData.singerName);
                showFragment(R.id.framelayout_pagecontainer, homeSingerFragment);
                break;
            case COLUMN_TYPE_SHEET:
                SheetWebActivity.start(this, itemData.sheetId, itemData.sheetName);
                break;
            case COLUMN_TYPE_VIDEO:
                if (itemData.videoId != null && itemData.videoId.length() != 0) {
                    String sid = itemData.videoId;
                    String url = "https://" + Urls.mainHost + "/video/" + sid + ".html";
                    // Picks the first non-empty of videoImageUrl, imageUrl and coverUrl; when all
                    // three are empty, coverUrl is passed as it is.
                    String mediaImageUrl = TextUtils.isEmpty(itemData.videoImageUrl) ? (TextUtils.isEmpty(itemData.imageUrl) ? itemData.coverUrl : itemData.imageUrl) : itemData.videoImageUrl;
                    VideoWebActivity.launch(this, url, itemData.videoTitle, mediaImageUrl);
                    break;
                }
                break;
            case COLUMN_TYPE_BOX:
                homeBoxFragment = new FragmentHomeBox(this);
                homeBoxFragment.setBoxInfo(itemData.boxId, itemData.boxName);
                showFragment(R.id.framelayout_pagecontainer, homeBoxFragment);
                break;
            default:
                 break;
        }
    }

    /**
     * Check whether the fragment to be opened is showing currently.
     */
    private boolean isColumnShowing(int columnShowType, ShowDataNode itemData) {
        // Compares the requested item with the current overlay page, found by TAG_FRAGMENT_PAGE.
        // It returns true only when that page has the same class and reports the same id.
        boolean result = false;
        Fragment currentFragment = fragmentManager == null ? null : fragmentManager.findFragmentByTag(TAG_FRAGMENT_PAGE);
        if (currentFragment != null) {
            switch (columnShowType) {
                case COLUMN_TYPE_ALBUM: {
                    if ((currentFragment instanceof FragmentHomeAlbum)) {
                        FragmentHomeAlbum fragment = (FragmentHomeAlbum) currentFragment;
                        if (fragment.isSameAlbum(itemData.albumId)) {
                            result = true;
                        }
                    }
                    break;
                }
                case COLUMN_TYPE_SINGER: {
                    if ((currentFragment instanceof FragmentHomeSinger)) {
                        FragmentHomeSinger fragment = (FragmentHomeSinger) currentFragment;
                        if (fragment.isCurrentSinger(itemData.singerId)) {
                            result = true;
                        }
                    }
                    break;
                }
                case COLUMN_TYPE_BOX: {
                    if ((currentFragment instanceof FragmentHomeBox)) {
                        FragmentHomeBox fragment = (FragmentHomeBox) currentFragment;
                        if (fragment.isSameBox(itemData.boxId)) {
                            result = true;
                        }
                    }
                    break;
                }
                // Songs, sheets, videos and unknown types are never treated as already showing, so
                // those clicks always go ahead.
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * 打开筛选结果页的回调
     *
     * @param columnShowType 类型标识
     * @param strFilterString 筛选字符串
     */
    @Override
    public void onTitleUpdated(int columnShowType, String strFilterString) {
        // Opens a filter results page of the given type as a new fragment carrying the filter
        // string; the type numbering follows onDataItemClick, and unknown types are ignored.
        switch (columnShowType) {
            case COLUMN_TYPE_ALBUM:
                filterAlbumsFragment = new FragmentFilterAlbums(this);
                filterAlbumsFragment.setFilter(strFilterString);
                showFragment(R.id.framelayout_pagecontainer, filterAlbumsFragment);
                break;
            case 2:
                filterSongFragment = new FragmentFilterSong(this);
                filterSongFragment.applyFilterString(strFilterString);
                showFragment(R.id.framelayout_pagecontainer, filterSongFragment);
                break;
            case COLUMN_TYPE_SINGER:
                filterSingerFragment = new FragmentFilterSinger();
                filterSingerFragment.applyFilterString(strFilterString);
                showFragment(R.id.framelayout_pagecontainer, filterSingerFragment);
                break;
            case COLUMN_TYPE_BOX:
                filterBoxesFragment = new FragmentFilterBoxes(this);
                filterBoxesFragment.applyFilterString(strFilterString);
                showFragment(R.id.framelayout_pagecontainer, filterBoxesFragment);
                break;
            case COLUMN_TYPE_SHEET:
                filterSheetFragment = new FragmentFilterSheet(this);
                filterSheetFragment.applyFilterString(strFilterString);
                showFragment(R.id.framelayout_pagecontainer, filterSheetFragment);
                break;
            case COLUMN_TYPE_VIDEO:
                filterVideosFragment = new FragmentFilterVideos(this);
                filterVideosFragment.applyFilterString(strFilterString);
                showFragment(R.id.framelayout_pagecontainer, filterVideosFragment);
                break;
            default:
                 break;
        }
    }

    /**
     * 搜索的回调
     *
     * @param key 搜索关键字
     */
    @Override
    public void onItemUpdated(int type, String key) {
        // Collapses the player before the search page opens, so the panel does not stay expanded
        // over the new page.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        // A fresh search page is created on every call, so earlier results are not reused.
        searchFragment = null;
        searchFragment = new FragmentSearch();
        Bundle bundle = new Bundle();
        // The search page reads the type under "type" and the keyword under "str_key".
        bundle.putInt("type", type);
        bundle.putString("str_key", key);
        searchFragment.setArguments(bundle);
        showFragment(R.id.framelayout_pagecontainer, searchFragment);
    }

    // 显示fragment
    public void showFragment(int resLayoutId, Fragment fragment) {
        // The first overlay page is added without a back-stack entry; each later page replaces it
        // and records an entry. For example, opening an album with the container hidden and an
        // empty stack uses add, and opening a singer next uses replace, leaving one back-stack
        // entry.
        if (fragment == null) {
            return;
        }

        try {
            // Skips the transaction when the fragment is already added, for example the reused
            // song-history or download page; the container is still made visible.
            if (!fragment.isAdded()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Replace is used when the container is visible or the back stack is non-empty;
                // otherwise add is used.
                if (pageContainer.getVisibility() == View.VISIBLE || fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentTransaction.replace(resLayoutId, fragment, TAG_FRAGMENT_PAGE);
                    fragmentTransaction.addToBackStack(null);
                } else {
                    fragmentTransaction.add(resLayoutId, fragment, TAG_FRAGMENT_PAGE);
                }
                fragmentTransaction.commit();
            }
            pageContainer.setVisibility(View.VISIBLE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlayStarted() {
        // Opens a new AboutFragment in the page container.
        aboutFragment = null;
        aboutFragment = new AboutFragment();
        showFragment(R.id.framelayout_pagecontainer, aboutFragment);
    }

    @Override
    public void onPlayStopped() {
        // Created once and reused, so later calls take the already-added path in showFragment.
        if (songHistoryFragment == null) {
            songHistoryFragment = new FragmentSongHistory(this);
        }
        showFragment(R.id.framelayout_pagecontainer, songHistoryFragment);
    }

    /**
     * 关闭PageContainer
     */
    public void dismissPageFragment() {
        // Does nothing while the container is hidden. With back-stack entries it pops one, which
        // restores the previous overlay page and keeps the container visible. With no entries it
        // removes the tagged first page and hides the container.
        if (pageContainer.getVisibility() == View.VISIBLE) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                try {
                    Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_PAGE);
                    if (prev != null) {
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.remove(prev).commit();
                    }
                } catch (Exception e) {
                    // Removal failures are logged and the container is still hidden, so the back
                    // key cannot get stuck on a broken overlay.
                    LogUtil.logException(e);
                }
                pageContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageShown() {
        // Opens a new login page; the drawer's login controls also come through here.
        loginFragment = null;
        loginFragment = new FragmentLogin();
        showFragment(R.id.framelayout_pagecontainer, loginFragment);
    }

    @Override
    public void onPageHidden() {
        // Opens a new FragmentMyBox page in the container.
        myBoxFragment = null;
        myBoxFragment = new FragmentMyBox();
        showFragment(R.id.framelayout_pagecontainer, myBoxFragment);
    }

    @Override
    public void onEmptyData() {
        // Opens a new FragmentRadio page in the container.
        radioFragment = null;
        radioFragment = new FragmentRadio();
        showFragment(R.id.framelayout_pagecontainer, radioFragment);
    }

    public void setTouchableExcept(Rect rect) {
        slidingPanel.setTouchableExcept(rect);
    }

    @Override
    public void onError(String songId) {
        // Opens the box-choosing page for the given song id.
        chooseBoxFragment = null;
        chooseBoxFragment = new ChooseBoxFragment(songId);
        showFragment(R.id.framelayout_pagecontainer, chooseBoxFragment);
    }

    public void enableTouch() {
        slidingPanel.setTouchEnabled(true);
    }

    @Override
    public void onDataChanged() {
        // Pushes a new FragmentPageMine into the overlay container; after this call the
        // mineFragment field refers to this new instance instead of the pager's page.
        mineFragment = null;
        mineFragment = new FragmentPageMine();
        showFragment(R.id.framelayout_pagecontainer, mineFragment);
    }

    @Override
    public void goBack() {
        // Lets child pages trigger the same back handling as the hardware key.
        onBackPressed();
    }

    /**
     * PermissionsDispatcher runs this through its generated helper once both storage permissions
     * are granted.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void requestStoragePermission() {
    }

    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void onStorageRationale(PermissionRequest request) {
        // Shown when the system says a rationale is due; the dialog's buttons resume or cancel the
        // pending request.
        String rationaleMessage = getString(R.string.permission_external_storage_rationale);
        showRationaleDialog(rationaleMessage, request);
    }

    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void onStorageDenied() {
        // Called after the user denies; only a long toast is shown.
        Toast.makeText(this, R.string.permission_external_storage_denied_tip, Toast.LENGTH_LONG).show();
    }

    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void onStorageNeverAskAgain() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The profile screen was opened from the drawer, so the drawer is closed when it returns,
        // whatever the result code.
        if (requestCode == REQUEST_CODE_PROFILE) {
            closeDrawer();
        }

        if (requestCode == FragmentLogin.REQUEST_CODE_REGISTER) {
            // A result code of 200 means registration produced a login response. The JSON in the
            // "loginResponse" extra is turned into a LoginResponse and marked as a success, then
            // posted to LoginHelper's handler as MSG_LOGIN. Registration therefore ends in the
            // same state as a normal login, including the listener's drawer update.
            if (resultCode == 200) {
                String loginResponse = data.getStringExtra("loginResponse");
                Gson gson = new Gson();
                LoginHelper.LoginResponse response = gson.fromJson(loginResponse, LoginHelper.LoginResponse.class);
                response.mResponseNo = LoginConstants.LOGIN_SUCCESS;
                Message msg = new Message();
                msg.what = LoginConstants.MSG_LOGIN;
                msg.obj = response;
                loginHelper.getHandler().sendMessage(msg);
            }
        } else if (requestCode == REQUEST_CODE_STORAGE_ACCESS) {
            // On Android 11 and later, all-files access is checked after returning from the
            // storage settings screen, and a toast explains the need when access is still missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    Toast.makeText(this, "如需下载歌曲至当前设备，请先授予所有文件访问权限", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 界面返回操作
     */
    @Override
    public void onBackPressed() {
        // Back handling goes in priority order: collapse an expanded or anchored player, then
        // close the overlay, then close the drawer, and only then go to the exit logic.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (pageContainer.getVisibility() == View.VISIBLE) {
            dismissPageFragment();
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            /*
             * 两次返回将程序移至后台，否则弹出Toast提示
             * */
            if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                moveTaskToBack(true);
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(getApplicationContext(), R.string.toast_exit, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate runs, so views from activity_main already exist
        // during the base class's onCreate.
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // initViews must come before the login block below, because it binds the drawer views that
        // block shows and hides.
        initViews(savedInstanceState);
        NetworkMonitor.init();
        // Registered here and unregistered in onDestroy, so onEvent receives RefreshUserInfoEvent
        // only while this activity exists.
        EventBus.getDefault().register(this);

        userInfoRequest = new UserInfoRequest();
        userInfoRequest.setCallbackListener(new UserInfoRequest.RequestCallbackListener() {
            @Override
            public void onUserInfoLoaded(ShowDataNode userInfo) {
                if (userInfo != null && !TextUtils.isEmpty(userInfo.avatarUrl)) {
                    // The timestamp makes every avatar URL unique, so a changed avatar is fetched
                    // again rather than served from a cache keyed by URL.
                    avatarView.loadImageWithPlaceholder(userInfo.avatarUrl+"?t="+System.currentTimeMillis(), R.drawable.profile_avatar);
                }
            }
        });

        loginHelper = LoginHelper.getInstance(this);
        // An existing session shows the user name, the logout button and the avatar, and requests
        // user info; otherwise the login controls are shown and the avatar is hidden.
        if (loginHelper.hasBduss()) {
            userNameText.setVisibility(View.VISIBLE);
            userNameText.setText(loginHelper.getUname());
            logoutButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            loginNameButton.setVisibility(View.GONE);
            menuTitleText.setVisibility(View.GONE);
            userInfoRequest.requestUserInfo(this);
            avatarView.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            loginNameButton.setVisibility(View.VISIBLE);
            menuTitleText.setVisibility(View.VISIBLE);
            avatarView.loadImageWithPlaceholder("null", R.drawable.profile_avatar);
            avatarView.setVisibility(View.GONE);
            userNameText.setVisibility(View.GONE);
        }
        loginListener = new ILoginListener() {

            @Override
            public void onEvent(int event, int errorNo, Object data) {
                // Only a successful MSG_LOGIN or any MSG_LOGOUT changes the drawer; failed logins
                // and other events leave it as it is.
                if (event == LoginConstants.MSG_LOGIN && errorNo == LoginConstants.LOGIN_SUCCESS) {
                    logoutButton.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);
                    userNameText.setVisibility(View.VISIBLE);
                    userNameText.setText(loginHelper.getUname());
                    loginNameButton.setVisibility(View.GONE);
                    menuTitleText.setVisibility(View.GONE);
                    userInfoRequest.requestUserInfo(MainActivity.this);
                    avatarView.setVisibility(View.VISIBLE);
                } else if (event == LoginConstants.MSG_LOGOUT) {
                    logoutButton.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loginNameButton.setVisibility(View.VISIBLE);
                    menuTitleText.setVisibility(View.VISIBLE);
                    avatarView.loadImageWithPlaceholder("null", R.drawable.profile_avatar);
                    avatarView.setVisibility(View.GONE);
                    userNameText.setVisibility(View.GONE);
                }
            }
        };
        loginHelper.addLoginListener(loginListener);

        // An update check runs on every onCreate, including re-creation after a restore.
        new AppUpdateMgr(this).checkForLaunchUpdate();
    }

    /**
     * Dispatches drawer header clicks by view id; ids without a case are ignored.
     */
    private void onNavHeaderClick(View view) {
        switch (view.getId()) {
            case R.id.tv_name:
            case R.id.btn_login:
                closeDrawer();
                onPageShown();
                break;

            case R.id.btn_logout:
                // Logs out only when a session exists, but closes the drawer in every case.
                if (loginHelper != null && loginHelper.hasBduss()) {
                    loginHelper.logout(MainActivity.this);
                    loginHelper.clearSession();
                    CommonToast.show(this, "退出登录成功");
                }
                closeDrawer();
                break;

            case R.id.btn_share:
                Intent intent = new Intent(MainActivity.this, ShareAppActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_clear_cache:
                // The label is set to "0MB" directly instead of measuring the cache again.
                CacheUtil.clearCache(MainActivity.this);
                CommonToast.show(this, "清除成功", 1);
                cacheSizeText.setText("0MB");
                break;

            case R.id.rl_timer_stop:
                Intent timer = new Intent(this, TimerActivity.class);
                startActivity(timer);
                break;

            case R.id.sbtn_wifi_only:
                // Flips the stored flag and the switch drawable together; for example, when the
                // flag is true the switch shows off and false is stored.
                boolean isOpen = isPlayOver3g();
                if (isOpen) {
                    wifiOnlyButton.setBackgroundResource(R.drawable.switch_off);
                    CommonToast.show(this, "使用手机流量听歌已关闭");
                } else {
                    wifiOnlyButton.setBackgroundResource(R.drawable.switch_on);
                    CommonToast.show(this, "使用手机流量听歌已打开");
                }
                setPlayOver3g(!isOpen);
                break;

            case R.id.ll_login:
            case R.id.rl_setup:
                // With a session, or with no helper at all, the profile screen opens for a result;
                // without a session the login page opens instead.
                if (loginHelper == null || loginHelper.hasBduss()) {
                    Intent setup = new Intent(this, ProfileActivity.class);
                    startActivityForResult(setup, REQUEST_CODE_PROFILE);
                } else {
                    closeDrawer();
                    onPageShown();
                }
                break;

            case R.id.rl_feedback:
                closeDrawer();
                openHelp();
                break;

            case R.id.rl_about:
                Intent about = new Intent(this, AboutActivity.class);
                startActivity(about);
                break;
        }
    }

    /**
     * Closes the drawer only when it is open, so callers need not check its state.
     */
    private void closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Subscribe
    public void onEvent(RefreshUserInfoEvent event) {
        if (event.shouldRefresh()) {
            if (userInfoRequest != null) {
                userInfoRequest.requestUserInfo(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        loginHelper.removeLoginListener(loginListener);//必须解除监听
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the back key to onBackPressed and consumes it, so the default key handling never
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so handleOpenPlayerIntent, which reads getIntent,
        // sees the new extras.
        setIntent(intent);

        handleOpenPlayerIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newPanelState) {
        // Applies a panel state requested by a child page; a null state or a missing panel is
        // ignored.
        if (slidingPanel != null && newPanelState != null) {
            slidingPanel.setPanelState(newPanelState);
        }
    }

    /**
     * Collapses the panel and tells the player view directly, so it shows its collapsed state even
     * if the panel sends no callback.
     */
    private void collapsePanel() {
        if (slidingPanel != null) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        if (playerDragView != null) {
            playerDragView.onPanelCollapsed(playerDragView);
        }
    }

    private void expandPanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void onRefresh() {
        // Created once and reused on later calls.
        if (downloadFragment == null) {
            downloadFragment = new FragmentDownload(this);
        }
        showFragment(R.id.framelayout_pagecontainer, downloadFragment);
    }

    /**
     * Switches the pager to a position in the order set by initTabs; it does nothing before
     * mainPager is bound.
     */
    public void selectTab(int position) {
        if (mainPager != null) {
            mainPager.setCurrentItem(position);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart called.");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the player first if requested, then consumes any pending deep-link string.
        handleOpenPlayerIntent();

        try {
            // The stored string is URL-decoded as UTF-8, handled, and then cleared so it is
            // processed only once. Exceptions from decoding or handling, such as a non-numeric
            // type in handleDeepLink, are logged here.
            String token = ZanplayerApplication.getUserToken();
            if (token != null && token.length() > 0) {
                handleDeepLink(URLDecoder.decode(token, "utf-8"));
                ZanplayerApplication.setUserToken(null);
            }
        } catch (Exception e) {
            LogUtil.error(Log.getStackTraceString(e));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Brings the switch drawable in line with the stored flag each time the activity becomes
        // visible.
        if (!isPlayOver3g()) {
            wifiOnlyButton.setBackgroundResource(R.drawable.switch_off);
        } else {
            wifiOnlyButton.setBackgroundResource(R.drawable.switch_on);
        }

        WindowManager wm = this.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Example: a 1080 px wide screen gives slots of 180 px. At density 3, 15 dp is 45 px, so
        // slot 0 gets a left margin of 45 and a width of 180 - 90 = 90, and slot 1 gets a left
        // margin of 225.
        int width = metrics.widthPixels / 6;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
        params.leftMargin = selectedTabIndex * width + AppUtils.dpToPxFromContext(this, 15);
        params.width = width - AppUtils.dpToPxFromContext(this, 30);
        tabUnderline.setLayoutParams(params);

        // The application's context reference is set here and cleared in onStop, so it is held
        // only while this activity is visible.
        ZanplayerApplication.setAppContext(this);

        // The progress ticker runs only between onStart and onStop.
        if (playerDragView != null) playerDragView.startProgressTicker();
    }

    @Override
    protected void onStop() {
        // The ticker is stopped before super.onStop, and the player state is saved on every stop.
        if (playerDragView != null) playerDragView.stopProgressTicker();
        super.onStop();
        PlayerModel.getInstance(this).savePlayerState();
        ZanplayerApplication.setAppContext(null);
    }

    @Override
    public void onPageSelected(int position) {
        // Opens a new favorites pager for the given position.
        favoritePagerFragment = FragmentFavoritePager.newInstance(position);
        showFragment(R.id.framelayout_pagecontainer, favoritePagerFragment);
    }

    @Override
    public void onSearchOpened() {
        // Opens a new SMS login page.
        loginSmsFragment = null;
        loginSmsFragment = new FragmentLoginSMS();
        showFragment(R.id.framelayout_pagecontainer, loginSmsFragment);
    }

    @Override
    public void onSearchClosed() {
        // Opens a new registration page.
        registerFragment = null;
        registerFragment = new FragmentRegister();
        showFragment(R.id.framelayout_pagecontainer, registerFragment);
    }

    /**
     * Returns true for null, so an absent name passes. Any other value is accepted only if it has
     * no '/', '\\', platform separator or NUL character and is not "." or "..". Examples: "abc"
     * and "a.b" pass, while "../x" and ".." fail.
     */
    private static boolean isSinglePathSegment(String value) {
        if (value == null) {
            return true;
        }
        return value.indexOf('/') < 0 && value.indexOf('\\') < 0
                && value.indexOf(java.io.File.separatorChar) < 0 && value.indexOf('\0') < 0
                && !value.equals(".") && !value.equals("..");
    }

    /**
     * Accepts only https URLs whose authority equals Urls.mainHost, ignoring case. An http URL
     * fails, a different host fails, and "host:8443" fails unless mainHost itself includes that
     * port.
     */
    private static boolean isAllowedEmbedUrl(String url) {
        Uri embedUri = Uri.parse(url);
        return "https".equalsIgnoreCase(embedUri.getScheme())
                && String.valueOf(Urls.mainHost).equalsIgnoreCase(embedUri.getAuthority());
    }

    public void openHelp() {
        // Opens a new help page; the drawer's feedback entry comes through here.
        helpFragment = null;
        helpFragment = new HelpFragment();
        showFragment(R.id.framelayout_pagecontainer, helpFragment);
    }
    private void handleDeepLink(String uriString){
        if(uriString!=null && uriString.startsWith("zanplayer://")) {
            Map<String, String> params = ActionParserUtils.parseParams(uriString);

            if(uriString.contains("openHome") && params!=null){
                String type = params.get("type");
                String id = params.get("id");
                String name = params.get("name");
                String imageUrl = params.get("url");
                if(type!=null && type.length()>0) {
                    // parseInt throws NumberFormatException for a non-numeric type; the exception
                    // is not caught here but in onResume.
                    int nType = Integer.parseInt(type);
                    ShowDataNode showDataNode = new ShowDataNode();
                    // Copies only the id and name fields that match the type (plus the image URL
                    // for videos) into the node. For example, type=3&id=7 sets singerId to "7" and
                    // then opens the singer page.
                    switch (nType) {
                        case COLUMN_TYPE_ALBUM:
                            if(id!=null){
                                showDataNode.albumId = id;
                            }
                            if(name!=null){
                                showDataNode.albumName = name;
                            }
                            break;
                        case 2:
                            if(id!=null){
                                showDataNode.songId = id;
                            }
                            if(name!=null){
                                showDataNode.songName = name;
                            }
                            break;
                        case COLUMN_TYPE_SINGER:
                            if(id!=null){
                                showDataNode.singerId = id;
                            }
                            if(name!=null){
                                showDataNode.singerName = name;
                            }
                            break;
                        case COLUMN_TYPE_BOX:
                            if(id!=null){
                                showDataNode.boxId = id;
                            }
                            if(name!=null){
                                showDataNode.boxName = name;
                            }
                            break;
                        case COLUMN_TYPE_SHEET:
                            if(id!=null){
                                showDataNode.sheetId = id;
                            }
                            if(name!=null){
                                showDataNode.sheetName = name;
                            }
                            break;
                        case COLUMN_TYPE_VIDEO:
                            if(id!=null){
                                showDataNode.videoId = id;
                            }
                            if(name!=null){
                                showDataNode.videoTitle = name;
                            }
                            if(imageUrl!=null){
                                showDataNode.videoImageUrl = imageUrl;
                            }
                            break;
                        default:
                            break;
                    }
                    // Reuses the click path, so the check for an already-open page and the
                    // unknown-type handling apply to links as well.
                    onDataItemClick(nType, showDataNode);
                }
            }else if(uriString.contains("openFilter") && params!=null){
                String sType = params.get("type");
                String strFilterString = params.get("filterstring");
                if(sType!=null && sType.length()>0) {
                    int nType = Integer.parseInt(sType);
                    // The filter string may be null; it is passed through unchanged.
                    onTitleUpdated(nType, strFilterString);
                }
            }else if(uriString.contains("search") && params!=null){
                String sType = params.get("searchType");
                String key = params.get("key");
                if(sType!=null && sType.length()>0) {
                    int nType = Integer.parseInt(sType);
                    // Opens search with the given type; a missing key is passed as null.
                    onItemUpdated(nType, key);
                }
            }else if(uriString.contains("openEmbedUrl") && params!=null){
                String url = params.get("url");
                String title = params.get("title");
                String madiaImageUrl = params.get("madiaImageUrl");
                // The URL must be non-empty and pass isAllowedEmbedUrl; otherwise nothing opens.
                if(url!=null && url.length()>0 && isAllowedEmbedUrl(url)) {
                    VideoWebActivity.launch(this, url, title, madiaImageUrl);
                }
            }else if(uriString.contains("checkUpgrade")){
                // Needs no parameters and starts a manual update check.
                AppUpdateMgr appUpdateMgr = new AppUpdateMgr(this);
                appUpdateMgr.checkForManualUpdate();
            }else if (uriString.startsWith("zanplayer://play") && params != null) {
                String id = params.get("playid");
                String name = params.get("name");
                String albumId = params.get("albumid");
                if (id != null && id.length() > 0) {
                    PlayerModel pm = PlayerModel.getInstance(this);
                    // Creates the play task without cover data, then plays by the same id.
                    pm.createTaskWithCover(id, name, albumId, null, null);
                    pm.playById(id);
                }
            } else if (uriString.contains("download") && params != null) {
                String id = params.get("playid");
                String name = params.get("name");
                // Both the id and the name must pass isSinglePathSegment before they are used to
                // build the path handed to enqueueTask.
                if (id != null && id.length() > 0 && isSinglePathSegment(id) && isSinglePathSegment(name)) {
                    // The download model is obtained with the application instance as context, not
                    // this activity.
                    DownloadModel dmModel = DownloadModel.getInstance(ZanplayerApplication.getInstance());
                    String path = MutilScreenConfig.getSongFilePath(this, id, name, null);
                    dmModel.enqueueTask(null, id, path, "", "", 0);
                }
            }
        }
    }
}
