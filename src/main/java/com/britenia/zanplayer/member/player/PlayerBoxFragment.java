/*
 * Shows details of the song bound through bindPlayerTask and a paged list of boxes from that
 * song's detail record. Taps on the artist, the album or a box collapse the panel and go to
 * pageCallback. bindPlayerTask fills the title and album from the task at once, then requests the
 * song detail. The reply is parsed on the HTTP callback thread, and a handler message then makes
 * showSongInfo redraw every field and the current box page. Boxes are shown five at a time, and
 * the change button steps through the pages or, when there is only one page, rotates it.
 */
package com.britenia.zanplayer.member.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.adapter.CommonAdapter;
import com.britenia.zanplayer.adapter.CommonViewHolder;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.model.SongModel;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.britenia.zanplayer.view.ScrollableListView;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerBoxFragment extends BaseFragment implements NetworkStatusReceiver.INetworkChanged, View.OnClickListener {

    private NetworkStatusReceiver networkReceiver;

    private LinearLayout container;

    private TXImageView singerImage;
    private TXImageView albumImage;
    private TextView boxTitleText;
    private TextView boxTimeText;
    private TextView singerText;
    private TextView albumText;

    private ScrollableListView boxListView = null;
    private Button changeButton;
    private CommonAdapter boxAdapter;

    /**
     * The slice of songModel.boxes last given to the adapter; item clicks index into it, so it
     * must match the rows the list shows.
     */
    private List<BoxModel> pageBoxes = new ArrayList<>();
    /**
     * Page numbers are 1-based. The value is reset to 1 whenever the bound song's detail request
     * completes.
     */
    private int currentPage = 1;
    /**
     * Set by bindPlayerTask; its song id also decides whether a detail reply that arrives later is
     * still wanted.
     */
    private PlayerTask playerTask;
    /**
     * Detail record from the last reply that parsed; null until one does, and replaced as a whole
     * on each successful load.
     */
    private SongModel songModel;

    /**
     * Boxes per page, used both to cut a page out of the list and to count the pages.
     */
    private final int pageSize = 5;
    /**
     * Message code the detail callback sends so that the redraw runs on the handler's thread.
     */
    private final int songLoadedWhat = 100000;

    /**
     * Built without a looper argument, so it runs on the looper of the thread that constructs the
     * fragment; other message codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (msg.what == songLoadedWhat) {
                showSongInfo(songModel);
            }
        }
    };

    private void setupBoxList() {
        // Each row shows the box name, its song count and its cover, with the default album image
        // as placeholder; a null item leaves the row unset.
        boxAdapter = new CommonAdapter<BoxModel>(getActivity(), R.layout.player_detail_box_item) {
            @Override
            public void convert(CommonViewHolder holder, BoxModel boxModel) {
                TextView tvTitle = (TextView) holder.getView(R.id.tv_title);
                TextView tvDescription = (TextView) holder.getView(R.id.tv_desc);

                TXImageView ivCover = (TXImageView) holder.getView(R.id.tximage_cover);
                if (boxModel != null) {
                    tvTitle.setText(boxModel.boxName);
                    tvDescription.setText("收录" + boxModel.songNum + "首歌曲");
                    ivCover.loadImageWithPlaceholder(boxModel.boxCover, R.drawable.icon_album_default_bg);
                }
            }
        };
        boxListView.setAdapter(boxAdapter);

        boxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the end of the current page slice are dropped rather than read
                // out of range.
                if (pageBoxes == null || position >= pageBoxes.size()) {
                    return;
                }

                BoxModel box = pageBoxes.get(position);
                ShowDataNode showDataNode = new ShowDataNode();
                showDataNode.boxId = box.boxId + "";
                showDataNode.boxName = box.boxName;
                showDataNode.coverUrl = box.boxCover;

                // Without a callback the click does nothing; with one, the panel is collapsed
                // before the box is passed on.
                if (pageCallback != null) {
                    pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);

                    pageCallback.onDataItemClick(
                            4,
                            showDataNode);
                }
            }
        });

        // A detail that arrived before the adapter existed is drawn now, because the earlier box
        // paging found no adapter to fill.
        if (songModel != null) {
            showSongInfo(songModel);
        }
    }

    /**
     * Looks up every view and attaches the listeners; this must run before setupBoxList, which
     * uses boxListView.
     */
    private void bindViews(View view) {
        boxTitleText = (TextView) view.findViewById(R.id.tv_box_title);
        boxTimeText = (TextView) view.findViewById(R.id.tv_box_time);
        singerText = (TextView) view.findViewById(R.id.tv_box_singer);
        albumText = (TextView) view.findViewById(R.id.tv_box_album);

        singerImage = (TXImageView) view.findViewById(R.id.tximage_box_singer);
        albumImage = (TXImageView) view.findViewById(R.id.tximage_box_album);
        container = (LinearLayout) view.findViewById(R.id.ll_container);
        boxListView = (ScrollableListView) view.findViewById(R.id.refresh_listview);

        changeButton = (Button) view.findViewById(R.id.btn_change);
        changeButton.setOnClickListener(this);

        // The singer image takes the singer from the bound task, but the singer name below takes
        // it from the detail record and needs a positive artistId; a click without a singer does
        // nothing.
        singerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerTask != null && !TextUtils.isEmpty(playerTask.mSingerId)) {
                    ShowDataNode singerDataNode = new ShowDataNode();
                    singerDataNode.singerId = playerTask.mSingerId;
                    singerDataNode.singerName = playerTask.mSingerName;

                    if (pageCallback != null) {
                        pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        pageCallback.onDataItemClick(
                                3,
                                singerDataNode);
                    }
                }
            }
        });

        singerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerTask != null && songModel != null && songModel.artistId > 0) {
                    ShowDataNode singerDataNode = new ShowDataNode();
                    singerDataNode.singerId = songModel.artistId + "";
                    singerDataNode.singerName = songModel.artistName;

                    if (pageCallback != null) {
                        pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        pageCallback.onDataItemClick(
                                3,
                                singerDataNode);
                    }
                }
            }
        });

        // The album image and the album name behave the same, both using the task's album id and
        // name.
        albumImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerTask != null && !TextUtils.isEmpty(playerTask.mAlbumId)) {
                    ShowDataNode albumDataNode = new ShowDataNode();
                    albumDataNode.albumId = playerTask.mAlbumId;
                    albumDataNode.albumName = playerTask.mAlbumName;

                    if (pageCallback != null) {
                        pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        pageCallback.onDataItemClick(
                                1,
                                albumDataNode);
                    }
                }
            }
        });

        albumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerTask != null && !TextUtils.isEmpty(playerTask.mAlbumId)) {
                    ShowDataNode albumDataNode = new ShowDataNode();
                    albumDataNode.albumId = playerTask.mAlbumId;
                    albumDataNode.albumName = playerTask.mAlbumName;

                    if (pageCallback != null) {
                        pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        pageCallback.onDataItemClick(
                                1,
                                albumDataNode);
                    }
                }
            }
        });
    }

    /**
     * Does nothing without a bound task. The callback captures songId so that it can compare it
     * with whichever task is bound when the reply lands.
     */
    private void loadSongDetail() {
        if (playerTask != null) {
            final String songId = playerTask.mSongId;
            String url = "https://" + Urls.apiHost + "/song/detail?" + "id=" + songId;
            AsyncHttpGet httpGet = new AsyncHttpGet(url);
            AsyncHttpClient.getDefaultInstance().executeString(httpGet, new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                    // A late reply for a song that is no longer bound is dropped.
                    if (playerTask == null || !TextUtils.equals(songId, playerTask.mSongId)) {
                        return;
                    }
                    // Every other completion, including a failure, restarts paging at page 1 for
                    // the next render.
                    currentPage = 1;
                    // An empty body keeps the previous record but clears its boxes; nothing is
                    // redrawn here, so the next showSongInfo or showBoxPage shows an empty list.
                    if (result == null || result.length() == 0) {
                        if (songModel != null && songModel.boxes != null) {
                            songModel.boxes.clear();
                        }

                        return;
                    }
                    try {
                        songModel = JsonUtil.fromJson(result, SongModel.class);

                        // Parsed off the main thread; the UI is updated through the handler.
                        handler.sendEmptyMessage(songLoadedWhat);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (songModel != null && songModel.boxes != null) {
                            songModel.boxes.clear();
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies one page of songModel.boxes into pageBoxes and gives it to the adapter; when there
     * are no boxes, the adapter is cleared instead.
     */
    private void showBoxPage(int page) {
        if (songModel == null || songModel.boxes == null || songModel.boxes.size() <= 0) {
            if (boxAdapter != null) {
                boxAdapter.setDatas(null);
            }

            return;
        }

        // Example: 12 boxes on page 3 give startIndex 10 and endIndex min(15, 12) = 12, so the
        // last page holds two boxes.
        int startIndex = (page - 1) * pageSize;
        // A page past the end, such as page 3 after a reload that has only 7 boxes, falls back to
        // page 1 and sets currentPage to match.
        if (startIndex >= songModel.boxes.size()) {
            currentPage = 1;
            startIndex = 0;
        }

        int endIndex = Math.min(startIndex + pageSize, songModel.boxes.size());
        pageBoxes.clear();
        for (int i = startIndex; i < endIndex; i++) {
            pageBoxes.add(songModel.boxes.get(i));
        }

        if (boxAdapter != null) {
            boxAdapter.setDatas(pageBoxes);
        }
    }

    /**
     * Moves the box list on by one step for the change button; does nothing when there are no
     * boxes.
     */
    private void showNextBoxPage() {
        if (songModel == null || songModel.boxes == null || songModel.boxes.isEmpty()) {
            return;
        }

        // Ceiling division: 12 boxes give (12 + 4) / 5 = 3 pages, and 5 boxes give exactly 1.
        int totalPages = (songModel.boxes.size() + pageSize - 1) / pageSize;
        if (totalPages == 1) {
            // With one page there is nowhere to page to, so the rows shift by one: [a, b, c, d]
            // becomes [d, a, b, c]. A single box leaves nothing to rotate.
            if (pageBoxes.size() > 1) {
                Collections.rotate(pageBoxes, 1);

                if (boxAdapter != null) {
                    boxAdapter.setDatas(pageBoxes);
                }
            }

            return;
        }

        // Wraps after the last page: with 3 pages, 1 goes to 2, 2 to 3 and 3 back to 1.
        currentPage = (currentPage % totalPages) + 1;
        showBoxPage(currentPage);
    }

    /**
     * A text field is only overwritten when the record has a value, so the title and album text
     * set by bindPlayerTask survive an empty field. Images are reloaded on every call, with an
     * empty URL and the placeholder when the record has no cover.
     */
    private void showSongInfo(SongModel songModel) {
        if (songModel == null) {
            return;
        }

        if (boxTitleText != null && !TextUtils.isEmpty(songModel.songName)) {
            boxTitleText.setText(songModel.songName);
        }

        if (boxTimeText != null && !TextUtils.isEmpty(songModel.issueDate)) {
            boxTimeText.setText(songModel.issueDate);
        }

        if (singerText != null && !TextUtils.isEmpty(songModel.artistName)) {
            singerText.setText(songModel.artistName);
        }

        if (singerImage != null) {
            if (!TextUtils.isEmpty(songModel.artistCover)) {
                singerImage.loadImageWithPlaceholder(songModel.artistCover, R.drawable.default_avatar);
            } else {
                singerImage.loadImageWithPlaceholder("", R.drawable.default_avatar);
            }
        }

        if (albumText != null && !TextUtils.isEmpty(songModel.albumName)) {
            albumText.setText(songModel.albumName);
        }

        if (albumImage != null) {
            if (!TextUtils.isEmpty(songModel.albumCover)) {
                albumImage.loadImageWithPlaceholder(songModel.albumCover, R.drawable.icon_album_default_bg);
            } else {
                albumImage.loadImageWithPlaceholder("", R.drawable.icon_album_default_bg);
            }
        }

        // showBoxPage reads the field, not the parameter. Every caller here passes the field, so
        // they are the same object. A detail without boxes empties the list.
        showBoxPage(currentPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews has to come first, because setupBoxList attaches the adapter to the list it
        // finds.
        View view = inflater.inflate(R.layout.fragment_player_box, container, false);
        bindViews(view);
        setupBoxList();
        // A task bound before the view existed only started the detail load; binding it again
        // fills the new views and requests the detail once more.
        if (playerTask != null) {
            bindPlayerTask(playerTask);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // The change button steps to the next page of boxes.
        if (v.getId() == R.id.btn_change) {
            showNextBoxPage();
        }
    }

    @Override
    public void onNetworkUnavailable() {

    }

    @Override
    public void onNetworkChanged(String netType) {

    }

    /**
     * Fills the title and album from the task straight away, since these are known before the
     * detail arrives, and then loads the detail. Views not yet created are skipped here and filled
     * later by onCreateView. Passing null unbinds, so a reply still in flight is dropped, while
     * the views keep their text.
     */
    public void bindPlayerTask(PlayerTask task) {
        playerTask = task;
        if (playerTask == null) {
            return;
        }

        if (boxTitleText != null && !TextUtils.isEmpty(playerTask.mSongName)) {
            boxTitleText.setText(playerTask.mSongName);
        }

        if (albumText != null && !TextUtils.isEmpty(playerTask.mAlbumName)) {
            albumText.setText(playerTask.mAlbumName);
        }

        if (albumImage != null) {
            if (!TextUtils.isEmpty(playerTask.mAlbumUrl)) {
                albumImage.loadImageWithPlaceholder(playerTask.mAlbumUrl, R.drawable.icon_album_default_bg);
            } else {
                albumImage.loadImageWithPlaceholder("", R.drawable.icon_album_default_bg);
            }
        }

        loadSongDetail();
    }
}
