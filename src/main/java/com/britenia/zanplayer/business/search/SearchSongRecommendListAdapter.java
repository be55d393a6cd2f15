/*
 * Shows recommendation titles as full-width single text rows and reports a tapped row by its
 * current position. Each bind turns the title into spannable text and colours the first match of
 * the keyword last given to setKeyword.
 */
package com.britenia.zanplayer.business.search;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.zanplayer.api.model.search.SearchSongRecommendItemModel;
import com.britenia.zanplayer.utils.AppUtils;

import java.util.List;

/** Autocomplete rows under the search field; the typed keyword is highlighted in each title. */
public class SearchSongRecommendListAdapter extends RecyclerView.Adapter<SearchSongRecommendListAdapter.Holder> {

    public interface OnItemClickListern {
        void onItemClick(int index, SearchSongRecommendItemModel recommend);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    private final List<SearchSongRecommendItemModel> items;
    private OnItemClickListern listener;
    /**
     * Null or empty means no highlight.
     */
    private String keyword;

    /** The list is kept, not copied: the page refills it and notifies this adapter. */
    public SearchSongRecommendListAdapter(List<SearchSongRecommendItemModel> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListern listener) {
        this.listener = listener;
    }

    /**
     * Rows already on screen are not redrawn. The new keyword shows only on rows bound after this
     * call, so refresh the adapter after setting it.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        TextView title = new TextView(context);
        int pad = AppUtils.dpToPxFromContext(context, 10);
        // The left padding is doubled: 20 dp on the left and 10 dp on the other sides.
        title.setPadding(pad * 2, pad, pad, pad);
        title.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new Holder(title);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        String text = items.get(position).getTitle();
        // A null title shows as an empty row.
        text = text == null ? "" : text;
        SpannableString span = new SpannableString(text);
        // The match is case-sensitive and only the first one counts. For example, title "Love
        // Song" with keyword "Song" gives at = 5 and colours characters 5 to 9. An empty keyword
        // is skipped, since indexOf("") would return 0 and add an empty span.
        int at = keyword == null || keyword.isEmpty() ? -1 : text.indexOf(keyword);
        if (at >= 0) {
            span.setSpan(new ForegroundColorSpan(0xFF5F5B8B), at, at + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.title.setText(span);
        holder.itemView.setOnClickListener(v -> {
            // Read at click time because the list gets refilled; a NO_POSITION tap, made while
            // layout is pending, is dropped.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(pos, items.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
