/*
 * Backs a ListView with ShowDataNode entries of two kinds: itemType 1 draws a section header, and
 * any other type draws a channel row with an icon, a title and an animated playing indicator.
 * getView reuses a recycled view only when its ViewHolder matches the item's kind; otherwise
 * createView inflates a new one. A click on an itemType 2 row notifies the listener and stores the
 * row's position in selectedPosition. The following redraw then shows the playing animation on
 * that row only.
 */
package com.britenia.zanplayer.business.radio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;

public class RadioListAdapter extends BaseAdapter {

    private ArrayList<ShowDataNode> items = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * -1 means no row is selected, so no row shows the playing indicator until the first click.
     */
    private int selectedPosition = -1;

    public interface AdapterListener {

        void onItemClick(ShowDataNode item);
    }

    /**
     * When this is null, a click still moves the selection but notifies no one.
     */
    public AdapterListener listener;

    /**
     * Kept as each view's tag. Header views set only sectionTitle, and row views set title, icon
     * and playingIcon, so the null fields tell which layout a recycled view holds.
     */
    static public final class ViewHolder {

        public TextView title;
        public TextView sectionTitle;
        public TXImageView icon;
        public ImageView playingIcon;
        public int position;
    }

    public RadioListAdapter(Context context) {

        inflater = LayoutInflater.from(context);
    }

    /**
     * Inflates the header layout for itemType 1 and the row layout for every other type. Returns
     * null if there is no inflater.
     */
    private View createView(final ShowDataNode item) {

        View view = null;

        if (inflater != null) {

            if (item.itemType == 1) {

                ViewHolder viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.item_listitem_radiolist_section_title, null);
                viewHolder.sectionTitle = view.findViewById(R.id.item_title);
                view.setTag(viewHolder);
            } else {

                ViewHolder viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.item_listitem_radiolist, null);
                viewHolder.title = view.findViewById(R.id.item_title);
                viewHolder.icon = view.findViewById(R.id.item_icon);
                viewHolder.playingIcon = view.findViewById(R.id.imageview_playing);
                view.setTag(viewHolder);
            }
        }

        return view;
    }

    /**
     * items is never null, so an out-of-range position throws instead of returning null.
     */
    public ShowDataNode getItem(int position) {

        return items != null ? items.get(position) : null;
    }

    public long getItemId(int position) {

        return position;
    }

    public void setListener(AdapterListener listener) {

        this.listener = listener;
    }

    /**
     * A null or empty list keeps the current rows. Only non-empty data replaces them and triggers
     * a redraw.
     */
    public void setData(ArrayList<ShowDataNode> arrData) {

        if (arrData != null && !arrData.isEmpty()) {
            items.clear();
            items.addAll(arrData);

            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {

        return items != null ? items.size() : 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Out-of-range positions and null entries yield no view.
        if (position < 0 || position >= items.size()) {
            return null;
        }

        final ShowDataNode item = items.get(position);

        if (item == null) {
            return null;
        }

        if (convertView == null) {
            convertView = createView(item);
        } else {

            // A recycled view of the wrong kind is discarded. For example, a header view (title
            // null) offered for a channel item fails the title check, and a row layout is inflated
            // instead.
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            if (item.itemType == 1) {
                if (viewHolder.sectionTitle == null) {
                    convertView = createView(item);
                }
            } else {
                if (viewHolder.title == null) {
                    convertView = createView(item);
                }
            }
        }

        if (convertView != null) {

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // The holder's position is refreshed on every bind, because the click handler reads
            // the position from the view's tag and the view may have been recycled from another
            // row.
            viewHolder.position = position;

            if (item.itemType == 1) {
                viewHolder.sectionTitle.setText(item.radioName);
            } else {

                viewHolder.icon.loadImageWithOptions(item.radioImage, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
                viewHolder.title.setText(item.radioName);

                if (selectedPosition == position) {

                    viewHolder.playingIcon.setVisibility(View.VISIBLE);
                    // The cast requires the playing image in the row layout to hold an
                    // AnimationDrawable. Stopping it on other rows keeps recycled views from
                    // carrying a running animation.
                    AnimationDrawable animDrawable = (AnimationDrawable) viewHolder.playingIcon.getDrawable();
                    animDrawable.start();
                } else {

                    viewHolder.playingIcon.setVisibility(View.GONE);
                    AnimationDrawable animDrawable = (AnimationDrawable) viewHolder.playingIcon.getDrawable();
                    animDrawable.stop();
                }
            }

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only itemType 2 reacts to clicks. Headers and rows of any other type draw as
                    // usual but ignore taps.
                    if (item.itemType == 2) {

                        if (listener != null) {
                            listener.onItemClick(item);
                        }

                        if (v != null) {

                            ViewHolder viewHolder = (ViewHolder)v.getTag();

                            if (viewHolder != null) {
                                selectedPosition = viewHolder.position;
                                // Redrawing every row moves the playing indicator from the old
                                // selection to the clicked row.
                                RadioListAdapter.this.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }

        return convertView;
    }

}
