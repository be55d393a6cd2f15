package com.britenia.zanplayer.api.model;

/**
 * EventBus event: the user's boxes changed and lists showing them should reload.
 */
public class RefreshBoxEvent {

    private final boolean refresh;

    public RefreshBoxEvent(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean shouldRefresh() {
        return refresh;
    }
}
