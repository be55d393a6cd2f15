package com.britenia.zanplayer.member.player.event;

import android.content.Context;

import com.britenia.zanplayer.config.AppConfig;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/***
 * 事件拦截，记录事件的日志
 * @see IEventListener
 *
 */
public class EventFilter implements IEventPublisher {
	private static final String TAG = "PlayerEvent";
	/**
	 * This map is static and shared by all instances; each debug construction writes the same
	 * entries again.
	 */
	private static final Map<Integer, String> eventNames = new HashMap<Integer, String>();
	private IEventProxy eventProxy;
	private int counter = 0;
	private static final boolean DEBUG = AppConfig.isDebug();

	private final Context context;

	public EventFilter(Context context) {
		this.context = context;
		// Names are collected only in debug builds. Otherwise the map stays empty and every event
		// takes the unnamed log branch.
		if (DEBUG) {
            // getFields returns the public constants, and getInt(null) works because they are
            // static.
            for (Field field : Event.PageEvent.class.getFields()) {
                try {
                    eventNames.put(field.getInt(null), field.getName() + "(page)");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
			for (Field field : Event.PlayerEvent.class.getFields()) {
				try {
					eventNames.put(field.getInt(null), field.getName() + "(player)");
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
            }
			for (Field field : Event.UIEvent.class.getFields()) {
                try {
                    eventNames.put(field.getInt(null), field.getName() + "(ui)");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            for (Field field : Event.PluginEvent.class.getFields()) {
                try {
                    eventNames.put(field.getInt(null), field.getName() + "(plugin)");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	@Override
	public void setEventProxy(IEventProxy eventProxy) {
		this.eventProxy = eventProxy;
	}

	@Override
	public boolean handleEvent(Event event) {
		// Event 200 is never logged.
		if (Event.PlayerEvent.EVENT_200 != event.getId()) {
            if(eventNames.containsKey(event.getId())) {
                LogUtil.d(TAG,
                        eventNames.get(event.getId()) + " "
                                + event.getId() + " "
                                + (event.getMessage() == null ? "" : event.getMessage()) + " "
                                + context.getClass().getSimpleName() + " "
                                + Thread.currentThread().getName()
                );
            }else{
                LogUtil.d(TAG,
                        event.getId() + " "
                                + (event.getMessage() ) + " "
                                + context.getClass().getSimpleName());

            }
		}

		switch (event.getId()){

		}
		// Always returns false; this filter only logs and never handles an event.
		return false;
	}
}
