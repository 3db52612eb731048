/*
 * Plays tracks through the audio screen against Robolectric's fake media player and checks the
 * service state and the controls shown. Every source is reported as 60 seconds long and the local
 * stream URL fails to open, so tests can run a track past its end or watch a failure. Each test
 * taps a row, waits for the service state, then moves the main looper's clock so that progress
 * updates and track ends happen.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Audio571519 screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Opening the stream throws an IOException, which is expected to surface as the failure
		// text in the track title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/"), new java.io.IOException("refused"));
		screen = Robolectric.buildActivity(Audio571519.class).setup().get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Row 2 must have a view holder before any test taps it.
		ServiceHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int row) {
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void rowTapPlaysThatTrack() {
		AudioService service = ServiceHost.service(AudioService.class);
		tap(1);
		ServiceHost.waitFor(service::isPlaying);
		idle(2);
		assertEquals("Tone E", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// After two seconds of looper time, the current time has moved off 0:00, and the 60,000 ms
		// duration shows as 1:00 and as the seek bar's maximum.
		assertNotEquals("0:00", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		// a tap on the notification opens the screen the playlist came from
		assertEquals(Audio571519.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void controlsActOnPlayer() {
		AudioService service = ServiceHost.service(AudioService.class);
		tap(0);
		ServiceHost.waitFor(service::isPlaying);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// While playing, the current time label is hidden; it shows once paused.
		assertFalse(shown(R.id.time_current));
		click(R.id.pause);
		ServiceHost.waitFor(service::isPaused);
		int at = service.getPosition();
		idle(3);
		// A paused position stays put across three seconds of looper time, and after play it moves
		// at least 3000 ms.
		assertEquals(at, service.getPosition());
		assertTrue(shown(R.id.time_current));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		click(R.id.play);
		ServiceHost.waitFor(service::isPlaying);
		idle(3);
		assertTrue(service.getPosition() >= at + 3000);
		assertTrue(shown(R.id.pause));
		click(R.id.next);
		ServiceHost.waitFor(() -> service.isPlaying() && text(R.id.track_title).equals("Tone E"));
		click(R.id.prev);
		ServiceHost.waitFor(() -> service.isPlaying() && text(R.id.track_title).equals("Tone A"));
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// A user change of the seek bar shows the new time at once; the service seeks after the
		// looper runs, landing between 30,000 and 31,000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		assertEquals("0:30", text(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);
		// the current row's context entries pause (group 17) and continue (group 16) it
		screen.onContextItemSelected(new RoboMenu().add(17, 0, 0, "pause"));
		ServiceHost.waitFor(service::isPaused);
		screen.onContextItemSelected(new RoboMenu().add(16, 0, 0, "continue"));
		ServiceHost.waitFor(service::isPlaying);
		shadowOf(screen).clickMenuItem(R.id.stop);
		// Stop clears the title, resets the time to 0:00, shows play again and drops the track.
		ServiceHost.waitFor(() -> service.getState() == AudioService.PlaybackState.Stopped);
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertFalse(service.hasTrack());
	}

	@Test
	public void failingTrackShowsServiceError() {
		AudioService service = ServiceHost.service(AudioService.class);
		tap(2);
		String error = screen.getString(R.string.failed_to_open_url, "http://localhost:8000/");
		ServiceHost.waitFor(() -> text(R.id.track_title).equals(error));
		// The failed track leaves the service stopped with the play button shown.
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void trackEndMovesOnAsRepeatModeSays() {
		AudioService service = ServiceHost.service(AudioService.class);
		tap(0);
		ServiceHost.waitFor(service::isPlaying);
		// 61 seconds pass the 60-second end, so with the starting repeat setting playback moves on
		// to Tone E.
		idle(61);
		ServiceHost.waitFor(() -> service.isPlaying() && "Tone E".equals(service.getTitle()));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// With repeat single set, the next end restarts Tone E, so its position is back under 30
		// seconds.
		idle(61);
		ServiceHost.waitFor(() -> service.isPlaying() && service.getPosition() < 30000);
		assertEquals("Tone E", text(R.id.track_title));
	}
}
