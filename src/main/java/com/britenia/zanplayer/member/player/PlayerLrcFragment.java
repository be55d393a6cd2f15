/*
 * Shows lyrics for the task playing in the PlayerModel, fetched from the task's lyric link and
 * drawn either in the timed lyric view or as plain scrolling text; tapping a timed row seeks
 * playback. setPlayerModel, updateTask and onCreateView all load through loadLrc, which skips a
 * repeat request for the same song and link. Each request carries a generation number, and its
 * reply is posted to the handler, then checked against the current generation, song and link
 * before it touches state or views. Destroying the view raises the generation, so replies meant
 * for an earlier view are ignored.
 */
package com.britenia.zanplayer.member.player;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.britenia.zanplayer.widget.lrcview.LrcRow;
import com.britenia.zanplayer.widget.lrcview.ZanLrcView;

public class PlayerLrcFragment extends BaseFragment implements NetworkStatusReceiver.INetworkChanged {

    /**
     * Lyric layouts told apart by detectLrcType; only LrcTypeTime is drawn in the timed view.
     */
    public enum LrcType {
        LrcTypeTime,
        LrcTypeText,
        LrcTypeSingleLine,
    }

    /**
     * Moves HTTP replies onto the thread that constructed the fragment; onDestroyView empties its
     * queue.
     */
    private Handler handler = new Handler();
    private PlayerModel playerModel;

    private NetworkStatusReceiver networkReceiver;

    /**
     * songId and lrcUrl name the request last started, and both the repeat check and the reply
     * check compare against them.
     */
    private String songId;
    private String lrcUrl;
    /**
     * These two flags decide whether loadLrc may skip a repeat call. A failed load clears
     * isLoading without setting lrcLoaded, so the same song is fetched again on the next call.
     */
    private boolean isLoading;
    private boolean lrcLoaded;
    /**
     * Raised by each new load and by onDestroyView; a reply carrying an older number is ignored.
     */
    private int requestGeneration;

    private ScrollView scrollView;
    private ZanLrcView lrcView;
    private TextView plainLrcText;

    // A response only applies if it belongs to the latest request and the song is still playing.
    private boolean isCurrentRequest(int generation, String targetSongId, String url) {
        // A null lrcView also rejects replies that arrive after the view is gone.
        if (lrcView == null || generation != requestGeneration
                || !TextUtils.equals(targetSongId, songId)
                || !TextUtils.equals(url, lrcUrl)) {
            return false;
        }
        PlayerTask playingTask = playerModel == null ? null : playerModel.getPlayingTask();
        return playingTask != null
                && TextUtils.equals(targetSongId, playingTask.mSongId)
                && TextUtils.equals(url, playingTask.mLrcLink);
    }

    /**
     * Seeks playback to the time of the tapped row.
     */
    private void onLrcRowSelected(int index, LrcRow row) {
        if (playerModel != null) {
            playerModel.seekTo(row.time);
        }
    }

    /**
     * Leading and trailing whitespace is trimmed first. Examples: "[00:12.00]la" gives LrcTypeTime
     * and "a\r\nb" gives LrcTypeText. "a\nb", with bare newlines only, gives LrcTypeSingleLine, as
     * does one line without a bracket. Null or empty input gives LrcTypeText.
     */
    public static LrcType detectLrcType(String lyricStr) {
        LrcType type = LrcType.LrcTypeTime;
        if (lyricStr == null || lyricStr.isEmpty()) {
            type = LrcType.LrcTypeText;
        } else {
            String trimmedLrc = lyricStr.trim();
            if (trimmedLrc.startsWith("[")) {
                type = LrcType.LrcTypeTime;
            } else if (trimmedLrc.contains("\r\n")) {
                type = LrcType.LrcTypeText;
            } else {
                type = LrcType.LrcTypeSingleLine;
            }
        }

        return type;
    }

    /**
     * Callers only reach this while lrcView exists, and the skip branch relies on that when it
     * seeks the view.
     */
    private void loadLrc(PlayerTask playerTask, boolean isSongInfoLoaded) {
        if (playerTask == null) {
            return;
        }

        String targetSongId = playerTask.mSongId;
        String targetLrcUrl = playerTask.mLrcLink;
        if (TextUtils.equals(targetSongId, songId)
                && TextUtils.equals(targetLrcUrl, lrcUrl)
                && (isLoading || lrcLoaded)) {
            // Already loaded: the timed view is only brought back in line with the player's
            // position.
            if (lrcLoaded) {
                if (playerModel != null) {
                    lrcView.seekToTime(playerModel.getCurrentPosition());
                }
            }
            return;
        }

        // Any earlier request still in flight stops counting here, even when the new link is
        // empty.
        final int generation = ++requestGeneration;
        isLoading = false;
        lrcLoaded = false;
        songId = targetSongId;
        lrcUrl = targetLrcUrl;

        if (lrcUrl != null && !TextUtils.isEmpty(lrcUrl)) {
            showLoadingTip();

            isLoading = true;
            String url = lrcUrl;

            AsyncHttpGet httpGet = new AsyncHttpGet(url);
            AsyncHttpClient.getDefaultInstance().executeString(httpGet, new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                    // Results are posted to the handler, so state and views change on its thread.
                    // onDestroyView removes any posts still pending.
                    if (e != null) {
                        e.printStackTrace();

                        handler.post(() -> onRequestFailed(generation, targetSongId, targetLrcUrl));
                    } else {
                        handler.post(() -> onRequestSucceeded(generation, targetSongId, targetLrcUrl, result));
                    }
                }

                private void onRequestSucceeded(int generation, String targetSongId, String url, String result) {
                    if (!isCurrentRequest(generation, targetSongId, url)) {
                        return;
                    }

                    // An empty body is still marked as loaded; it shows the no-lyrics tip and is
                    // not fetched again.
                    isLoading = false;
                    lrcLoaded = true;

                    showLrcContent(result);
                }

                private void onRequestFailed(int generation, String targetSongId, String url) {
                    if (!isCurrentRequest(generation, targetSongId, url)) {
                        return;
                    }

                    // lrcLoaded stays false, so a later loadLrc for the same song and link tries
                    // again.
                    isLoading = false;
                    showTip("歌词加载失败，请稍后重试");
                }
            });
        } else {
            // With no link, isSongInfoLoaded picks between the no-lyrics tip and the loading tip.
            // Both flags stay false, so the next call for this song runs again.
            if (isSongInfoLoaded) {
                showNoLrcTip();
            } else {
                showLoadingTip();
            }
        }
    }

    private void showLoadingTip() {
        showTip("歌词加载中");
    }

    private void showLrcContent(String result) {
        if (TextUtils.isEmpty(result)) {
            showNoLrcTip();
            return;
        }

        LrcType lrcType = detectLrcType(result);
        // Both untimed layouts go to the plain text view, which shows the whole body unchanged.
        if (lrcType == LrcType.LrcTypeText || lrcType == LrcType.LrcTypeSingleLine) {
            lrcView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            plainLrcText.setText(result);
        } else {
            lrcView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            plainLrcText.setText("");
            // Resets the empty tip, which showTip may have left as loading or failure text.
            // Loading at the player's position, or 0 without a model, starts the view on the
            // matching line.
            lrcView.setEmptyLrcTip("本歌曲暂无歌词");
            long currentPosition = playerModel == null ? 0 : playerModel.getCurrentPosition();
            lrcView.loadLrcAtTime(result, currentPosition);
        }
    }

    /**
     * Tips always use the timed view with an empty lyric, while the plain text view is hidden and
     * cleared.
     */
    private void showTip(String tip) {
        lrcView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        plainLrcText.setText("");
        lrcView.setEmptyLrcTip(tip);
        lrcView.loadLrc("");
    }

    private void showNoLrcTip() {
        showTip("本歌曲暂无歌词");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_lrc, container, false);
        lrcView = view.findViewById(R.id.zanlrcview_lyric);
        scrollView = view.findViewById(R.id.sv_lrc);
        plainLrcText = view.findViewById(R.id.tv_lrc);
        // The views are bound before the model is replayed, because loadLrc needs lrcView.
        lrcView.setLrcViewListener(this::onLrcRowSelected);
        // Replays a model that was set before the view existed, since setPlayerModel skipped
        // loading then.
        if (playerModel != null) {
            setPlayerModel(playerModel);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Raising the generation rejects replies not yet posted, and removing callbacks drops
        // those already queued. Clearing the flags makes a new view load again instead of skipping
        // the load as a repeat.
        requestGeneration++;
        isLoading = false;
        lrcLoaded = false;
        handler.removeCallbacksAndMessages(null);
        // With the views null, updatePosition and updateTask do nothing until a new view is
        // created.
        lrcView = null;
        scrollView = null;
        plainLrcText = null;
        super.onDestroyView();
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
    public void onResume() {
        super.onResume();
    }

    /**
     * Without a view, loading waits for onCreateView. Passing false shows a loading tip rather than
     * "no lyrics" when the link is still empty.
     */
    public void setPlayerModel(PlayerModel model) {
        playerModel = model;
        if (lrcView != null) {
            PlayerTask playerTask = model == null ? null : model.getPlayingTask();
            if (playerTask != null) {
                loadLrc(playerTask, false);
            }
        }
    }

    public boolean isPlayerModelNull() {
        return playerModel == null;
    }

    /**
     * Takes the position in milliseconds and passes it to the timed view while that view exists.
     */
    public void updatePosition(long positionMs) {
        if (lrcView != null) {
            lrcView.updateTime(positionMs);
        }
    }

    /**
     * Ignored until the view exists. onCreateView loads from the model instead.
     */
    public void updateTask(PlayerTask task, boolean isSongInfoLoaded) {
        if (lrcView == null || task == null) {
            return;
        }

        loadLrc(task, isSongInfoLoaded);
    }

    @Override
    public void onNetworkUnavailable() {

    }

    @Override
    public void onNetworkChanged(String netType) {

    }
}
