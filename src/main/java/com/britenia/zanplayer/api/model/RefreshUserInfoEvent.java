package com.britenia.zanplayer.api.model;

/**
 * EventBus event: the user info changed and views showing it should reload.
 */
public class RefreshUserInfoEvent {

    private final boolean refresh;

    public RefreshUserInfoEvent(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean shouldRefresh() {
        return refresh;
    }
}
