/*
 * Drives shuffle, repeat and share through the audio screen's controls and menus, and checks the
 * playlist's own stepping rules directly. Every media file is reported as one second long, and a
 * receiver records each now-playing text the app broadcasts, so played is the sequence of tracks
 * that actually started. Helpers click rows, controls and menu items and run the main looper after
 * each action so that service replies arrive before assertions.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModesAndShareTest {
	static final String A = "Tone A", E = "Tone E", R_ = "Local Radio", URL = "http://localhost:8000/";
	final List<String> played = new ArrayList<>();
	ActivityController<Audio571519> controller;
	Audio571519 screen;

	@Before
	public void setUp() {
		// Gives every data source a duration of 1000 ms, so a track finishes after one second of
		// looper time.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				played.add(i.getStringExtra("com.mivorio.dev614087.app1011267.extra.NOW_PLAYING_TEXT"));
			}
		}, new IntentFilter("com.mivorio.dev614087.app1011267.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		start();
	}

	void start() {
		controller = Robolectric.buildActivity(Audio571519.class).setup();
		screen = controller.get();
		// The screen is ready only when the list holds the three tracks and the service already
		// has its playlist.
		ServiceHost.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3
				&& ServiceHost.service(AudioService.class).getPlaylist() != null);
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	AudioItem item(int i) {
		return ((PlaylistAdapter) list().getAdapter()).getItem(i);
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void play(int row) {
		int n = played.size();
		// Waits for a new now-playing text rather than a fixed time, so the row's track has really
		// started.
		list().findViewHolderForAdapterPosition(row).itemView.performClick();
		ServiceHost.waitFor(() -> played.size() > n);
	}

	/** Presses a control and returns what plays then, or null when nothing new starts. */
	String press(int id) {
		int n = played.size();
		click(id);
		// Compares the count before and after, so a press that starts nothing returns null even
		// when the latest text repeats an earlier one.
		return played.size() > n ? played.get(played.size() - 1) : null;
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	String shared() {
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	String rowShare(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		// Finds the row's context menu entry by its "Share" title and selects it; shared() then
		// takes the ACTION_SEND intent it started.
		for (int i = 0; i < menu.size(); i++)
			if ("Share".equals(menu.getItem(i).getTitle().toString())) screen.onContextItemSelected(menu.getItem(i));
		return shared();
	}

	int icon(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shuffleReordersWhatNextAndPreviousPlay() {
		play(1);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Starting from row 1, Tone E, with shuffle on, the next two tracks are the other two in
		// some order, and a third next starts nothing with repeat off.
		String second = press(R.id.next), third = press(R.id.next);
		assertEquals(new HashSet<>(Arrays.asList(A, R_)), new HashSet<>(Arrays.asList(second, third)));
		assertNull(press(R.id.next));
		// Previous walks the shuffled order back to Tone E and stops there; row 1 stays activated
		// as the current one.
		assertEquals(second, press(R.id.prev));
		assertEquals(E, press(R.id.prev));
		assertNull(press(R.id.prev));
		assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
		menu(R.id.shuffle_mode_off);
		// With shuffle off the order is sequential again, so previous from Tone E gives Tone A.
		assertEquals(A, press(R.id.prev));
	}

	@Test
	public void repeatCyclesOffOneAllWithToastIconAndPlayback() {
		play(0);
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
		// Repeat one replays Tone A when its one-second run ends within the 1.5 seconds idled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(Arrays.asList(A, A), played);
		// A manual next still moves on under repeat one.
		assertEquals(E, press(R.id.next));
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
		assertEquals(R_, press(R.id.next));
		// Repeat all wraps from the last track back to Tone A. After repeat is turned off,
		// previous from the first track starts nothing, and repeat all from the menu makes it wrap
		// to Local Radio.
		assertEquals(A, press(R.id.next));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertNull(press(R.id.prev));
		menu(R.id.repeat_mode_all);
		assertEquals(R_, press(R.id.prev));
	}

	@Test
	public void modesComeBackAfterRestart() {
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		// Destroying and rebuilding the screen must restore both modes, seen in the repeat icon
		// and in the checked options menu items.
		controller.pause().stop().destroy();
		start();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
		MenuBuilder options = new MenuBuilder(screen);
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareSendsWhatIsListenedTo() {
		// A stream's share text ends with its URL.
		assertEquals("Listening to Local Radio " + URL, rowShare(2));
		// While Tone A plays, the share text leaves out the artist just set on the list's item;
		// after stop it includes it.
		item(0).artist = "Art";
		play(0);
		menu(R.id.share);
		assertEquals("Listening to Tone A", shared());
		menu(R.id.stop);
		menu(R.id.share);
		assertEquals("Listening to Tone A (Art)", shared());
		// Likewise, the album set on Local Radio's item is missing from the share text while that
		// stream plays.
		item(2).album = "Live";
		play(2);
		menu(R.id.share);
		assertEquals("Listening to Local Radio " + URL, shared());
	}

	@Test
	public void shareTextRules() {
		AudioItem a = item(0);
		// Non-empty artist, album and year are joined with ", " inside parentheses after the
		// title; empty or null parts are skipped, and with an empty title the file name tone_a.wav
		// is used instead.
		a.artist = "Art"; a.album = "Alb"; a.year = "1999";
		assertEquals("Listening to Tone A (Art, Alb, 1999)", rowShare(0));
		a.artist = "";
		assertEquals("Listening to Tone A (Alb, 1999)", rowShare(0));
		a.album = null;
		assertEquals("Listening to Tone A (1999)", rowShare(0));
		a.artist = "Art";
		assertEquals("Listening to Tone A (Art, 1999)", rowShare(0));
		a.title = "";
		assertEquals("Listening to tone_a.wav", rowShare(0));
		item(2).album = "Live";
		assertEquals("Listening to Local Radio (Live) " + URL, rowShare(2));
	}

	@Test
	public void playlistRules() {
		Context c = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(c).withTracks(c, R.array.Audio571519_track_files,
				R.array.Audio571519_track_titles, R.array.Audio571519_track_descriptions, R.array.Audio571519_track_types);
		// Two builds from the same arrays start in the same order.
		Playlist p = b.build(), q = b.build();
		assertTrue(p.isSameOrder(q));
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// A shuffle can give back the same order, so it is retried up to 60 times until the order
		// differs.
		for (int i = 0; i < 60 && p.isSameOrder(q); i++) p.shuffle();
		assertFalse(p.isSameOrder(q));
		p.setCurrentIndex(1);
		// Shuffling after choosing index 1 puts that track first, so previous fails and manual
		// advances visit only 0 and 2.
		p.shuffle();
		assertFalse(p.previous());
		List<Integer> walk = new ArrayList<>();
		while (p.advance(Playlist.AdvanceReason.MANUAL)) walk.add(p.getCurrentIndex());
		assertEquals(new HashSet<>(Arrays.asList(0, 2)), new HashSet<>(walk));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With repeat one, a completed track stays on the last walked index, while a manual
		// advance at the end still fails.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals((int) walk.get(1), p.getCurrentIndex());
		assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Repeat all wraps a completed track back to index 1, the start of the shuffled order, and
		// previous then wraps back through the walk in reverse.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals((int) walk.get(1), p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals((int) walk.get(0), p.getCurrentIndex());
		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		p.setCurrentIndex(0);
		// In sequential order, previous from index 0 wraps to the last index, 2, because repeat
		// all is still set.
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}
}
