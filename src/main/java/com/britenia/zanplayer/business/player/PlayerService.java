/*
 * Runs music playback as a foreground service: a PlayerBinder gives bound clients a facade over an
 * IPlayerManager, while notification buttons, media session callbacks, headset buttons and the
 * becoming-noisy broadcast feed transport commands into handleAction, which drives the shared
 * PlayerModel. The service listens for PlayerModel events, and after each command or event
 * refreshNotification rebuilds the session metadata, the playback state and the transport
 * notification from the model. Cover art is fetched with Picasso into the playing task's shared
 * bitmap cache, and a finished load triggers another refresh. Work that arrives off the main
 * thread is re-posted to it, and onCreate must create the channel and the session before the first
 * refresh.
 */
package com.britenia.zanplayer.business.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evlario.android.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.player.event.Event;
import com.britenia.zanplayer.utils.log.LogUtil;

public class PlayerService extends Service implements IPlayerModelListener {

	/**
	 * Returned by onBind; each method forwards to playerManager and falls back to false, 0 or null
	 * once onDestroy has cleared it. Calls that change the task or the playback state, plus init,
	 * also refresh the notification, and stop additionally asks the service to stop itself.
	 */
	public class PlayerBinder extends Binder implements IPlayerManager {
		@Override
		public boolean isPlayRequested() {
			return playerManager != null && playerManager.isPlayRequested();
		}

		@Override
		public boolean replaceTask(final PlayerTask playerTask) {
			boolean result = playerManager != null && playerManager.replaceTask(playerTask);
			refreshNotification();
			return result;
		}

		@Override
		public boolean startTask(final PlayerTask playerTask) {
			boolean result = playerManager != null && playerManager.startTask(playerTask);
			refreshNotification();
			return result;
		}

		@Override
		public PlayerTask getCurrentTask() {
			return playerManager == null ? null : playerManager.getCurrentTask();
		}

		@Override
		public void init(Context context) {
			// The prepared flag makes playerManager.init run once per service instance, and it
			// always receives the application context, whatever context the caller passes.
			if(playerManager!=null && !prepared) {
				playerManager.init(context.getApplicationContext());
				prepared=true;
			}
			refreshNotification();
		}

		@Override
		public long getBufferedPosition() {
			return playerManager == null ? 0 : playerManager.getBufferedPosition();
		}

		@Override
		public int getBufferPercent() {
			return playerManager == null ? 0 : playerManager.getBufferPercent();
		}

		@Override
		public long getCurrentPostion() {
			return playerManager == null ? 0 : playerManager.getCurrentPostion();
		}

		@Override
		public long getDuration() {
			return playerManager == null ? 0 : playerManager.getDuration();
		}

		@Override
		public boolean isPlaying() {
			return playerManager != null && playerManager.isPlaying();
		}

		@Override
		public boolean pause() {
			boolean result = playerManager != null && playerManager.pause();
			refreshNotification();
			return result;
		}

		@Override
		public int release() {
			return playerManager == null ? 0 : playerManager.release();
		}

		@Override
		public boolean start() {
			boolean result = playerManager != null && playerManager.start();
			refreshNotification();
			return result;
		}

		@Override
		public boolean stop() {
			boolean result = playerManager != null && playerManager.stop();
			refreshNotification();
			// stopSelf(int) stops the service only if lastStartId is the most recent start id, so
			// a start request that arrived later keeps the service alive.
			stopSelf(lastStartId);
			return result;
		}

		@Override
		public boolean seekTo(long positionMilsec) {
			// Unlike the media session seek path, the position goes to the manager as given, with
			// no clamping to the duration.
			return playerManager != null && playerManager.seekTo(positionMilsec);
		}
	}

	/**
	 * Actions carried by the notification's service PendingIntents and dispatched from
	 * onStartCommand; handleAction acts on PLAY, PAUSE, NEXT and PREVIOUS.
	 */
	public static final String ACTION_PLAY = "com.evlario.android.player.PLAY";
	public static final String ACTION_PAUSE = "com.evlario.android.player.PAUSE";
	public static final String ACTION_NEXT = "com.evlario.android.player.NEXT";
	public static final String ACTION_PREVIOUS = "com.evlario.android.player.PREVIOUS";
	public static final String ACTION_OPEN_PLAYER = "com.evlario.android.player.OPEN_PLAYER";
	public static final String CHANNEL_ID = "media_playback";
	/**
	 * The same id is used for startForeground and for later notify calls, so each update replaces
	 * the one notification.
	 */
	public static final int NOTIFICATION_ID = 7;
	public static final String TAG = "PlayerService";
	/**
	 * Extra key set to true on the notification's content intent that opens MainActivity.
	 */
	private static final String NOTIFICATION_OPEN_PLAYER_EXTRA = ACTION_OPEN_PLAYER;
	/**
	 * Distinct request codes keep the four PendingIntents apart, so FLAG_UPDATE_CURRENT on one
	 * never rewrites another.
	 */
	private static final int PENDING_INTENT_REQUEST_OPEN = 100;
	private static final int PENDING_INTENT_REQUEST_PREVIOUS = 101;
	private static final int PENDING_INTENT_REQUEST_PLAY_PAUSE = 102;
	private static final int PENDING_INTENT_REQUEST_NEXT = 103;
	/**
	 * The width doubles as the maximum edge when a cached cover is scaled down; both values bound
	 * the Picasso resize.
	 */
	private static final int ALBUM_COVER_WIDTH = 512;
	private static final int ALBUM_COVER_HEIGHT = 512;
	/**
	 * Static so isRunning can be checked without a service reference; set in onCreate and cleared
	 * in onDestroy.
	 */
	private static boolean running = false;

	public static boolean isRunning() {
		return running;
	}

	private PlayerBinder binder;

	private IPlayerManager playerManager;

	private PlayerModel playerModel;

	private NotificationManager notificationManager;

	private MediaSessionCompat mediaSession;

	/**
	 * True once startForeground has succeeded; after that, refreshes only re-post the notification
	 * through notificationManager.
	 */
	private boolean foreground;

	private boolean prepared;

	private boolean receiverRegistered;

	/**
	 * Start id from the latest onStartCommand, passed to stopSelf(int).
	 */
	private int lastStartId;

	/**
	 * Main-looper handler used to re-post events, actions and seeks; its queue is emptied in
	 * onDestroy.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Song id and album URL of the cover load started last; loadCoverImage skips the load while
	 * the playing task still has both, and a play-requested event clears them to force a reload.
	 */
	private String currentSongId;

	private String currentAlbumUrl;

	/**
	 * Kept in a field because Picasso holds a Target only weakly, and because cancelCoverLoad
	 * needs it to cancel the request.
	 */
	private Target coverTarget;

	/**
	 * Pauses playback when the system broadcasts ACTION_AUDIO_BECOMING_NOISY, which it sends when
	 * the audio output route is about to change.
	 */
	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				handleAction(ACTION_PAUSE);
			}
		}
	};

	@Override
	public void onPlayerEvent(final PlayerTask playerTask, final Event event, final long extra1, final long extra2) {
		// When the model notifies from another thread, the call is re-posted and re-enters this
		// method on the main looper, so all session and notification work below runs there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(() -> onPlayerEventOnMainThread(playerTask, event, extra1, extra2));
			return;
		}
		// TASK_PLAY_REQUESTED drops the cached cover and the remembered song and album keys, so the
		// next refresh loads the cover again.
		if (event != null && event.getId() == Event.PlayerEvent.TASK_PLAY_REQUESTED && playerTask != null) {
			playerTask.clearCachedCoverImage();
			cancelCoverLoad();
			currentSongId = null;
			currentAlbumUrl = null;
		}
		refreshNotification();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Creates a new binder on each bind; every binder shares the same playerManager.
		binder = new PlayerBinder();
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d(TAG, "Service-->onCreate");
		running = true;
		playerManager = new PlayerManager();
		playerModel = PlayerModel.getInstance(getApplicationContext());
		if(playerModel!=null) playerModel.addListener(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel must exist before startForeground on Android O and later, and
		// setupMediaSession must come before refreshNotification, which returns early while
		// mediaSession is null.
		createNotificationChannel();
		setupMediaSession();
		// The manifest's media-button receiver acts as the session callbacks below do.
		new HeadsetButtonReceiver().setListener(new HeadsetButtonReceiver.onHeadsetListener() {
			@Override
			public void onNext() {
				handleAction(ACTION_NEXT);
			}

			@Override
			public void onSingleClick() {
				// A single press toggles playback by asking the model whether it is currently
				// playing.
				handleAction(playerModel.isPlaying() ? ACTION_PAUSE : ACTION_PLAY);
			}

			@Override
			public void onPrevious() {
				handleAction(ACTION_PREVIOUS);
			}

			@Override
			public void onPause() {
				handleAction(ACTION_PAUSE);
			}

			@Override
			public void onPlay() {
				handleAction(ACTION_PLAY);
			}
		});
		registerNoisyReceiver();
		refreshNotification();
	}

	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "Service-->onDestroy");
		running = false;
		// Drops pending re-posted actions, events and seeks so that none of them runs after
		// teardown.
		mainHandler.removeCallbacksAndMessages(null);
		cancelCoverLoad();
		if (playerModel != null) {
			playerModel.removeListener(this);
		}
		if (receiverRegistered) {
			// The receiverRegistered flag and the ignored IllegalArgumentException keep
			// unregistering from failing if the receiver is no longer registered.
			try {
				unregisterReceiver(noisyReceiver);
			} catch (IllegalArgumentException ignored) {
			}
			receiverRegistered = false;
		}
		if (playerManager != null) {
			playerManager.release();
			playerManager = null;
		}
		if(mediaSession != null) {
			mediaSession.setActive(false);
			mediaSession.release();
			// With the session nulled, any later refreshNotification returns at once.
			mediaSession = null;
		}
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		binder = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		// Notification buttons arrive here with an action; a start without one only refreshes,
		// which also puts the service in the foreground. START_NOT_STICKY means the system does
		// not recreate the service after killing it.
		lastStartId = startId;
		if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
			handleAction(intent.getAction());
		} else {
			refreshNotification();
		}
		return START_NOT_STICKY;
	}

	private void createNotificationChannel() {
		// Channels exist only from Android O onward; low importance with no sound, vibration or
		// badge keeps the frequent updates silent.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager == null) {
			return;
		}
		NotificationChannel notificationChannel = new NotificationChannel(
				CHANNEL_ID,
				"音乐播放",
				NotificationManager.IMPORTANCE_LOW);
		notificationChannel.setDescription("悦音正在播放的音乐");
		notificationChannel.setSound(null, null);
		notificationChannel.enableVibration(false);
		notificationChannel.setShowBadge(false);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	private Notification buildNotification(PlayerTask playerTask, boolean isPlaying) {
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
		// stacking a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(
				this,
				PENDING_INTENT_REQUEST_OPEN,
				new Intent(this, MainActivity.class)
						.setAction(Intent.ACTION_MAIN)
						.putExtra(NOTIFICATION_OPEN_PLAYER_EXTRA, true)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// A missing song or singer name falls back to the app name or a fixed artist string.
		// setShowActionsInCompactView(0, 1, 2) refers to the three actions added below in the
		// order previous, play/pause, next, so that order must stay. getSessionToken needs a
		// non-null session, which refreshNotification guarantees.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(contentIntent)
				.setContentTitle(playerTask == null || TextUtils.isEmpty(playerTask.mSongName) ? getString(R.string.app_name) : playerTask.mSongName)
				.setContentText(playerTask == null || TextUtils.isEmpty(playerTask.mSingerName) ? "悦音" : playerTask.mSingerName)
				.setOnlyAlertOnce(true)
				.setSound(null)
				.setShowWhen(false)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
						.setMediaSession(mediaSession.getSessionToken())
						.setShowActionsInCompactView(0, 1, 2));
		Bitmap coverBitmap = getScaledCoverBitmap(playerTask);
		if (coverBitmap != null) {
			builder.setLargeIcon(coverBitmap);
		}
		builder.addAction(new NotificationCompat.Action(R.drawable.ic_notification_prev, "上一首", createActionIntent(ACTION_PREVIOUS, PENDING_INTENT_REQUEST_PREVIOUS)));
		// The middle button offers the opposite of the current state (pause while playing,
		// otherwise play), and both variants share one request code.
		builder.addAction(new NotificationCompat.Action(
				isPlaying ? R.drawable.ic_notification_pause : R.drawable.ic_notification_play,
				isPlaying ? "暂停" : "播放",
				createActionIntent(isPlaying ? ACTION_PAUSE : ACTION_PLAY, PENDING_INTENT_REQUEST_PLAY_PAUSE)));
		builder.addAction(new NotificationCompat.Action(R.drawable.ic_notification_next, "下一首", createActionIntent(ACTION_NEXT, PENDING_INTENT_REQUEST_NEXT)));
		return builder.build();
	}

	private void setupMediaSession() {
		mediaSession = new MediaSessionCompat(this, "PlayerService");
		// These flags let the session receive media buttons and transport controls from
		// controllers such as the notification's MediaStyle.
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public void onPlay() {
				handleAction(ACTION_PLAY);
			}

			// A stop from a controller only pauses; the task and the service stay in place.
			@Override
			public void onStop() {
				handleAction(ACTION_PAUSE);
			}

			@Override
			public void onPause() {
				handleAction(ACTION_PAUSE);
			}

			@Override
			public void onSkipToNext() {
				handleAction(ACTION_NEXT);
			}

			@Override
			public void onSkipToPrevious() {
				handleAction(ACTION_PREVIOUS);
			}

			// Seeks bypass handleAction and go through the private seekTo, which clamps the target
			// to the duration.
			@Override
			public void onSeekTo(long pos) {
				seekTo(pos);
			}
		});
		mediaSession.setActive(true);
	}

	private void registerNoisyReceiver() {
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// From Android 13 a dynamically registered receiver must declare whether it is exported;
		// this one is not.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(noisyReceiver, filter);
		}
		receiverRegistered = true;
	}

	private void refreshNotification() {
		// Before setupMediaSession or after onDestroy there is no session to update, so nothing is
		// shown.
		if (mediaSession == null) {
			return;
		}
		final PlayerTask playerTask = playerModel == null ? null : playerModel.getPlayingTask();
		final boolean isPlaying = playerModel != null && playerModel.isPlaying();
		// "Prepared but not playing" keeps the session active and is reported as STATE_PAUSED.
		final boolean shouldRemainVisible = playerModel != null && playerModel.isPrepared() && !isPlaying;
		// Negative positions or durations from the model are clamped to 0.
		final long position = playerModel == null ? 0 : Math.max(0L, playerModel.getCurrentPosition());
		final long duration = playerModel == null ? 0 : Math.max(0L, playerModel.getDuration());
		// Starts a cover download only when the playing song or album URL has changed. When it
		// finishes, onBitmapLoaded calls this method again, and because the keys now match, no
		// second load starts.
		loadCoverImage(playerTask);
		mediaSession.setMetadata(buildMediaMetadata(playerTask, duration));
		mediaSession.setPlaybackState(buildPlaybackState(isPlaying, shouldRemainVisible, position));
		// The session stays active while there is a task, while playback is running, or while the
		// model is prepared but paused.
		mediaSession.setActive(playerTask != null || isPlaying || shouldRemainVisible);

		final Notification notification = buildNotification(playerTask, isPlaying);
		// The first successful refresh promotes the service with startForeground; each later
		// refresh just re-posts the notification under the same id.
		if (!foreground) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					startForeground(NOTIFICATION_ID, notification,
							ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
				} else {
					startForeground(NOTIFICATION_ID, notification);
				}
				foreground = true;
			} catch (RuntimeException e) {
				LogUtil.logException(e);
				stopSelf(lastStartId);
				return;
			}
		} else if (notificationManager != null) {
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	private void loadCoverImage(final PlayerTask playerTask) {
		// Needs both a song id and an album URL, since the cache key is the song id and the URL is
		// what Picasso loads.
		if (playerTask == null || TextUtils.isEmpty(playerTask.mSongId) || TextUtils.isEmpty(playerTask.mAlbumUrl)) {
			return;
		}
		if (TextUtils.equals(playerTask.mSongId, currentSongId) && TextUtils.equals(playerTask.mAlbumUrl, currentAlbumUrl)) {
			return;
		}
		cancelCoverLoad();
		final String songId = playerTask.mSongId;
		final String albumUrl = playerTask.mAlbumUrl;
		currentSongId = songId;
		currentAlbumUrl = albumUrl;
		coverTarget = new Target() {
			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
				// no-op
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// The playing task may have changed while the load ran, so a bitmap whose song id
				// or URL no longer matches is dropped.
				final PlayerTask cachedTask = playerModel == null ? null : playerModel.getPlayingTask();
				if (bitmap == null || cachedTask == null
						|| !TextUtils.equals(songId, cachedTask.mSongId)
						|| !TextUtils.equals(albumUrl, cachedTask.mAlbumUrl)) {
					return;
				}
				// Caches the bitmap in the shared LRU under the song id, where
				// getScaledCoverBitmap finds it during the refresh that follows.
				cachedTask.cacheCoverImage(bitmap);
				refreshNotification();
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				// ignore
			}
		};
		// resize with centerInside scales the image to fit inside 512x512 while keeping its aspect
		// ratio.
		Picasso.get()
				.load(albumUrl)
				.resize(ALBUM_COVER_WIDTH, ALBUM_COVER_HEIGHT)
				.centerInside()
				.into(coverTarget);
	}

	private void cancelCoverLoad() {
		if (coverTarget != null) {
			Picasso.get().cancelRequest(coverTarget);
			coverTarget = null;
		}
	}

	private MediaMetadataCompat buildMediaMetadata(final PlayerTask playerTask, final long duration) {
		final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
		// With no task, controllers see placeholder title and artist text and no duration.
		if (playerTask == null) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.app_name));
			builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "等待播放");
			return builder.build();
		}
		builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, playerTask.mSongId);
		builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, TextUtils.isEmpty(playerTask.mSongName) ? getString(R.string.app_name) : playerTask.mSongName);
		builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, TextUtils.isEmpty(playerTask.mSingerName) ? "悦音" : playerTask.mSingerName);
		builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, playerTask.mAlbumName);
		// A duration of 0 means it is unknown, so the key is left out.
		if (duration > 0) {
			builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
		}
		Bitmap coverBitmap = getScaledCoverBitmap(playerTask);
		if (coverBitmap != null) {
			builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverBitmap);
			builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, coverBitmap);
		}
		return builder.build();
	}

	private PlaybackStateCompat buildPlaybackState(final boolean isPlaying, final boolean shouldRemainVisible, final long position) {
		// Every state other than playing is reported as STATE_PAUSED. A rate of 0 while paused
		// stops controllers from advancing the position, and the elapsedRealtime timestamp lets
		// them extrapolate the position while playing.
		int state = PlaybackStateCompat.STATE_PAUSED;
		if (isPlaying) {
			state = PlaybackStateCompat.STATE_PLAYING;
		} else if (shouldRemainVisible) {
			state = PlaybackStateCompat.STATE_PAUSED;
		}
		float rate = isPlaying ? 1F : 0F;
		return new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_PLAY
						| PlaybackStateCompat.ACTION_PAUSE
						| PlaybackStateCompat.ACTION_PLAY_PAUSE
						| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
						| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
						| PlaybackStateCompat.ACTION_SEEK_TO
						| PlaybackStateCompat.ACTION_STOP)
				.setState(state, position, rate, SystemClock.elapsedRealtime())
				.build();
	}

	/**
	 * Builds an immutable PendingIntent that delivers the action back to this service's
	 * onStartCommand.
	 */
	private PendingIntent createActionIntent(final String action, final int requestCode) {
		return PendingIntent.getService(
				this,
				requestCode,
				new Intent(this, PlayerService.class).setAction(action),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void seekTo(final long positionMilsec) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(() -> seekToOnMainThread(positionMilsec));
			return;
		}
		if (playerManager == null) {
			return;
		}
		// The target is clamped to the range 0 to duration, for example a seek to 250000 with a
		// duration of 200000 goes to 200000 and a seek to -5 goes to 0; when the duration is 0
		// only the lower bound applies.
		long duration = Math.max(0L, playerManager.getDuration());
		long targetPosition = Math.max(0L, positionMilsec);
		if (duration > 0 && targetPosition > duration) {
			targetPosition = duration;
		}
		playerManager.seekTo(targetPosition);
	}

	private void handleAction(final String action) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(() -> handleActionOnMainThread(action));
			return;
		}
		// Without a model, actions are ignored and no refresh happens.
		if (playerModel == null) {
			return;
		}
		if (ACTION_PLAY.equals(action)) {
			playerModel.startPlayback();
		} else if (ACTION_PAUSE.equals(action)) {
			playerModel.pausePlayback();
		} else if (ACTION_NEXT.equals(action)) {
			playerModel.playNext();
		} else if (ACTION_PREVIOUS.equals(action)) {
			playerModel.playPrevious();
		}
		refreshNotification();
	}

	private Bitmap getScaledCoverBitmap(final PlayerTask playerTask) {
		if (playerTask == null) {
			return null;
		}
		final Bitmap cachedCoverImage = playerTask.getCachedCoverImage();
		if (cachedCoverImage == null || cachedCoverImage.getWidth() <= 0 || cachedCoverImage.getHeight() <= 0) {
			return null;
		}
		// Covers with a longest edge of 512 or less are returned as they are; otherwise both edges
		// are scaled so the longest becomes 512. For example, 1024x768 gives a scale of 0.5 and a
		// size of 512x384, and 600x200 gives 512x171.
		final int maxEdge = Math.max(cachedCoverImage.getWidth(), cachedCoverImage.getHeight());
		if (maxEdge <= ALBUM_COVER_WIDTH) {
			return cachedCoverImage;
		}
		final float scale = ALBUM_COVER_WIDTH / (float) maxEdge;
		final int scaledWidth = Math.max(1, Math.round(cachedCoverImage.getWidth() * scale));
		final int scaledHeight = Math.max(1, Math.round(cachedCoverImage.getHeight() * scale));
		return Bitmap.createScaledBitmap(cachedCoverImage, scaledWidth, scaledHeight, true);
	}

	/**
	 * These helpers are the targets of the re-posted lambdas; each calls back into its
	 * public-facing method, which then takes its main-thread branch.
	 */
	private void onPlayerEventOnMainThread(final PlayerTask playerTask, final Event event, final long extra1, final long extra2) {
		onPlayerEvent(playerTask, event, extra1, extra2);
	}

	private void seekToOnMainThread(final long positionMilsec) {
		seekTo(positionMilsec);
	}

	private void handleActionOnMainThread(final String action) {
		handleAction(action);
	}

}
