/*
 * Shows one album's detail page: a header with cover, singer, counts and action buttons, above a
 * two-page pager that holds the song list and the album details. Songs arrive from
 * AlbumListRequest in pages of PAGE_SIZE starting at offset 0, and scrolling near the bottom of
 * the outer ScrollView asks for the next page at nextOffset. The flags isLoading, hasMore and
 * pendingRefresh decide when a page request may start and which list footer is shown. Play and
 * download need the whole album, so they go through fetchAllSongs, which reuses the loaded list
 * once hasMore is false and otherwise sends one uncached full-album request. The first page's
 * ShowDataNode fills the header, decides which buttons appear and supplies the share, CD and
 * support data, while the pager's height is reset whenever a page is selected or its content
 * grows.
 */
package com.britenia.zanplayer.business.homepage;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.britenia.zanplayer.business.download.config.MutilScreenConfig;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.homepage.album.HomeDetailAlbumInfoView;
import com.britenia.zanplayer.business.homepage.album.HomeDetailAlbumSongListView;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.request.AlbumListRequest;
import com.britenia.zanplayer.component.dbmanager.FavoriteAlbumTable;
import com.britenia.zanplayer.config.AppConfig;
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.util.NativeShareUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.TopTabView;

import java.util.ArrayList;
import java.util.List;

public class FragmentHomeAlbum extends Fragment {
	private TXImageView singerImage;
	private TXImageView albumImage;
	private TextView singerNameText;
	private TextView publishTimeText;

	private Button playButton;
	private Button shareButton;
	private Button favButton;
	private Button unfavButton;
	private Button downloadButton;
	private Button sustainButton;
	private Button cdButton;

	private TextView favsText;
	private TextView songsText;

	private ScrollView listScrollView;
	/**
	 * Songs asked for per page request; the offset of the following page comes back from the
	 * server as nextOffset rather than being added here.
	 */
	private static final int PAGE_SIZE = 20;

	private LinearLayout singerLayout;

	private HomeDetailAlbumSongListView songListView;
	private HomeDetailAlbumInfoView albumInfoView;

	/**
	 * Set by the callback constructor or by onAttach; every use checks it for null first.
	 */
	private IFragmentPageCallback pageCallback = null;

	/**
	 * Index of the selected pager page, 0 for the song list and 1 for details;
	 * onPageScrollStateChanged snaps the pager back to it when a drag ends.
	 */
	private int currentTab;
	/**
	 * Tab headers kept in the same order as the pager pages, so a page index also indexes its tab.
	 */
	private List<TopTabView> tabViews = new ArrayList<TopTabView>();

	//播放控制
	private ArrayList<PlayerTask> playerTasks = new ArrayList<PlayerTask>();

	private ImageView tabUnderline = null;
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	/**
	 * Paged loads use pageRequest and full-album fetches use fetchRequest; each call builds a
	 * fresh request object.
	 */
	private AlbumListRequest pageRequest = null;
	private AlbumListRequest fetchRequest = null;

	/**
	 * Offset the server reported for the next page, passed to loadSongs by loadMoreIfAtBottom.
	 */
	private int nextOffset = 0;
	/**
	 * Blocks a second page request until the network answer arrives; a cache answer leaves it set.
	 */
	private boolean isLoading = false;
	/**
	 * Starts true, so the first play or download fetches the full album; after each page it
	 * mirrors the server's flag.
	 */
	private boolean hasMore = true;
	/**
	 * True once a load-more page added at least one song; a first-page load resets it, and the end
	 * footer appears only while it is true.
	 */
	private boolean pendingRefresh = false;
	/**
	 * True while the full-album request is in flight; any fetchAllSongs call made in that time
	 * returns at once and its listener is never called.
	 */
	private boolean isFetchingAll = false;

	private String albumId;
	private String albumName;
	private String artistName;

	/**
	 * Receives the full song list, either at once from fetchAllSongs or later from its network
	 * callback.
	 */
	private interface OnAllSongsReadyListener {
		void onAllSongsReady(ArrayList<PlayerTask> tasks);
	}

	private LoginHelper loginHelper;

	FavoriteAlbumTable favoriteTable;

	private String shareUrl;
	private String albumTitle;
	private String coverUrl;
	private String albumDescription;

	private LinearLayout baseLayout;

	/**
	 * Null until the first page answer arrives, so the click handlers that need it check it first.
	 */
	private ShowDataNode showNode;  // show node for the current album

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A page the system recreates comes back through the no-argument constructor.
		if (context instanceof IFragmentPageCallback) {
			pageCallback = (IFragmentPageCallback) context;
		}

		// Read in onCreateView to decide whether the album starts in the favorited state.
		favoriteTable = FavoriteAlbumTable.getInstance(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the values that setAlbum stored, so a recreated fragment still knows which
		// album to load.
		if (getArguments() != null) {
			albumId = getArguments().getString("albumId");
			albumName = getArguments().getString("albumName");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_home_album,
				container, false);

		// Pads the base layout by the status bar height so the header starts below the status bar.
		if (contentView.findViewById(R.id.ll_base) != null)
			contentView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
		bindViews(contentView);

		tabUnderline = (ImageView)contentView.findViewById(R.id.imageview_tabunderline);
		viewPager = (ViewPager)contentView.findViewById(R.id.view_container);

		songListView = new HomeDetailAlbumSongListView(getActivity());
		// The song list grows as pages arrive; the pager is resized only while the list page is
		// the one shown.
		songListView.setOnContentHeightChangedListener(new HomeDetailAlbumSongListView.OnContentHeightChangedListener() {
			@Override
			public void onContentHeightChanged() {
				if (viewPager != null && viewPager.getCurrentItem() == 0)
					adjustPagerHeight(0);
			}
		});

		albumInfoView = new HomeDetailAlbumInfoView(getActivity());
		if (albumName != null) {
			albumInfoView.setName(albumName);
		}

		// Fixed list of the two page views; the adapter hands out these same objects, so each page
		// keeps its state across swipes.
		final ArrayList<View> pages = new ArrayList<View>();
		pages.add(songListView);
		pages.add(albumInfoView);

		pagerAdapter = new PagerAdapter() {
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Removes the page view itself, which instantiateItem adds back later.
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
				// Identity check works because instantiateItem returns the page view as its key
				// object.
				return arg0 == arg1;
			}
		};
		pagerAdapter.notifyDataSetChanged();

		loginHelper = LoginHelper.getInstance(getActivity());

		// A limit of 2 keeps both pages attached, so neither is removed and re-added while
		// swiping.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Ignores positions outside the tab list so the get calls below cannot go out of
				// range.
				if (position < 0 || position >= tabViews.size())
					return;

				// Cross-fades the two tab icons: at position 0 with offset 0.3, tab 0 gets alpha
				// 0.7 and tab 1 gets 0.3.
				if (positionOffset > 0) {
					tabViews.get(position).setIconAlpha(1 - positionOffset);
					if (position + 1 >= 0 && position + 1 <= tabViews.size() - 1)
						tabViews.get(position+1).setIconAlpha(positionOffset);
				}
				if (positionOffset > 0) {
					int paddingWidth = tabViews.get(position).getMeasuredWidth();
					FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams)tabUnderline.getLayoutParams();
					// Slides the underline with the drag: with a 540 px tab, position 0 and offset
					// 0.5, the left margin is 270 px plus 10 dp, and the width is the tab width
					// minus 20 dp.
					params.leftMargin = (int) (paddingWidth * (position + positionOffset)) + AppUtils.dpToPxFromContext(getActivity(), 10.f);
					params.width = paddingWidth - AppUtils.dpToPxFromContext(getActivity(), 20.f);
					tabUnderline.setLayoutParams(params);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// When the drag settles, resets the icons and places the underline exactly under
				// currentTab, undoing any partial offset left by onPageScrolled.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (currentTab < 0 || currentTab > 1)
						return;

					resetTabAlpha();
					tabViews.get(currentTab).setIconAlpha(1.f);
					viewPager.setCurrentItem(currentTab, true);
					int paddingWidth = tabViews.get(currentTab).getMeasuredWidth();
					FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams)tabUnderline.getLayoutParams();
					params.leftMargin = currentTab * paddingWidth + AppUtils.dpToPxFromContext(getActivity(), 10.f);
					params.width = paddingWidth - AppUtils.dpToPxFromContext(getActivity(), 20.f);
					tabUnderline.setLayoutParams(params);
				}
			}

			@Override
			public void onPageSelected(int arg0) {
				// Resizes the pager for the new page before recording it as current.
				adjustPagerHeight(arg0);
				currentTab = arg0;
			}
		});

		TopTabView tabSongList = (TopTabView)contentView.findViewById(R.id.tab_songlist);
		TopTabView tabAlbumDetail = (TopTabView)contentView.findViewById(R.id.tab_albumdetail);
		tabViews.clear();
		tabViews.add(tabSongList);
		tabViews.add(tabAlbumDetail);
		// A tab tap updates the icons and currentTab itself, because onPageScrollStateChanged
		// snaps back to currentTab once scrolling stops.
		tabSongList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetTabAlpha();
				tabViews.get(0).setIconAlpha(1.f);
				viewPager.setCurrentItem(0, true);
				currentTab = 0;
			}
		});
		tabAlbumDetail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetTabAlpha();
				tabViews.get(1).setIconAlpha(1.f);
				viewPager.setCurrentItem(1, true);
				currentTab = 1;
			}
		});
		// Starts on the song list with its icon lit; the underline position is set in onResume.
		viewPager.setCurrentItem(0, true);
		tabSongList.setIconAlpha(1.f);

		sustainButton = (Button) contentView.findViewById(R.id.button_sustain);
		sustainButton.setOnClickListener(this::onSupportClick);

		// 数据库中存在该专辑则显示为已收藏状态
		if (this.favoriteTable != null) {
			// A stored favorite entry for this album id means it starts in the favorited state.
			boolean result = this.favoriteTable.findFavoriteStub(albumId) != null;

		    updateFavButtons(result);
		}

		listScrollView = (ScrollView) contentView.findViewById(R.id.sv_list);
		baseLayout = (LinearLayout) contentView.findViewById(R.id.ll_base);

		listScrollView.setOnScrollChangeListener(new ScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				float alpha = 0.0f;
				// Header colour stays fully transparent until the scroll passes
				// AppConfig.maxItems, then its alpha rises with the distance scrolled beyond that
				// and is clamped to 0..1.
				if(oldScrollY>AppConfig.maxItems)
					alpha = (oldScrollY - AppConfig.maxItems)*AppConfig.scaleFactor/(AppConfig.maxItems*DeviceUtils.density);
				if(alpha > 1.0f)
					alpha = 1.0f;
				else if(alpha < 0.0f)
					alpha = 0.0f;
				// Alpha becomes two hex digits: 0.5 gives 127, shown as "7f", and 0.02 gives 5,
				// padded to "05", so the colour string is always #AARRGGBB.
				String alphastr = Integer.toHexString((int)(alpha * 255));
				if(alphastr.length() == 1)
					alphastr = "0" + alphastr;
				String color = "#" + alphastr + "5F5B8B";
				baseLayout.setBackgroundColor(Color.parseColor(color));

				// 检测并触发滚动到底部加载更多
				loadMoreIfAtBottom();
			}
		});

		// load data from server
		loadSongs(0, false);

		return contentView;
	}

	/**
	 * Looks up the header views and wires their click handlers; most handlers need showNode, which
	 * is filled only once the first page arrives.
	 */
	private void bindViews(View contentView) {
		ImageButton backButton = (ImageButton) contentView
				.findViewById(R.id.btn_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pageCallback != null) {
					pageCallback.goBack();
				}
			}
		});

		TextView titleText = (TextView) contentView
				.findViewById(R.id.textview_title);
		titleText.setText(albumName);

		singerLayout = (LinearLayout) contentView
				.findViewById(R.id.ll_singername);

		publishTimeText = (TextView) contentView
				.findViewById(R.id.textview_publishtime);

		favsText = (TextView)contentView.findViewById(R.id.tv_favs);
		songsText = (TextView) contentView.findViewById(R.id.tv_songs);

		playButton = (Button) contentView
				.findViewById(R.id.button_play);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				playAlbum();
			}
		});

		shareButton = (Button) contentView
				.findViewById(R.id.button_share);
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// shareUrl is set only by showAlbumData, so sharing does nothing until the album
				// data has loaded.
				if (shareUrl != null) {
					final String shareContent = "分享 " + artistName + " 的专辑《" + albumTitle + "》，点击下方网址听歌 ♫ ♪\n" + shareUrl;
					NativeShareUtil.shareText(FragmentHomeAlbum.this.getActivity(), shareContent);
				}
			}
		});

		unfavButton = (Button) contentView
				.findViewById(R.id.button_unfav);
		unfavButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Adds the album to favorites and shows favButton; without a login it shows a
				// toast and calls onPageShown instead.
				if(loginHelper != null && loginHelper.hasBduss()){
					favoriteTable.addFavorite(showNode, true);
					updateFavButtons(true);
					CommonToast.show(getActivity(), "收藏成功");
				}else{
					CommonToast.show(getActivity(), "收藏失败，请先登录");
					if (pageCallback != null) {
						pageCallback.onPageShown();
					}
				}
			}
		});

		favButton = (Button) contentView.findViewById(R.id.button_fav);
		favButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Removes the album from favorites and shows unfavButton; the login check mirrors
				// the one on unfavButton.
				if(loginHelper != null && loginHelper.hasBduss()){
					favoriteTable.removeFavorite(showNode, true);
					updateFavButtons(false);
					CommonToast.show(getActivity(), "取消收藏成功");
				}else{
					CommonToast.show(getActivity(), "取消收藏失败，请先登录");
					if (pageCallback != null) {
						pageCallback.onPageShown();
					}
				}
			}
		});
		downloadButton = (Button) contentView.findViewById(R.id.button_download);
		// Hidden until showAlbumData finds that downloading is allowed.
		downloadButton.setVisibility(View.GONE);
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order: some songs loaded, album not marked no-download, user
				// logged in, and only then the full-album fetch.
				if (playerTasks == null || playerTasks.isEmpty()) {
					return;
				}
				if (showNode != null && showNode.noDownload == 1) {
					// The message for a no-download album also asks the user for support when the
					// album has a CD link.
					if (showNode.cdUrl != null && !showNode.cdUrl.isEmpty()) {
						CommonToast.show(getActivity(), "抱歉，此歌曲仅提供免费试听，请支持作者");
					} else {
						CommonToast.show(getActivity(), "抱歉，此歌曲仅提供免费试听");
					}
					return;
				}
				if (loginHelper == null || !loginHelper.hasBduss()) {
					CommonToast.show(getActivity(), "下载失败，请先登录");
					if (pageCallback != null) {
						pageCallback.onPageShown();
					}
					return;
				}
				// The toast appears only when pages remain, since otherwise the loaded list is
				// used at once.
				if (hasMore) {
					CommonToast.show(getActivity(), "正在加载完整专辑...");
				}
				fetchAllSongs(new OnAllSongsReadyListener() {
					@Override
					public void onAllSongsReady(ArrayList<PlayerTask> tasks) {
						addTasksToDownload(tasks);
					}
				});
			}
		});
		singerImage = (TXImageView) contentView.findViewById(R.id.tximage_singer);
		albumImage = (TXImageView) contentView.findViewById(R.id.tximage_album);
		singerNameText = (TextView) contentView
				.findViewById(R.id.textview_singername);
		// Tapping the singer picture or the singer name row both pass the album node to
		// onDataItemClick.
		singerImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pageCallback != null && showNode != null) {
					pageCallback.onDataItemClick(3, showNode);
				}
			}
		});
		singerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pageCallback != null && showNode != null) {
					pageCallback.onDataItemClick(3, showNode);
				}
			}
		});
		cdButton = (Button) contentView
				.findViewById(R.id.button_cd);

		cdButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showNode != null) {

					String cdLink = showNode.cdUrl;
					// Opens the CD link in whatever app handles ACTION_VIEW; errors from parsing
					// or starting it are printed and dropped.
					if (cdLink != null && !cdLink.isEmpty()) {
						// 跳转到外部网址
						try {
							Uri fullurl = Uri.parse(cdLink);
							Intent intent = new Intent(Intent.ACTION_VIEW, fullurl);
							getActivity().startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						// An empty link hides the button, matching what showAlbumData does for the
						// same case.
						cdButton.setVisibility(View.GONE);
					}
				}
			}
		});
	}
    private void onSupportClick(View v) {
        // Requires showNode, so it does nothing until the album data has loaded.
        if (this.showNode == null) {
            return;
        }
        ZanplayerApplication.getInstance().startSustainActivity("al", this.showNode.albumId, "♥赞赏支持" + this.showNode.singerName + "♥", "");
    }

    /**
     * 如果已滚动到容器底部，触发加载下一页。
     * 由 ScrollView 滚动监听器和 FragmentHomeAlbumScrollListener 调用。
     */
    final void loadMoreIfAtBottom() {
        // Only the song list page loads more, so scrolling the details page never requests songs.
        if (viewPager == null || listScrollView == null
                || viewPager.getCurrentItem() != 0) return;
        View child0 = listScrollView.getChildAt(0);
        if (child0 == null) return;
        // Distance left to the bottom: with a 3000 px child, an 1800 px view and scrollY 950 it is
        // 250, and at density 3 the 96 dp threshold is 288, so the next page is requested.
        int diff = child0.getHeight() - listScrollView.getHeight()
                - listScrollView.getScrollY();
        int thresholdPx = AppUtils.dpToPxFromContext(getActivity(), 96.f);
        if (diff <= thresholdPx) {
            // Repeated calls while scrolling are dropped by the isLoading and hasMore checks in
            // loadSongs.
            loadSongs(nextOffset, true);
        }
    }

	private void playAlbum() {
		// The toast appears only while pages remain, because then fetchAllSongs must go to the
		// network.
		if (hasMore) {
			CommonToast.show(getActivity(), "正在加载完整专辑...");
		}
		fetchAllSongs(new OnAllSongsReadyListener() {
			@Override
			public void onAllSongsReady(ArrayList<PlayerTask> tasks) {
				// The fragment may have detached while the request was in flight, so getActivity
				// is checked before use.
				if (tasks == null || tasks.isEmpty() || getActivity() == null) return;
				PlayerModel playerModel = PlayerModel.getInstance(getActivity().getApplicationContext());
				// Replaces the whole player queue with the album and starts from its first song.
				playerModel.replaceQueue(tasks);
				playerModel.playById(tasks.get(0).mSongId);
				CommonToast.show(getActivity(),
						albumName != null ? "播放专辑 " + albumName : "播放专辑");
			}
		});
	}

	/** 获取全部歌曲并通过回调返回结果。若已全部加载则直接返回，不重复请求。 */
	private void fetchAllSongs(final OnAllSongsReadyListener listener) {
		// 已有完整数据，直接回调
		if (!hasMore) {
			// With every page loaded, the accumulated list is complete and the listener runs at
			// once, on the calling thread.
			listener.onAllSongsReady(playerTasks);
			return;
		}
		// 防重复请求
		if (isFetchingAll) return;
		// Set before the request and cleared in its callback whatever the result.
		isFetchingAll = true;

        fetchRequest = new AlbumListRequest(getActivity());
        // Skips the cache so the full-album answer comes from the server.
        fetchRequest.setUseCache(false);
        fetchRequest.setCallback(new AlbumListRequest.RequestCallbackListener() {
            @Override
            public void onLoaded(ShowDataNode showDataNode, ArrayList<PlayerTask> tasks,
                    int totalCount, int nextOffset, boolean hasMore,
                    boolean isCacheResponse, int errcode) {
                isFetchingAll = false;
                // On error or an empty answer the listener is not called, so play and download
                // simply do nothing.
                if (errcode != 0 || tasks == null || tasks.isEmpty()) return;
                listener.onAllSongsReady(tasks);
            }
        });
        // Requests the album without offset or page size, and the answer does not touch
        // playerTasks or the paging state.
        fetchRequest.requestAlbumInfo(albumId);
    }

    private void loadSongs(final int offset, final boolean loadMore) {
        // Drops the call while another page request is unanswered, or when a load-more call comes
        // after the last page.
        if (isLoading || (loadMore && !hasMore)) {
            return;
        }
        isLoading = true;
        // A first-page load clears pendingRefresh, so the end footer waits for a load-more page
        // again.
        if (!loadMore) {
            pendingRefresh = false;
        }
		if (loadMore) {
			songListView.showLoadingFooter();
		}

        pageRequest = new AlbumListRequest(getActivity());
        if (loadMore) {
            // Only the first page may be answered from the cache; later pages always come from the
            // server.
            pageRequest.setUseCache(false);
        }
        pageRequest.setCallback(new AlbumListRequest.RequestCallbackListener() {
            @Override
            public void onLoaded(ShowDataNode showDataNode,
                    ArrayList<PlayerTask> tasks, int totalCount,
                    int nextOffset, boolean hasMore, boolean isCacheResponse, int errcode) {
                // An empty or failed cache answer is ignored and leaves isLoading set, so the
                // network answer still decides.
                if (isCacheResponse && (errcode != 0 || tasks == null || tasks.isEmpty())) {
                    return;
                }
                // On error the list and offset stay as they were, so the next scroll near the
                // bottom retries the same offset.
                if (errcode != 0) {
                    isLoading = false;
                    songListView.resetFooter();
                    return;
                }
                if (loadMore) {
                    playerTasks.addAll(tasks);
                    pendingRefresh = pendingRefresh || !tasks.isEmpty();
                } else {
                    // A first-page answer replaces the list, so a network answer that follows a
                    // cache answer does not add the songs twice.
                    playerTasks.clear();
                    playerTasks.addAll(tasks);
                }
                FragmentHomeAlbum.this.nextOffset = nextOffset;
                FragmentHomeAlbum.this.hasMore = hasMore;

                songListView.setData(playerTasks);
                // After a first page with hasMore false the footer is reset; after a load-more
                // page of 5 songs with hasMore false, the end footer is shown.
                if (playerTasks.isEmpty() || hasMore || !pendingRefresh) {
                    songListView.resetFooter();
                } else {
                    songListView.showEndFooter();
                }
                pagerAdapter.notifyDataSetChanged();
                // The list grew, so the pager is resized to fit page 0.
                adjustPagerHeight(0);
                // Only the first-page answer carries header data worth showing; later pages leave
                // the header as it is.
                if (!loadMore) {
                    showAlbumData(showDataNode);
                }
                // Do not clear isLoading during cache-only callback.
                if (!isCacheResponse) {
                    // A cache answer fills the list and header but keeps the guard up until the
                    // network answer arrives.
                    isLoading = false;
                }
            }
		});
		pageRequest.requestAlbumInfo(albumId, offset, PAGE_SIZE);
	}

	private void resetTabAlpha() {
		for (int i = 0; i < tabViews.size(); i++)
			tabViews.get(i).setIconAlpha(0.f);
	}

	private void showAlbumData(ShowDataNode showDataNode) {
		showNode = showDataNode;
		// A null node hides the download button and then returns early, leaving the other header
		// views unchanged.
		if (downloadButton != null) {
			// 仅在允许下载时显示下载按钮
			boolean allowDownload = showNode != null && showNode.noDownload == 0;
			downloadButton.setVisibility(allowDownload ? View.VISIBLE : View.GONE);
		}
		if (showNode == null) {
			return;
		}
		albumImage.loadImageWithOptions(showNode.coverUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.album_bg_loading, true);
		singerImage.loadImageWithOptions(showNode.singerImageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_round_bkd_default, true);

		singerNameText.setText(showNode.singerName);

		favsText.setText(showNode.favCount + "");
		songsText.setText("(" + showNode.songsTotal + "首)");

		// set the album detail information
		albumInfoView.setData(showNode);

		if (cdButton != null) {
			String cdLink = showNode.cdUrl;
			// The CD button shows only when the album has a non-empty CD link.
			boolean visible = cdLink != null && !cdLink.isEmpty();
			cdButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		if (sustainButton != null) {
			// The support button follows the album's sustainEnabled flag.
			sustainButton.setVisibility(!showNode.sustainEnabled ? View.GONE : View.VISIBLE);
		}

		this.publishTimeText.setText("发行于 " + showNode.publishTime);

		// 更新专辑相关信息
		shareUrl = "https://" + Urls.zanmsHost + "/al" + showDataNode.albumId;
		// Title, cover and artist are kept in fields for later use; the share text reads
		// albumTitle and artistName.
		albumTitle = showNode.albumName;

		coverUrl = showNode.coverUrl;

		// description priority: album description -> fallback text
		artistName = showNode.singerName;
		// A null or empty description, or the default placeholder text, is replaced by a line
		// built from the artist name.
		if((showNode.description == null || showNode.description.isEmpty() || showNode.description.equals("暂无专辑介绍"))) {
			albumDescription = "发现" + artistName + "这张专辑挺不错的，快来听一听吧：）";
		} else
			albumDescription = showNode.description;
	}

	/**
	 * Exactly one of the two buttons is visible: favButton when the album is a favorite,
	 * unfavButton when it is not.
	 */
	private void updateFavButtons(boolean bIsFav) {
		if (bIsFav) {
			favButton.setVisibility(View.VISIBLE);
			unfavButton.setVisibility(View.GONE);
		} else {
			favButton.setVisibility(View.GONE);
			unfavButton.setVisibility(View.VISIBLE);
		}
	}

	private void adjustPagerHeight(int currentPage) {
		// May run from the height listener or the page callback after the fragment has detached.
		if (getActivity() == null || getActivity().getWindow() == null) {
			return;
		}
		Rect r = new Rect();
		View view = getActivity().getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(r);
		int h = r.height();
		// A top of 0 means the visible frame includes the status bar area, so its height is taken
		// off.
		if (r.top == 0) {
			h = r.height() - getStatusBarHeight();
		}
		// Example: a 2000 px frame at top 0 with a 60 px status bar leaves 1940, and at density 3
		// the 470 dp reserved for the header takes 1410, leaving 530.
		h = h - AppUtils.dpToPxFromContext(getActivity(), 470.f);
		if (currentPage == 0) {
			// The pager is never shorter than the page's content, so with 1200 px of songs the 530
			// becomes 1200.
			h = Math.max(h, songListView.contentHeight);
		} else if (currentPage == 1) {
			h = Math.max(h, albumInfoView.contentHeight);
		}

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewPager.getLayoutParams();
		params.height = h;
		viewPager.setLayoutParams(params);
	}

	@Override
	public void onResume() {
		super.onResume();

		WindowManager windowManager = getActivity().getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		// Each tab is taken as half the screen width, since there are two tabs; the underline is
		// inset 10 dp on both sides.
		int paddingWidth = outMetrics.widthPixels/2;
		FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams)tabUnderline.getLayoutParams();
		params.width = paddingWidth - AppUtils.dpToPxFromContext(getActivity(), 20.f);
		params.leftMargin = currentTab * paddingWidth + AppUtils.dpToPxFromContext(getActivity(), 10.f);
		tabUnderline.setLayoutParams(params);
	}

	public int getStatusBarHeight() {
		int statusBarHeight;
		try {
			// Reads the status bar dimension id by reflection from the platform's internal
			// resource class.
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			int height = Integer.parseInt(clazz.getField("status_bar_height")
					.get(object).toString());
			statusBarHeight = getResources().getDimensionPixelSize(height);

		}catch (Exception e){
			e.printStackTrace();
			// Any failure, and a result of 0, both fall back to 38.
			statusBarHeight = 38;
		}
		return statusBarHeight == 0? 38:statusBarHeight;
	}

	public boolean isSameAlbum(final String albumId) {
		// A null id never matches, even when this fragment has no album set.
		return albumId!=null && albumId.equals(this.albumId);
	}

	/**
	 * Needed by the fragment manager when it recreates the page.
	 */
	public FragmentHomeAlbum() {
	}

	public FragmentHomeAlbum(IFragmentPageCallback pageCallback_) {
		// onAttach replaces this callback when the attached context implements the interface.
		pageCallback = pageCallback_;

		this.favoriteTable = FavoriteAlbumTable.getInstance(getActivity());
	}

	public void setAlbum(final String albumId, final String albumName) {
		this.albumId = albumId;
		this.albumName = albumName;
		// Kept in the arguments, which the fragment manager restores after recreation.
		Bundle args = new Bundle();
		args.putString("albumId", albumId);
		args.putString("albumName", albumName);
		setArguments(args);
	}

	private boolean copyToClipboard (String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(label, text);
		// Returns false only when the clipboard service is unavailable.
		if (clipboard != null) {
			clipboard.setPrimaryClip(clip);
			return true;
		} else {
			return false;
		}
	}

	private void addTasksToDownload(ArrayList<PlayerTask> tasks) {
		if (tasks == null || tasks.isEmpty() || getActivity() == null) {
			return;
		}
		DownloadModel downloadModel = DownloadModel.getInstance(ZanplayerApplication.getInstance());
		for (PlayerTask task : tasks) {
			if (task != null) {
				// Each song gets its own save path from its id, name and album, and a download URL
				// from its play URL and HQ flag.
				String savePath = MutilScreenConfig.getSongFilePath(getActivity(), task.mSongId, task.mSongName, task.mAlbumName);
				String url = AppUtils.getDownloadUrl(task.mPlayUrl, task.mHQDown);
				downloadModel.enqueueTask(url, task.mSongId, savePath, task.mAlbumUrl, task.mSingerName, task.mNoDown);
			}
		}
		// Shown once after every non-null task has been queued.
		CommonToast.show(getActivity(), "已添加到下载列表");
	}
}
