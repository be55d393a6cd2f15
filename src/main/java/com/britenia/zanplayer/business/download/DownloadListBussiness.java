/*
 * Drives the download list screen by connecting a FragmentDownload, a lazily created
 * DownloadListAdapter and the shared DownloadModel. startDownloads comes first: while the model is
 * not loaded it shows a loading frame and checks again every 100 ms. Once loaded, it prunes
 * missing files, fills the adapter, registers itself as a model listener and starts a
 * once-a-second refresh of the visible rows. unregister removes the listener and both pending
 * callbacks, which is what ends those loops. Batch actions read the adapter's selection and act on
 * task keys through the model.
 */
package com.britenia.zanplayer.business.download;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.evlario.android.R;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.business.download.model.IDownloadModelListener;
import com.britenia.zanplayer.utils.CommonToast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

class DownloadListBussiness implements IDownloadModelListener {

  private static final int POLL_INTERVAL_MS = 1000;
  private static final int RETRY_DELAY_MS = 100;
  private FragmentDownload fragment;
  private DownloadListAdapter adapter;
  /**
   * A no-argument Handler is bound to the Looper of the constructing thread, so the runnables
   * below run on that thread.
   */
  private Handler handler = new Handler();
  /**
   * Posts itself again every RETRY_DELAY_MS until the model is loaded, then hands control back to
   * startDownloads.
   */
  private Runnable readyCheckRunnable = new Runnable() {
    @Override
    public void run() {
      if (!model.isLoaded()) {
        handler.postDelayed(readyCheckRunnable, RETRY_DELAY_MS);
      } else {
        startDownloads();
      }
    }
  };
  private boolean editing;
  private DownloadModel model;
  /**
   * Posts itself again in both branches, so it runs once a second until unregister removes it;
   * with no rows it only waits.
   */
  private Runnable refreshSpeedRunnable = new Runnable() {
    @Override
    public void run() {
      ListView list = fragment.getListView();
      if (list.getChildCount() <= 0) {
        handler.postDelayed(refreshSpeedRunnable, POLL_INTERVAL_MS);
        return;
      }

      DownloadListAdapter dlAdapter = getAdapter();
      int first = list.getFirstVisiblePosition();
      int last = list.getLastVisiblePosition();
      for (int position = first; position <= last; position++) {
        // getChildAt takes an index relative to the first visible row, e.g. first 5 and position 7
        // give child 2.
        View view = list.getChildAt(position - first);
        dlAdapter.updateSpeed(view);
      }
      handler.postDelayed(refreshSpeedRunnable, POLL_INTERVAL_MS);
    }
  };
  private Runnable refreshListRunnable = new Runnable() {
    @Override
    public void run() {
      if (fragment.getListView().getChildCount() <= 0) {
        return;
      }
      getAdapter().notifyDataSetChanged();
    }
  };

  public DownloadListBussiness(FragmentDownload aActivity) {
    fragment = aActivity;
    model = DownloadModel.getInstance(fragment.getActivity().getApplicationContext());
  }

  void deleteSelected() {
    DownloadListAdapter dlAdapter = getAdapter();
    LinkedList<DownloadTask> tasks = dlAdapter.getSelectedTasks();
    // A null selection means nothing is checked, so the user only gets a prompt.
    if (tasks == null) {
      CommonToast.show(fragment.getActivity(), R.string.text_please_select_task,
          Toast.LENGTH_SHORT);
      return;
    }
    ArrayList<String> taskKeyList = new ArrayList<String>();
    for (DownloadTask task : tasks) {
      taskKeyList.add(task.taskKey);
    }
    model.removeTasks(taskKeyList, true);
    // The selection is cleared after removal because its positions would otherwise point at
    // shifted rows.
    dlAdapter.clearSelection();
    refreshUi();
  }

  void inspectItem(int nPos) {
    DownloadListAdapter dlAdapter = getAdapter();
    Object obj = dlAdapter.getItem(nPos);
    if (obj instanceof DownloadTask) {
      DownloadTask dTask = (DownloadTask) obj;
      int taskState = dTask.state;
    }
  }

  public void refreshUi() {
    DownloadListAdapter dlAdapter = getAdapter();
    if (dlAdapter != null) {
      // Reloads the model's task queue into the adapter before redrawing, so added or removed
      // tasks appear.
      dlAdapter.setTasks(model.getTaskQueue());
      dlAdapter.notifyDataSetChanged();
    }
    fragment.updateEmptyPanel();
  }

  /**
   * Flips edit mode, switching the bottom frame and the button text; the adapter is updated only
   * if it already exists.
   */
  void toggleEditMode() {
    if (editing) {
      editing = false;
      fragment.hideBottomFrame();
      fragment.setEditButtonText(fragment.getResources().getString(
          R.string.download_list_activity_edit_text));
    } else {
      editing = true;
      fragment.showBottomFrame();
      fragment.setEditButtonText(fragment.getResources().getString(
          R.string.download_list_activity_done_text));
    }
    if (adapter != null) {
      adapter.setEditing(editing);
      adapter.notifyDataSetChanged();
    }
  }

  protected void onCreate(Bundle savedInstanceState) {
  }

  /**
   * The model-loaded branch is reached either directly or from readyCheckRunnable once loading
   * ends.
   */
  void startDownloads() {
    if (model.isLoaded()) {
      model.removeMissingFiles();
      refreshUi();
      fragment.showContentFrame();
      model.addListener(this);
      handler.postDelayed(refreshSpeedRunnable, POLL_INTERVAL_MS);
      ListView list = fragment.getListView();
      // Visible rows are refreshed at once instead of waiting for the first poll, which updates
      // only waiting tasks.
      if (list.getChildCount() > 0) {
        DownloadListAdapter dlAdapter = getAdapter();
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();
        for (int position = first; position <= last; position++) {
          View view = list.getChildAt(position - first);
          dlAdapter.refreshItem(view);
        }
      }
    } else {
      fragment.showLoadingFrame();
      handler.postDelayed(readyCheckRunnable, RETRY_DELAY_MS);
    }
  }

  protected void onSaveState(Bundle savedInstanceState) {
  }

  /**
   * Removes the listener and stops both polling loops by cancelling their pending posts.
   */
  void unregister() {
    model.removeListener(this);
    handler.removeCallbacks(readyCheckRunnable);
    handler.removeCallbacks(refreshSpeedRunnable);
  }

  void pauseSelected() {
    DownloadListAdapter dlAdapter = getAdapter();
    LinkedList<DownloadTask> tasks = dlAdapter.getSelectedTasks();
    if (tasks == null) {
      CommonToast.show(fragment.getActivity(), R.string.text_please_select_task,
          Toast.LENGTH_SHORT);
      return;
    }
    Iterator<DownloadTask> iter = tasks.iterator();
    ArrayList<String> taskIds = new ArrayList<String>();
    while (iter.hasNext()) {
      DownloadTask task = iter.next();
      // Only active tasks are paused; the model is called even when none qualify.
      if (task.isActive()) {
        taskIds.add(task.taskKey);
      }
    }
    model.pauseTasks(taskIds);

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  void resumeSelected() {
    DownloadListAdapter dlAdapter = getAdapter();
    LinkedList<DownloadTask> tasks = dlAdapter.getSelectedTasks();
    if (tasks == null) {
      CommonToast.show(fragment.getActivity(), R.string.text_please_select_task,
          Toast.LENGTH_SHORT);
      return;
    }
    Iterator<DownloadTask> iter = tasks.iterator();
    ArrayList<String> taskIds = new ArrayList<String>();
    while (iter.hasNext()) {
      DownloadTask task = iter.next();
      // Only tasks that are neither active nor blocked from resuming are sent to the model.
      if (!task.isActive() && task.isResumable()) {
        taskIds.add(task.taskKey);
      }
    }
    model.resumeTasks(taskIds);

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Created on first use with the fragment's activity, so every caller shares one adapter.
   */
  DownloadListAdapter getAdapter() {
    if (adapter == null) {
      adapter = new DownloadListAdapter(fragment.getActivity());
    }
    return adapter;
  }

  @Override
  public void onDownloadProgress(DownloadTask task) {
  }

  /**
   * Looks only among visible rows; a task scrolled out of view is skipped, and a match at index 7
   * with first visible 5 refreshes child 2.
   */
  private void refreshTask(DownloadTask task) {
    ListView listView = fragment.getListView();
    DownloadListAdapter adapter = getAdapter();
    int firstVisiblePosition = listView.getFirstVisiblePosition();
    int index =
        adapter.indexOfTaskInRange(firstVisiblePosition, listView.getLastVisiblePosition(), task);
    if (index < 0) {
      return;
    }

    adapter.refreshItem(listView.getChildAt(index - firstVisiblePosition));
  }

  @Override
  public void onDownloadError(DownloadTask task, Exception e) {
    // Redraws the failing row first, then reloads the whole queue so the empty panel is updated
    // too.
    refreshTask(task);
    refreshUi();
  }

  /**
   * The flag is passed on as the select-all state: true selects every row, false clears the
   * selection.
   */
  void setSelectAll(boolean bChanged) {
    if (adapter != null) {
      adapter.selectAll(bChanged);
      adapter.notifyDataSetChanged();
    }
  }

}
