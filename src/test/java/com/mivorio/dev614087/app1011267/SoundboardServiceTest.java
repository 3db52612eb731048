/*
 * Drives the soundboard service directly through action intents and checks its state, title and
 * position after each one. Each test takes the running instance from ServiceHost and gives it the
 * bundled Audio571519 playlist. It then checks play, pause, skip, rewind, URL, stop, noisy-audio
 * and focus changes. ShadowMediaPlayer reports every source as 60 seconds long, and the main
 * looper's clock is advanced by hand, so playback position moves only when a test idles it.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SoundboardService service;

	@Before
	public void setUp() {
		// Every source gets a 60000 ms duration with no preparation delay, which is why idling 61
		// seconds later runs a track past its end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Creates the service the way a first start would, so later startService calls reach this
		// same instance.
		service = ServiceHost.service(SoundboardService.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio571519/playlist_1";
		service.setPlaylist(builder.withTracks(app, R.array.Audio571519_track_files, R.array.Audio571519_track_titles,
				R.array.Audio571519_track_descriptions, R.array.Audio571519_track_types).build());
	}

	/**
	 * Posts the action and idles the main looper once, which runs the start command ServiceHost
	 * posted there, so the action has taken effect on return.
	 */
	private Intent send(String action) {
		Intent intent = new Intent("com.mivorio.dev614087.app1011267.soundboard.action." + action, null, app, SoundboardService.class);
		app.startService(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}

	/**
	 * Unlike send, this keeps running looper work until the service reports it is playing.
	 */
	private void play(int index) {
		app.startService(new Intent("com.mivorio.dev614087.app1011267.soundboard.action.PLAY", null, app, SoundboardService.class)
				.putExtra("com.mivorio.dev614087.app1011267.extra.TRACK_INDEX", index));
		ServiceHost.waitFor(service::isPlaying);
	}

	/**
	 * Advancing the main looper clock is what moves the fake player's position: idle(5) adds about
	 * 5000 ms.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private AudioService.PlaybackState state() {
		return service.getState();
	}

	@Test
	public void actionsMovePlayerAndState() {
		play(0);
		assertEquals("Tone A", service.getTitle());
		ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(AudioManager.class));
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
		idle(5);
		send("PLAY_IF_PAUSED");
		// PLAY_IF_PAUSED leaves a playing track alone, so the 5 s already played remain; PLAY then
		// restarts from under one second.
		assertTrue(service.getPosition() >= 5000);
		send("PLAY");
		assertTrue(service.isPlaying() && service.getPosition() < 1000);
		send("SKIP");
		ServiceHost.waitFor(() -> service.isPlaying() && "Tone E".equals(service.getTitle()));
		send("REWIND");
		ServiceHost.waitFor(() -> service.isPlaying() && "Tone A".equals(service.getTitle()));
		send("PAUSE");
		assertEquals(AudioService.PlaybackState.Paused, state());
		int at = service.getPosition();
		// While paused, three more seconds on the clock must leave the position unchanged.
		idle(3);
		assertEquals(at, service.getPosition());
		send("PLAY_IF_PAUSED");
		assertEquals(AudioService.PlaybackState.Playing, state());
		send("PAUSE_IF_PLAYING");
		assertEquals(AudioService.PlaybackState.Paused, state());
		send("PLAY");
		assertEquals(AudioService.PlaybackState.Playing, state());
		// The URL action plays the intent's data uri under the TITLE extra instead of a playlist
		// track.
		Intent url = new Intent("com.mivorio.dev614087.app1011267.soundboard.action.URL", Uri.parse("http://localhost/bell.mp3"), app, SoundboardService.class);
		app.startService(url.putExtra("com.mivorio.dev614087.app1011267.extra.TITLE", "Bell"));
		ServiceHost.waitFor(() -> service.isPlaying() && "Bell".equals(service.getTitle()));
		assertEquals("http://localhost/bell.mp3", service.getCurrentItem().uri);
		send("STOP");
		assertEquals(AudioService.PlaybackState.Stopped, state());
		assertFalse(service.hasTrack());
		// Stop must abandon the very focus request that play made.
		assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
	}

	@Test
	public void interruptionsPauseAndSoundStopsAtItsEnd() {
		play(1);
		// Noisy audio arrives as a broadcast, so the pause shows only after waitFor has run the
		// loopers.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		ServiceHost.waitFor(service::isPaused);
		send("PLAY");
		assertTrue(service.isPlaying());
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
		// The listener from the last focus request is called directly: transient loss pauses and
		// regaining resumes, with no looper work needed.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		// Past the 60 s duration, completion stops playback and clears the track.
		idle(61);
		ServiceHost.waitFor(() -> state() == AudioService.PlaybackState.Stopped);
		assertFalse(service.hasTrack());
	}
}
