/*
 * Adapts a LinkedList of DownloadTask objects, supplied by setTasks, into rows that show either an
 * in-progress layout (frameMode1) or a finished layout (frameMode2). getView creates or reuses a
 * row, stores the row's position in its Holder and leaves the content to refreshItemView. The
 * owning code also reaches refreshItemView through refreshItem, and refreshes only progress and
 * speed through updateSpeed. In edit mode a tap toggles the row's checkbox and records its
 * position in checkedPositions, which backs getSelectedCount and getSelectedTasks. Outside edit
 * mode a tap pauses, resumes or plays the task through DownloadModel and PlayerModel.
 */
package com.britenia.zanplayer.business.download;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.utils.ConvertUtil;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

class DownloadListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's list itself, not a copy; null until setTasks, and getCount then reports 0.
	 */
	private LinkedList<DownloadTask> tasks;
	/**
	 * Selected row positions, each stored with key and value equal to the position; null means
	 * nothing selected, and it is created lazily by a click or selectAll.
	 */
	private SparseIntArray checkedPositions;
	private boolean editMode;
	private LayoutInflater inflater;
	private DownloadModel model;
	/**
	 * Called after every selection change made by a click or by selectAll.
	 */
	IDownloadListAdapterListener listener;

	public interface IDownloadListAdapterListener {
		void onSelectionChanged();
	}

	public DownloadListAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		model = DownloadModel.getInstance(this.context);
	}

	private void notifySelectionChanged() {
		if (listener != null) {
			listener.onSelectionChanged();
		}
	}

	/**
	 * Fills a row from the task at its Holder.position; rows with no Holder, or with a position
	 * outside the current list, are left as they are.
	 */
	private void refreshItemView(View v) {
		if (tasks == null) {
			return;
		}
		Holder holder = (Holder) v.getTag();
		if (holder == null) {
			return;
		}
		if (holder.position >= 0 && holder.position < tasks.size()) {
			DownloadTask task = tasks.get(holder.position);
			if (task == null) {
				return;
			}
			// Checkboxes show only in edit mode, checked when checkedPositions holds the row's
			// position; the -1 default marks an absent key.
			if (this.editMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
				if (checkedPositions != null
						&& checkedPositions.get(holder.position, -1) >= 0) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			} else {
				holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.GONE);
			}
			holder.image.loadImageWithOptions(task.albumUrl,
					ImageView.ScaleType.CENTER_CROP, R.drawable.empty_music_list, true);
			// Extract title from filename
			if (task.state == DownloadTask.STATE_FINISHED) {
				holder.frameMode1.setVisibility(View.GONE);
				holder.frameMode2.setVisibility(View.VISIBLE);
				holder.textTitle.setText(task.savePath.substring(task.savePath
						.lastIndexOf('/') + 1));
				if (task.singerName != null && task.singerName.length() > 0) {
					holder.textSubtitle.setText(task.singerName);
				} else {
					holder.textSubtitle.setText("未知歌手");
				}
				// Bytes to megabytes with two decimals, e.g. 5,242,880 bytes gives "5.00M".
				float totalMbs = (float) (task.totalBytes / (1024.0 * 1024.0));
				String text = String.format("%.2fM", totalMbs);
				holder.textThreeTitle.setText(text);
			} else {
				holder.frameMode1.setVisibility(View.VISIBLE);
				holder.frameMode2.setVisibility(View.GONE);
				float totalMbs = (float) (task.totalBytes / (1024.0 * 1024.0));
				String text = String.format("%.2fM", totalMbs);
				holder.rightTitle.setText(text);

				// Text after the last '/', e.g. "/sdcard/music/a.mp3" gives "a.mp3"; a path
				// without '/' is shown whole, since -1 + 1 is 0.
				holder.title.setText(task.savePath.substring(task.savePath.lastIndexOf('/') + 1));
				if (holder.progressBar != null) {
					// Percent of bytes done, e.g. 3 MB of 12 MB gives 25; a zero total is shown as
					// 0 so there is no division by zero.
					if(task.totalBytes > 0){
						holder.progressBar
							.setProgress((int) (100 * task.downloadedBytes / task.totalBytes));
					}else{
						holder.progressBar.setProgress(0);
					}
				}

				// The numeric state picks the status line: 0 shows live speed, 1 and 2 show fixed
				// resource strings, 3 shows the stop text plus "-" and any error message, and any
				// other state shows nothing.
				switch (task.state) {
				case 0:
					// The evaluator is fed the current byte count and its result is formatted with
					// "/S" appended; without an evaluator the line reads "0KB/S".
					if (task.speedEvaluator != null) {
						long speedOfBytes = (long) (task.speedEvaluator
								.update(task.downloadedBytes));
						text = ConvertUtil.formatSpeed(speedOfBytes, true) + "/S";
						holder.secondTitle.setText(text);
					} else {
						text = "0KB/S";
						holder.secondTitle.setText(text);
					}
					break;
				case 1:
					holder.secondTitle.setText(context.getResources()
							.getString(R.string.download_list_activity_wait_state_text));
					break;
				case 2:
					holder.secondTitle.setText(context.getResources()
							.getString(R.string.download_list_activity_pause_state_text));
					break;
				case 3:
					String statStr = new String(context.getResources().getString(
							R.string.download_list_activity_stop_state_text));
					if (task.errorMessage != null) {
						statStr += "-";
						statStr += task.errorMessage;
					}
					holder.secondTitle.setText(statStr);
					break;
				default:
					holder.secondTitle.setText("");
					break;
				}
			}
		}
	}

	@Override
	public int getCount() {
		if (tasks == null)
			return 0;
		return tasks.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		if (tasks == null) {
			return null;
		}
		if (position < 0 || position >= tasks.size()) {
			return null;
		}
		return tasks.get(position);
	}

	/**
	 * Returns null instead of a row when there is no list or inflater, the position is out of
	 * range, or the task at it is null.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (tasks == null || inflater == null) {
			return null;
		}
		final View v;
		Holder holder;
		if (position < 0 || position >= tasks.size()) {
			return null;
		}
		DownloadTask dInfo = tasks.get(position);
		if (dInfo == null)
			return null;
		// A new row caches its views in a Holder kept as the view's tag; the progress maximum is
		// 100, so progress values are percentages.
		if (convertView == null) {
			holder = new Holder();
			v = inflater.inflate(R.layout.item_listview_download, null);
			holder.checkBox = (CheckBox) v.findViewById(R.id.chk_box_select_item);
			holder.image = (TXImageView) v.findViewById(R.id.image);

			holder.frameMode1 = v.findViewById(R.id.frame_mode1);

			holder.title = (TextView) v.findViewById(R.id.item_mode1_title);
			holder.secondTitle = (TextView) v
					.findViewById(R.id.item_mode1_second_title);
			holder.rightTitle = (TextView) v
					.findViewById(R.id.item_mode1_right_title);
			holder.progressBar = (ProgressBar) v
					.findViewById(R.id.item_mode1_download_progress);
			holder.progressBar.setMax(100);

			holder.frameMode2 = v.findViewById(R.id.frame_mode2);
			holder.textTitle = (TextView) v.findViewById(R.id.item_mode2_text_title);
			holder.textSubtitle = (TextView) v.findViewById(R.id.item_mode2_text_subtitle);
			holder.textThreeTitle = (TextView) v.findViewById(R.id.item_mode2_text_threetitle);

			v.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
			v = convertView;
		}

		if (dInfo.state == DownloadTask.STATE_FINISHED) {
			holder.frameMode1.setVisibility(View.GONE);
			holder.frameMode2.setVisibility(View.VISIBLE);
		} else {
			holder.frameMode1.setVisibility(View.VISIBLE);
			holder.frameMode2.setVisibility(View.GONE);
		}
		//为了界面复用，需要把这个绑定到这个view.
		holder.position = position;
		// refreshItemView looks the task up by holder.position, so the position has to be stored
		// before this call.
		refreshItemView(v);

		// The listener is replaced on every bind, so the position it captures is that of the row's
		// current task.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In edit mode the checkbox's current state decides the toggle, and the selection
				// map follows it.
				if (editMode) {
					if (v != null) {
						Holder holder = (Holder) v.getTag();
						if (holder != null && holder.checkBox != null) {
							if (checkedPositions == null) {
								checkedPositions = new SparseIntArray();
							}
							if (holder.checkBox.isChecked()) {
								holder.checkBox.setChecked(false);
								if(checkedPositions != null)
									checkedPositions.delete(position);
							} else {
								holder.checkBox.setChecked(true);
								if(checkedPositions != null)
									checkedPositions.put(position, position);
							}
							notifySelectionChanged();
						}
					}
					return;
				}
				// Clicks outside edit mode do nothing until the model reports it is loaded.
				if (model.isLoaded()) {
					DownloadTask dtask = (DownloadTask) getItem(position);
					if (dtask != null) {
						switch (dtask.state) {
						case 0: {
							ArrayList<String> taskids = new ArrayList<String>();
							taskids.add(dtask.taskKey);
							model.pauseTasks(taskids);
							refreshItemView(v);
							break;
						}
						// State 3 with noDownFlag 1 only shows a toast; otherwise it falls through
						// into case 2 and resumes like state 2.
						case 3: {
							if (dtask.noDownFlag == 1) {
								CommonToast.show(context, "本歌曲只提供试听，暂时无法下载");
								break;
							} 
						}
						case 2:{
							ArrayList<String> taskids = new ArrayList<String>();
							taskids.add(dtask.taskKey);
							model.resumeTasks(taskids);
							refreshItemView(v);
							break;
						}
						// Registers the saved file with PlayerModel, titled by its file name, then
						// plays it by song id.
						case 4: {
							PlayerModel pModel = PlayerModel.getInstance(context
									.getApplicationContext());
							String title = dtask.savePath.substring(dtask.savePath
									.lastIndexOf('/') + 1);
							pModel.createTaskWithCover(dtask.songId, title, "", dtask.savePath,
									dtask.albumUrl);
							pModel.playById(dtask.songId);
							break;
						}
						case 1:
							{ArrayList<String> taskids1 = new ArrayList<String>();
							taskids1.add(dtask.taskKey);
							model.pauseTasks(taskids1);
							refreshItemView(v);
							break;}
						}
					}
				}
			}
		});
		return v;
	}

	/**
	 * After this, getSelectedTasks returns null, and the next edit-mode click creates a fresh map.
	 */
	public void clearSelection() {
		if (checkedPositions != null)
			checkedPositions.clear();
		checkedPositions = null;
	}

	public boolean isEditing() {
		return editMode;
	}

	/**
	 * Counts entries whose stored value is non-negative; the values are row positions.
	 */
	public int getSelectedCount() {
		if (checkedPositions == null)
			return 0;
		if (checkedPositions.size() == 0) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i != checkedPositions.size(); i++) {
			int position = checkedPositions.valueAt(i);
			if (position >= 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns null, not an empty list, when nothing is selected; positions at or past the current
	 * size are skipped, e.g. selected {2, 7} on a 5-item list yields one task.
	 */
	public LinkedList<DownloadTask> getSelectedTasks() {
		if (checkedPositions == null || checkedPositions.size() <= 0) {
			return null;
		}
		LinkedList<DownloadTask> selected = new LinkedList<DownloadTask>();
		for (int i = 0; i < checkedPositions.size(); i++) {
			int checkedPos = checkedPositions.valueAt(i);
			if (checkedPos < tasks.size()) {
				selected.add(tasks.get(checkedPos));
			}
		}
		return selected;
	}

	/**
	 * first and last are inclusive positions; -1 when either is past the end or no task in range
	 * equals aTask. The ListIterator walks forward from first instead of indexing the LinkedList
	 * for each element.
	 */
	public int indexOfTaskInRange(int first, int last, DownloadTask aTask) {
		if (tasks == null)
			return -1;
		if (first >= tasks.size() || last >= tasks.size()) {
			return -1;
		}
		ListIterator<DownloadTask> iter = tasks.listIterator(first);
		for (int i = first; i <= last && iter.hasNext(); i++) {
			DownloadTask candidate = iter.next();
			if (aTask.equals(candidate)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Matches on taskKey rather than equals, returning the first index whose key compares equal,
	 * or -1.
	 */
	public int indexOfTask(DownloadTask aTask) {
		if (aTask == null || tasks == null)
			return -1;
		int i = 0;
		for (DownloadTask item : tasks) {
			if (aTask.taskKey.compareTo(item.taskKey) == 0) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * true marks every index from 0 to size - 1; false leaves an empty map rather than null. The
	 * listener is notified either way, but the rows redraw only when the caller rebinds them.
	 */
	public void selectAll(boolean selected) {
		if (selected) {
			if (checkedPositions == null) {
				if (tasks != null) {
					checkedPositions = new SparseIntArray(tasks.size());
				}
			}
			if (checkedPositions != null) {
				for (int i = 0; i < tasks.size(); i++) {
					checkedPositions.put(i, i);
				}
			}
		} else {
			if (checkedPositions != null) {
				checkedPositions.clear();
			} else {
				checkedPositions = new SparseIntArray(0);
			}
		}
		notifySelectionChanged();
	}

	public void setListener(IDownloadListAdapterListener mListener) {
		this.listener = mListener;
	}

	/**
	 * Takes effect on the next bind of each row.
	 */
	public void setEditing(boolean bEditing) {
		this.editMode = bEditing;
	}

	/**
	 * Keeps the given list by reference, so later changes to it show on the next bind.
	 */
	public void setTasks(LinkedList<DownloadTask> downloadItems) {
		this.tasks = downloadItems;
	}

	public void refreshItem(View v) {
		refreshItemView(v);
	}

	/**
	 * Updates only progress and speed text, and only for STATE_WAITING tasks; other rows are left
	 * as they are.
	 */
	public void updateSpeed(View v) {
		Holder holder = (Holder) v.getTag();
		if (holder == null) {
			return;
		}
		if (holder.position >= 0 && holder.position < tasks.size()) {
			DownloadTask task = tasks.get(holder.position);
			if (task == null) {
				return;
			}
			if (task.state == DownloadTask.STATE_WAITING) {
				if (holder.progressBar != null) {
					if(task.totalBytes > 0){
						holder.progressBar
							.setProgress((int) (100 * task.downloadedBytes / task.totalBytes));
					}else{
						holder.progressBar.setProgress(0);
					}
					
				}
				if (task.speedEvaluator != null) {
					// Update running speed
					holder.secondTitle
							.setText(ConvertUtil.formatSpeed(
									(long) (task.speedEvaluator.update(task.downloadedBytes)),
									true) + "/S");
				} else {
					holder.secondTitle.setText("0KB/S");
				}
			}
		}
	}

	/**
	 * The views of one row plus the list position it was last bound to, rewritten on every
	 * getView.
	 */
	class Holder {
		public CheckBox checkBox;
		public TXImageView image;
		public View frameMode1;
		public TextView title;
		public TextView secondTitle;
		public TextView rightTitle;
		public ProgressBar progressBar;
		public int position;

		public View frameMode2;
		public TextView textTitle;
		public TextView textSubtitle;
		public TextView textThreeTitle;
	}

}
