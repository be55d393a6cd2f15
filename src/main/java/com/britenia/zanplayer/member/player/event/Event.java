/*
 * Defines an event value made of an integer id and an optional message, neither of which can be
 * changed after create. The nested classes group id constants by source: page ids in the 20000
 * range, UI ids mostly in the 10000 range, player ids from 0 to 703 and plugin ids from 30399 to
 * 30800. EventFilter reads these public static int fields by reflection to name ids in its log. A
 * constant added to any of the four groups therefore gets a log name with no other change.
 */
package com.britenia.zanplayer.member.player.event;

public class Event {
	private int id;
	private Object message;

	/**
	 * Private, so every Event is made through one of the two create methods.
	 */
	private Event(){}

	/**
	 * The message stays null. EventFilter then logs either an empty string or the word null for
	 * it, depending on whether the id has a known name.
	 */
	public static Event create(int id) {
		Event event = new Event();
		event.id = id;
		return event;
	}

	public static Event create(int id, Object message) {
		Event event = new Event();
		event.id = id;
		event.message = message;
		return event;
	}

	public int getId() {
		return id;
	}

	public Object getMessage() {
		return message;
	}

	/**
	 * 页面事件ID
	 */
	public static final class PageEvent {
		/**
		 * Only these values are defined; 20009 to 20011 and 20016 to 20099 are not. Callers pass
		 * the numbers straight to Event.create.
		 */
		public static final int EVENT_20000 = 20000;
		public static final int EVENT_20001 = 20001;
		public static final int EVENT_20002 = 20002;
		public static final int EVENT_20003 = 20003;
		public static final int EVENT_20004 = 20004;
		public static final int EVENT_20005 = 20005;
		public static final int EVENT_20006 = 20006;
		public static final int EVENT_20007 = 20007;
		public static final int EVENT_20008 = 20008;
		public static final int EVENT_20012 = 20012;
		public static final int EVENT_20013 = 20013;
		public static final int EVENT_20014 = 20014;
		public static final int EVENT_20015 = 20015;
		public static final int EVENT_20100 = 20100;

	}

	/**
	 * ui事件ID
	 */
	public static final class UIEvent {

		/**
		 * Gaps such as 10008, 10014 and 10027 to 10029 have no constant in this group.
		 */
		public static final int EVENT_10000 = 10000;
		public static final int EVENT_10001 = 10001;
		public static final int EVENT_10002 = 10002;
		public static final int EVENT_10003 = 10003;
		public static final int EVENT_10004 = 10004;
		public static final int EVENT_10005 = 10005;
		public static final int EVENT_10006 = 10006;
		public static final int EVENT_10007 = 10007;
        public static final int EVENT_10009 = 10009;
        public static final int EVENT_10010 = 10010;
        public static final int EVENT_10011 = 10011;
        public static final int EVENT_10012 = 10012;
		public static final int EVENT_10013 = 10013;

		public static final int EVENT_10015 = 10015;
		public static final int EVENT_10016 = 10016;
		public static final int EVENT_10017 = 10017;
		public static final int EVENT_10018 = 10018;
		public static final int EVENT_10019 = 10019;
		public static final int EVENT_10020 = 10020;
		public static final int EVENT_10021 = 10021;
		public static final int EVENT_10022 = 10022;
		public static final int EVENT_10023 = 10023;
		public static final int EVENT_10024 = 10024;
		public static final int EVENT_10025 = 10025;
		public static final int EVENT_10026 = 10026;

		public static final int EVENT_10030 = 10030;
		public static final int EVENT_10031 = 10031;
		public static final int EVENT_10032 = 10032;

		public static final int EVENT_10101 = 10101;
		public static final int EVENT_10102 = 10102;
		public static final int EVENT_10103 = 10103;
		public static final int EVENT_10104 = 10104;
		public static final int EVENT_10105 = 10105;
		public static final int EVENT_10106 = 10106;
		public static final int EVENT_10107 = 10107;

		public static final int EVENT_10201 = 10201;
		public static final int EVENT_10202 = 10202;
		public static final int EVENT_10203 = 10203;

		public static final int EVENT_10501 = 10501;
        public static final int EVENT_10601 = 10601;
		public static final int EVENT_10602 = 10602;

		public static final int EVENT_10701 = 10701;

        /**
         * Alias of the plugin constant, so 30800 is one value in two groups. EventFilter's plugin
         * loop runs last, so this id is logged as EVENT_30800(plugin).
         */
        public static final int EVENT_30800 = PluginEvent.EVENT_30800;

		public static final int EVENT_10801 = 10801;
		public static final int EVENT_10802 = 10802;

	}

	/**
	 * EventFilter does not log EVENT_200, and ChooseSongDialog reacts only to PREPARED.
	 */
	public static final class PlayerEvent {
		/**
		 * Named and numbered constants are mixed here. EventFilter logs the field name, so id 6
		 * shows as PREPARED(player).
		 */
		public static final int EVENT_0 = 0;
		public static final int EVENT_1 = 1;
		public static final int EVENT_2 = 2;
		public static final int PREPARING = 5;
		public static final int PREPARED = 6;
		public static final int COMPLETED = 11;
		public static final int EVENT_12 = 12;
		public static final int SEEK_COMPLETE = 13;
		public static final int STARTED = 101;
		public static final int PAUSED = 102;
		public static final int EVENT_200 = 200;
		public static final int EVENT_201 = 201;
		public static final int EVENT_301 = 301;
		public static final int EVENT_302 = 302;
		public static final int EVENT_303 = 303;
		public static final int EVENT_601 = 601;
		public static final int SONG_INFO_RECEIVED = 701;
		public static final int TASK_PLAY_REQUESTED = 702;
		public static final int TASK_CHANGED = 703;
	}

	public static final class PluginEvent {
		/**
		 * The plugin range overlaps no other group except the UI alias of 30800.
		 */
		public static final int EVENT_30399 = 30399;
		public static final int EVENT_30400 = 30400;
		public static final int EVENT_30401 = 30401;
		public static final int EVENT_30402 = 30402;
		public static final int EVENT_30403 = 30403;
		public static final int EVENT_30404 = 30404;
		public static final int EVENT_30405 = 30405;
		public static final int EVENT_30406 = 30406;
		public static final int EVENT_30407 = 30407;
		public static final int EVENT_30408 = 30408;
		public static final int EVENT_30409 = 30409;
		public static final int EVENT_30500 = 30500;
		public static final int EVENT_30501 = 30501;
		public static final int EVENT_30700 = 30700;
		public static final int EVENT_30800 = 30800;

	}
}
