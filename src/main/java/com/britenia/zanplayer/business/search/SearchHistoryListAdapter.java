/*
 * Binds a list of search history entries to chips. Each chip is built in code from a keyword label
 * and a delete mark, and taps on either are reported to one listener. A tap is resolved at click
 * time to the holder's current position and then to the item now at that spot in the list.
 */
package com.britenia.zanplayer.business.search;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;
import com.britenia.zanplayer.utils.AppUtils;

import java.util.List;

/** Search history chips in one horizontal row: tap a keyword to search it, tap its "×" to delete it. */
public class SearchHistoryListAdapter extends RecyclerView.Adapter<SearchHistoryListAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position, SearchHistoryModel item);

        void onItemDelete(int position, SearchHistoryModel item);
    }

    /**
     * Keeps both labels, so binding does not have to look them up again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView keyword;
        final TextView delete;

        Holder(LinearLayout chip, TextView keyword, TextView delete) {
            super(chip);
            this.keyword = keyword;
            this.delete = delete;
        }
    }

    private final List<SearchHistoryModel> items;
    private OnItemClickListener listener;

    /** The list is kept, not copied: the page changes it and notifies this adapter. */
    public SearchHistoryListAdapter(List<SearchHistoryModel> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The same 6 dp is used around the chip and on either side of each label.
        int pad = AppUtils.dpToPxFromContext(context, 6);
        LinearLayout chip = new LinearLayout(context);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(pad, pad, pad, pad);
        TextView keyword = new TextView(context);
        keyword.setPadding(pad, 0, pad, 0);
        TextView delete = new TextView(context);
        delete.setText("×");
        delete.setPadding(pad, 0, pad, 0);
        chip.addView(keyword);
        chip.addView(delete);
        return new Holder(chip, keyword, delete);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.keyword.setText(items.get(position).getSearchKeywords());
        // The position is read at click time, not captured at bind, because deletes shift later
        // rows without rebinding them. For example, removing row 1 moves the old row 3 to 2 while
        // its holder stays bound. A NO_POSITION tap, made while a change awaits layout, is
        // ignored.
        holder.keyword.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(pos, items.get(pos));
            }
        });
        holder.delete.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                // This only reports the tap. The row stays until the item is removed from the
                // shared list and this adapter is notified.
                listener.onItemDelete(pos, items.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return items == null ? 0 : items.size();
    }
}
