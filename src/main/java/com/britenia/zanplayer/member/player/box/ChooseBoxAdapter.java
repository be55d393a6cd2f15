/*
 * Lists the user's song boxes as rows in a ListView, from a private list of BoxModel items.
 * setBoxes replaces the whole list and asks the list to redraw. getView then builds or reuses a
 * row and fills its title, its song count and its cover image. Rows are recycled through a
 * ViewHolder stored as the row view's tag.
 */
package com.britenia.zanplayer.member.player.box;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;

public class ChooseBoxAdapter extends BaseAdapter {

    public interface AdapterListener {
        void onTaskSelected(PlayerTask task);
    }

    public static final class ViewHolder {
        public int position;
        public TextView titleView;
        public TextView subtitleView;
        public TXImageView coverView;
        public ImageView checkView;
    }

    public class ChooseSongModel {
        public PlayerTask task;
        public boolean selected;
        public ChooseSongModel(PlayerTask task, boolean selected) {
            this.task = task;
            this.selected = selected;
        }
    }

    private LayoutInflater inflater;
    Context context;

    public AdapterListener listener;

    /**
     * Returns null instead of throwing when the list is empty or the position is outside it; for
     * example, position 3 with 3 boxes gives null.
     */
    @Override
    public BoxModel getItem(int position) {
        if (Utils.isEmpty(boxes)) {
            return null;
        }

        if (position >= 0 && position < boxes.size()) {
            return boxes.get(position);
        }

        return null;
    }

    private ListView listView;

    String playId;

    public void setListener(AdapterListener l) {
        listener = l;
    }

    public ChooseBoxAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    private ArrayList<BoxModel> boxes = new ArrayList<>();

    private Handler handler  = new Handler();

    /**
     * Copies the caller's BoxModel references into this adapter's own list, so later changes to
     * the caller's list show only after another setBoxes call. A null argument clears every row.
     */
    public void setBoxes(ArrayList<BoxModel> arrData) {
        if (arrData == null) {
            boxes.clear();
        } else {
            boxes.clear();
            for (int i=0; i<arrData.size(); i++) {
                boxes.add(arrData.get(i));
            }
        }

        notifyDataSetChanged();
    }

    public int getCount() {
        return boxes == null ? 0 : boxes.size();
    }

    /**
     * The id is simply the row position, so it is not stable across setBoxes calls.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null for a position outside the list or for a null box. Otherwise it binds the box
     * at that position to a new or recycled row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;

        if (position >= 0 && position < boxes.size()) {
            BoxModel boxModel = boxes.get(position);
            if (boxModel == null) {
                return null;
            }

            ViewHolder holder;
            // A new row inflates the layout once and caches its child views in a holder set as the
            // tag. A recycled row takes that holder back, so findViewById runs only once per row
            // view.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with no parent, so the row root's XML layout_ attributes have no parent
                // to apply them and are dropped.
                v = inflater.inflate(R.layout.item_listview_choosebox, null);

                holder.titleView = (TextView) v.findViewById(R.id.textview_title);
                holder.subtitleView= (TextView) v.findViewById(R.id.textview_subtitle);
                holder.coverView = (TXImageView) v.findViewById(R.id.image);
                holder.checkView = (ImageView) v.findViewById(R.id.iv_choose);

                holder.position = position;
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            holder.position = position;
            holder.titleView.setText(boxModel.boxName);
            // The subtitle is the song count followed by a fixed suffix; for example, songNum 12
            // shows "12" then the suffix.
            holder.subtitleView.setText(boxModel.songNum + "首歌曲");
            // Crops the cover to fill the view and uses the default drawable as its placeholder.
            holder.coverView.loadImageWithOptions(boxModel.boxCover,
                    ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
        }

        return v;
    }
}
