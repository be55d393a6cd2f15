/*
 * Shows the current song's album art, name and singer, plus the one lyric line that matches the
 * playback position. Callers push state in through bindTask, setLrcRows and updateLyric; these may
 * run before the views exist, so the task, position and playing flag are kept and replayed in
 * onCreateView. Lyric changes animate: the old line slides up and fades out, then the new one
 * rises in from below. Loaded album art, lyric taps and album taps hand off to PlayerDragView and
 * the page callback.
 */
package com.britenia.zanplayer.member.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.lrcview.LrcRow;

import java.util.List;

public class PlayerAlbumFragment extends BaseFragment implements NetworkStatusReceiver.INetworkChanged {
    public static final String TAG = "PlayerAlbumFragment";

    private TXImageView albumImage;
    private TextView songNameView;
    private TextView singerView;
    private RelativeLayout controlLayout;
    private TextView lyricView;
    private PlayerTask currentTask;
    private List<LrcRow> lrcRows;
    private PlayerDragView dragView;
    /**
     * Last position and playing flag from updateLyric, kept so onCreateView can redraw the lyric.
     */
    private long position;
    private boolean isPlaying;
    /**
     * Lyric line now on screen, or null when none, so the same text is not animated twice.
     */
    private String currentLyric;

    TXImageView.ITXImageViewListener albumImageListener = new TXImageView.ITXImageViewListener() {
        @Override
        public void onImageLoaded(TXImageView view, String url) {
            // Only non-empty loads of this fragment's album image are forwarded, so the drag
            // view's background follows the cover.
            if (view == albumImage && !TextUtils.isEmpty(url)) {
                if (dragView != null) {
                    dragView.loadBackground(url);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setDragView(PlayerDragView dragView) {
        this.dragView = dragView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View albumView=inflater.inflate(R.layout.fragment_player_album, container,false);
        albumImage = (TXImageView) albumView.findViewById(R.id.tximage_albums);
        songNameView = (TextView) albumView.findViewById(R.id.textview_song);
        singerView = (TextView) albumView.findViewById(R.id.textview_singer);
        lyricView = (TextView) albumView.findViewById(R.id.textview_current_lyric);
        lyricView.setOnClickListener(this::onLyricClick);
        controlLayout = (RelativeLayout) albumView.findViewById(R.id.rl_albumcontrol);
        albumImage.setListener(albumImageListener);

        albumImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Album taps need a current task with an album id; otherwise they do nothing.
                if(currentTask!=null&&!TextUtils.isEmpty(currentTask.mAlbumId)){
                    ShowDataNode node=new ShowDataNode();
                    node.albumId=currentTask.mAlbumId;
                    node.albumName= currentTask.mAlbumName;
                    // goBack is called before onDataItemClick.
                    if(pageCallback != null){
                        pageCallback.goBack();
                        pageCallback.onDataItemClick(1, node);
                    }

                }
            }
        });
        // Replays a task that was bound before the view existed.
        if(currentTask!=null) bindTask(currentTask);
        // Clearing currentLyric makes the new lyric view show the line instead of treating it as
        // already shown.
        currentLyric = null;
        updateLyric(position, isPlaying);
        return albumView;
    }

    public void bindTask(PlayerTask task) {
        currentTask = task;
        // The task is stored even when null or when the views are missing, so a later onCreateView
        // can bind it.
        if (task == null) return;
        if (songNameView != null && !TextUtils.isEmpty(task.mSongName)) {
            songNameView.setText(task.mSongName);
        }
        if (singerView != null && !TextUtils.isEmpty(task.mSingerName)) {
            singerView.setText(task.mSingerName);
        }
        if(albumImage != null){
            if(!TextUtils.isEmpty(task.mAlbumUrl)){
                albumImage.loadImage(task.mAlbumUrl);
            }else{
                albumImage.loadImage("");
            }
        }
    }

    public void updateLyric(long position,boolean isPlaying) {
        this.position = position;
        this.isPlaying = isPlaying;
        // Position and flag are saved first, so a call before onCreateView is not lost.
        if (lyricView == null) {
            return;
        }
        String lyric = null;
        // Rows are walked in order, and the first row whose time is at or before the position and
        // whose successor starts after it wins; e.g. rows at 0, 5000 and 9000 with position 6000
        // give the second row, and any position at or past 9000 gives the last.
        if (isPlaying && lrcRows != null) {
            for (int i = 0; i < lrcRows.size(); i++) {
                LrcRow curr = lrcRows.get(i);
                LrcRow next = i + 1 < lrcRows.size() ? lrcRows.get(i + 1) : null;
                if (position >= curr.time && (next == null || position < next.time)) {
                    lyric = curr.content;
                    break;
                }
            }
        }
        // Paused, no rows, no match or an empty line all hide the view; cancel stops any running
        // slide and alpha is reset so the view is left fully opaque.
        if (TextUtils.isEmpty(lyric)) {
            currentLyric = null;
            lyricView.animate().cancel();
            lyricView.setAlpha(1f);
            lyricView.setVisibility(TextView.INVISIBLE);
            return;
        }
        // Same line as before, e.g. a later position inside one row, so there is nothing to
        // animate.
        if (TextUtils.equals(lyric, currentLyric)) {
            return;
        }

        currentLyric = lyric;
        // From hidden, the line is set at once and rises 12 dp while fading in over 180 ms; at
        // density 2 that is 24 px.
        if (lyricView.getVisibility() != TextView.VISIBLE) {
            lyricView.animate().cancel();
            lyricView.setText(lyric);
            float distance = 12 * getResources().getDisplayMetrics().density;
            lyricView.setTranslationY(distance);
            lyricView.setAlpha(0f);
            lyricView.setVisibility(TextView.VISIBLE);
            lyricView.animate().translationY(0f).alpha(1f).setDuration(180).start();
            return;
        }

        float distance = 12 * getResources().getDisplayMetrics().density;
        final String nextLyric = lyric;
        // Canceling drops a pending end action, so when lines change faster than the 140 ms fade
        // only the newest one is shown.
        lyricView.animate().cancel();
        lyricView.animate()
                .translationY(-distance)
                .alpha(0f)
                .setDuration(140)
                .withEndAction(() -> animateLyric(nextLyric, distance))
                .start();
    }

    /**
     * Stores the rows and redraws at once for the given position.
     */
    public void setLrcRows(List<LrcRow> rows, long position, boolean isPlaying) {
        this.lrcRows = rows;
        updateLyric(position, isPlaying);
    }

    private void onLyricClick(View v) {
        // Taps are ignored while no lyric is shown.
        if (lyricView.getVisibility() != TextView.VISIBLE) {
            return;
        }
        if (dragView != null) {
            dragView.scrollToLyricPage();
        }
    }

    private void animateLyric(String lyric, float distance) {
        // Runs when the fade-out ends; the view is still at alpha 0, jumps to below its place and
        // rises back while fading in.
        lyricView.setText(lyric);
        lyricView.setTranslationY(distance);
        lyricView.animate().translationY(0f).alpha(1f).setDuration(180).start();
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
    public void onNetworkUnavailable() {

    }

    @Override
    public void onNetworkChanged(String curNetwork) {

    }

}
