/*
 * Runs a search screen with a keyword box, six type buttons, a paged result list, a live
 * song-title recommendation panel and a stored search history. Each search goes through
 * performSearch. It hands the keyword to the current SearchListAdapter, hides the keyboard and
 * both panels, shows the loading bar and saves the keyword to the Room history table on an io
 * thread. The adapter is created only in selectType, which the type buttons and onStart call, so
 * each start rebuilds it and reruns any non-empty text. Recommendation and history reads run on io
 * threads, are applied on the main thread, and are disposed in onDestroy.
 */
package com.britenia.zanplayer.business.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;

import com.evlario.android.R;
import com.britenia.zanplayer.IEntity;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.ZanApi;
import com.britenia.zanplayer.api.model.search.SearchRecommendModel;
import com.britenia.zanplayer.api.model.search.SearchSongRecommendItemModel;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.component.room.ZanRoomDB;
import com.britenia.zanplayer.component.room.dao.SearchHistoryDao;
import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;
import com.britenia.zanplayer.http.ZanRetrofit;
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FragmentSearch extends BaseFragment implements PullToRefreshBase.IRefreshingListener, IEntity {

	private LinearLayout rootLayout = null;	
	private PullToRefreshSimpleListView refreshListView = null;	
	private ListView resultListView = null;	
	private SearchListAdapter searchAdapter = null;
	private EditText keywordEdit = null;
	
	private Button songButton = null;
	private Button albumButton = null;
	private Button singerButton = null;	
	private Button sheetButton = null;		
	private Button videoButton = null;
	private Button lyricButton = null;
	private ImageButton clearTextButton = null;
	
	private View loadingBar = null;	
	
	private View emptyPanel;
	private ImageView emptyIcon;
	private TextView emptyText1;
	private TextView emptyText2;
	
	/**
	 * Each backing list is handed to its adapter once and afterwards cleared and refilled in
	 * place, so the adapter always reads the same list object.
	 */
	private List<SearchSongRecommendItemModel> recommendItems = new ArrayList<>();
	private SearchSongRecommendListAdapter recommendAdapter;
	private List<SearchHistoryModel> historyItems = new ArrayList<>();
	private SearchHistoryListAdapter historyAdapter;
	private CompositeDisposable disposables = new CompositeDisposable();
	// The recommendation request in flight. A new request or a hidden panel cancels it.
	private final SerialDisposable recommendRequest = new SerialDisposable();
	
	private View recommendPanel;
	private TextView recommendTip;
	private RecyclerView recommendList;
	private View historyPanel;
	private View clearHistoryButton;
	private RecyclerView historyList;
	
	/**
	 * Current search type, tested by the text watcher and the recommendation reply. It comes from
	 * the arguments (0 when no type is given) and is then set by selectType.
	 */
	int searchType = 1;
	private String initialKeyword;

	/**
	 * Cleared while code writes a picked recommendation or history entry into the box. setText
	 * runs the text watcher at once, and this keeps it from starting a recommendation request for
	 * that text.
	 */
	private boolean recommendEnabled = true;
	/**
	 * Throttle for recommendation requests; lastSearchTime holds the elapsedRealtime of the last
	 * request sent.
	 */
	private final int searchIntervalMs = 300;
	private long lastSearchTime;

	//对应参数传进来的值，用于传给子组件
	int selectedType = 0;		
	
	/**
	 * Argument keys read in onCreateView: an int search type and an initial keyword.
	 */
	public final static String EXTRA_TYPE = "type";	
	public final static String EXTRA_STR_KEY = "str_key";
	
	/**
	 * Type codes, used both as the argument value and as the selectedType passed to
	 * SearchListAdapter.
	 */
	public final static int TYPE_SONG = 1;
	public final static int TYPE_ALBUM = 2;	
	public final static int TYPE_SINGER = 3;	
	public final static int TYPE_SHEET = 4;
	public final static int TYPE_VIDEO = 5;
	public final static int TYPE_LYRIC = 6;
	
	public FragmentSearch() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("CheckResult")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View currentView = inflater.inflate(R.layout.fragment_page_search, container, false);

		rootLayout = (LinearLayout) currentView.findViewById(R.id.ll_base);
		if (rootLayout != null) {
			// Pushes the header content below the status bar.
			rootLayout.setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
			// Height is the status bar plus 50 dp. For example, a 72 px status bar at density 3.0
			// gives 72 + 150 = 222 px.
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.getStatusBarHeight(getActivity()) + (int) (50 * DeviceUtils.density));
			rootLayout.setLayoutParams(linearParams);
		}
		Bundle bundle = getArguments();
		if (bundle != null) {
			// A missing type becomes 0, which matches no button, so selectType then selects none.
			searchType = bundle.getInt(EXTRA_TYPE, 0);
			initialKeyword = bundle.getString(EXTRA_STR_KEY);
		}	
		
		//搜索页加载时的等待进度条
		loadingBar = currentView.findViewById(R.id.search_loading_bar);		
		
		emptyPanel = currentView.findViewById(R.id.listview_emptypanel);
		emptyIcon = (ImageView)currentView.findViewById(R.id.imageview_emptypanel_icon);
		emptyText1 = (TextView)currentView.findViewById(R.id.textview_emptypanel_text1);
		emptyText2 = (TextView)currentView.findViewById(R.id.textview_emptypanel_text2);
		// Initial empty-panel content. onDataLoaded later rewrites the first text line.
		emptyIcon.setImageResource(R.drawable.empty_music_list);
		emptyText1.setText("请输入歌曲、专辑、音乐人名、视频或歌谱名称进行搜索");
		emptyText2.setVisibility(View.GONE);
		
		refreshListView = (PullToRefreshSimpleListView)currentView.findViewById(R.id.refresh_listview);
		// Pull-down and load-more events come back to onHeaderRefreshing and onFooterRefreshing.
		refreshListView.setOnRefreshingListener(this);
		refreshListView.setPullToRefreshEnabled(true);
		refreshListView.setVisibility(View.VISIBLE);	
		refreshListView.setHeaderMode(1);
		
		ImageButton btnBack = (ImageButton)currentView.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// hideKeyboard runs first, while the box may still have focus.
				if(pageCallback != null) {
					pageCallback.goBack();
				}
			}
		});
		
		Button btnSearch = (Button)currentView.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {		
				// The search button sends the text untrimmed; the IME action below trims it.
				String content = keywordEdit.getText().toString();
				performSearch(content);
			}
		});

		//查询输入框
		keywordEdit = (EditText)currentView.findViewById(R.id.search_key_word);
		keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String content = keywordEdit.getText().toString().trim();
					performSearch(content);

					//搜索之后自动收起键盘，适用于软键盘的收起
					hideKeyboard();
				}
				// Returning false leaves the action unconsumed, so the editor still runs its
				// default handling.
				return false;
			}
		});

		// The initial keyword is written before the watcher is attached, so it starts no
		// recommendation request and does not hide the history panel.
		if(initialKeyword != null && initialKeyword.length() > 0) {
			keywordEdit.setText(initialKeyword);
		}

		keywordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recommendations are fetched only for song searches, only when not suppressed,
				// and only for non-empty text; any other case hides the panel and cancels a
				// pending request.
				if (searchType == TYPE_SONG && recommendEnabled && s.length() > 0) {
					long currentTime = SystemClock.elapsedRealtime();
					// Changes inside the interval are dropped, not deferred. Keystrokes at 0 ms
					// and 200 ms send one request for the first text; one at 350 ms sends a
					// second.
					if (currentTime - lastSearchTime < searchIntervalMs) {
						return;
					}
					lastSearchTime = currentTime;
					String keyword = s.toString();
					recommendTip.setText(getString(R.string.search_recommend_tip_format, keyword));
					loadRecommendations(keyword);
				} else {
					hideRecommendPanel();
				}
				
				// History shows only when the box is empty and at least one entry is loaded.
				if (s.length() > 0 || historyItems.size() == 0) {
					hideHistoryPanel();
				} else {
					showHistoryPanel();
				}
			}
		});
				
		resultListView = refreshListView.getRefreshableView();			
		
		songButton = (Button)currentView.findViewById(R.id.song_search_result);
		songButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				selectType(FragmentSearch.TYPE_SONG);
			}
		});
		albumButton = (Button)currentView.findViewById(R.id.album_search_result);		
		albumButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				selectType(FragmentSearch.TYPE_ALBUM);
			}
		});	
		singerButton = (Button)currentView.findViewById(R.id.singer_search_result);			
		singerButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				selectType(FragmentSearch.TYPE_SINGER);
			}
		});		
		sheetButton = (Button)currentView.findViewById(R.id.sheet_search_result);			
		sheetButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				selectType(FragmentSearch.TYPE_SHEET);
			}
		});
		videoButton = (Button)currentView.findViewById(R.id.video_search_result);
		videoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				selectType(FragmentSearch.TYPE_VIDEO);
			}
		});	
		lyricButton = (Button)currentView.findViewById(R.id.lyric_search_result);
		lyricButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				selectType(FragmentSearch.TYPE_LYRIC);
			}
		});			
		
		clearTextButton = (ImageButton)currentView.findViewById(R.id.imageButtonClearText);
		clearTextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				keywordEdit.setText("");
				// Clearing the box also runs the watcher, which hides recommendations and may show
				// history.
				searchAdapter.search("");
			}
		});		
		
		//延迟弹出键盘
		Observable.timer(500, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Long>() {
					@Override
					public void accept(Long aLong) {
						// The keyboard opens half a second after the view is built, on the main
						// thread.
						KeyboardUtil.showKeyboard(keywordEdit);
					}
				});
		
		// 自动联想推荐
		recommendPanel = currentView.findViewById(R.id.search_recommend_panel);
		recommendTip = (TextView) currentView.findViewById(R.id.search_recommend_tip);
		recommendList = (RecyclerView) currentView.findViewById(R.id.search_recommend_list);
		recommendAdapter = new SearchSongRecommendListAdapter(recommendItems);
		recommendList.setAdapter(recommendAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
				LinearLayoutManager.VERTICAL, false);
		recommendList.setLayoutManager(layoutManager);
		recommendAdapter.setOnItemClickListener(new SearchSongRecommendListAdapter.OnItemClickListern() {
			@Override
			public void onItemClick(int index, SearchSongRecommendItemModel recommend) {
				// Suppression wraps the setText so the picked title does not fetch fresh
				// recommendations, and is restored afterwards.
				recommendEnabled = false;
				keywordEdit.setText(recommend.getTitle());
				keywordEdit.setSelection(keywordEdit.getText().length());
				performSearch(recommend.getTitle());
				recommendEnabled = true;
			}
		});

		//历史记录
		historyPanel = currentView.findViewById(R.id.search_history_panel);
		clearHistoryButton = currentView.findViewById(R.id.btn_clear_history);
		historyList = (RecyclerView) currentView.findViewById(R.id.search_history_list);
		historyAdapter = new SearchHistoryListAdapter(historyItems);
		historyList.setAdapter(historyAdapter);
		LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getContext(),
				LinearLayoutManager.HORIZONTAL, false);
		historyList.setLayoutManager(historyLayoutManager);
		clearHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the stored history; historyItems itself is not touched here.
				persistHistoryList();
			}
		});
		historyAdapter.setOnItemClickListener(new SearchHistoryListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position, SearchHistoryModel item) {
				recommendEnabled = false;
				keywordEdit.setText(item.getSearchKeywords());
				keywordEdit.setSelection(keywordEdit.getText().length());
				performSearch(item.getSearchKeywords());
				recommendEnabled = true;
			}

			@Override
			public void onItemDelete(int position, SearchHistoryModel item) {
				// The row leaves the screen at once, and the database row is removed later on an
				// io thread.
				historyItems.remove(position);
				historyAdapter.notifyItemRemoved(position);
				deleteHistoryItem(item);
			}
		});

		// The history read is asynchronous, so the panel chosen here can still be hidden when an
		// empty result arrives.
		loadHistory();
		if (initialKeyword != null && initialKeyword.length() > 0) {
			hideHistoryPanel();
		} else {
			showHistoryPanel();
		}

		return currentView;
	}

	@Override
	public void onDestroy() {
		// Ends the history read and any recommendation request, so neither can reach views after
		// destruction.
		disposables.dispose();
		recommendRequest.dispose();
		super.onDestroy();
	}

	/**
	 * Relies on searchAdapter, which exists only after selectType has run from onStart. The
	 * keyword goes to both search and setKeywords, and is saved to history even when empty.
	 */
	private void performSearch(String keyword) {
		searchAdapter.search(keyword);
		searchAdapter.setKeywords(keyword);
		hideKeyboard();
		hideRecommendPanel();
		hideHistoryPanel();
		loadingBar.setVisibility(View.VISIBLE);
		saveSearchHistory(keyword);
	}

	@SuppressLint("CheckResult")
	private void loadHistory() {
		// The DAO result is observed for as long as the subscription lives in disposables. Every
		// emission replaces the whole list.
		disposables.add(ZanRoomDB.getInstance(getContext()).searchHistoryDao().loadRecentHistories()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<List<SearchHistoryModel>>() {
					@Override
					public void accept(List<SearchHistoryModel> list) throws Exception {
						// A null or empty result clears the list and hides the panel, so an empty
						// history never leaves a blank panel.
						if (list == null || list.size() <= 0) {
							historyItems.clear();
							historyAdapter.notifyDataSetChanged();
							hideHistoryPanel();
						} else {
							historyItems.clear();
							historyItems.addAll(list);
							historyAdapter.notifyDataSetChanged();
						}
					}
				}));
	}

	private void persistHistoryList() {
		Observable.create(new ObservableOnSubscribe<Object>() {
			@Override
			public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
				// Deletes every stored row, not only the ten held in historyItems, which is left to
				// the main thread. The history load then emits an empty list and hides the panel.
				ZanRoomDB.getInstance(getContext()).searchHistoryDao().deleteAll();
			}
		}).subscribeOn(Schedulers.io())
				.subscribe();
	}

	private void deleteHistoryItem(final SearchHistoryModel item) {
		// Runs once on an io thread with no result handling; the item object from the adapter
		// identifies the row.
		Observable.create(new ObservableOnSubscribe<Object>() {
			@Override
			public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
				ZanRoomDB.getInstance(getContext()).searchHistoryDao().delete(item);
			}
		}).subscribeOn(Schedulers.io())
				.subscribe();
	}

	private void saveSearchHistory(final String keyword) {
		// Any stored rows with the same keywords are deleted before the insert, so a keyword
		// searched again ends up as one fresh row rather than several.
		Observable.create(new ObservableOnSubscribe<Object>() {
			@Override
			public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
				SearchHistoryDao historyDao = ZanRoomDB.getInstance(getContext()).searchHistoryDao();
				if (historyDao != null) {
					List<SearchHistoryModel> findList = historyDao.findByKeywords(keyword);
					if (findList != null && findList.size() > 0) {
						historyDao.deleteList(findList);
					}
					historyDao.insert(new SearchHistoryModel(keyword));
				}
			}
		}).subscribeOn(Schedulers.io())
				.subscribe();
	}

	private void loadRecommendations(final String keyword) {
		// Arguments 1 and 20 go with the keyword to the recommendation endpoint; the reply fills
		// the shared list.
		recommendRequest.set(ZanRetrofit.createService(ZanApi.class)
				.searchRecommendKeywords(1, 20, keyword)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<SearchRecommendModel<SearchSongRecommendItemModel>>() {
					@Override
					public void accept(SearchRecommendModel<SearchSongRecommendItemModel> searchRecommendModel) throws Exception {
						// The type is checked again on arrival, since the user may have switched
						// away from songs while the request was running.
						if (searchType != TYPE_SONG || searchRecommendModel == null || searchRecommendModel.getMItems() == null) {
							hideRecommendPanel();
							return;
						}
						recommendItems.clear();
						recommendItems.addAll(searchRecommendModel.getMItems());
						// The adapter is given the keyword the reply belongs to, not the box's
						// current text.
						recommendAdapter.setKeyword(keyword);
						recommendAdapter.notifyDataSetChanged();
						// Jumps back to the first suggestion so a new list never opens part-way
						// down.
						recommendList.scrollToPosition(0);
						showRecommendPanel();
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						hideRecommendPanel();
					}
				}));
	}

	/**
	 * The show and hide helpers only write the visibility when it differs, so repeated calls are
	 * harmless. Hiding also cancels the recommendation request, so a late reply cannot reopen it.
	 */
	private void showRecommendPanel() {
		if (recommendPanel.getVisibility() != View.VISIBLE) {
			recommendPanel.setVisibility(View.VISIBLE);
		}
	}

	private void hideRecommendPanel() {
		recommendRequest.set(null);
		if (recommendPanel.getVisibility() == View.VISIBLE) {
			recommendPanel.setVisibility(View.GONE);
		}
	}

	private void showHistoryPanel() {
		if (historyPanel.getVisibility() != View.VISIBLE) {
			historyPanel.setVisibility(View.VISIBLE);
		}
	}

	private void hideHistoryPanel() {
		if (historyPanel.getVisibility() == View.VISIBLE) {
			historyPanel.setVisibility(View.GONE);
		}
	}

	private void hideKeyboard() {
		// Does nothing when the box lacks focus; otherwise it closes the soft keyboard for the
		// box's window.
		if (keywordEdit.hasFocus()) {
			InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
		}
	}
	
	/**
	 * Makes tpye the current type, marks only its button selected and builds a new result adapter.
	 * An unknown value selects no button and keeps the previous selectedType.
	 */
	private void selectType(int tpye){
		this.searchType = tpye;
		songButton.setSelected(false);
		albumButton.setSelected(false);
		singerButton.setSelected(false);
		sheetButton.setSelected(false);
		videoButton.setSelected(false);
		lyricButton.setSelected(false);
		if (tpye == TYPE_SONG){
			songButton.setSelected(true);
			selectedType = FragmentSearch.TYPE_SONG;					
		} else if (tpye == TYPE_ALBUM){
			albumButton.setSelected(true);
			selectedType = FragmentSearch.TYPE_ALBUM;					
		} else if (tpye == TYPE_SINGER){
			singerButton.setSelected(true);
			selectedType = FragmentSearch.TYPE_SINGER;					
		} else if (tpye == TYPE_SHEET){
			sheetButton.setSelected(true);
			selectedType = FragmentSearch.TYPE_SHEET;					
		} else if (tpye == TYPE_VIDEO){
			videoButton.setSelected(true);
			selectedType = FragmentSearch.TYPE_VIDEO;					
		} else if (tpye == TYPE_LYRIC){
			lyricButton.setSelected(true);
			selectedType = FragmentSearch.TYPE_LYRIC;					
		}
		
		//每次切换类型时都重建适配器
		resultListView.setAdapter(null);			
		searchAdapter = new SearchListAdapter(getActivity(), selectedType);
		resultListView.setAdapter(searchAdapter);	
		resultListView.setEmptyView(emptyPanel);
		// Item clicks are routed on selectedType; onDataLoaded ends the footer refresh and hides
		// the loading bar.
		searchAdapter.setListener(new SearchListAdapter.AdapterListener() {
			@Override
			public void onItemClick(ShowDataNode data) {	
				if (data == null || pageCallback == null){
					return;
				}			
				// Songs and lyrics both start playback directly through PlayerModel; the other
				// types go to pageCallback or a web page.
				if(selectedType == FragmentSearch.TYPE_SONG || selectedType == FragmentSearch.TYPE_LYRIC){		
					PlayerModel player = PlayerModel.getInstance(getActivity().getApplicationContext());					
					player.createTaskFull(data.songId, data.songName, data.albumId, null, data.coverUrl, data.singerName);
					player.playById(data.songId);			
				} else if(selectedType == FragmentSearch.TYPE_ALBUM){					
					// Album, singer and sheet clicks pass codes 1, 3 and 5 with the node to
					// pageCallback.
					pageCallback.onDataItemClick(1, data);					
				} else if(selectedType == FragmentSearch.TYPE_SINGER){					
					pageCallback.onDataItemClick(3, data);
				} else if(selectedType == FragmentSearch.TYPE_SHEET){
					pageCallback.onDataItemClick(5, data);
				} else if(selectedType == FragmentSearch.TYPE_VIDEO){
					String playUrl;
					if (!TextUtils.isEmpty(data.courseId) && !"0".equals(data.courseId)) {
						//有课程ID时使用课程播放页
						playUrl = String.format("https://" + Urls.mainHost + "/course/player/%s.html?v=%s", data.courseId, data.videoId);						
					}else{
						//否则使用视频页
						playUrl = "https://" + Urls.mainHost + "/video/" + data.videoId + ".html";
					}
					VideoWebActivity.launch(getActivity(), playUrl, data.videoTitle, data.videoImageUrl);
				}
			}		
			@Override			
			public void onDataLoaded(boolean hasNextPage, int errCode) {
				refreshListView.onFooterRefreshComplete(hasNextPage, errCode);				
				loadingBar.setVisibility(View.GONE);
				// emptyPanel is the list's empty view, so this text is visible only when the
				// adapter has no rows.
				if (searchAdapter.getCount() == 0) {
					String keywords = keywordEdit.getText().toString();
					emptyText1.setText("没有找到与\u2018" + keywords + "\u2019匹配的内容");
				}else{
					emptyText1.setText("搜索中，请耐心等待...");
				}				
			}		
		});
		
		//如果要搜索的文字为空值，不执行搜索并且适配器不显示任何数据
		String keywords = keywordEdit.getText().toString();
		if (keywords != null && keywords.length() > 0){
			searchAdapter.search(keywords);
			searchAdapter.setKeywords(keywords);
		}
	}

	@Override
	public void onHeaderRefreshing() {
		// Pull-down refresh passes null rather than the box's text to the adapter's search.
		searchAdapter.search(null);
	}

	@Override
	public void onFooterRefreshing() {
		// Load-more asks the current adapter for its next page.
		searchAdapter.loadNextPage();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start rebuilds the adapter for the current type and reruns a non-empty keyword.
		selectType(searchType);
	}
}
