/*
 * Hosts a music player in a sliding panel. It has a collapsed bar with the song, a progress bar
 * and swipe-to-skip, and an expanded page with transport controls, a seek bar and three swipeable
 * pages for lyrics, album and details. A shared PlayerModel drives the UI through onPlayerEvent
 * and a one-second progress ticker on the main looper. Each new task is bound by bindTaskUi, which
 * loads album art and lyrics and updates the fragments and buttons. Listeners on the player,
 * download, like and favorite sources are added in initView, removed on detach and added again on
 * re-attach. Calls from other threads are posted to the main handler before they touch views.
 */
package com.britenia.zanplayer.member.player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.britenia.zanplayer.IEntity;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.ZanApi;
import com.britenia.zanplayer.api.model.SongInfoModel;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.download.config.MutilScreenConfig;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.business.download.model.IDownloadModelListener;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.FragmentTabAdapter;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.player.IPlayerModelListener;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.search.VideoWebActivity;
import com.britenia.zanplayer.component.dbmanager.FavoriteAlbumTable;
import com.britenia.zanplayer.component.dbmanager.FavoriteSingerTable;
import com.britenia.zanplayer.component.dbmanager.FavoriteSongTable;
import com.britenia.zanplayer.component.dbmanager.LikeSongTable;
import com.britenia.zanplayer.http.ZanRetrofit;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.player.event.Event;
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.util.NativeShareUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.lrcview.DefaultLrcBuilder;
import com.britenia.zanplayer.widget.lrcview.LrcRow;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * initView must run once after construction, before any other public method. Until it does, the
 * models and most view fields are null. The panel host drives the collapse, expand and slide
 * callbacks, and the player and download models call back through the listener interfaces.
 */
public class PlayerDragView extends FrameLayout implements IPlayerModelListener, View.OnClickListener, IEntity {

    public static final String LOG_TAG = "PlayerDragView";

    /**
     * Minimum horizontal travel for a swipe on the collapsed bar to change track;
     * setupTouchListeners converts it to pixels for the current screen density.
     */
    private static final float SWIPE_THRESHOLD_DP = 72.0f;

    private Button playButton, pauseButton, nextButton, favButton, prevButton, unfavButton,
            shareButton, collapseButton, copyButton, playlistButton, orderButton, likeButton,
            unlikeButton, downloadButton, sheetButton, cdButton, sustainButton,addButton;
    private View mvView;

    private TextView durationText;
    private TextView positionText;
    private SeekBar progressSeekBar;
    private RelativeLayout backgroundLayout;
    private ImageView bgImage;
    private ImageView defaultBgImage;

    private LinearLayout expandedLayout;
    private LinearLayout collapsedLayout;
    private TXImageView collapsedAlbumImage;
    private TextView collapsedSongText;
    private TextView collapsedSingerText;
    private Button collapsedPlayButton;
    private Button collapsedPauseButton;
    private Button collapsedPlaylistButton;
    private ProgressBar collapsedProgressBar;

    /**
     * Used to move the sliding panel and to pass page-level requests up to the host; several click
     * branches call it without a null check, so it must be set by initView.
     */
    IFragmentPageCallback pageCallback;
    private MainActivity mainActivity;
    private PlayerModel playerModel = null;
    private LoginHelper loginHelper;
    private FavoriteSongTable favoriteSongTable;
    private LikeSongTable likeSongTable;
    private FavoriteSongTable.IFavoriteSongListener favoriteSongListener;
    private LikeSongTable.ILikeSongListener likeSongListener;
    private FavoriteAlbumTable favoriteAlbumTable;
    private FavoriteSingerTable favoriteSingerTable;
    /**
     * Main-looper handler: the progress ticker runs here, and every callback that may come from
     * another thread (lyrics, downloads, player events, like/favorite state) is re-posted here
     * before it touches views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Album URL last bound, with "" standing for no art; it starts as null, so the first bound
     * task always loads its art even when it has none.
     */
    private String lastAlbumUrl;
    /**
     * Touch-down coordinates kept between ACTION_DOWN and ACTION_UP to measure a swipe on the
     * collapsed bar.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * True while the ticker runs; it also gates onPlayerEvent, setFavState and setLikeState, so
     * those updates are dropped while the view is stopped and restored by refreshUi on restart.
     */
    private boolean isTicking;
    /**
     * True while the user drags the seek bar, so updateProgress does not move the thumb under the
     * finger.
     */
    private boolean isSeeking;
    /**
     * Tracks whether this view is registered with the player model and the song tables, so attach
     * and detach add or remove the listeners only once.
     */
    private boolean isModelListening;
    /**
     * Bumped on each panel expansion; a delayed refresh runs only if its captured token still
     * equals this value.
     */
    private int syncToken;
    /**
     * Parsed lyric rows for the current task, or null while loading, when the task has no lyric
     * link, or when the request failed.
     */
    private List<LrcRow> lrcRows;
    /**
     * Key from buildTaskKey for the task whose lyrics were last requested; used both to skip
     * repeat requests and to drop late responses.
     */
    private String lastTaskKey;
    /**
     * Text last written to the collapsed title, so repeated equal values do not restart the fade
     * animation.
     */
    private String lastLyricTitle;
    private DownloadModel downloadModel;
    /**
     * Both progress and error callbacks lead to the same refresh; onDownloadChanged filters them
     * and moves the work to the main thread.
     */
    private final IDownloadModelListener downloadListener = new IDownloadModelListener() {
        @Override
        public void onDownloadProgress(DownloadTask task) {
            onDownloadChanged(task);
        }

        @Override
        public void onDownloadError(DownloadTask task, Exception error) {
            onDownloadChanged(task);
        }
    };
    public static final int REQUEST_STORAGE_PERMISSION = 123;
    private ViewPager viewPager;
    private RelativeLayout lyricTab, songTab, detailTab;
    private PlayerLrcFragment lyricFragment;
    private PlayerAlbumFragment albumFragment;
    private PlayerBoxFragment boxFragment;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private List<RelativeLayout> tabLayouts = new ArrayList<RelativeLayout>();
    private FragmentTabAdapter tabAdapter;
    /**
     * Refreshes progress once per second by re-posting itself. It ends at the first run after
     * isTicking turns false, which stopProgressTicker also enforces by removing pending posts.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (!isTicking) {
                return;
            }
            updateProgress();
            handler.postDelayed(this, 1000L);
        }

    };
    /**
     * Builds the three-page pager in a fixed order (0 lyrics, 1 album, 2 details), with tabs in
     * the same order. It uses mainActivity, so it must run after initView has set that field.
     */
    private void initViewPager() {
        viewPager = findViewById(R.id.vp_center);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageSelected(int position) {
                // The lyric page defines a touch rectangle from the bottom of the ll_base header
                // to the top of the bottom panel, spanning the full screen width, and passes it to
                // mainActivity.setTouchableExcept; any other page calls enableTouch instead.
                if (position == 0) {
                    // 获取LLBase的高度
                    if(lyricFragment != null) {
                        int topY = findViewById(R.id.ll_base).getMeasuredHeight();
                        int bottomY = DeviceUtils.screenHeight - findViewById(R.id.player_bottom_panel).getMeasuredHeight();
                        int width = DeviceUtils.screenWidth;
                        Rect rectangle = new Rect();
                        rectangle.left = 0;
                        rectangle.top = topY;
                        rectangle.right = width;
                        rectangle.bottom = bottomY;
                        mainActivity.setTouchableExcept(rectangle);
                        // Supplies the model only when the lyric fragment lacks one, so an
                        // existing binding is left alone on every revisit.
                        if (lyricFragment.isPlayerModelNull()) {
                            lyricFragment.setPlayerModel(playerModel);
                        }
                    }
                }
                else {
                    mainActivity.enableTouch();
                }
            }
        });
        lyricTab = findViewById(R.id.tab_rl_lyric);
        songTab = findViewById(R.id.tab_rl_song);
        detailTab = findViewById(R.id.tab_rl_detail);
        tabLayouts.add(lyricTab);
        tabLayouts.add(songTab);
        tabLayouts.add(detailTab);
        lyricFragment = new PlayerLrcFragment();
        albumFragment = new PlayerAlbumFragment();
        boxFragment = new PlayerBoxFragment();
        fragments.add(lyricFragment);
        fragments.add(albumFragment);
        fragments.add(boxFragment);
        // The adapter receives the tab layouts in the same order as the fragments, so tab i and
        // page i correspond in updateTabStyles.
        tabAdapter = new FragmentTabAdapter(mainActivity, fragments, tabLayouts,
                R.color.white, R.color.gray81, 14);
        // A second page listener only keeps the tab highlight in step with the current page; the
        // first handles the touch region.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                tabAdapter.updateTabStyles(position);
            }
        });
        viewPager.setAdapter(tabAdapter);
        // Opens on the album page; the lyric page's touch rectangle is applied only after the user
        // moves to page 0.
        viewPager.setCurrentItem(1);
        // A limit of 3 keeps all three fragments alive, so they can be bound and updated while off
        // screen.
        viewPager.setOffscreenPageLimit(3);
        // Each tab click selects its page, which in turn fires both page listeners.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tab_rl_lyric:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.tab_rl_song:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.tab_rl_detail:
                        viewPager.setCurrentItem(2);
                        break;


                }
            }
        };
        lyricTab.setOnClickListener(clickListener);
        songTab.setOnClickListener(clickListener);
        detailTab.setOnClickListener(clickListener);
    }

    public PlayerDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerDragView(Context context) {
        super(context);
    }

    public PlayerDragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds a task to the whole UI and is safe to call repeatedly for the same task. Album art
     * reloads only when the URL changes, lyrics refetch only when the song-id/lyric-link key
     * changes, and the collapsed title resets only for a new key. reloadLyrics is passed to the
     * lyric fragment; SONG_INFO_RECEIVED passes true.
     */
    private void bindTaskUi(final PlayerTask task, boolean reloadLyrics) {
        if (task == null) {
            return;
        }
        // Null and empty album URLs are both treated as "", so a task without art compares equal
        // to the previous artless task.
        String albumUrl = TextUtils.isEmpty(task.mAlbumUrl) ? "" : task.mAlbumUrl;
        if (!TextUtils.equals(albumUrl, lastAlbumUrl)) {
            lastAlbumUrl = albumUrl;
            if (!TextUtils.isEmpty(albumUrl)) {
                collapsedAlbumImage.loadImageWithPlaceholder(
                        albumUrl,
                        R.drawable.icon_album_default_bg);
                // The default background image is nearly transparent when album art exists and
                // nearly opaque when it does not.
                defaultBgImage.setAlpha(0.14901961F);
            }
            else {
                collapsedAlbumImage.loadImageWithPlaceholder(
                        "",
                        R.drawable.icon_album_default_bg);
                defaultBgImage.setAlpha(0.9490196F);
            }
            // With "" this returns early, leaving bgImage showing whatever background was set
            // last.
            loadAlbumBlur(albumUrl);
        }
        if (albumFragment != null) {
            albumFragment.bindTask(task);
        }
        // Must be computed before fetchLyrics, which overwrites lastTaskKey; computed after, it
        // would always match and the title would never reset to the new song name.
        boolean same = TextUtils.equals(buildTaskKey(task), lastTaskKey);
        if (!same) {
            setCollapsedTitle(task.mSongName, false);
        }
        collapsedSingerText.setText(task.mSingerName);
        // Clears and refetches lyrics only when the key changed; otherwise it returns at once.
        fetchLyrics(task);
        if(lyricFragment != null) {
            lyricFragment.updateTask(task, reloadLyrics);
        }
        if (boxFragment != null) {
            boxFragment.bindPlayerTask(task);
        }
        // The CD button appears only when the task has a non-empty buy link; COMPLETED hides it
        // again.
        if (task.mBuyLink != null && !task.mBuyLink.isEmpty()) {
           cdButton.setVisibility(View.VISIBLE);
        } else {
            cdButton.setVisibility(View.GONE);
        }
        updateDownloadButton(task);
        // The MV entry is shown only for tasks that carry a video id.
        mvView.setVisibility(TextUtils.isEmpty(task.mVideoId) ? View.GONE : View.VISIBLE);
        sustainButton.setVisibility(
                task.mSustain ? View.VISIBLE : View.GONE
        );
    }

    /**
     * Chooses the collapsed-bar text: the lyric line covering the position while playing,
     * otherwise the song name. For rows at 0, 5000 and 9000 ms and a position of 6200, the row at
     * 5000 is chosen; when paused or without rows, the song name is shown.
     */
    private void updateLyricLine(long position) {
        if (collapsedSongText == null || playerModel == null) {
            return;
        }
        PlayerTask task = playerModel.getPlayingTask();
        if (task == null) {
            return;
        }

        String line = task.mSongName;
        boolean hasLine = false;
        if (playerModel.isPlaying() && lrcRows != null) {
            for (int i = 0; i < lrcRows.size(); i++) {
                LrcRow current = lrcRows.get(i);
                LrcRow next = (i + 1 < lrcRows.size()) ? lrcRows.get(i + 1) : null;
                // Rows are scanned in list order, so they are expected to be sorted by time.
                // A row covers [its start, next row's start), and the last row runs to the end. A
                // position before the first row matches nothing, so the song name is shown.
                if (position >= current.time
                        && (next == null || position < next.time)) {
                    line = current.content;
                    hasLine = true;
                    break;
                }
            }
        }
        // Only lyric lines get the fade animation; switching back to the song name is instant.
        setCollapsedTitle(line, hasLine);
    }

    /**
     * Writes text to the collapsed title at most once per distinct value. With animate it fades
     * out over 110 ms, sets the text, then fades in over 150 ms through animateSongText.
     */
    private void setCollapsedTitle(String text, boolean animate) {
        if (TextUtils.equals(text, lastLyricTitle)) {
            return;
        }
        lastLyricTitle = text;
        // Cancelling first stops a half-finished fade from a previous line from ending later and
        // writing stale text or alpha.
        collapsedSongText.animate().cancel();
        if (!animate) {
            collapsedSongText.setAlpha(1.0F);
            collapsedSongText.setText(text);
            return;
        }
        collapsedSongText.animate()
                .alpha(0.0F)
                .setDuration(110L)
                .withEndAction(() -> animateSongText(text))
                .start();
    }

    /**
     * Identity of a task for lyric purposes: a task with song id 42 and no lyric link gives "42|",
     * so a later link for the same song gives a different key and triggers a refetch.
     */
    private String buildTaskKey(PlayerTask task) {
        StringBuilder builder = new StringBuilder();
        builder.append(task.mSongId == null ? "" : task.mSongId)
                .append("|")
                .append(task.mLrcLink == null ? "" : task.mLrcLink);
        return builder.toString();
    }

    private void animateSongText(final String text) {
        collapsedSongText.setText(text);
        collapsedSongText.animate()
                .alpha(1.0F)
                .setDuration(150L)
                .start();
    }

    /**
     * Loads the art at 512x512 with a centre crop into albumTarget, which blurs it before showing
     * it.
     */
    private void loadAlbumBlur(String albumUrl) {
        if (TextUtils.isEmpty(albumUrl)) {
            return;
        }
        Picasso.get()
                .load(albumUrl)
                .resize(512, 512)
                .centerCrop()
                .into(albumTarget);
    }

    /**
     * Starts an asynchronous lyric download for a task whose key differs from the last one.
     * Results are parsed on the callback thread and delivered on the main thread, where late
     * results for an older key are discarded.
     */
    private void fetchLyrics(final PlayerTask task) {
        final String key = buildTaskKey(task);
        if (TextUtils.equals(key, lastTaskKey)) {
            return;
        }
        lastTaskKey = key;
        // Old rows are cleared before the request so the previous song's lines are never shown
        // against the new song's position.
        lrcRows = null;
        if (albumFragment != null) {
            albumFragment.setLrcRows(null, 0L, false);
        }
        // The key is still recorded, so a task without lyrics does not retry on every bind.
        if (TextUtils.isEmpty(task.mLrcLink)) {
            return;
        }

        AsyncHttpGet get = new AsyncHttpGet(task.mLrcLink);
        AsyncHttpClient.getDefaultInstance().executeString(get, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                // A failed request yields null rows, which later code treats the same as no
                // lyrics.
                final List<LrcRow> rows = e == null ? new DefaultLrcBuilder().parse(result) : null;

                // Parsing stays on the HTTP callback thread, but state and views are only touched
                // after posting to the main handler.
                handler.post(() -> deliverLyrics(key, rows));
            }

            private void deliverLyrics(String key, List<LrcRow> rows) {
                // Ignore results that arrive after the track has changed
                if (!TextUtils.equals(key, lastTaskKey)) {
                    return;
                }
                // Right after the rows arrive, the collapsed title and album fragment are updated
                // to the current position instead of waiting for the next tick.
                lrcRows = rows;
                long position = playerModel.getCurrentPosition();
                updateLyricLine(position);
                if (albumFragment != null) {
                    albumFragment.setLrcRows(rows, position, playerModel.isPlaying());
                }
            }
        });
    }

    /**
     * Ignores tasks without a song id and moves the refresh to the main thread, because views are
     * updated.
     */
    private void onDownloadChanged(final DownloadTask task) {
        if (task == null || TextUtils.isEmpty(task.songId)) {
            return;
        }
        handler.post(() -> refreshDownloadState(task));
    }

    /**
     * Only a download of the song now playing changes the button; events for other songs are
     * ignored.
     */
    private void refreshDownloadState(DownloadTask task) {
        PlayerTask current = playerModel == null ? null : playerModel.getPlayingTask();
        if (current == null || !TextUtils.equals(current.mSongId, task.songId)) {
            return;
        }
        updateDownloadButton(current);
    }

    /**
     * Wires the collapsed bar: a tap expands the panel, and a horizontal swipe anywhere on it,
     * including on its buttons, changes track.
     */
    private void setupTouchListeners() {
        // Density dependent: 72 dp is 144 px at density 2.0 and 216 px at density 3.0.
        float threshold = AppUtils.dpToPxFromContext(getContext(), SWIPE_THRESHOLD_DP);
        // Must be clickable, so the touch listener's false return on ACTION_DOWN still lets the
        // click handler see the gesture.
        collapsedLayout.setClickable(true);
        collapsedLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageCallback != null) {
                    pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });
        // A horizontal swipe on the collapsed bar switches to the previous or next track
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        // Not consuming the down event lets normal click handling continue when
                        // the gesture turns out to be a tap.
                        return false;
                    case MotionEvent.ACTION_UP:
                        float deltaX = event.getX() - touchDownX;
                        float deltaY = event.getY() - touchDownY;
                        // Needs enough horizontal travel and more horizontal than vertical
                        // movement. With a 144 px threshold, deltaX 200 and deltaY 30 is a swipe;
                        // deltaX 100 or deltaX 150 with deltaY 160 is not.
                        if (Math.abs(deltaX) < threshold || Math.abs(deltaX) <= Math.abs(deltaY)) {
                            return false;
                        }
                        // A rightward swipe (positive deltaX) goes to the previous track, and a
                        // leftward swipe to the next.
                        if (deltaX > 0) {
                            playerModel.playPrevious();
                            CommonToast.show(getContext(), "已切换至上一曲");
                        } else {
                            playerModel.playNext();
                            CommonToast.show(getContext(), "已切换至下一曲");
                        }
                        // Consuming the up event cancels the pending click, and clearing
                        // long-press and pressed state keeps the button from staying highlighted
                        // or firing later.
                        v.cancelLongPress();
                        v.setPressed(false);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // Reset on cancel so a stray ACTION_UP without a fresh down measures from
                        // zero.
                        touchDownX = 0;
                        touchDownY = 0;
                        return false;
                    default:
                        return false;
                }
            }
        };
        collapsedLayout.setOnTouchListener(touchListener);
        collapsedPlayButton.setOnTouchListener(touchListener);
        collapsedPauseButton.setOnTouchListener(touchListener);
        collapsedPlaylistButton.setOnTouchListener(touchListener);
    }

    /**
     * The context is expected to be the MainActivity; if it is not, mainActivity stays null and
     * the calls that use it, starting with getInstance, fail. The steps run in order: inflate,
     * find views, attach the player model, wire buttons and listeners, restore the model, bind the
     * current task, and start the ticker.
     */
    public void initView(Context context, IFragmentPageCallback pageCallback) {
        this.pageCallback = pageCallback;
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }

        LayoutInflater.from(context).inflate(R.layout.layout_playerdragview, this);
        // Top padding equal to the status bar height keeps the header below the system bar.
        if(findViewById(R.id.ll_base) != null)
            findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);

        expandedLayout = findViewById(R.id.layout_expanded);
        progressSeekBar = findViewById(R.id.playerProgressSeekbar);
        backgroundLayout = findViewById(R.id.rl_background);
        bgImage = findViewById(R.id.imageview_bg);
        defaultBgImage = findViewById(R.id.imageview_defaultbg);
        // Needs mainActivity for the tab adapter; the page listener reads playerModel only later,
        // after it is assigned below.
        initViewPager();
        playerModel = PlayerModel.getInstance(mainActivity.getApplicationContext());
        // Registered here, and isModelListening is set so the first attach does not register the
        // view twice.
        playerModel.addListener(this);
        isModelListening = true;
        // Progress is kept in permille (0–1000) on both the seek bar and the collapsed bar.
        progressSeekBar.setMax(1000);
        progressSeekBar.setProgress(0);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                long duration = playerModel.getDuration();
                if (duration > 0) {
                    // Converts permille to milliseconds: progress 250 with a duration of 200000 ms
                    // gives 25 * 200000 / 100 = 50000 ms. Seeking is skipped while the duration is
                    // unknown (0 or less).
                    long seekPosition = (long) (seekBar.getProgress() / 10.0 * duration / 100.0);
                    playerModel.seekTo(seekPosition);
                }
            }
        });

        orderButton = findViewById(R.id.button_order);
        playButton = findViewById(R.id.button_play);
        pauseButton = findViewById(R.id.button_pause);
        nextButton = findViewById(R.id.button_next);
        favButton = findViewById(R.id.button_fav);
        likeButton = findViewById(R.id.button_like);
        prevButton = findViewById(R.id.button_prev);
        unfavButton = findViewById(R.id.button_unfav);
        unlikeButton = findViewById(R.id.button_unlike);
        shareButton = findViewById(R.id.button_share);
        collapseButton = findViewById(R.id.button_collapse);
        copyButton = findViewById(R.id.button_copy);
        playlistButton = findViewById(R.id.button_playlist);
        downloadButton = findViewById(R.id.button_download);
        mvView = findViewById(R.id.button_mv);
        mvView.setVisibility(View.GONE);
        addButton =  findViewById(R.id.button_add);
        sheetButton = findViewById(R.id.button_sheet);
        cdButton = findViewById(R.id.button_cd);
        sustainButton = findViewById(R.id.button_sustain);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        favButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        unfavButton.setOnClickListener(this);
        unlikeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        collapseButton.setOnClickListener(this);
        sustainButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        mvView.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        sheetButton.setOnClickListener(this);
        // The download model may be null here; the download click tries to acquire it again before
        // giving up.
        downloadModel = DownloadModel.getInstance(ZanplayerApplication.getInstance());
        if (downloadModel != null) {
            downloadModel.addListener(downloadListener);
        }

        cdButton.setOnClickListener(this);
        loginHelper = LoginHelper.getInstance(mainActivity);
        durationText = findViewById(R.id.textview_duration);
        positionText = findViewById(R.id.textview_position);
        collapsedLayout = findViewById(R.id.layout_collapsed);
        collapsedAlbumImage = findViewById(R.id.tximage_albums_collapsed);
        collapsedSongText = findViewById(R.id.textview_song_collapsed);
        collapsedSingerText = findViewById(R.id.textview_singer_collapsed);
        collapsedProgressBar = findViewById(R.id.progress_collapsed);
        collapsedProgressBar.setMax(1000);
        collapsedProgressBar.setProgress(0);
        collapsedPlayButton = findViewById(R.id.button_play_collapsed);
        collapsedPauseButton = findViewById(R.id.button_pause_collapsed);
        collapsedPlaylistButton = findViewById(R.id.button_playlist_collapsed);
        collapsedPlayButton.setOnClickListener(this);
        collapsedPauseButton.setOnClickListener(this);
        collapsedPlaylistButton.setOnClickListener(this);
        // Must come after the collapsed views above are found, since it attaches listeners to
        // them.
        setupTouchListeners();
        likeSongTable = LikeSongTable.getInstance(context);
        // Local liked songs are loaded first and then refreshed from the server; the listener
        // below updates the like button when the server data arrives or changes.
        likeSongTable.loadAllSongs();
        likeSongTable.refreshFromServer();
        likeSongListener = new LikeSongTable.ILikeSongListener() {
            @Override
            public void onDataLoaded() {

            }

            // Like state is derived from the remote liked set keyed by song id, so songs without
            // an id never change the button.
            @Override
            public void onRequestFinished() {
                final PlayerTask curTask = playerModel.getPlayingTask();
                if (curTask == null || TextUtils.isEmpty(curTask.mSongId)) {
                    return;
                }
                PlayerTask likeTask = likeSongTable.getRemoteLikedSong(curTask.mSongId);
                setLikeState(likeTask != null);
            }

            @Override
            public void onDataChanged() {
                final PlayerTask curTask = playerModel.getPlayingTask();
                if (curTask == null || TextUtils.isEmpty(curTask.mSongId)) {
                    return;
                }
                PlayerTask likeTask = likeSongTable.getRemoteLikedSong(curTask.mSongId);
                setLikeState(likeTask != null);
            }
        };
        likeSongTable.addListener(likeSongListener);
        favoriteSongTable = FavoriteSongTable.getInstance(context);
        // Same pattern as likes: local load, remote refresh, and a listener that recomputes the
        // favorite button for the playing song.
        favoriteSongTable.loadFromDatabase();
        favoriteSongTable.refresh();
        favoriteSongListener = new FavoriteSongTable.IFavoriteSongListener() {

            @Override
            public void onLocalLoaded() {

            }

            @Override
            public void onPageLoaded() {
                final PlayerTask curTask = playerModel.getPlayingTask();
                if (curTask == null || TextUtils.isEmpty(curTask.mSongId)) {
                    return;
                }
                PlayerTask favoriteTask = favoriteSongTable.getFavoriteTask(curTask.mSongId);
                setFavState(favoriteTask != null);
            }

            @Override
            public void onDataChanged() {
                final PlayerTask curTask = playerModel.getPlayingTask();
                if (curTask == null || TextUtils.isEmpty(curTask.mSongId)) {
                    return;
                }
                PlayerTask favoriteTask = favoriteSongTable.getFavoriteTask(curTask.mSongId);
                setFavState(favoriteTask != null);
            }

        };
        favoriteSongTable.addListener(favoriteSongListener);
        favoriteAlbumTable = FavoriteAlbumTable.getInstance(context);
        favoriteAlbumTable.loadFromDatabase();
        favoriteAlbumTable.refresh();

        favoriteSingerTable = FavoriteSingerTable.getInstance(context);
        favoriteSingerTable.loadFromDatabase();
        // Restores the model's saved state before the play order and the playing task are read
        // below.
        playerModel.ensureRestored();
        updateOrderButton(playerModel.getPlayOrder());
        PlayerTask task = playerModel.getPlayingTask();
        if(lyricFragment != null) {
            lyricFragment.setPlayerModel(playerModel);
        }
        if(albumFragment != null) {
            albumFragment.setDragView(this);
        }
        // Starts collapsed; the panel callbacks switch layouts from here on.
        expandedLayout.setVisibility(View.GONE);
        collapsedLayout.setVisibility(View.VISIBLE);
        if (task != null) {
            bindTaskUi(task, false);
        }
        // Starting the ticker also runs refreshUi, so the play/pause and fav/like buttons get
        // their first state here.
        startProgressTicker();
    }

    public void startPlayback() {
        playerModel.startPlayback();
    }

    public void pausePlayback() {
        playerModel.pausePlayback();
    }

    /**
     * Animated scroll to the lyric page, which fires the page listener that sets the touch
     * rectangle.
     */
    public void scrollToLyricPage() {
        if (viewPager != null) {
            viewPager.setCurrentItem(0, true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: listens again to what onDetachedFromWindow left, and
        // restarts the ticker, whose first refresh catches up on what was missed meanwhile.
        if (!isModelListening && playerModel != null) {
            // Download listener, both song-table listeners and the player listener are all added
            // again, matching what onDetachedFromWindow removed.
            playerModel.addListener(this);
            isModelListening = true;
            if (downloadModel != null) {
                downloadModel.addListener(downloadListener);
            }
            likeSongTable.addListener(likeSongListener);
            favoriteSongTable.addListener(favoriteSongListener);
            startProgressTicker();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticker and detaches from both models and both song tables, so no callbacks
        // reach a view that is off-window.
        stopProgressTicker();
        // Removed regardless of isModelListening; on re-attach it is added back only inside the
        // isModelListening branch.
        if (downloadModel != null) {
            downloadModel.removeListener(downloadListener);
        }
        if (isModelListening && playerModel != null) {
            playerModel.removeListener(this);
            isModelListening = false;
            likeSongTable.removeListener(likeSongListener);
            favoriteSongTable.removeListener(favoriteSongListener);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Idempotent: a second call does not post a second runnable, but it always refreshes the UI.
     */
    public void startProgressTicker() {
        if (!isTicking) {
            isTicking = true;
            // Clearing pending posts before posting guarantees a single ticker chain.
            handler.removeCallbacks(progressTicker);
            handler.post(progressTicker);
        }
        refreshUi();
    }

    /**
     * Besides ending the ticks, isTicking becomes false, so player events and fav/like updates are
     * ignored until the ticker is restarted.
     */
    public void stopProgressTicker() {
        isTicking = false;
        handler.removeCallbacks(progressTicker);
    }

    /**
     * Full resynchronisation from the model: it rebinds the task, buttons, progress, fav/like
     * state, order and fragments. It is used on ticker start and expansion, when events may have
     * been missed.
     */
    public void refreshUi() {
        // A null playButton means initView has not run, so there is nothing to update yet.
        if (playerModel == null || playButton == null) {
            return;
        }
        PlayerTask task = playerModel.getPlayingTask();
        if (task == null) {
            return;
        }
        bindTaskUi(task, false);
        boolean isPlaying = playerModel.isPlaying();
        if (isPlaying) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            collapsedPlayButton.setVisibility(View.GONE);
            collapsedPauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            collapsedPlayButton.setVisibility(View.VISIBLE);
            collapsedPauseButton.setVisibility(View.GONE);
        }
        long position = playerModel.getCurrentPosition();

        long duration = playerModel.getDuration();
        if (duration > 0) {
            // Clamps to at least 1 ms, then clamps the position into [0, dur]; a position of 30000
            // ms with a duration of 120000 ms gives progress 250.
            long dur = Math.max(1, duration);
            position = Math.min(dur, Math.max(0, position));
            int pro = (int) (position * 1000.0 / dur);
            progressSeekBar.setProgress(pro);
            positionText.setText(AppUtils.formatDuration(position / 1000));
            durationText.setText(AppUtils.formatDuration(dur / 1000));
            collapsedProgressBar.setProgress(pro);
            updateLyricLine(position);
        }

        // Fav/like state is derived only when the song has an id; otherwise the buttons keep their
        // previous state.
        if (!TextUtils.isEmpty(task.mSongId)) {
            PlayerTask favoriteTask = favoriteSongTable.getFavoriteTask(task.mSongId);
            setFavState(favoriteTask != null);
            PlayerTask likeTask = likeSongTable.getRemoteLikedSong(task.mSongId);
            setLikeState(likeTask != null);
        }
        updateOrderButton(playerModel.getPlayOrder());

        // Re-binds the album fragment with the current rows and position, so it shows lyrics even
        // if it missed a delivery.
        if(albumFragment != null) {
            albumFragment.setDragView(this);
            albumFragment.bindTask(task);
            albumFragment.setLrcRows(lrcRows, position, playerModel.isPlaying());
        }
        if(lyricFragment != null) {
            lyricFragment.setPlayerModel(playerModel);
        }
        if (boxFragment != null) {
            boxFragment.bindPlayerTask(task);
        }

    }

    /**
     * Fully collapsed: only the collapsed bar and its progress are shown. Clearing isDragging lets
     * updateProgress resume.
     */
    public void onPanelCollapsed(View panel) {
        expandedLayout.setVisibility(View.GONE);
        collapsedLayout.setVisibility(View.VISIBLE);
        collapsedLayout.setAlpha(1.0f);
        collapsedProgressBar.setVisibility(View.VISIBLE);
        collapsedProgressBar.setAlpha(1.0f);
        isDragging = false;
    }

    /**
     * After the panel opens, refreshes at once and again after 200 ms and 800 ms to catch values
     * the model settles on shortly after expansion.
     */
    public void onPanelExpanded(View panel) {
        expandedLayout.setVisibility(View.VISIBLE);
        collapsedLayout.setVisibility(View.GONE);
        collapsedProgressBar.setVisibility(View.GONE);
        expandedLayout.setAlpha(1.0f);
        isDragging = false;
        refreshUi();
        // Pre-increment gives this expansion a unique token; an earlier expansion's pending
        // refreshes then fail the match and do nothing.
        final int token = ++syncToken;
        handler.postDelayed(() -> checkSyncTokenEarly(token), 200L);
        handler.postDelayed(() -> checkSyncTokenLate(token), 800L);
    }

    private void checkSyncTokenEarly(int token) {
        refreshIfSyncMatches(token);
    }

    private void checkSyncTokenLate(int token) {
        refreshIfSyncMatches(token);
    }

    /**
     * Refreshes only for the latest expansion, and only while the expanded layout is still
     * visible; a collapse in the meantime cancels it.
     */
    private void refreshIfSyncMatches(int token) {
        if (token != syncToken || expandedLayout == null || expandedLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        refreshUi();
    }

    /**
     * Same end state as onPanelCollapsed, applied as soon as collapsing starts.
     */
    public void onPanelCollapsing(View panel) {
        expandedLayout.setVisibility(View.GONE);
        collapsedLayout.setVisibility(View.VISIBLE);
        collapsedLayout.setAlpha(1.0f);
        collapsedProgressBar.setVisibility(View.VISIBLE);
        collapsedProgressBar.setAlpha(1.0f);
        isDragging = false;
    }

    /**
     * Shows the expanded layout fully opaque when expansion starts, without the refreshes that
     * onPanelExpanded schedules.
     */
    public void onPanelExpandStart(View panel) {
        expandedLayout.setVisibility(View.VISIBLE);
        collapsedLayout.setVisibility(View.GONE);
        collapsedProgressBar.setVisibility(View.GONE);
        expandedLayout.setAlpha(1.0f);
        isDragging = false;
    }

    /**
     * During a drag both layouts are visible and cross-fade, with 0.07 of the offset trimmed from
     * each side. isDragging pauses tick updates until a collapse or expand callback clears it.
     */
    public void onPanelSlide(View panel, float slideOffset) {
        if (expandedLayout.getVisibility() == View.GONE) {
            expandedLayout.setVisibility(View.VISIBLE);
        }
        if (collapsedLayout.getVisibility() == View.GONE) {
            collapsedLayout.setVisibility(View.VISIBLE);
        }
        if (collapsedProgressBar.getVisibility() == View.GONE) {
            collapsedProgressBar.setVisibility(View.VISIBLE);
        }

        // For slideOffset 0.5 both alphas are 0.43; for 0.05 the expanded alpha clamps to 0 while
        // the collapsed one is 0.88.
        expandedLayout.setAlpha(Math.max(0.0f, Math.min(1.0f, slideOffset - 0.07f)));
        float inverse = Math.max(0.0f, Math.min(1.0f, 1.0f - slideOffset - 0.07f));
        collapsedLayout.setAlpha(inverse);
        collapsedProgressBar.setAlpha(inverse);
        isDragging = true;
    }

    /**
     * Set by onPanelSlide and cleared by the other panel callbacks; while true, updateProgress
     * returns at once.
     */
    boolean isDragging = false;

    /**
     * Per-tick update of the progress bars, buffer level, position text and lyrics. The duration
     * text is not set here; refreshUi and PREPARED set it.
     */
    public void updateProgress() {
        if (isDragging) {
            return;
        }
        long position = playerModel.getCurrentPosition();
        long duration = playerModel.getDuration();
        // A duration of 0 becomes 1, so the division is defined and the position is clamped to at
        // most 1 ms.
        long dur = Math.max(1, duration);
        position = Math.min(dur, Math.max(0, position));
        int pro = (int) (position * 1000.0 / dur);
        int bufferPro = playerModel.getBufferPercent();
        // The collapsed bar always updates; the seek bar is skipped only while the user holds it.
        if (!isSeeking) {
            progressSeekBar.setProgress(pro);
        }
        // The buffer percentage (0–100) is scaled by 10 to match the 0–1000 scale; 45% becomes
        // 450.
        progressSeekBar.setSecondaryProgress(bufferPro * 10);
        collapsedProgressBar.setProgress(pro);
        collapsedProgressBar.setSecondaryProgress(bufferPro * 10);
        // The lyric fragment is driven only while its page is showing; the album fragment is
        // updated on every tick.
        if(lyricFragment != null && viewPager.getCurrentItem() == 0) {
            lyricFragment.updatePosition(position);
        }
        if(albumFragment != null) {
            albumFragment.updateLyric(position, playerModel.isPlaying());
        }
        positionText.setText(AppUtils.formatDuration(position / 1000));
        updateLyricLine(position);
    }

    /**
     * May be called from any thread; off the main thread it re-posts itself through postFavState
     * and returns.
     */
    private void setFavState(final boolean isFav) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> postFavState(isFav));
            return;
        }
        // Ignored while the ticker is stopped or the views are not bound yet.
        if (!isTicking || favButton == null) {
            return;
        }
        // favButton is the visible one when the song is a favorite and unfavButton when it is not;
        // the click handlers follow this mapping.
        if (isFav) {
            favButton.setVisibility(View.VISIBLE);
            unfavButton.setVisibility(View.GONE);
        } else {
            favButton.setVisibility(View.GONE);
            unfavButton.setVisibility(View.VISIBLE);
        }
    }

    private void setLikeState(final boolean isLiked) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> postLikeState(isLiked));
            return;
        }
        if (!isTicking || likeButton == null) {
            return;
        }
        if (isLiked) {
            likeButton.setVisibility(View.VISIBLE);
            unlikeButton.setVisibility(View.GONE);
        } else {
            likeButton.setVisibility(View.GONE);
            unlikeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Main-thread re-entry into setFavState; by then the looper check passes.
     */
    private void postFavState(boolean isFav) {
        setFavState(isFav);
    }

    /**
     * Main-thread re-entry into setLikeState, mirroring postFavState.
     */
    private void postLikeState(boolean isLiked) {
        setLikeState(isLiked);
    }

    /**
     * Fetches song info for the playing song on an io scheduler and copies its text to the
     * clipboard on the main thread. The result of subscribe is not kept, so the request is not
     * cancelled if the view goes away.
     */
    @SuppressLint("CheckResult")
    private void copyLyrics() {
        PlayerTask curTask = playerModel.getPlayingTask();
        if (curTask != null) {
            ZanRetrofit.createService(ZanApi.class)
                    .getSongInfo(curTask.mSongId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<SongInfoModel>() {
                        @Override
                        public void accept(SongInfoModel songInfoModel) {
                            if(songInfoModel != null){
                                // The success toast shows only when a clipboard service was
                                // available; a null model or a request error shows the failure
                                // toast.
                                if(copyToClipboard("歌词", songInfoModel.getMText()))
                                    CommonToast.show(getContext(), R.string.lyric_copy_success, 0);
                            }
                            else
                                CommonToast.show(getContext(), R.string.lyric_copy_fail, 0);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            CommonToast.show(getContext(), R.string.lyric_copy_fail, 0);
                        }
                    });

        }
    }

    /**
     * Player model callback, moved to the main thread when needed and dropped while the ticker is
     * stopped. Each event updates only what it affects; refreshUi repairs anything missed.
     */
    @Override
    public void onPlayerEvent(final PlayerTask task, Event event, long extra1, long extra2) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> postPlayerEvent(task, event, extra1, extra2));
            return;
        }

        if (!isTicking) {
            return;
        }
        Log.e(LOG_TAG,"onPlayerEvent" + event.getId());
        if (task == null) {
            return;
        }
        // Events not listed below, and the extra1/extra2 values, are ignored.
        switch (event.getId()) {
            case Event.PlayerEvent.STARTED:
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                collapsedPlayButton.setVisibility(View.GONE);
                collapsedPauseButton.setVisibility(View.VISIBLE);
                updateLyricLine(playerModel.getCurrentPosition());
                if (albumFragment != null) {
                    albumFragment.updateLyric(playerModel.getCurrentPosition(), true);
                }
                break;

            // A new task is requested: its UI is bound and progress redrawn at once, without
            // waiting for the next tick.
            case Event.PlayerEvent.TASK_PLAY_REQUESTED:
                bindTaskUi(task, false);
                updateProgress();
                break;

            // With full song info, binding is repeated with reloadLyrics true, so the lyric
            // fragment reloads for the richer data.
            case Event.PlayerEvent.SONG_INFO_RECEIVED:
                bindTaskUi(task, true);
                break;

            // On completion the buttons return to "play" and the CD button is hidden until the
            // next bind.
            case Event.PlayerEvent.COMPLETED:
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                collapsedPlayButton.setVisibility(View.VISIBLE);
                collapsedPauseButton.setVisibility(View.GONE);
                cdButton.setVisibility(View.GONE);
                break;

            case Event.PlayerEvent.PAUSED:
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                collapsedPlayButton.setVisibility(View.VISIBLE);
                collapsedPauseButton.setVisibility(View.GONE);
                updateLyricLine(playerModel.getCurrentPosition());
                if (albumFragment != null) {
                    albumFragment.updateLyric(playerModel.getCurrentPosition(), false);
                }
                break;
            // Once prepared, the duration becomes meaningful, so times, collapsed progress and
            // fav/like state for this task are refreshed.
            case Event.PlayerEvent.PREPARED:
                long position = playerModel.getCurrentPosition();
                long duration = playerModel.getDuration();
                // Same clamping as updateProgress: at least 1 ms, with the position inside [0,
                // dur].
                long dur = Math.max(1, duration);
                position = Math.min(dur, Math.max(0, position));
                positionText.setText(AppUtils.formatDuration(position / 1000));
                durationText.setText(AppUtils.formatDuration(dur / 1000));
                collapsedProgressBar.setProgress((int) (position * 1000.0 / dur));
                PlayerTask favoriteTask = favoriteSongTable.getFavoriteTask(task.mSongId);
                setFavState(favoriteTask != null);
                PlayerTask likeTask = likeSongTable.getRemoteLikedSong(task.mSongId);
                setLikeState(likeTask != null);
                break;

            default:
        }
    }

    private void postPlayerEvent(PlayerTask task, Event event, long extra1, long extra2) {
        onPlayerEvent(task, event, extra1, extra2);
    }

    private void showPermissionDialog(String msg, final Context context, final String permission){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Permission necessary");
        alertBuilder.setMessage(msg + " permission is necessary");
        alertBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity)context,
                                new String[] {permission},
                                REQUEST_STORAGE_PERMISSION);
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private boolean checkStoragePermission(final Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !Environment.isExternalStorageManager()) {
            Intent getPermission = new Intent();
            getPermission.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            getPermission.setData(Uri.parse("package:" + mainActivity.getPackageName()));
            mainActivity.startActivityForResult(getPermission, MainActivity.REQUEST_CODE_STORAGE_ACCESS);
            return true;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                // Need to show permission rationale, display message in dialog
                showPermissionDialog("External storage", context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            else{
                ActivityCompat.requestPermissions((Activity)context,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_STORAGE_PERMISSION);
            }
            return false;
        }
        return true;
    }

    /**
     * Handles every button wired in initView; most actions act on the playing task, which may be
     * null. The fav, like and download actions need a task with a song id and a logged-in user,
     * checked through hasBduss.
     */
    @Override
    public void onClick(View v) {
        // The task may be null; actions that need it check first, and sustain, MV and sheet leave
        // the method outright.
        PlayerTask task = playerModel.getPlayingTask();
        switch (v.getId()) {
            case R.id.button_play:
            case R.id.button_play_collapsed:
                startPlayback();
                break;

            case R.id.button_pause:
            case R.id.button_pause_collapsed:
                pausePlayback();
                break;

            case R.id.button_next:
                playerModel.playNext();
                break;

            // favButton shows "already a favorite", so tapping it removes the favorite. Without
            // login it collapses the panel and asks the host to show its page.
            case R.id.button_fav:
                if (task == null || TextUtils.isEmpty(task.mSongId)) {
                    break;
                }
                if (loginHelper == null || !loginHelper.hasBduss()) {
                    CommonToast.show(mainActivity, "取消收藏失败，请先登录");
                    pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    pageCallback.onPageShown();
                    break;
                }
                // The button flips at once, without waiting for the table's data-changed callback.
                favoriteSongTable.removeFavorite(task, true);
                setFavState(false);
                CommonToast.show(mainActivity, "取消收藏成功");
                break;
            // likeButton shows "already liked", so tapping it unlikes; the same login handling
            // applies.
            case R.id.button_like:
                if (task == null || TextUtils.isEmpty(task.mSongId)) {
                    break;
                }
                if(loginHelper == null || !loginHelper.hasBduss()) {
                    CommonToast.show(mainActivity, "取消点赞失败，请先登录");
                    pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    pageCallback.onPageShown();
                    break;
                }
                likeSongTable.unlikeSong(task, true);
                setLikeState(false);
                CommonToast.show(mainActivity, "已取消点赞");
                break;

            case R.id.button_prev:
                playerModel.playPrevious();
                break;

            // unfavButton shows "not a favorite", so tapping it adds the favorite and flips the
            // button at once.
            case R.id.button_unfav:
                if (task == null || TextUtils.isEmpty(task.mSongId)) {
                    break;
                }
                if(loginHelper == null || !loginHelper.hasBduss()) {
                    CommonToast.show(mainActivity, "收藏失败，请先登录");
                    pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    pageCallback.onPageShown();
                    break;
                }
                favoriteSongTable.addFavorite(task, true);
                setFavState(true);
                CommonToast.show(mainActivity, "收藏成功");
                break;

            // unlikeButton shows "not liked", so tapping it likes the song.
            case R.id.button_unlike:
                if (task == null || TextUtils.isEmpty(task.mSongId)) {
                    break;
                }
                if(loginHelper == null || !loginHelper.hasBduss()) {
                    CommonToast.show(mainActivity, "点赞失败，请先登录");
                    pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    pageCallback.onPageShown();
                    break;
                }
                likeSongTable.likeSong(task, true);
                setLikeState(true);
                CommonToast.show(mainActivity, "点赞成功");
                break;
            case R.id.button_share:
                if (task == null || TextUtils.isEmpty(task.mSongId)) {
                    break;
                }
                PlayerTask curTask = playerModel.getPlayingTask();
                // The share link joins the host constant with "/s" and the song id; the message
                // adds the singer and song name and goes to the system share sheet.
                String url = String.format("https://" + Urls.zanmsHost + "/s%s", curTask.mSongId);
                String title = String.format("%s 的歌曲《%s》，点击下方网址听歌 \u266B \u266A", task.mSingerName, curTask.mSongName);
                NativeShareUtil.shareText(mainActivity, "分享 " + title + "\n" + url);
                break;
            case R.id.button_collapse:
                if(pageCallback != null)
                    pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
            // Opens the support screen for the task's singer id, with the singer name in the
            // title.
            case R.id.button_sustain:
                if (task == null) {
                    return;
                }
                ZanplayerApplication.getInstance().startSustainActivity("so", task.mSingerId,
                        "♥赞赏支持"+task.mSingerName+"♥", "");
                break;
            case R.id.button_copy:
                copyLyrics();
                break;

            case R.id.button_order:
                // The next order is derived from the model's current value, and the icon is
                // changed directly before the model is updated.
                int order = playerModel.getPlayOrder();
                // Play order cycles 1 → 2 → 3 → 1: a current 3 or higher is reset to 0 so the
                // increment lands on 1.
                if (order >= 3) {
                    order = 0;
                }
                order++;
                if (order == 1) {
                    orderButton.setBackground(mainActivity.getResources().getDrawable(R.drawable.action_order_repeat_selector));
                    CommonToast.show(mainActivity, "列表循环");
                } else if (order == 3) {
                    orderButton.setBackground(mainActivity.getResources().getDrawable(R.drawable.action_order_repeatone_selector));
                    CommonToast.show(mainActivity, "单曲循环");
                } else if (order == 2) {
                    orderButton.setBackground(mainActivity.getResources().getDrawable(R.drawable.action_order_random_selector));
                    CommonToast.show(mainActivity, "随机播放");
                }
                else if(order == 4){
                    orderButton.setBackground(mainActivity.getResources().getDrawable(R.drawable.action_order_radiolist_selector));
                }
                // The model stores the new order; updateOrderButton redraws from it after the
                // playlist dialog closes.
                playerModel.setPlayOrder(order);
                break;

            // Both playlist buttons open the same dialog.
            case R.id.button_playlist:
            case R.id.button_playlist_collapsed:
                Dialog playListDialog = new PlayListDialog(mainActivity);
                playListDialog.show();
                // Re-reads the play order when the dialog closes, so the order button matches the
                // model.
                playListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int order = playerModel.getPlayOrder();
                        updateOrderButton(order);
                    }
                });
                break;
            // Download flow: reject songs marked mNoDown, require login, reuse an active task,
            // register an existing file as finished, and otherwise enqueue a new download.
            case R.id.button_download:
                if (task == null || TextUtils.isEmpty(task.mSongId)) {
                    break;
                }
                // A non-zero mNoDown blocks the download, with a different toast when a buy link
                // exists.
                if (task.mNoDown != 0) {
                    if (task.mBuyLink != null && !task.mBuyLink.isEmpty())
                        CommonToast.show(mainActivity, "抱歉，此歌曲仅提供免费试听，请支持作者");
                    else
                        CommonToast.show(mainActivity, "抱歉，此歌曲仅提供免费试听");
                    break;
                }
                if(loginHelper == null || !loginHelper.hasBduss()) {
                    CommonToast.show(mainActivity, "下载失败，请先登录");
                    pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    pageCallback.onPageShown();
                    break;
                }
                // Acquires the model again in case it was unavailable during initView.
                if (downloadModel == null) {
                    downloadModel = DownloadModel.getInstance(ZanplayerApplication.getInstance());
                }
                if (downloadModel == null) {
                    CommonToast.show(mainActivity, "下载服务暂不可用，请稍后再试");
                    break;
                }
                // Download tasks are keyed by the MD5 of the song id, the same key
                // updateDownloadButton uses for lookup.
                String taskId = DownloadTask.computeMd5(task.mSongId);
                DownloadTask downloadTask = downloadModel.findTask(taskId, false);
                // An active task is left alone; only the button state is refreshed.
                if (downloadTask != null && downloadTask.isActive()) {
                    updateDownloadButton(task);
                    break;
                }
                String downPath = MutilScreenConfig.getTaskFilePath(mainActivity, task);
                File downloadFile = new File(downPath);
                // A non-empty file at the target path counts as downloaded; an empty file is
                // replaced by a fresh download.
                if (downloadFile.exists() && downloadFile.length() != 0L) {
                    // A file on disk that the model does not know yet is recorded as a finished
                    // task, with its size as both downloaded and total bytes.
                    if (!downloadModel.isTaskPresent(task.mSongId)) {
                        DownloadTask existed = new DownloadTask();
                        existed.savePath = downPath;
                        existed.url = task.mPlayUrl;
                        existed.songId = task.mSongId;
                        existed.taskKey = DownloadTask.computeMd5(existed.songId);
                        existed.albumUrl = task.mAlbumUrl;
                        existed.singerName = task.mSingerName;
                        existed.downloadedBytes = downloadFile.length();
                        existed.totalBytes = downloadFile.length();
                        existed.state = DownloadTask.STATE_FINISHED;
                        downloadModel.addTasks(new DownloadTask[]{existed});
                    }
                    updateDownloadButton(task);
                    CommonToast.show(mainActivity, "这首歌已经下载过了");
                    break;
                }
                // The URL comes from the play URL and mHQDown; the returned task is checked before
                // the start toast is shown.
                String downurl = AppUtils.getDownloadUrl(task.mPlayUrl, task.mHQDown);
                DownloadTask started = downloadModel.enqueueTask(
                        downurl,
                        task.mSongId,
                        downPath,
                        task.mAlbumUrl,
                        task.mSingerName,
                        task.mNoDown
                );
                updateDownloadButton(task);
                if (started != null && started.isActive()) {
                    CommonToast.show(mainActivity, R.string.song_download_start, 0);
                }
                break;
            // The video page URL joins the host constant with the video id; tasks without one do
            // nothing.
            case R.id.button_mv:
                if(task == null)
                    return;
                if(TextUtils.isEmpty(task.mVideoId))
                    break;
                String vidurl = String.format("https://" + Urls.mainHost + "/video/%s.html", task.mVideoId);
                VideoWebActivity.launch(getContext(), vidurl, task.mSongName, task.mAlbumUrl);
                break;
            // Login is checked before the task here, unlike the other actions; the song id goes to
            // pageCallback.onError, and then the panel collapses.
            case R.id.button_add:
                if(loginHelper == null || !loginHelper.hasBduss()) {
                    CommonToast.show(mainActivity, "请先登录再创建歌单");
                    pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    pageCallback.onPageShown();
                    break;
                }
                if (task == null || TextUtils.isEmpty(task.mSongId)) {
                    Toast.makeText(getContext(), R.string.select_song, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Without a pageCallback nothing happens, and the panel also stays open.
                if(pageCallback != null) {
                    pageCallback.onError(task.mSongId);
                    if(mainActivity != null) {
                        mainActivity.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }

                }
                break;
            // Forwards the song name with code 4 to pageCallback.onItemUpdated, only when the name
            // is non-empty.
            case R.id.button_sheet:
                if(task == null)
                    return;
                if(task.mSongName != null && task.mSongName.length() > 0){
                    if(pageCallback != null)
                        pageCallback.onItemUpdated(4, task.mSongName);
                }
                break;
            // Opens the buy link in a viewing activity; a failure such as no handler or a bad URI
            // is printed and otherwise ignored, and a missing link hides the button.
            case R.id.button_cd:
                if (task != null) {
                    if (task.mBuyLink != null && !task.mBuyLink.isEmpty()) {
                        try {
                            Uri toBuyUrl = Uri.parse(task.mBuyLink);
                            Intent getIntent = new Intent(Intent.ACTION_VIEW, toBuyUrl);
                            mainActivity.startActivity(getIntent);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    else{
                        cdButton.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Picks one of four looks in priority order: mNoDown, already downloaded, active download, or
     * available. Only an active download disables the button.
     */
    private void updateDownloadButton(PlayerTask task) {
        if (downloadButton == null || task == null) {
            return;
        }
        // Faded but still enabled, so a tap reaches onClick and shows the "preview only" toast.
        if (task.mNoDown != 0) {
            downloadButton.setEnabled(true);
            downloadButton.setAlpha(0.45f);
            downloadButton.setBackgroundResource(R.drawable.player_btn_download_disable);
            return;
        }
        // A song downloaded per MutilScreenConfig gets the downloaded look, even without a task in
        // the model.
        if(MutilScreenConfig.isSongDownloaded(mainActivity, task.mSongId, task.mSongName, task.mAlbumName)) {
            downloadButton.setEnabled(true);
            downloadButton.setAlpha(1.0f);
            downloadButton.setBackgroundResource(R.drawable.player_btn_downloaded_selector);
            return;
        }
        DownloadTask downloadTask = downloadModel == null
                ? null
                : downloadModel.findTask(DownloadTask.computeMd5(task.mSongId), false);
        // The lookup uses the same MD5 key as the download click; with no model there is no task,
        // and the button stays available.
        if (downloadTask != null && downloadTask.isActive()) {
            downloadButton.setEnabled(false);
            downloadButton.setAlpha(0.45f);
            downloadButton.setBackgroundResource(R.drawable.player_btn_download_disable);
        } else {
            downloadButton.setEnabled(true);
            downloadButton.setAlpha(1.0f);
            downloadButton.setBackgroundResource(R.drawable.player_btn_download);
        }
    }

    /**
     * Maps the model's order to its icon; any value other than 1–4 leaves the current background
     * unchanged.
     */
    private void updateOrderButton(int order) {
        if (order == 1) {
            orderButton.setBackground(getResources().getDrawable(R.drawable.action_order_repeat_selector));
        } else if (order == 3) {
            orderButton.setBackground(getResources().getDrawable(R.drawable.action_order_repeatone_selector));
        } else if (order == 2) {
            orderButton.setBackground(getResources().getDrawable(R.drawable.action_order_random_selector));
        } else if(order == 4) {
            orderButton.setBackground(getResources().getDrawable(R.drawable.action_order_radiolist_selector));
        }
    }

    /**
     * Returns false only when the clipboard service is unavailable; the tag becomes the clip's
     * label.
     */
    private boolean copyToClipboard(String tag, String content) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText(tag, content);
        if(clipboard != null) {
            clipboard.setPrimaryClip(data);
            return true;
        }
        else
            return false;
    }
    /**
     * Only URLs starting with "http" are loaded; anything else, including null or empty, gets the
     * default background.
     */
    public void loadBackground(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            Picasso.get()
                    .load(url)
                    .resize(512, 512)
                    .centerCrop()
                    .transform(new Transformation() {
                        @Override
                        public Bitmap transform(Bitmap source) {
                            // Blurs at radius 39; a null result keeps the unblurred source.
                            Bitmap bitmap = Utils.blurBitmap(source, 39, false);
                            if (bitmap == null) {
                                return source;
                            }
                            // A Picasso transformation must recycle the source when it returns a
                            // different bitmap, and must not when it returns the same one.
                            if (bitmap != source && !source.isRecycled()) {
                                source.recycle();
                            }
                            return bitmap;
                        }

                        @Override
                        public String key() {
                            // A fixed key lets Picasso cache the blurred result separately from
                            // the plain image at the same URL.
                            return "PicassoBlurTransformation";
                        }
                    })
                    .noPlaceholder()
                    .noFade()
                    .into(bgImage);
        }
        else{
            bgImage.setImageResource(R.drawable.main_bg);
        }

    }

    /**
     * Kept in a field because Picasso holds its Target weakly, so a local instance could be
     * collected before the image arrives.
     */
    private final Target albumTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Blurs the loaded art and shows it fully opaque; a blur error falls back to the
            // default background.
            if (bitmap != null) {
                try {
                    Bitmap blurred = Utils.blurBitmap(bitmap, 39, false);
                    if (blurred != null) {
                        bgImage.setImageBitmap(blurred);
                        bgImage.setAlpha(1.0f);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    bgImage.setImageResource(R.drawable.main_bg);
                }
            }
        }

        @Override
        public void onBitmapFailed(Exception errorException, Drawable errorDrawable) {
            // A failed art load replaces the background with the default image rather than keeping
            // the previous song's art.
            bgImage.setImageResource(R.drawable.main_bg);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
}
