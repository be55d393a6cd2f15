/*
 * Lets a child page ask its parent to switch the favorites page to a given tab.
 */
package com.britenia.zanplayer.business.favoritepage;

public interface FavoriteTabHost {

    void selectTab(int index);
}
