/*
 * Plays tracks as a bound or started service: onStartCommand maps five action strings to play,
 * pause, stop, skip and rewind, and static hooks let playlist managers hand in playlists on the
 * main thread. play() swaps in a new MediaPlayer behind a PlayerController and prepares it
 * asynchronously; onPrepared starts it, onCompletion advances or stops, and onError stops and
 * reports. setPlaybackState mirrors every state change onto the playlist and broadcasts it, and
 * the empty protected hooks mark each step for subclasses.
 */
package com.mivorio.dev614087.app1011267;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the playlist a screen hands over with MediaPlayer: bundled tracks from the playlist's
 * asset folder, remote files and streams by address. It holds the audio focus while it plays,
 * keeps a foreground notification with the track and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	/**
	 * Stopped until play() sets Preparing; onPrepared or a resume sets Playing, a pause sets
	 * Paused and a stop returns to Stopped.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PKG = "com.mivorio.dev614087.app1011267.";
	private static final int NOTIFICATION_ID = 1;
	/** The instance that is running, for the playlist managers' hooks. */
	private static AudioService running;

	/** Track a play request without TRACK_INDEX starts from when the playlist has no current track. */
	public int startIndex;
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NO_FOCUS;
	AudioFocusHelper audioFocus;
	PlayerController mediaControls;
	private AudioFocusRequest focusRequest;
	private Playlist playlist;
	private AudioItem currentItem;
	private String title;
	/** Set while a playlist is being loaded for a play request; the loaded playlist then plays. */
	private boolean autoPlay;
	/**
	 * True only after a transient focus loss that paused a playing track.
	 */
	private boolean resumeOnFocusGain;

	public String getPlayAction() {
		return PKG + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PKG + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PKG + "audio.action.STOP";
	}

	public String getSkipAction() {
		return PKG + "audio.action.SKIP";
	}

	public String getRewindAction() {
		return PKG + "audio.action.REWIND";
	}

	/** 0 moves on through the playlist at a track's end; 1 (a single sound) stops there. */
	int getServiceMode() {
		return 0;
	}

	/** The notification's controls: 1 previous, play/pause and next; 2 play/pause and stop. */
	int getMediaControlMode() {
		return 1;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		audioFocus = new AudioFocusHelper(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) processPlayRequest(intent);
		else if (getPauseAction().equals(action)) processPauseRequest(true);
		else if (getStopAction().equals(action)) processStopRequest();
		else if (getSkipAction().equals(action)) processSkipRequest();
		else if (getRewindAction().equals(action)) processRewindRequest();
		// The system does not recreate the service after killing it; a new start command is
		// needed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		giveUpAudioFocus();
		// Only clears the static field if it still points here, so a newer instance stays
		// reachable.
		if (running == this) running = null;
		super.onDestroy();
	}

	/**
	 * A playlist manager has read a playlist: a running service without one takes it, a stopped
	 * one takes the fresh copy of its own, and one waiting to play it starts at startIndex.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main thread, where lifecycle calls also run; running is read when the post
		// runs, not when it is made.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service == null || loaded == null) return;
				// A pending play request takes the loaded playlist, whatever it is, and starts at
				// startIndex. Otherwise the playlist is taken when there is none, or when the
				// service is stopped and it matches the present one; a playing or paused service
				// keeps its own.
				if (service.autoPlay) {
					service.autoPlay = false;
					service.playlist = loaded;
					service.playTrack(service.startIndex);
				} else if (service.playlist == null || service.playbackState == PlaybackState.Stopped && loaded.matches(service.playlist))
					service.playlist = loaded;
			}
		});
	}

	/** A playlist manager has expanded a playlist (handed over as it was before): the service's copy takes its modes. */
	static void onPlaylistExpanded(final Playlist source) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && source != null && source.matches(service.playlist)) {
					service.playlist.repeatMode = source.repeatMode;
					service.playlist.shuffleMode = source.shuffleMode;
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	/** Playing, or preparing to play. */
	public boolean isActive() {
		return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.isStream();
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTitle() {
		return getTrackTitle();
	}

	String getTrackTitle() {
		return title != null ? title : getString(R.string.no_track);
	}

	/** Milliseconds; -1 while nothing is prepared. */
	public int getPosition() {
		return mediaControls != null ? mediaControls.getPosition() : -1;
	}

	public int getDuration() {
		return mediaControls != null ? mediaControls.getDuration() : -1;
	}

	public void seek(int position) {
		// The broadcast carries the requested position, not one read back from the player.
		if (mediaControls != null && mediaControls.isActionAvailable(PlayerController.Action.SEEK_TO)) {
			mediaControls.seekTo(position);
			send(new Intent(PKG + "broadcast.POSITION_CHANGED").putExtra(PKG + "extra.SEEK_POSITION", position));
		}
	}

	/**
	 * Resumes the paused track when TRACK_INDEX is absent or names it; otherwise plays the track
	 * TRACK_INDEX names. With PLAYLIST_LOAD_INTENT and no playlist (or another than PLAYLIST_ID),
	 * the playlist is loaded first and onPlaylistLoaded plays the track.
	 */
	void processPlayRequest(Intent intent) {
		int index = intent.getIntExtra(PKG + "extra.TRACK_INDEX", -1);
		// Example: with a track loaded and no TRACK_INDEX, a paused track resumes; a playing or
		// preparing one is left as it is and the request ends.
		if (currentItem != null && (index < 0 || playlist != null && AudioItem.isSameItem(playlist.getItem(index), currentItem))) {
			if (playbackState == PlaybackState.Paused) startPlayback();
			return;
		}
		String id = intent.getStringExtra(PKG + "extra.PLAYLIST_ID");
		PendingIntent load = intent.getParcelableExtra(PKG + "extra.PLAYLIST_LOAD_INTENT");
		// Loads only when a load intent is given and there is no playlist or PLAYLIST_ID names
		// another; a null id keeps the present playlist. Otherwise the track is TRACK_INDEX, else
		// the current index if valid, else startIndex; e.g. no index and a valid current index 2
		// plays track 2.
		if (load != null && (playlist == null || id != null && !id.equals(playlist.id))) {
			// A missing index becomes 0 for the loaded playlist.
			startIndex = Math.max(index, 0);
			autoPlay = true;
			try {
				load.send();
			} catch (PendingIntent.CanceledException e) {
				// Clearing the flag stops a later load from starting playback.
				autoPlay = false;
			}
		} else if (playlist != null)
			playTrack(index >= 0 ? index : playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex);
	}

	/** Pauses a playing track; giveUpFocus is false when the pause comes from a focus loss. */
	void processPauseRequest(boolean giveUpFocus) {
		if (playbackState == PlaybackState.Playing && mediaControls != null) {
			mediaControls.pause();
			setPlaybackState(PlaybackState.Paused);
			updateNotification(getTrackTitle());
			onPlaybackPaused();
		}
		// The focus is given up even when nothing was playing.
		if (giveUpFocus) giveUpAudioFocus();
	}

	void processStopRequest() {
		releasePlayer();
		currentItem = null;
		title = null;
		setPlaybackState(PlaybackState.Stopped);
		giveUpAudioFocus();
		// Removes the notification; stopSelf ends the started service, and the stop hook runs
		// last.
		stopForeground(true);
		stopSelf();
		onPlaybackStopped();
	}

	void processSkipRequest() {
		// When advance returns false, nothing changes.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) playTrack(playlist.getCurrentIndex());
	}

	void processRewindRequest() {
		if (playlist != null && playlist.previous()) playTrack(playlist.getCurrentIndex());
	}

	/** Plays the address in the intent's data, with its TITLE extra as the title. */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) play(new AudioItem(url, intent.getStringExtra(PKG + "extra.TITLE"), "", AudioItem.Type.REMOTE));
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) processPauseRequest(true);
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) processPlayRequest(intent);
	}

	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		// An index without an item leaves both the current index and the player untouched.
		if (item == null) return;
		playlist.setCurrentIndex(index);
		play(item);
	}

	private void play(AudioItem item) {
		releasePlayer();
		currentItem = item;
		// A track without a title shows its address instead.
		title = TextUtils.isEmpty(item.title) ? item.uri : item.title;
		MediaPlayer player = new MediaPlayer();
		mediaControls = new PlayerController(player, this);
		player.setAudioAttributes(getAudioAttributes());
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Listeners hear Preparing and the track change before the data source is set, so a
		// failure there still follows a Preparing they saw.
		setPlaybackState(PlaybackState.Preparing);
		send(new Intent(PKG + "broadcast.TRACK_CHANGED"));
		send(new Intent(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PKG + "extra.NOW_PLAYING_TEXT", title));
		onTrackChanged(item.uri);
		updateNotification(title);
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.folder : "";
				// Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; an empty folder
				// opens the uri as it is. The offset and length pick the track out of the packed
				// asset.
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else
				player.setDataSource(item.uri);
			player.prepareAsync();
		} catch (Exception e) {
			// Any failure while opening takes the same path as a player error: stop, then an ERROR
			// broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void releasePlayer() {
		if (mediaControls != null) mediaControls.release();
		// Cleared so that position, duration and seek report no player until the next play().
		mediaControls = null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The duration comes from the prepared player through the controller.
		updateTrackInfo(currentItem.uri, getDuration());
		startPlayback();
	}

	private void startPlayback() {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startMediaPlayer();
	}

	void startMediaPlayer() {
		// Playback starts whether or not the focus was granted; only the controller's PLAY
		// availability decides.
		tryToGetAudioFocus();
		if (mediaControls != null && mediaControls.isActionAvailable(PlayerController.Action.PLAY)) {
			mediaControls.start();
			onPlaybackStarted();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackCompleted();
		// Mode 0 with a next track plays it; otherwise, including mode 1 or no playlist, the
		// service stops.
		if (getServiceMode() == 0 && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
			playTrack(playlist.getCurrentIndex());
		else
			processStopRequest();
	}

	/** Stops, then reports the failing address; the STOPPED state goes out before the error text. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Read before processStopRequest clears currentItem.
		String uri = currentItem != null ? currentItem.uri : "";
		processStopRequest();
		send(new Intent(PKG + "broadcast.ERROR").putExtra(PKG + "extra.ERROR_MESSAGE", getString(R.string.failed_to_open_url, uri)));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) playlist.playbackState = state;
		// PLAYER_TYPE is 0 for every state sent here.
		send(new Intent(PKG + "broadcast.STATE_CHANGED").putExtra(PKG + "extra.STATE", state.name()).putExtra(PKG + "extra.PLAYER_TYPE", 0));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Shows text in the foreground notification; a tap opens the playlist's screen. */
	void updateNotification(String text) {
		// Runs on every update; creating a channel that already exists only updates its name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("audio",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio").setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).setShowWhen(false);
		if (playlist != null && playlist.ownerClass != null)
			builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.ownerClass), PendingIntent.FLAG_IMMUTABLE));
		boolean steps = getMediaControlMode() == 1;
		if (steps) addControl(builder, android.R.drawable.ic_media_previous, R.string.previous, getRewindAction());
		if (playbackState == PlaybackState.Playing) addControl(builder, android.R.drawable.ic_media_pause, R.string.pause, getPauseAction());
		else addControl(builder, android.R.drawable.ic_media_play, R.string.play, getPlayAction());
		if (steps) addControl(builder, android.R.drawable.ic_media_next, R.string.next, getSkipAction());
		else addControl(builder, android.R.drawable.ic_delete, R.string.stop, getStopAction());
		// Each call posts the notification under the same id, so it replaces the previous text and
		// controls.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	private void addControl(NotificationCompat.Builder builder, int icon, int label, String action) {
		// Each button starts this service's own class with its action, which onStartCommand then
		// handles.
		builder.addAction(icon, getString(label), PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE));
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	AudioFocusRequest getAudioFocusRequest() {
		// Built once and reused, so the request abandoned is the same one that was made.
		if (focusRequest == null)
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(audioFocus).build();
		return focusRequest;
	}

	void tryToGetAudioFocus() {
		// Skipped while already focused; the state becomes FOCUSED only when the system grants the
		// request.
		if (focusState != FocusState.FOCUSED && audioFocus != null
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocus.requestFocus(getAudioFocusRequest()) : audioFocus.requestFocus(AudioManager.STREAM_MUSIC)))
			focusState = FocusState.FOCUSED;
	}

	void giveUpAudioFocus() {
		// If the system refuses to abandon, the state stays FOCUSED.
		if (focusState == FocusState.FOCUSED && audioFocus != null
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocus.abandonFocus(getAudioFocusRequest()) : audioFocus.abandonFocus()))
			focusState = FocusState.NO_FOCUS;
	}

	/** A loss pauses (keeping the focus request unless it is for good); a gain resumes what a loss paused. */
	void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			focusState = FocusState.FOCUSED;
			if (resumeOnFocusGain && playbackState == PlaybackState.Paused) startPlayback();
			resumeOnFocusGain = false;
		} else {
			// Example: a transient loss while playing pauses, leaves focusState as it was and sets
			// the resume flag, so the next gain resumes; a permanent loss sets NO_FOCUS and clears
			// the flag.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) focusState = FocusState.NO_FOCUS;
			resumeOnFocusGain = focusChange != AudioManager.AUDIOFOCUS_LOSS && playbackState == PlaybackState.Playing;
			// false keeps the focus request registered, so the system can later send a gain.
			processPauseRequest(false);
		}
	}

	/**
	 * Empty hooks for subclasses: started after the controller starts, paused after a pause,
	 * stopped at the end of a stop, completed before the next track is chosen, updateTrackInfo
	 * once prepared and onTrackChanged when a new track is set up.
	 */
	protected void onPlaybackStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	protected void updateTrackInfo(String trackId, long duration) {
	}

	protected void onTrackChanged(String trackId) {
	}
}
