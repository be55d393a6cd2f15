/*
 * Shows a list of PlayerTask songs, one row per song, with name, alias, singer, hits and order
 * text, plus an MV button shown only when the song has a video id. Tapping a row reports the song
 * through AdapterListener. Tapping the MV button opens VideoWebActivity with a video page URL
 * built from that id.
 */
package com.britenia.zanplayer.business.homepage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.search.VideoWebActivity;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

/**
 * 歌单专辑列表adapter
 */
public class HomeSongListAdapter extends BaseAdapter {

	/**
	 * Row holder kept as the view's tag, so a recycled row reuses its looked-up views.
	 */
	public static final class ViewHolder {
		public int position;
		public TextView title;
		public TextView alias;
		public TextView singerName;
		public TextView songOrder;
		public TextView songHits;
		public Button mvButton;
	}

	private ArrayList<PlayerTask> songs  = new ArrayList<PlayerTask>();
	private LayoutInflater inflater;
	/**
	 * Kept so the MV button can launch VideoWebActivity.
	 */
	private Context context;

	public AdapterListener listener;

	public HomeSongListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setAdapterListener(AdapterListener listener) {
		this.listener = listener;
	}

	public interface AdapterListener {
		void onItemClick(PlayerTask song);
	}

	/**
	 * Null clears the list. No notifyDataSetChanged is called here, so the caller must trigger a
	 * refresh after setting songs.
	 */
	public void setSongs(ArrayList<PlayerTask> arrData) {
		songs.clear();
		if(arrData!=null) {
			songs.addAll(arrData);
		}
	}

	@Override
	public int getCount() {
		return (songs == null) ? 0 : songs.size();
	}

	/**
	 * Returns null for an empty list or an out-of-range position instead of throwing.
	 */
	@Override
	public PlayerTask getItem(int position) {
		return (Utils.isEmpty(songs) || position < 0 || position >= songs.size()) ? null : songs
				.get(position);
	}

	/**
	 * Returns null for a position outside the list or for a null song.
	 */
	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		if (position < 0 || position >= songs.size()) {
			return null;
		}

		final PlayerTask song = songs.get(position);
		if (song == null) {
			return null;
		}

		View view = contentView;
		ViewHolder holder;

		if (contentView == null) {
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.item_listview_home_detail_songlist, null);

			holder.title = (TextView) view.findViewById(R.id.textview_title);
			holder.alias = (TextView) view.findViewById(R.id.textview_alias);
			holder.singerName = (TextView) view.findViewById(R.id.textview_singerName);
			holder.songHits = (TextView) view.findViewById(R.id.textview_songHits);
			holder.songOrder = (TextView) view.findViewById(R.id.textview_songOrder);
			holder.mvButton = (Button) view.findViewById(R.id.button_mv);

			view.setTag(holder);
		} else {
			view = contentView;
			holder = (ViewHolder) view.getTag();
		}

		holder.title.setText(song.mSongName);
		holder.alias.setText(song.mSongAlias);
		holder.singerName.setText(song.mSingerName);
		holder.songHits.setText(song.mSongHits);
		holder.songOrder.setText(song.mSongOrder);
		// The MV button hides for a null or empty video id, but the alias hides only for null, so
		// an empty alias still takes up its space.
		holder.mvButton.setVisibility(TextUtils.isEmpty(song.mVideoId) ? View.GONE : View.VISIBLE);
		holder.alias.setVisibility(song.mSongAlias != null ? View.VISIBLE : View.GONE);

		// Replaced on every bind, so a recycled row reports the song it currently shows.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(song);
				}
			}
		});
		// Final copy so that the anonymous listener can reach this row's button.
		final ViewHolder mvHolder = holder;
		holder.mvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-checks the id at click time. An id of abc yields the page /video/abc.html on
				// Urls.mainHost over https; an empty id just hides the button.
				if (song.mVideoId != null && !song.mVideoId.isEmpty()) {
					String url = String.format("https://" + Urls.mainHost + "/video/%s.html",
							song.mVideoId);
					VideoWebActivity.launch(context, url, song.mSongName,song.mAlbumUrl);
				} else {
					mvHolder.mvButton.setVisibility(View.GONE);
				}
			}
		});

		return view;
	}

}
