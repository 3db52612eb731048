/*
 * Checks how the audio screen's playlist moves between expansion from resource arrays, the saved
 * JSON file and later loads, by recording the playlist manager's local broadcasts in order. The
 * receiver registered before each test turns every broadcast into a short string in seen. Each
 * step clears seen, triggers work through the activity lifecycle or a started service intent, then
 * waits for the expected entry before asserting the whole sequence. ROWS is the title|description
 * text of the three tracks, used to compare what the list shows, what the file holds and what
 * loads back.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenPlaylistTest {
	/**
	 * P is the manager's action prefix and X prefixes the extras it reads and sends; both must
	 * match the manager's strings exactly, or the filter and the extras miss.
	 */
	static final String P = "com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.", X = "com.mivorio.dev614087.app1011267.PlaylistManager.extra.";
	static final List<String> ROWS = Arrays.asList("Tone A|A short 440 Hz tone", "Tone E|A short 660 Hz tone", "Local Radio|Shoutcast stream on this machine");
	final Context ctx = RuntimeEnvironment.getApplication();
	final File file = ctx.getFileStreamPath("Audio571519_playlist.json");
	final List<String> seen = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			String s = i.getStringExtra(X + "STATUS");
			// Strips P plus the 10 characters of "broadcast." and appends any STATUS extra, so P +
			// "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND is recorded as
			// "PLAYLIST_NOT_LOADED:NOT_FOUND".
			seen.add(i.getAction().substring(P.length() + 10) + (s == null ? "" : ":" + s));
		}
	};

	@After
	public void unlisten() {
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
	}

	@Before
	public void listen() {
		IntentFilter f = new IntentFilter();
		for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) f.addAction(P + "broadcast." + a);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, f);
	}

	private static List<String> rows(Audio571519 a) {
		// Reads the list's child views as laid out, in order, joining each row's title and
		// description with "|" to match ROWS.
		ViewGroup list = a.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText() + "|" + ((TextView) list.getChildAt(i).findViewById(R.id.description_text)).getText());
		return rows;
	}

	@Test
	public void firstStartExpandsAndSavesNextStartLoadsTheFileRefreshExpandsAgain() throws Exception {
		ActivityController<Audio571519> c = Robolectric.buildActivity(Audio571519.class).setup();
		// On first start there is no file, so the manager reports it not found, expands from the
		// arrays and saves; waiting for PLAYLIST_SAVED lets the whole chain finish before seen is
		// compared.
		ServiceHost.waitFor(() -> seen.contains("PLAYLIST_SAVED"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		assertEquals(ROWS, rows(c.get()));
		String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Every title and every description must appear as text in the written JSON.
		for (String row : ROWS) for (String s : row.split("\\|")) assertTrue(s, json.contains(s));
		seen.clear();
		// Destroying the screen writes the playlist again, so the test waits for that save before
		// starting the second screen.
		c.pause().stop().destroy();
		ServiceHost.waitFor(() -> seen.contains("PLAYLIST_SAVED"));
		seen.clear();
		c = Robolectric.buildActivity(Audio571519.class).setup();
		ServiceHost.waitFor(() -> seen.contains("PLAYLIST_SAVED"));
		// With the file present and fresh, the second start loads it directly, without an expand,
		// and then saves once.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
		assertEquals(ROWS, rows(c.get()));
		assertEquals(Audio571519.class.getName(), Audio571519_PlaylistManager.getCurrentPlaylist().ownerClass);
		MenuItem refresh = ((Toolbar) c.get().findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
		seen.clear();
		// Selecting refresh expands the item's action view while the playlist is rebuilt from the
		// arrays; once the main looper runs and the save arrives, it is collapsed again.
		assertTrue(c.get().onOptionsItemSelected(refresh));
		assertTrue(refresh.isActionViewExpanded());
		shadowOf(Looper.getMainLooper()).idle();
		ServiceHost.waitFor(() -> seen.contains("PLAYLIST_SAVED"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(ROWS, rows(c.get()));
		seen.clear();
		c.pause().stop().destroy();
		ServiceHost.waitFor(() -> seen.contains("PLAYLIST_SAVED"));
	}

	/**
	 * Sends one service intent and returns the first broadcast it produces; seen is cleared first
	 * so an earlier broadcast can't be taken as the answer.
	 */
	private String ask(Intent i) {
		seen.clear();
		ctx.startService(i);
		shadowOf(Looper.getMainLooper()).idle();
		ServiceHost.waitFor(() -> !seen.isEmpty());
		return seen.get(0);
	}

	private Intent loadIntent(long maxAge) {
		// The max age extra is in milliseconds; the tests pass 86,400,000, which is one day.
		return new Intent(P + "action.LOAD", null, ctx, Audio571519_PlaylistManager.class).putExtra(X + "FILENAME", file.getName()).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void loadTellsMissingUnreadableAndStaleFilesApart() throws Exception {
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", ask(loadIntent(86400000L)));
		// A truncated JSON document and, next, a track whose type is not a known one both fail
		// parsing and report ERROR_LOADING rather than NOT_FOUND.
		Files.write(file.toPath(), "{\"items\": [".getBytes());
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", ask(loadIntent(86400000L)));
		Files.write(file.toPath(), "{\"items\": [{\"uri\": \"a\", \"type\": \"BOGUS\"}]}".getBytes());
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", ask(loadIntent(86400000L)));
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(ctx).withTracks(ctx, R.array.Audio571519_track_files, R.array.Audio571519_track_titles, R.array.Audio571519_track_descriptions, R.array.Audio571519_track_types);
		b.id = "Audio571519/playlist_1";
		Audio571519_PlaylistManager.setCurrentPlaylist(b.build());
		// A real save gives a well-formed file whose age the test then controls through its
		// modification time.
		assertEquals("PLAYLIST_SAVED", ask(new Intent(P + "action.SAVE", null, ctx, Audio571519_PlaylistManager.class).putExtra(X + "FILENAME", file.getName())));
		long now = System.currentTimeMillis();
		// 90,000,000 ms is 25 hours back, past the one-day limit, so the load reports STALE and
		// readStatus records it.
		assertTrue(file.setLastModified(now - 90000000L));
		assertEquals("PLAYLIST_NOT_LOADED:STALE", ask(loadIntent(86400000L)));
		assertEquals(PlaylistStatus.STALE, Audio571519_PlaylistManager.readStatus((ContextWrapper) ctx));
		// A modification time one hour in the future is also refused as STALE under the same
		// one-day limit.
		assertTrue(file.setLastModified(now + 3600000L));
		assertEquals("PLAYLIST_NOT_LOADED:STALE", ask(loadIntent(86400000L)));
		// the play intent's reload (max age 0) takes a file of any age
		Audio571519_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED", ask(Audio571519_PlaylistManager.buildLoadIntent(ctx, file.getName())));
		assertEquals(PlaylistStatus.FRESH, Audio571519_PlaylistManager.readStatus((ContextWrapper) ctx));
		assertEquals(3, Audio571519_PlaylistManager.getCurrentPlaylist().size());
	}
}
