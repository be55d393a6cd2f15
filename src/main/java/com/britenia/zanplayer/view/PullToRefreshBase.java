/*
 * Implements a LinearLayout that places a subclass-built scrolling view between an optional
 * loading header and footer, and turns over-scroll drags into refresh requests.
 * onInterceptTouchEvent decides from the drag direction and the subclass's isReadyForPullStart and
 * isReadyForPullEnd whether a pull begins. onTouchEvent then scrolls the whole layout by half the
 * finger travel and moves the header or footer between its normal and release states by comparing
 * that offset with their measured heights. On release, listeners are notified. Completion calls
 * reset the layouts and animate the scroll back through a Handler-driven SmoothScrollRunnable.
 * Header and footer sit hidden behind negative padding equal to their heights, so the states,
 * currentMode, scrollDistance, padding and scroll offset must stay in step.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.evlario.android.R;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.view.pulltorefesh.ChannelActionBar;
import com.britenia.zanplayer.view.pulltorefesh.LoadingLayout;

public abstract class PullToRefreshBase<T extends View> extends
		LinearLayout {

    public static final String TAG = "PullToRefreshBase";

	/**
	 * Mode for "None"
	 */
	public static final int MODE_NONE = 0x00000000;
	/**
	 * Mode for "Pull down"
	 */
	public static final int MODE_PULL_DOWN = 0x00000011;

	/**
	 * 不需要下拉动作
	 */
	public static final int MODE_DISABLE_PULL_DOWN = 0x00000012;

	/**
	 * Mode for "Pull down to refresh with actionbar"
	 */
	public static final int MODE_PULL_DOWN_WITH_ACTION_BAR = 0x00000013;

	/**
	 * Mode for "Pull down immediate to refresh"
	 */
	public static final int MODE_PULL_DOWN_IMMEDIATE = 0x00000014;

	/**
	 * Mode for "Pull up"
	 */
	public static final int MODE_PULL_UP = 0x00000021;

	/**
	 * Mode for "Pull up N/A"
	 */
	public static final int MODE_PULL_UP_NO_LAYOUT = 0x00000022;

	/**
	 * Mode for "Pull up none"
	 */
	public static final int MODE_PULL_UP_NONE = 0x00000023;

	/**
	 * Mode for "Pull up immediate to refresh"
	 */
	public static final int MODE_PULL_UP_IMMEDIATE = 0x00000024;

	/**
	 * Mode for "Disabled"
	 */
	public static final int MODE_DISABLED = 0x00000001;

	/**
	 * default speed
	 */
	public static final int DEFAULT_DURATION = 300;

	/**
	 * Only SCROLL_REFRESHING is read in this class: setRefreshing stores it into headerState or
	 * footerState, and isHeaderRefreshing and isFooterRefreshing count it as refreshing, alongside
	 * STATE_REFRESHING.
	 */
	static final int SCROLL_IDLE = 0
	/** pulling */
	, SCROLL_PULLING = 1
	/** scroller is releasing */
	, SCROLL_RELEASING = 2
	/** scroller is refreshing */
	, SCROLL_REFRESHING = 3;

	/**
	 * These values are matched against the orientation integer read from the styleable in
	 * setScrollOrientation. Any value other than HORIZONTAL is treated as vertical in most checks.
	 */
	public class ScrollDirection {

		public final static int VERTICAL = 0x00000011;
		public final static int HORIZONTAL = 0x00000012;

	}

    /** 主题url */
	public static String DEFAULT_THEME_URL;

	/**
	 * Finger travel is divided by this in pullScroll, so a 240 px drag moves the content 120 px.
	 */
	static final float DRAG_FACTOR = 2;

	/**
	 * Label texts handed to a footer LoadingLayout when setFooterMode or initFooter creates one.
	 * initLabels fills them from string resources and lets styleable values override two of them.
	 */
	protected String pullLabel;
	protected String releaseLabel;
	protected String refreshingLabel;

	/**
	 * 滚动方向
	 */
	protected int orientation = ScrollDirection.VERTICAL;

	/**
	 * 头部类型
	 */
	protected int headerMode = MODE_PULL_DOWN;

	/**
	 * 脚部类型
	 */
	protected int footerMode = MODE_DISABLED;

	/**
	 * 按下屏幕的坐标
	 */
	protected PointF downPoint = new PointF(0, 0);

	/**
	 * 移动时的坐标
	 */
	protected PointF lastPoint = new PointF(0, 0);

	/**
	 * Null unless footerMode is MODE_PULL_UP; every use is null-checked, mostly through
	 * getFooterLayout.
	 */
	protected LoadingLayout footerLayout;

	/**
	 * Null unless the header mode built a LoadingLayout; sizeChangeListener assumes it is non-null
	 * when it fires.
	 */
	protected LoadingLayout headerLayout;

	/**
	 * headerActionBar and popActionBar are created only by initActionBars. hasActionBar requires
	 * both to be non-null before any action-bar handling in touch events.
	 */
	protected ChannelActionBar headerActionBar;

	protected ChannelActionBar popActionBar;

	// 是否正在滚动
	private boolean isPulling = false;

	// 是否禁止正在刷新时的滚动
	private boolean disableScrollWhileRefreshing = false;

	/**
	 * When false, both touch handlers return false at once, so the child view receives all events.
	 */
	private boolean pullToRefreshEnabled = true;

	protected Context context;

	/**
	 * Created once in init by createRefreshableView and added between the header and footer.
	 */
	T refreshableView;

	protected boolean themeEnabled = true;

	/**
	 * 系统滑动阈值
	 */
	private int touchSlop;

	// pull direction: MODE_DISABLE_PULL_DOWN while pulling down, MODE_PULL_UP_NONE while pulling up
	private int currentMode;

	/**
	 * pulldown状態
	 */
	protected int headerState;
	protected int footerState;

	/**
	 * The header and footer heights of one view, set when its own layouts are measured.
	 */
	public static class ScrollDistance {
		
		/** footer高度 */
		public int footerHeight = 0;
		
		/** header高度 */
		public int headerHeight = 0;
	}

	/**
	 * Final and per instance; setHeaderMode, setFooterMode, the init methods and
	 * sizeChangeListener overwrite its heights, and padding and scroll targets are derived from
	 * them.
	 */
	protected final ScrollDistance scrollDistance = new ScrollDistance();

	/**
	 * Animates the layout's scroll offset from one value to another on the animation frames, one
	 * step per posted run.
	 */
	final class SmoothScrollRunnable implements Runnable {
		/**
		 * SCROLL_DELAY is not read in this class; SCROLL_DURATION is the full animation time in
		 * ms.
		 */
		static final int SCROLL_DURATION = 200;
		static final int SCROLL_DELAY = 100;

		private boolean running = true;
		private long startTime = -1;
		/**
		 * Starts at -1 so the first run, which only records the start time, does not look finished
		 * unless the target is -1.
		 */
		private int currentY = -1;

		private final Interpolator interpolator;
		private final int from;
		private final int to;
		private final Handler handler;

		private ISmoothScrollRunnableListener listener;

		public SmoothScrollRunnable(Handler handler, int from, int to,
				ISmoothScrollRunnableListener listener) {
			this.handler = handler;
			this.from = from;
			this.to = to;
			this.interpolator = new AccelerateDecelerateInterpolator();
			this.listener = listener;
		}

		public void stop() {
			this.running = false;
		}

		@Override
		public void run() {
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime))
						/ SCROLL_DURATION;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

				final int deltaY = Math.round((from - to)
						* interpolator.getInterpolation(normalizedTime / 1000f));
				this.currentY = from - deltaY;
				if (ScrollDirection.HORIZONTAL == orientation) {
					// The offset is clamped to plus or minus half the view's size along the scroll
					// axis, so an out-of-range target is never reached. In that case the run keeps
					// reposting until stop() is called.
					currentY = Math.min(Math.round(getWidth() / 2f),
							Math.max(-Math.round(getWidth() / 2f), currentY));
					scrollTo(currentY, 0);
				} else {
					currentY = Math.min(Math.round(getHeight() / 2f),
							Math.max(-Math.round(getHeight() / 2f), currentY));
					scrollTo(0, currentY);
				}
			}

			// The runnable reposts itself until it lands on the target or stop() clears running.
			// After stop(), one more frame still applies a step and then calls the listener.
			if (running && (to != currentY)) {
				ViewCompat.postOnAnimation(PullToRefreshBase.this, this);
			} else {
				if (listener != null) {
					listener.onScrollFinished();
				}
			}
		}
	}

	/**
	 * Posted by scheduleHeaderReset to return the header to its normal state. It also shows the
	 * outcome passed in (last page, retry or refreshing look).
	 */
	final class HeadResetRunnable implements Runnable {

		private boolean loadMore;
		private boolean isSucc;

		public HeadResetRunnable(boolean loadMore, boolean isSucc) {
			this.loadMore = loadMore;
			this.isSucc = isSucc;
		}

		public void cancel() {
			// Removes only a pending post; a run already executing is not affected.
			handler.removeCallbacks(this);
		}

		@Override
		public void run() {
			// The scroll back is animated only if the header was not already normal.
			// updateHeaderLayout and the state reset run in either case.
			if (headerState != STATE_NORMAL) {
				smoothScrollToPosition(0);
				onResetFinished();
			}
			updateHeaderLayout(loadMore, isSucc);
			headerState = STATE_NORMAL;
		}
	}

	/**
	 * At most one reset is pending: scheduleHeaderReset cancels the previous one before posting a
	 * new one.
	 */
	private HeadResetRunnable headResetRunnable;

	/**
	 * Remembered so startSmoothScroll can stop an animation in progress before starting the next,
	 * which keeps two runnables from scrolling at once.
	 */
	private SmoothScrollRunnable smoothScrollRunnable;

	/**
	 * These are instance constants, not static, so the switch in onInterceptTouchEvent can use
	 * them only because they are final with constant initialisers.
	 */
	protected final int STATE_NORMAL = 0;
	protected final int STATE_RELEASE = 1;
	protected final int STATE_REFRESHING = 2;

	protected OnRefreshListener onRefreshListener;
	protected IRefreshingListener refreshingListener;
	protected IOnRefreshCancelListener onRefreshCancelListener;

	/**
	 * Minimum time in ms a header refresh stays visible before its reset runs; see
	 * scheduleHeaderReset.
	 */
	private static final long MIN_RESET_DELAY = 200;
	/**
	 * Set by startHeaderRefreshing; scheduleHeaderReset measures the remaining delay from it.
	 */
	protected long headerRefreshTime = 0;
	/**
	 * Created on the constructing thread's looper; all scroll animations and header resets are
	 * posted here.
	 */
	private final Handler handler = new Handler();

	public PullToRefreshBase(Context context) {
		super(context);
		this.init(context, null);
	}

	/**
	 * paramInt is ignored; this behaves like the single-argument constructor.
	 */
	public PullToRefreshBase(Context context, int paramInt) {
		super(context);
		this.init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	/**
	 * Called once from init, before the labels, header and footer are set up, so implementations
	 * must not rely on those yet.
	 */
	protected abstract T createRefreshableView(Context context,
			AttributeSet attrs);

	// 是否第一次到达顶部(由于各个view的滚动条机制不一样为了达到良好效果无法统一处理，子类实现)
	protected abstract boolean isReadyForPullStart();

	// 是否滚动到底部(由于各个view的滚动条机制不一样为了达到良好效果无法统一处理，子类实现)
	protected abstract boolean isReadyForPullEnd();

	// 正常态，不处理头部等
	protected int getListHeaderState() {
		// Default used by the action-bar logic in onInterceptTouchEvent and checkActionBar;
		// subclasses return another state to drive the action bars.
		return STATE_NORMAL;
	}

	public void setPullToRefreshFooterVisibility(int visibility) {

	}

	// 下拉刷新还原
	protected void onResetFinished() {

	}

	/**
	 * Footer moves to its last-page look and stays counted as refreshing. The header is reset with
	 * loadMore false, so it also shows the last-page look.
	 */
	public final void onRefreshPageOver() {
		Log.e("ONA", "onRefreshPageOver");
		resetFooter(false, true);
		scheduleHeaderReset(false, true, false);
	}
	
	public final void onRefreshFailed() {
		// Each side is reset only if it is not normal, so calling this while idle changes nothing.
		if (headerState != STATE_NORMAL) {
			scheduleHeaderReset(true, false, false);
		}
		if (footerState != STATE_NORMAL) {
			resetFooter(true, false);
		}

	}

	public final void onHeaderRefreshComplete(boolean loadMore, int statue) {
		if (headerState != STATE_NORMAL) {
			// A statue of 0 counts as success; any other value makes the header show retry.
			scheduleHeaderReset(loadMore, statue == 0 ? true : false, false);
		}
	}
	
	public final void onFooterRefreshComplete(boolean loadMore, int statue) {
		Log.e("ONA", "onFooterRefreshComplete");
		// Unlike the header variant, the footer is reset even when it is already normal.
		resetFooter(loadMore, statue == 0 ? true : false);
	}

	public final void onRefreshComplete() {
		if (headerState != STATE_NORMAL) {
			scheduleHeaderReset(false, true, false);
		}
		if (footerState != STATE_NORMAL) {
			resetFooter(true, true);
		}

	}

	/**
	 * 判断头部是否正在刷新
	 * 
	 * @return
	 */
	public final boolean isHeaderRefreshing() {
		// Both STATE_REFRESHING (2) and SCROLL_REFRESHING (3) count, because setRefreshing marks
		// sides with the latter.
		return headerState == STATE_REFRESHING || headerState == SCROLL_REFRESHING;
	}

	/**
	 * 判断底部是否正在刷新
	 * 
	 * @return
	 */
	public final boolean isFooterRefreshing() {
		return footerState == STATE_REFRESHING || footerState == SCROLL_REFRESHING;
	}

	/**
	 * Only moves from normal. Layout updates happen only if a header layout exists, but the state
	 * is set regardless.
	 */
	public void setHeaderRefreshing() {
		if (headerState == STATE_NORMAL) {
			Log.e("ONA", "setHeaderRefreshing");
			headerState = STATE_REFRESHING;
			startHeaderRefreshing();
		}
	}

	public void setFooterRefreshing() {
		if (footerState == STATE_NORMAL) {
			Log.e("ONA", "setFooterRefreshing");
			footerState = STATE_REFRESHING;
			startFooterRefreshing();
		}
	}

	public final boolean isPullToRefreshEnabled() {
		return pullToRefreshEnabled;
	}

	@Deprecated
	public final void setDisableScrollingWhileRefreshing(
			boolean disableScrollingWhileRefreshing) {
		// The argument is not used; the flag is always set to false.
		this.disableScrollWhileRefreshing = false;
	}

	public final void setScrollDisabledWhileRefreshing(
			boolean disableScrollingWhileRefreshing) {
		this.disableScrollWhileRefreshing = disableScrollingWhileRefreshing;
	}

	public final boolean isScrollDisabledWhileRefreshing() {
		return disableScrollWhileRefreshing;
	}

	/**
	 * Scrolls to the header or footer offset picked by currentMode first. Then any side in the
	 * release state is promoted to refreshing, which also cancels the other side through
	 * startHeaderRefreshing or startFooterRefreshing. An immediate-mode footer is never promoted
	 * here.
	 */
	protected void setRefreshingInternal(boolean doScroll) {
		Log.e("ONA", "setRefreshingInternal");
		scrollOnRefresh(doScroll);

		if (footerState == STATE_RELEASE && footerMode != MODE_PULL_UP_IMMEDIATE) {
			footerState = STATE_REFRESHING;
			startFooterRefreshing();
		}
		if (headerState == STATE_RELEASE) {
			headerState = STATE_REFRESHING;
			startHeaderRefreshing();
		}
	}

	public final void setRefreshing() {
		setRefreshing(true);
	}

	public final void setRefreshing(boolean doScroll) {
		// The refreshing flags are sampled before setRefreshingInternal changes states. Any side
		// that was not refreshing is then forced to SCROLL_REFRESHING, so afterwards both sides
		// report refreshing until a reset.
		boolean headerRefreshing = isHeaderRefreshing();
		boolean footerRefreshing = isFooterRefreshing();
		if (headerRefreshing && footerRefreshing) {
			return;
		}
		Log.e("ONA", "setRefreshing");
		setRefreshingInternal(doScroll);

		if (!headerRefreshing) {
			headerState = SCROLL_REFRESHING;
		}
		if (!footerRefreshing) {
			footerState = SCROLL_REFRESHING;
		}
	}

	/**
	 * 主动下拉刷新
	 */
	public void refresh() {
		// Starts a header refresh as if the user had pulled and released. Since currentMode is set
		// to the pull-down marker just below, the header callback is the one invoked. With no
		// listener set, it only scrolls back to 0, and headerState is left as release.
		this.isPulling = false;
		headerState = STATE_RELEASE;
		currentMode = MODE_DISABLE_PULL_DOWN;

		if (null == onRefreshListener && null == refreshingListener) {
			smoothScrollToPosition(0);
		} else {
			setRefreshingInternal(true);
			if (null != refreshingListener) {
				if (currentMode == MODE_PULL_UP_NONE) {
					refreshingListener.onFooterRefreshing();
				} else if (currentMode == MODE_DISABLE_PULL_DOWN) {
					refreshingListener.onHeaderRefreshing();
				}
			} else if (null != onRefreshListener) {
				if (currentMode == MODE_PULL_UP_NONE) {
					onRefreshListener.onFooterRefresh();
				} else if (currentMode == MODE_DISABLE_PULL_DOWN) {
					onRefreshListener.onHeaderRefresh();
				}
			}
		}
	}

	public void checkActionBar() {
		// Acts only when action bars are in use and the subclass reports its header refreshing.
		if (hasActionBar() && getListHeaderState() == STATE_REFRESHING) {
			updateHeaderActionBar();
		}
	}

	private void updateHeaderActionBar() {
		// Shows the header bar and puts it in view state 2 when attached. The pop bar is kept
		// shown only when it is already shown, the header bar's top is not 0, and the header bar's
		// bottom is above the pop bar's bottom; every other case hides the pop bar.
		headerActionBar.setVisibility(View.VISIBLE);
		if (headerActionBar != null && headerActionBar.isAttached()) {
			headerActionBar.setViewState(2);
		}

		if (headerActionBar != null) {
			if (popActionBar.isShown() && headerActionBar.getTop() == 0) {
				popActionBar.hideImmediately();
			} else if (popActionBar.isShown()
					&& headerActionBar.getBottom() < popActionBar.getBottom()) {

			} else {
				popActionBar.hideImmediately();
			}

		}
	}

	/**
	 * Subclasses return true to let a downward drag slide the pop action bar in.
	 */
	protected boolean canShowHeaderActionBar() {
		return false;
	}

	/**
	 * 开始头部刷新，必要时取消底部刷新
	 */
	protected void startHeaderRefreshing() {
		// Nothing happens without a header layout, so the footer is not cancelled and the refresh
		// time is not stamped in that case.
		LoadingLayout lay = getHeaderLayout();

		if (lay != null) {
			if (isFooterRefreshing()) {
				cancelFooterRefreshing();
			}
			// This stamp makes scheduleHeaderReset hold the refreshing look for at least
			// MIN_RESET_DELAY ms.
			headerRefreshTime = System.currentTimeMillis();
			lay.reset();
		}
	}

	protected void startFooterRefreshing() {
		LoadingLayout lay = getFooterLayout();

		if (lay != null) {
			if (isHeaderRefreshing()) {
				cancelHeaderRefreshing();
			}
			lay.reset();
		}
	}

	public final void cancelFooterRefreshing() {
		Log.e("ONA", "cancelFooterRefreshing");
		// Resets the footer to normal with a success look, then tells the cancel listener;
		// simpleReset in the header variant posts its reset with no delay.
		resetFooter(true, true);
		if (onRefreshCancelListener != null) {
			onRefreshCancelListener.onFooterRefreshCancel();
		}
	}

	public final void cancelHeaderRefreshing() {
		Log.e("ONA", "cancelHeaderRefreshing");
		scheduleHeaderReset(false, true, true);
		if (onRefreshCancelListener != null) {
			onRefreshCancelListener.onHeaderRefreshCancel();
		}
	}

	protected void updateHeaderLayout(boolean loadMore, boolean isSucc) {
		LoadingLayout lay = getHeaderLayout();
		if (lay != null) {
			// This second null check repeats the outer one and never returns here.
			if (getHeaderLayout() == null) {
				return;
			}

			// Decision order: loadMore false shows the last-page look, a failure shows retry, and
			// otherwise the refreshing look is shown unless the header is in immediate mode. The
			// layout is made visible in every case.
			if (!loadMore) { // 加载完毕
				lay.showAtLastPage();
			} else { // 可以加载
				if (!isSucc) {
					lay.showRetry();
				} else {
					if (headerMode != MODE_PULL_DOWN_IMMEDIATE) {
						lay.refreshing();
					}
				}
			}
			lay.setVisibility(View.VISIBLE);
			Log.e("ONA", "mHeaderLayout MODE_PULL_DOWN_IMMEDIATE_TO_REFRESH VISIBLE");
		}
	}

	protected void updateFooterLayout(boolean loadMore, boolean isSucc) {
		LoadingLayout lay = getFooterLayout();
		if (lay != null) {
			if (!loadMore) { // 加载完毕
				lay.showAtLastPage();
			} else { // 可以加载
				if (!isSucc) {
					lay.showRetry();
				} else {
					// Immediate footers keep their current look on success instead of switching to
					// the refreshing look.
					if (footerMode != MODE_PULL_UP_IMMEDIATE) {
					lay.refreshing();
				}
			}
			}
			getFooterLayout().setVisibility(View.VISIBLE);
			Log.e("ONA", "mFooterLayout mFooterView VISIBLE");
		}
	}

	protected void headerReleaseToRefresh() {
		LoadingLayout lay = getHeaderLayout();
		if (lay != null) {
			// Entered from pullScroll once the pull passes the header height; on ACTION_UP this
			// state triggers the refresh.
			headerState = STATE_RELEASE;
			lay.releaseToRefresh();
		}
	}

	protected void footerReleaseToRefresh() {
		LoadingLayout lay = getFooterLayout();
		// Immediate footers never enter the release state, so lifting the finger never fires a
		// footer refresh for them.
		if (lay != null && footerMode != MODE_PULL_UP_IMMEDIATE) {
		footerState = STATE_RELEASE;
		lay.releaseToRefresh();
	}
	}

	protected void setFooterText(String text) {
		LoadingLayout lay = getFooterLayout();
		if (lay != null) {
			lay.setInternalText(text);
		}
		// The state is reset even when there is no footer layout to show the text.
		footerState = STATE_NORMAL;
	}

	public void setFooterReleaseIcon() {
		if (null != footerLayout) {
			// Assumes the layout's release image resource id can be replaced at any time.
			footerLayout.setReleaseImg(R.drawable.icon);
		}
	}

	protected void headerPullToRefresh() {
		LoadingLayout lay = getHeaderLayout();
		if (lay != null) {
			// Called when a pull drops back under the header height, which undoes
			// headerReleaseToRefresh.
			headerState = STATE_NORMAL;
			lay.setVisibility(View.VISIBLE);
			lay.onPullToRefresh();
		}
	}

	protected void resetFooterToPull() {
		LoadingLayout lay = getFooterLayout();
		if (lay != null) {
			// An immediate footer's state is left alone; only the layout's look returns to pull.
			if (footerMode != MODE_PULL_UP_IMMEDIATE) {
				footerState = STATE_NORMAL;
			}
			lay.onPullToRefresh();
		}
	}

	/**
	 * Scrolls back only if the footer was active and the header is not refreshing, so a header
	 * refresh offset is not undone. isTuWen true leaves the footer normal and ready to load more.
	 * False keeps it refreshing, which blocks onFooterReleased, and shows the last-page look.
	 */
	protected void resetFooter(boolean isTuWen, boolean isSucc) {
		isPulling = false;
		if (footerState != STATE_NORMAL && !isHeaderRefreshing()) {
			smoothScrollToPosition(0);
		}
		if (isTuWen) {
			footerState = STATE_NORMAL;
		} else {
			
			footerState = STATE_REFRESHING;
		}
		updateFooterLayout(isTuWen, isSucc);
	}

	/**
	 * Resets the Header Layout and sets the header state to STATE_NORMAL
	 * 
	 * @param simpleReset
	 *            - Set to true to post the reset without delay
	 */
	protected void scheduleHeaderReset(boolean loadMore, boolean isSucc,
			boolean simpleReset) {
		isPulling = false;

		// Immediate headers are never scrolled, so only state and look change. loadMore false
		// leaves the state refreshing, which keeps further header refreshes blocked.
		if (headerMode == MODE_PULL_DOWN_IMMEDIATE) {
			if (loadMore) { // 可以加载
					headerState = STATE_NORMAL;
			} else { // 加载完毕
				headerState = STATE_REFRESHING;
			}
			updateHeaderLayout(loadMore, isSucc);
		} else {
			if (headResetRunnable != null) {
				headResetRunnable.cancel();
				headResetRunnable = null;
			}
			if (headResetRunnable == null) {
				headResetRunnable = new HeadResetRunnable(loadMore, isSucc);
			}
			if (true == simpleReset) {
				handler.post(headResetRunnable);
			} else {
				// delay = clamp(MIN_RESET_DELAY - elapsed, 0, 200). For example, a refresh started
				// 50 ms ago waits 150 ms, and one started 500 ms ago runs at once.
				long timeDiff = System.currentTimeMillis() - headerRefreshTime;
				long delayTime = Math.max(
						Math.min(MIN_RESET_DELAY - timeDiff, 200), 0);
				handler.postDelayed(headResetRunnable,
						delayTime > 0 ? delayTime : 0);
			}
		}
	}

	public final void finishHeaderRefresh() {
		if (headerState != STATE_NORMAL) {
			scheduleHeaderReset(false, true, false);
		}
	}

	public void onFooterReleased(LoadingLayout refreshview) {
		// Starts a footer refresh unless one is running. refreshingListener takes precedence over
		// onRefreshListener, and with neither set nothing changes.
		if (!isFooterRefreshing()) {
			// 刷新footer
			if (null != refreshingListener) {
				refreshview.reset();
				footerState = STATE_REFRESHING;
				refreshingListener.onFooterRefreshing();
			} else if (null != onRefreshListener) {
				refreshview.reset();
				footerState = STATE_REFRESHING;
				onRefreshListener.onFooterRefresh();
			}
		}
	}

	public void onHeaderReleased(LoadingLayout refreshview) {
		// Same rules as onFooterReleased, applied to the header.
		if (!isHeaderRefreshing()) {
			// 刷新header
			if (null != refreshingListener) {
				refreshview.reset();
				headerState = STATE_REFRESHING;
				refreshingListener.onHeaderRefreshing();
			} else if (null != onRefreshListener) {
				refreshview.reset();
				headerState = STATE_REFRESHING;
				onRefreshListener.onHeaderRefresh();
			}
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true while refreshing with scrolling disabled takes every gesture from the
		// child, so the content cannot be scrolled.
		if (!pullToRefreshEnabled) {
			return false;
		}

		if ((isHeaderRefreshing() || isFooterRefreshing())
				&& disableScrollWhileRefreshing) {
			return true;
		}

		// 拦截翻页事件发生时，屏蔽Head事件
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The flag is cleared on each new gesture. While it reports intercepting, this view
			// gives up the gesture and any pull in progress.
			RoofSlideIntercepter.disable();
		}
		if (RoofSlideIntercepter.isIntercepting()) {
			this.isPulling = false;
			return false;
		}

		final int action = event.getAction();

		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			this.isPulling = false;
			return false;
		}
		// Once a pull has started, every later event of the gesture is taken so onTouchEvent can
		// move the layout.
		if (action != MotionEvent.ACTION_DOWN && isPulling) {
			return true;
		}

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			if (canPull() || hasActionBar()) {
				// lastPoint is reset only here and when a pull starts, so each MOVE compares
				// against the down position and diff is the total travel so far.
				this.lastPoint.y = this.downPoint.y = event.getY();
				this.lastPoint.x = this.downPoint.x = event.getX();
				this.isPulling = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:

			if (canPull() || hasActionBar()) {
				final float y = event.getY();
				final float x = event.getX();

				float diff, oppositeDiff, absDiff;
				if (orientation == ScrollDirection.HORIZONTAL) {
					diff = x - this.lastPoint.x;
					absDiff = Math.abs(diff);
					oppositeDiff = y - this.lastPoint.y;
					oppositeDiff = Math.abs(oppositeDiff);
				} else {
					diff = y - this.lastPoint.y;
					absDiff = Math.abs(diff);
					oppositeDiff = x - this.lastPoint.x;
					oppositeDiff = Math.abs(oppositeDiff);
				}

				// A pull needs travel beyond the system touch slop and mostly along the scroll
				// axis. For example, 20 px down and 5 px sideways qualifies when the slop is below
				// 20.
				if (absDiff > touchSlop && absDiff > oppositeDiff) {
					// 统一在这里处理ActionBar
					if (hasActionBar()) {
						// The ±0.0001 thresholds split the travel into forward and backward
						// directions and ignore exact zero.
						if (diff >= 0.0001f) {
							switch (getListHeaderState()) {
							case STATE_NORMAL:
							case STATE_RELEASE:
								if (canShowHeaderActionBar()
										&& !popActionBar.isShown()) {
									popActionBar.animateShow();
									headerActionBar.setVisibility(View.INVISIBLE);
								}
								break;
							case STATE_REFRESHING:
								updateHeaderActionBar();
								break;
							default:
								break;
							}
						} else if (diff <= -0.0001f && popActionBar.isShown()) {
							popActionBar.animateHide();
							headerActionBar.setVisibility(View.VISIBLE);
						}
					}
					// A downward pull is preferred; an upward pull is checked only when the
					// downward one does not apply. lastPoint becomes the current point, but
					// downPoint keeps the original down position, so pullScroll counts the slop
					// travel too.
					if (headerMode != MODE_DISABLED && diff >= 0.0001f
							&& isReadyForPullStart()) {
						this.lastPoint.y = y;
						this.lastPoint.x = x;
						this.isPulling = true;
						this.currentMode = MODE_DISABLE_PULL_DOWN;
						applyThemeUrl(DEFAULT_THEME_URL);
					}
					// 向上拖动
					else if (footerMode != MODE_DISABLED && diff <= -0.0001f
							&& isReadyForPullEnd()) {
						this.lastPoint.y = y;
						this.lastPoint.x = x;
						this.isPulling = true;
						this.currentMode = MODE_PULL_UP_NONE;

					}
				}
			}
			break;
		}

		return isPulling;
	}

	public boolean hasActionBar() {
		// Action-bar handling applies only to vertical layouts in MODE_PULL_DOWN_WITH_ACTION_BAR
		// that have both bars created.
		return (orientation == ScrollDirection.VERTICAL)
				&& headerMode == MODE_PULL_DOWN_WITH_ACTION_BAR
				&& popActionBar != null && headerActionBar != null;
	}

	public void applyThemeUrl(String url) {
        if (themeEnabled && null != headerLayout) {
            headerLayout.setThemeUrl(url);
        }
    }

	public void setThemeEnable(boolean enable) {
        this.themeEnabled = enable;
    }

	/**
	 * True when either edge is enabled and the subclass reports the content resting against that
	 * edge.
	 */
	private boolean canPull() {
		return (headerMode != MODE_DISABLED) && isReadyForPullStart()
				|| (footerMode != MODE_DISABLED) && isReadyForPullEnd();
	}

	protected final void smoothScrollToPosition(int newLocation) {

		startSmoothScroll(newLocation, null);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (!pullToRefreshEnabled) {
			return false;
		}

		// 只有在禁用刷新状态下滚动
		if ((isHeaderRefreshing() || isFooterRefreshing())
				&& disableScrollWhileRefreshing) {
			return true;
		}

		// A DOWN with edge flags is refused so the gesture goes elsewhere.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& event.getEdgeFlags() != 0) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			if (this.isPulling) {
				this.lastPoint.x = event.getX();
				this.lastPoint.y = event.getY();

				pullScroll();
				return true;
			} else {
				return super.onTouchEvent(event);
			}
		}

		case MotionEvent.ACTION_DOWN: {
			// Returning true here claims the gesture, so the following MOVE events arrive and a
			// pull can start.
			if (canPull()) {
				this.lastPoint.x = this.downPoint.x = event.getX();
				this.lastPoint.y = this.downPoint.y = event.getY();
				return true;
			} else {
				return super.onTouchEvent(event);
			}
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			if (this.isPulling) {

				this.isPulling = false;

				// Refresh fires only if a side reached the release state and a listener exists.
				// The callback choice follows currentMode, and an immediate footer gets no footer
				// callback.
				if ((footerState == STATE_RELEASE || headerState == STATE_RELEASE)
						&& (null != onRefreshListener || null != refreshingListener)) {
					Log.e("ONA", "MotionEvent.ACTION_UP");
					setRefreshingInternal(true);

					if (this.refreshingListener != null) {
						if (currentMode == MODE_PULL_UP_NONE
								&& footerMode != MODE_PULL_UP_IMMEDIATE) {
							refreshingListener.onFooterRefreshing();
						} else if (currentMode == MODE_DISABLE_PULL_DOWN) {
							refreshingListener.onHeaderRefreshing();
						}

					} else if (this.onRefreshListener != null) {
						if (currentMode == MODE_PULL_UP_NONE
								&& footerMode != MODE_PULL_UP_IMMEDIATE) {
							onRefreshListener.onFooterRefresh();
						} else if (currentMode == MODE_DISABLE_PULL_DOWN) {
							onRefreshListener.onHeaderRefresh();
						}
					}

					return true;
				} else {
					// 下拉松手后，下拉刷新在未发生响应事件之前需要提前进行恢复
					if ((STATE_REFRESHING == headerState)
							&& MODE_DISABLE_PULL_DOWN == currentMode
							&& scrollDistance.headerHeight > 0) {
						final int scrollDis = (-getScrollY());
						if (scrollDis >= scrollDistance.headerHeight) {
							scrollOnRefresh(true);
						} else {
							smoothScrollToPosition(0);
						}
					} else {
						smoothScrollToPosition(0);
					}

					return true;
				}
			} else {
				return super.onTouchEvent(event);
			}
		}

		}

		return super.onTouchEvent(event);
	}

	/**
	 * Picks the target offset: minus the header height for a pull-down in PULL_DOWN or
	 * WITH_ACTION_BAR mode, the footer height in MODE_PULL_UP, and 0 otherwise. currentMode
	 * decides which side applies.
	 */
	private void scrollOnRefresh(boolean doScroll) {
		if (doScroll) {
			int headerScrollValue = 0;
			if ((headerMode == MODE_PULL_DOWN || headerMode == MODE_PULL_DOWN_WITH_ACTION_BAR)) {
				headerScrollValue = -scrollDistance.headerHeight;
			}
			int footerScrollValue = 0;
			if (footerMode == MODE_PULL_UP) {
				footerScrollValue = scrollDistance.footerHeight;
			}

			if (currentMode != MODE_DISABLE_PULL_DOWN) {
				smoothScrollToPosition(footerScrollValue);
			} else {
				smoothScrollToPosition(headerScrollValue);
			}
		}
	}

	/**
	 * Computes the scroll offset from the down point to the last point, halved by DRAG_FACTOR and
	 * clamped to the pull side. For example, down y=100 and last y=340 pulling down gives
	 * min(-240, 0)/2 = -120, and scrollTo(0, -120).
	 */
	private void pullScroll() {
		float initialMotionValue, lastMotionValue;

		if (this.orientation == ScrollDirection.HORIZONTAL) {
			initialMotionValue = this.downPoint.x;
			lastMotionValue = this.lastPoint.x;
		} else {
			initialMotionValue = this.downPoint.y;
			lastMotionValue = this.lastPoint.y;
		}

		int newScrollValue;
		if (currentMode == MODE_DISABLE_PULL_DOWN) {
			newScrollValue = Math.round(Math.min(initialMotionValue
					- lastMotionValue, 0)
					/ DRAG_FACTOR);
		} else {
			newScrollValue = Math.round(Math.max(initialMotionValue
					- lastMotionValue, 0)
					/ DRAG_FACTOR);
		}

		if (this.orientation == ScrollDirection.HORIZONTAL) {
			scrollTo(newScrollValue, 0);
		} else {
			if (this.orientation == ScrollDirection.HORIZONTAL) {
				scrollTo(newScrollValue, 0);
			} else {
				// While the header is refreshing, the pull is added on top of the already revealed
				// header. A -120 pull with a 100 px header scrolls to -220.
				int extra = 0;
				if (STATE_REFRESHING == headerState) {
					if ((headerMode == MODE_PULL_DOWN
							|| headerMode == MODE_PULL_DOWN_WITH_ACTION_BAR)) {
						extra = -scrollDistance.headerHeight;
					}
				}

				scrollTo(0, newScrollValue + extra);
			}

			if (currentMode != MODE_DISABLE_PULL_DOWN) {
				if (currentMode == MODE_PULL_UP_NONE) {

					// The footer enters release once the pull exceeds its height and returns to
					// pull when it drops back. With a 0 footer height, any upward pull enters
					// release.
					int absVal = Math.abs(newScrollValue);

					if (scrollDistance.footerHeight >= absVal) {
						if (footerState == STATE_RELEASE) {
							resetFooterToPull();
						}
					} else {
						if (footerState == STATE_NORMAL) {
							footerReleaseToRefresh();
						}
					}
				}
			}

			else {
				int absVal = Math.abs(newScrollValue);

				// With a 100 px header, a -120 offset enters release from normal, and going back
				// to -80 returns to pull; these calls change the state only on a crossing.
				if (scrollDistance.headerHeight >= absVal) {
					if (headerState == STATE_RELEASE) {
						headerPullToRefresh();
					}
				} else {
					if (headerState == STATE_NORMAL) {
						headerReleaseToRefresh();
					}
				}

			}

		}

	}

	/**
	 * Offset that keeps a refreshing header visible in a vertical layout; it is 0 in every other
	 * case.
	 */
	protected int getPullRefreshScroll() {
		int newScrollValue = 0;
		if (this.orientation == ScrollDirection.VERTICAL && STATE_REFRESHING == headerState) {
			if ((headerMode == MODE_PULL_DOWN || headerMode == MODE_PULL_DOWN_WITH_ACTION_BAR)) {
				newScrollValue = -scrollDistance.headerHeight;
			}
		}
		return newScrollValue;
	}

	public void setPullToRefreshEnabled(boolean enable) {
		this.pullToRefreshEnabled = enable;
	}

	@Override
	public void setLongClickable(boolean longClickable) {
		// Long-click setting goes to the wrapped view, not to this container.
		getRefreshableView().setLongClickable(longClickable);
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	protected int getFooterMode() {
		return footerMode;
	}

	public void setFooterMode(int footermode) {
		// Rebuilding happens only on a real change. The scroll is zeroed first because the old
		// footer height is discarded and the padding is recomputed after the switch.
		if (footermode == footerMode) {
			return;
		}
		scrollTo(0, 0);
		this.footerMode = footermode;
		scrollDistance.footerHeight = 0;

		switch (footerMode) {
		case MODE_PULL_UP:
			removeFooterLayout();

			footerLayout = new LoadingLayout(context, MODE_PULL_UP,
					releaseLabel, pullLabel, refreshingLabel);
			footerLayout.setId(R.id.footer_layout);
			// The height must be measured before the view is added, because the footer height
			// drives the bottom padding and the release threshold.
			measureChild(footerLayout);
			scrollDistance.footerHeight = footerLayout.getMeasuredHeight();
			addFooterView(context, footerLayout);
			break;
		case MODE_DISABLED:
			removeFooterLayout();
			break;
		case MODE_PULL_UP_NO_LAYOUT:
			removeFooterLayout();
			addFooterView(context, null);
			break;
		case MODE_PULL_UP_IMMEDIATE:
			removeFooterLayout();
			footerState = STATE_NORMAL;
			addFooterView(context, null);
			break;
		case MODE_PULL_UP_NONE:
			removeFooterLayout();
			break;
		default:
			// Unknown modes are normalised to disabled.
			footerMode = MODE_DISABLED;
			removeFooterLayout();
			break;
		}
		updatePadding();
	}

	protected int getHeaderMode() {
		return headerMode;
	}

	public void setHeaderMode(int headermode) {
		// Same pattern as setFooterMode. In a horizontal layout, only the mode is stored.
		if (headermode == headerMode) {
			return;
		}
		scrollTo(0, 0);
		this.headerMode = headermode;
		scrollDistance.headerHeight = 0;

		if (ScrollDirection.VERTICAL == orientation) {
			switch (headermode) {
			case MODE_PULL_DOWN:
				removeHeaderLayout();
				headerLayout = new LoadingLayout(context, MODE_PULL_DOWN);
				headerLayout.setId(R.id.header_layout);
				measureChild(headerLayout);
				scrollDistance.headerHeight = headerLayout.getMeasuredHeight();
				addHeaderView(context, headerLayout);
				break;
			case MODE_PULL_DOWN_WITH_ACTION_BAR:
				// The existing header layout and action bars are kept as they are; only the mode
				// and the zeroed height change.
				break;
			case MODE_DISABLED:
				removeHeaderLayout();
				break;
			case MODE_DISABLE_PULL_DOWN:
				removeHeaderLayout();
				break;
			default:
				headerMode = MODE_DISABLED;
				removeHeaderLayout();
				return;
			}
		}

		updatePadding();

	}

	public boolean isHeaderImmediate() {
		return MODE_PULL_DOWN_IMMEDIATE == headerMode;
	}

	public boolean isFooterImmediate() {
		return MODE_PULL_UP_IMMEDIATE == footerMode;
	}

	protected void removeFooterLayout() {
		// The layout is removed only if a view with the footer id is still in the tree; otherwise
		// the reference is kept.
		if (footerLayout != null
				&& findViewById(R.id.footer_layout) != null) {
			removeView(footerLayout);
			footerLayout = null;
		}
	}

	protected void removeHeaderLayout() {
		if (headerLayout != null
				&& findViewById(R.id.header_layout) != null) {
			removeView(headerLayout);
			headerLayout = null;
		}
	}

	/**
	 * Creates the two bars lazily, without adding them to the layout. The pop bar starts gone. The
	 * header mode is forced to the action-bar mode, which hasActionBar requires.
	 */
	protected void initActionBars() {
		if (headerActionBar == null) {
			headerActionBar = new ChannelActionBar(context);
			headerActionBar.setId(R.id.header_stub);

		}

		if (popActionBar == null) {
			popActionBar = new ChannelActionBar(context);
			popActionBar.setId(R.id.pop_stub);
			popActionBar.setVisibility(View.GONE);
		}

		if (MODE_PULL_DOWN_WITH_ACTION_BAR != headerMode) {
			headerMode = MODE_PULL_DOWN_WITH_ACTION_BAR;
		}
	}

	/**
	 * Measures a detached child to learn its natural height before layout. A positive fixed height
	 * is used exactly; otherwise the height is unconstrained so the child reports its content
	 * height.
	 */
	protected void measureChild(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup
				.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Negative padding hides the header above and the footer below the visible area. A 120 px
	 * header gives a top padding of -120, and scrolling to -120 reveals it. Horizontal layouts
	 * keep their padding unchanged.
	 */
	protected void updatePadding() {
		int footerPaddingHeight = 0;
		int headerPaddingHeight = 0;

		if (orientation == ScrollDirection.VERTICAL) {

			if ((headerMode == MODE_PULL_DOWN || headerMode == MODE_PULL_DOWN_WITH_ACTION_BAR)) {
				headerPaddingHeight = -scrollDistance.headerHeight;
			}
			// 下拉加载更多
			if (footerMode == MODE_PULL_UP) {
				footerPaddingHeight = -scrollDistance.footerHeight;
			}

			setPadding(0, headerPaddingHeight, 0, footerPaddingHeight);
		}
	}

	protected void addHeaderView(Context mContext, View headerView) {
		// The header is inserted at index 0 so it sits before the wrapped view; a null view or an
		// existing header id adds nothing.
		if (headerView != null
				&& findViewById(R.id.header_layout) == null) {
			addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}
	}

	protected void addFooterView(Context mContext, View footerView) {
		if (footerView != null
				&& findViewById(R.id.footer_layout) == null) {
			// Appended after the wrapped view; null views, used by the no-layout and immediate
			// modes, add nothing.
			addView(footerView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * 下拉刷新表示文字
	 * 
	 * @param pullLabel
	 *            Label to display
	 */
	public void setPullLabel(String pullLabel) {
		// Updates only layouts that exist now; the pullLabel field used for new footers is not
		// changed.
		LoadingLayout lay = getHeaderLayout();
		if (lay != null) {
			lay.setPullLabel(pullLabel);
		}
		lay = getFooterLayout();
		if (lay != null) {
			lay.setPullLabel(pullLabel);
		}
	}

	protected final LoadingLayout getHeaderLayout() {
		return headerLayout;
	}

	protected final int getHeaderDistance() {
		return scrollDistance.headerHeight;
	}

	public void disableHeader() {
		// Replaces the header with no layout; pulling down can still start, because only
		// MODE_DISABLED blocks it in the touch code.
		this.setHeaderMode(MODE_DISABLE_PULL_DOWN);
	}

	protected final LoadingLayout getFooterLayout() {
		return footerLayout;
	}

	/**
	 * Set OnRefreshCancelListener for the Refreshable View. It is notified
	 * when header or footer refreshing is cancelled.
	 * 
	 * @param listener
	 *            - Listener to be used when refreshing is cancelled
	 */
	public final void setOnRefreshCancelListener(
			IOnRefreshCancelListener listener) {
		this.onRefreshCancelListener = listener;
	}

	/**
	 * Set OnRefreshListener for the Refreshable View. It is used when no
	 * IRefreshingListener is set.
	 * 
	 * @param listener
	 *            - Listener to be used when the View is Refreshes
	 */
	public final void setOnRefreshListener(OnRefreshListener listener) {
		this.onRefreshListener = listener;
	}

	/**
	 * Set IRefreshingListener for the Refreshable View. It takes precedence
	 * over the OnRefreshListener.
	 * 
	 * @param listener
	 *            - Listener to be used when the View is Refreshes
	 */
	public final void setOnRefreshingListener(IRefreshingListener listener) {
		this.refreshingListener = listener;
	}

	/**
	 * @param refreshingLabel
	 *            Message to display
	 */
	public void setRefreshingLabel(String refreshingLabel) {
		LoadingLayout lay = getHeaderLayout();
		if (lay != null) {
			lay.setRefreshingLabel(refreshingLabel);
		}
		lay = getFooterLayout();
		if (lay != null) {
			lay.setRefreshingLabel(refreshingLabel);
		}
	}

	public void setReleaseLabel(String releaseLabel) {
		LoadingLayout lay = getHeaderLayout();
		if (lay != null) {
			lay.setReleaseLabel(releaseLabel);
		}
		lay = getFooterLayout();
		if (lay != null) {
			lay.setReleaseLabel(releaseLabel);
		}
	}

	protected void addRefreshableView(Context context, T refreshableView) {
		if (this.orientation == ScrollDirection.VERTICAL) {
			// A zero size with weight 1 gives the wrapped view all the space left after the header
			// and footer.
			addView(refreshableView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		} else {
			addView(refreshableView, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}

	}

	protected final void startSmoothScroll(int newLocation,
			ISmoothScrollRunnableListener listener) {
		// Any running animation is stopped first so that only one runnable scrolls at a time. If
		// the layout is already at newLocation, nothing is posted and the listener is never
		// called.
		if (smoothScrollRunnable != null) {
			smoothScrollRunnable.stop();
		}

		if (this.orientation == ScrollDirection.HORIZONTAL) {
			if (this.getScrollX() != newLocation) {
				smoothScrollRunnable = new SmoothScrollRunnable(handler,
						this.getScrollX(), newLocation, listener);
				handler.post(smoothScrollRunnable);
			}
		} else {
			if (this.getScrollY() != newLocation) {
				smoothScrollRunnable = new SmoothScrollRunnable(handler,
						this.getScrollY(), newLocation, listener);
				handler.post(smoothScrollRunnable);
			}
		}
	}

	/**
	 * 初始化标题
	 * 
	 * @param context
	 * @param typedArray
	 */
	private void initLabels(Context context, TypedArray typedArray) {
		// Resource defaults come first, then styleable indices 6 and 7 override the pull and
		// release labels. The refreshing label always comes from resources.
		pullLabel = context
				.getString(R.string.pull_up_to_refresh_pull_label);
		if (typedArray.hasValue(6)) {
			pullLabel = typedArray
					.getString(6);
		}

		releaseLabel = context
				.getString(R.string.pull_to_refresh_release_label);
		if (typedArray.hasValue(7)) {
			releaseLabel = typedArray
					.getString(7);
		}
		refreshingLabel = context
				.getString(R.string.pull_to_refresh_refreshing_label);
	}

	/**
	 * Order matters: orientation before the wrapped view so its layout params match, labels before
	 * the footer that uses them, header before footer, and padding last, once both heights are
	 * known. The TypedArray is recycled after the last read.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		setVerticalScrollBarEnabled(true);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.PullToRefresh);

		setScrollOrientation(typedArray);

		refreshableView = createRefreshableView(context, attrs);

		refreshableView.setClickable(true);
		addRefreshableView(context, refreshableView);

		initLabels(context, typedArray);

		initHeader(context, typedArray);

		initFooter(context, typedArray);

		setAttribute(typedArray);
		typedArray.recycle();
		updatePadding();
	}

	private void initFooter(Context context, TypedArray typedArray) {
		footerMode = MODE_DISABLED;
		if (typedArray.hasValue(1)) {
			footerMode = typedArray.getInteger(
					1, MODE_DISABLED);
		}

		// Horizontal layouts support no footer layout; every mode but MODE_PULL_UP_NONE becomes
		// disabled.
		if (ScrollDirection.HORIZONTAL == orientation) {
			if (footerMode != MODE_PULL_UP_NONE) {
				footerMode = MODE_DISABLED;
			}
		} else {
			switch (footerMode) {
			case MODE_PULL_UP: {
				footerLayout = new LoadingLayout(context, MODE_PULL_UP,
						releaseLabel, pullLabel, refreshingLabel);
				footerLayout.setId(R.id.footer_layout);
				measureChild(footerLayout);
				scrollDistance.footerHeight = footerLayout
						.getMeasuredHeight();
				addFooterView(context, footerLayout);
				break;
			}
			case MODE_PULL_UP_IMMEDIATE:
				// Header and footer cannot both be immediate. The footer is then left in immediate
				// mode but not set up.
				if (headerMode == MODE_PULL_DOWN_IMMEDIATE) {
					CommonToast
							.show(
									getContext(),
									"header 和  footer 不能同时设置为立即刷新状态！",
									0);
					break;
				}

				footerState = STATE_NORMAL;
				addFooterView(context, null);
				break;
			case MODE_PULL_UP_NO_LAYOUT: {
				addFooterView(context, null);
				break;
			}
			case MODE_PULL_UP_NONE:
				break;
			default:
				footerMode = MODE_DISABLED;
				break;
			}
		}
	}

	private void initHeader(Context context, TypedArray typedArray) {
		// When the attribute is absent, the field default MODE_PULL_DOWN applies.
		if (typedArray.hasValue(5)) {
			headerMode = typedArray.getInteger(
					5,
					MODE_PULL_DOWN);
		}

		scrollDistance.headerHeight = 0;
		if (ScrollDirection.HORIZONTAL == orientation) {
			if (headerMode != MODE_DISABLE_PULL_DOWN) {
				headerMode = MODE_DISABLED;
			}
		} else {
			switch (headerMode) {
			case MODE_PULL_DOWN: {
				headerLayout = new LoadingLayout(context, MODE_PULL_DOWN);
				headerLayout.setId(R.id.header_layout);
				measureChild(headerLayout);
				scrollDistance.headerHeight = headerLayout
						.getMeasuredHeight();
				addHeaderView(context, headerLayout);
				break;
			}
			case MODE_PULL_DOWN_IMMEDIATE:
				// During construction initHeader runs before initFooter, so here footerMode still
				// holds its field default.
				if (footerMode == MODE_PULL_UP_IMMEDIATE) {
					CommonToast
							.show(
									getContext(),
									"header 和  footer 不能同时设置为立即刷新状态！",
									0);
					break;
				}
				addHeaderView(context, headerLayout);
				break;
			case MODE_PULL_DOWN_WITH_ACTION_BAR: {
				headerLayout = new LoadingLayout(context, MODE_PULL_DOWN);
				headerLayout.setId(R.id.header_layout);
				measureChild(headerLayout);
				scrollDistance.headerHeight = headerLayout
						.getMeasuredHeight();
				addHeaderView(context, headerLayout);
				initActionBars();
				break;
			}
			case MODE_DISABLE_PULL_DOWN:

				break;
			case MODE_DISABLED:
				break;
			default:
				headerMode = MODE_DISABLED;
				break;
			}

			// The header height tracks later size changes of the layout, for example when a theme
			// is shown.
			if (headerLayout != null) {
				headerLayout.setOnSizeChangeListener(sizeChangeListener);
			}
		}

	}

	private LoadingLayout.OnSizeChangeListener sizeChangeListener = new LoadingLayout.OnSizeChangeListener() {

		@Override
		public void onSizeChange(boolean showingTheme) {
			// Remeasures the header and refreshes the padding so the hidden area and release
			// threshold match its new height.
			measureChild(headerLayout);
			scrollDistance.headerHeight = headerLayout
					.getMeasuredHeight();
			updatePadding();
		}
	};

	/**
	 * Applies optional styleable values: index 3 is a text colour for both layouts, 2 a background
	 * for this view, 0 a background for the wrapped view, and 4 a text size, defaulting to 11.
	 */
	private void setAttribute(TypedArray typedArray) {
		if (typedArray.hasValue(3)) {
			int color = typedArray.getColor(
					3, Color.BLACK);
			if (headerLayout != null) {
				headerLayout.setTextColor(color);
			}
			if (footerLayout != null) {
				footerLayout.setTextColor(color);
			}
		}

		if (typedArray.hasValue(2)) {
			setBackgroundResource(typedArray.getResourceId(
					2, -1));
		}

		if (typedArray.hasValue(0)) {
			refreshableView.setBackgroundResource(typedArray
					.getResourceId(
							0, -1));
		}

		if (typedArray.hasValue(4)) {
			float fontSize = typedArray.getDimension(
					4, 11);
			if (null != headerLayout) {
				headerLayout.setTextSize(fontSize);
			}
			if (null != footerLayout) {
				footerLayout.setTextSize(fontSize);
			}
		}
	}

	private void setScrollOrientation(TypedArray typedArray) {
		// The LinearLayout orientation is set to match, so children are stacked along the pull
		// axis.
		this.orientation = ScrollDirection.VERTICAL;
		if (typedArray.hasValue(8)) {
			orientation = typedArray.getInteger(
					8,
					ScrollDirection.VERTICAL);
		}

        if (orientation == ScrollDirection.HORIZONTAL) {
            this.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            this.setOrientation(LinearLayout.VERTICAL);
        }
    }

	/**
	 * Lets subclasses tell whether the current or last pull went down or up.
	 */
	protected final int getCurrentMode() {
		return currentMode;
	}

	public static interface OnFirstItemVisibleListener {

		/**
		 * Called when the first item shown of the Refreshable View
		 */
		public void onFirstItemVisible();
	}

	public interface IOnRefreshCancelListener {

		public abstract void onHeaderRefreshCancel();

		public abstract void onFooterRefreshCancel();

	}

	public interface OnLastItemVisibleListener {

		/**
		 * Called when the last item shown of the Refreshable View
		 */
		public void onLastItemVisible();
	}

	/**
	 * Used only when no IRefreshingListener is set. onRefresh is never called in this class.
	 */
	public static interface OnRefreshListener {

		public void onRefresh();

		public void onHeaderRefresh();

		public void onFooterRefresh();
	}

	/**
	 * 用于处理刷新动作
	 * 
	 */
	public static interface IRefreshingListener {
		/**
		 * 头部开始刷新
		 */
		public void onHeaderRefreshing();

		/**
		 * 底部开始刷新
		 */
		public void onFooterRefreshing();
	}

	public interface ISmoothScrollRunnableListener {
		public void onScrollFinished();
	}

	/**
	 * bringToFront draws the pop bar above its siblings. Hiding it shows the header bar again.
	 */
	public void updateActionBarVisibility(boolean showPop) {
		if (popActionBar != null) {
			popActionBar.bringToFront();
			if (showPop) {
				popActionBar.setVisibility(View.VISIBLE);
			} else {
				popActionBar.hideImmediately();
				if (null != headerActionBar) {
					headerActionBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

}
