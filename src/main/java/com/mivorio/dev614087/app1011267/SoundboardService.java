/*
 * Soundboard variant of AudioService that maps intent actions onto the base class's play, pause,
 * skip, stop, rewind and URL handlers in onStartCommand. While the service exists, it listens for
 * the audio-becoming-noisy broadcast and turns it into a pause request dispatched through the same
 * onStartCommand. Audio focus uses a cached AudioFocusRequest on API 26 and above, and the
 * stream-based request below that. A play request while already playing restarts the sound from
 * the beginning. The playback and track callbacks are left empty.
 */
package com.mivorio.dev614087.app1011267;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

@SuppressWarnings("unused")
public class SoundboardService extends AudioService {
	/**
	 * Built lazily and kept, so that requesting and abandoning focus pass the same request object.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev614087.app1011267.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev614087.app1011267.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev614087.app1011267.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev614087.app1011267.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev614087.app1011267.soundboard.action.REWIND";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this instance.
		return new LocalBinder<SoundboardService>(this);
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Transient focus that may duck, accepts delayed gain and pauses instead of ducking.
		// AudioFocusRequest exists only from API 26, and in this class it is reached only inside
		// SDK_INT >= O checks.
		if (audioFocusRequest == null)
			audioFocusRequest = new AudioFocusRequest
					.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocus)
					.build();
		return audioFocusRequest;
	}

	@Override
	final int getServiceMode() {
		return 1;
	}

	@Override
	final int getMediaControlMode() {
		return 2;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A registration failure is swallowed, so the service still starts without the noisy-audio
		// pause.
		try {
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ignored) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which is swallowed here.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ignored) {}
	}
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) { // Pause playback when headphones are disconnected
				// The intent is handled in this instance by calling onStartCommand directly rather
				// than by sending it to the system, so its PAUSE action routes to
				// processPauseRequest.
				Intent pauseIntent = new Intent("com.mivorio.dev614087.app1011267.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev614087.app1011267.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@SuppressWarnings("SameReturnValue")
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent has nothing to dispatch. Every path returns START_NOT_STICKY, so the
		// system does not recreate the service after it is killed.
		if (intent == null) return START_NOT_STICKY;
		final String action = intent.getAction();
		// Actions are matched exactly, and an unmatched or null action falls through without any
		// effect.
		if ("com.mivorio.dev614087.app1011267.soundboard.action.PLAY".equals(action)) { // Play
			processPlayRequest(intent);}
		else if ("com.mivorio.dev614087.app1011267.soundboard.action.PAUSE".equals(action)) { // Pause
			processPauseRequest(true);}
		else if ("com.mivorio.dev614087.app1011267.soundboard.action.SKIP".equals(action)) { // Skip forward
			processSkipRequest();}
		else if ("com.mivorio.dev614087.app1011267.soundboard.action.STOP".equals(action)) { // Stop
			processStopRequest();}
		else if ("com.mivorio.dev614087.app1011267.soundboard.action.REWIND".equals(action)) { // Skip backward
			processRewindRequest();}
		else if ("com.mivorio.dev614087.app1011267.soundboard.action.URL".equals(action)) { // Play url
			playUrl(intent);}
		else if ("com.mivorio.dev614087.app1011267.soundboard.action.PAUSE_IF_PLAYING".equals(action)) { // Pause if playing
			pauseIfPlaying();}
		else if ("com.mivorio.dev614087.app1011267.soundboard.action.PLAY_IF_PAUSED".equals(action)) { // Play if paused
			playIfPaused(intent);}
		return START_NOT_STICKY;
	}

	@Override
	final void processPlayRequest(Intent intent) {
		// if a sound is already playing, restart it from the beginning
		if (playbackState == PlaybackState.Playing && mediaControls != null && mediaControls.isActionAvailable(PlayerController.Action.SEEK_TO))
			mediaControls.seekTo(0);
		// Base play handling runs after the optional seek, for both fresh and restarted sounds.
		super.processPlayRequest(intent);
	}

	@Override
	final void giveUpAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// focusState changes only when abandoning succeeds, so a failed abandon leaves it
			// FOCUSED and a later call retries.
			if (focusState == FocusState.FOCUSED && audioFocus != null && audioFocus.abandonFocus(getAudioFocusRequest())) focusState = FocusState.NO_FOCUS;
		} else if (focusState == FocusState.FOCUSED && audioFocus != null && audioFocus.abandonFocus())
			focusState = FocusState.NO_FOCUS;
	}

	@Override
	final void tryToGetAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A refused request leaves focusState unchanged, so the next call asks again; an
			// already focused state skips the request.
			if (focusState != FocusState.FOCUSED && audioFocus != null && audioFocus.requestFocus(getAudioFocusRequest()))
				focusState = FocusState.FOCUSED;
		} else if (focusState != FocusState.FOCUSED && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
			focusState = FocusState.FOCUSED;
	}

	/**
	 * Lifecycle hooks required by AudioService; the soundboard takes no extra action on them.
	 */
	@Override
	protected final void onPlaybackStarted() {

	}

	@Override
	protected final void onPlaybackPaused() {

	}

	@Override
	protected final void onPlaybackStopped() {

	}

	@Override
	protected final void onPlaybackCompleted() {

	}

	@Override
	protected final void updateTrackInfo(final String trackId, final long duration) {

	}

	@Override
	protected final void onTrackChanged(final String trackId) {

	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// The state and the notification are updated before the player starts. Example: a track
		// titled "Bell" shows "Bell (" + the playing string + ")".
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startMediaPlayer();
	}
}
