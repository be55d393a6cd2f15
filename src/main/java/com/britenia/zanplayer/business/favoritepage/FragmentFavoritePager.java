/*
 * Holds the four favorite tabs as child fragments in one container, keeping every tab added and
 * showing only the current one. It implements FavoriteTabHost, so child fragments' tab buttons
 * route here. onCreate reads the starting tab, onCreateView binds the buttons, and
 * onActivityCreated creates or finds the children. selectTab relies on tabFragments having been
 * filled by then.
 */
package com.britenia.zanplayer.business.favoritepage;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evlario.android.R;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.utils.AppUtils;

public class FragmentFavoritePager extends Fragment implements FavoriteTabHost {
    private static final String INITIAL_TAB_KEY = "initial_tab";
    /**
     * Fragment tags, which also fix the index order (0 album, 1 song, 2 singer, 3 box). The button
     * ids in onCreateView and createTabFragment must follow the same order.
     */
    private static final String[] TAB_NAMES = {
            "favorite_album", "favorite_song", "favorite_singer", "favorite_box"
    };
    private static final int TAB_COUNT = TAB_NAMES.length;

    private final Fragment[] tabFragments = new Fragment[TAB_COUNT];
    private final Button[] tabButtons = new Button[TAB_COUNT];
    private IFragmentPageCallback callback;
    /**
     * Defaults to the song tab.
     */
    private int currentTab = 1;

    private Fragment createTabFragment(int index) {
        switch (index) {
            case 0: return new FragmentFavoriteAlbums();
            case 1: return new FragmentFavoriteSong();
            case 2: return new FragmentFavoriteSinger();
            // Index 3, and any other value, gives the box tab.
            default: return new FragmentFavoriteBox();
        }
    }

    /**
     * Looks up fragments by tag before creating new ones, so children the child manager already
     * holds are reused, not added twice.
     */
    private void addTabFragments() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < TAB_COUNT; i++) {
            Fragment f = getChildFragmentManager().findFragmentByTag(TAB_NAMES[i]);
            if (f == null) {
                f = createTabFragment(i);
                ft.add(R.id.favorite_content_container, f, TAB_NAMES[i]);
            }
            tabFragments[i] = f;
            if (i != currentTab) ft.hide(f);
            else ft.show(f);
        }
        ft.commit();
    }

    public static FragmentFavoritePager newInstance(int initialTab) {
        FragmentFavoritePager fragment = new FragmentFavoritePager();
        Bundle args = new Bundle();
        args.putInt(INITIAL_TAB_KEY, clampTab(initialTab));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Out-of-range indexes fall back to the song tab: -1 or 4 both give 1.
     */
    private static int clampTab(int tab) {
        return tab < 0 || tab >= TAB_COUNT ? 1 : tab;
    }

    private void updateTabSelection() {
        for (int i = 0; i < TAB_COUNT; i++) {
            tabButtons[i].setSelected(i == currentTab);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addTabFragments();
        updateTabSelection();
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        if (c instanceof IFragmentPageCallback) callback = (IFragmentPageCallback) c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseBundle args = getArguments();
        // The initial tab is clamped again because the arguments may not have come from
        // newInstance.
        currentTab = args != null ? clampTab(args.getInt(INITIAL_TAB_KEY, 1)) : 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_page_favorite_pager, container, false);
        v.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        ((TextView) v.findViewById(R.id.textview_title)).setText("我的收藏");
        ((ImageButton) v.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.goBack();
            }
        });

        int[] ids = {R.id.album_search_result, R.id.song_search_result,
                R.id.singer_search_result, R.id.box_search_result};
        for (int i = 0; i < TAB_COUNT; i++) {
            tabButtons[i] = v.findViewById(ids[i]);
        }
        for (int i = 0; i < TAB_COUNT; i++) {
            final int index = i;
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { selectTab(index); }
            });
        }

        // Edit button on pager delegates to the active child fragment
        v.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment f = tabFragments[currentTab];
                View fv = f == null ? null : tabFragments[currentTab].getView();
                View btnEdit = fv == null ? null : fv.findViewById(R.id.btn_edit);
                if (btnEdit != null) btnEdit.performClick();
            }
        });

        return v;
    }

    @Override
    public void selectTab(int index) {
        int t = clampTab(index);
        // Skips a switch to the current tab, and switches while detached, when the child fragment
        // manager can't be used.
        if (t == currentTab) return;
        if (!isAdded()) return;
        getChildFragmentManager().beginTransaction().hide(tabFragments[currentTab])
                .show(tabFragments[t])
                .commit();
        currentTab = t;
        updateTabSelection();
    }
}
