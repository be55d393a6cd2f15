/*
 * Keeps one app-wide map of named LiveData channels. with creates a channel on the first use of a
 * name and returns that same channel afterwards. getChannel hands it back under an element type
 * the caller chooses.
 */
package com.britenia.zanplayer.bus;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/** Named MutableLiveData channels shared across the app. */
public class LiveDataBus {
    private static final LiveDataBus INSTANCE = new LiveDataBus();
    private final Map<String, Channel<Object>> channels = new HashMap<>();

    public static LiveDataBus getInstance() {
        return INSTANCE;
    }

    public static class Channel<T> extends MutableLiveData<T> {
        public void post(T value) {
            postValue(value);
        }
    }

    public synchronized Channel<Object> with(String name) {
        Channel<Object> c = channels.get(name);
        if (c == null) {
            c = new Channel<>();
            channels.put(name, c);
        }
        return c;
    }

    /**
     * The type argument only fixes T; nothing checks that values already posted under that name
     * are of that type.
     */
    @SuppressWarnings("unchecked")
    public <T> Channel<T> getChannel(String name, Class<T> type) {
        return (Channel<T>) (Channel<?>) with(name);
    }
}
