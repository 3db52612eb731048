/*
 * Runs the same expand, save, load and cancel checks against each of the four playlist manager
 * services, reaching their static members by reflection. use selects the manager and its action
 * prefix, which the shared helpers build intents from. The receiver records only broadcasts under
 * that prefix, in the same "NAME:STATUS" form as the audio screen test. status reads the stored
 * status from shared preferences, so every broadcast can be matched against what the manager
 * persisted.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The four playlist managers, driven by their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	static final String X = "com.mivorio.dev614087.app1011267.PlaylistManager.extra.";
	static final Class<?>[] MANAGERS = {Audio571479_PlaylistManager.class, Audio571519_PlaylistManager.class, Audio571535_PlaylistManager.class, Audio571547_PlaylistManager.class};
	final Context ctx = RuntimeEnvironment.getApplication();
	final List<String> seen = new ArrayList<>();
	Class<?> m;
	String p;

	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			String s = i.getStringExtra(X + "STATUS");
			// Broadcasts from other managers, or before use is called, are ignored; the 10
			// characters cut after the prefix are "broadcast.".
			if (p != null && i.getAction().startsWith(p)) seen.add(i.getAction().substring(p.length() + 10) + (s == null ? "" : ":" + s));
		}
	};

	@Before
	public void listen() throws Exception {
		IntentFilter f = new IntentFilter();
		for (Class<?> m : MANAGERS)
			for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) f.addAction(m.getMethod("getActionPrefix").invoke(null) + "broadcast." + a);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, f);
	}

	@After
	public void unlisten() {
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
	}

	private void use(Class<?> manager) throws Exception {
		m = manager;
		p = (String) m.getMethod("getActionPrefix").invoke(null);
	}

	private Intent in(String action, String file) {
		return new Intent(p + "action." + action, null, ctx, m).putExtra(X + "FILENAME", file);
	}

	private String send(Intent i) {
		seen.clear();
		ctx.startService(i);
		shadowOf(Looper.getMainLooper()).idle();
		ServiceHost.waitFor(() -> !seen.isEmpty());
		return seen.get(0);
	}

	private String status() {
		// The preferences file is named after the prefix without its last character, and its
		// STATUS entry holds the manager's last outcome.
		return ctx.getSharedPreferences(p.substring(0, p.length() - 1), 0).getString("STATUS", null);
	}

	private Playlist current() throws Exception {
		return (Playlist) m.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private void setCurrent(Playlist playlist) throws Exception {
		m.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}

	private static List<String> rows(Playlist playlist) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) rows.add(playlist.getItem(i).title + "|" + playlist.getItem(i).description);
		return rows;
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsBackTheSameTracks() throws Exception {
		for (Class<?> manager : MANAGERS) {
			use(manager);
			String file = m.getSimpleName() + ".json";
			Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(ctx);
			b.id = m.getSimpleName() + "/playlist_1";
			// Starts from an empty playlist carrying only an id, so EXPAND must fill in the three
			// tracks from the four array resources.
			setCurrent(b.build());
			assertEquals("PLAYLIST_EXPANDED", send(in("EXPAND", file).putExtra(X + "FILES_RES_ID", R.array.Audio571519_track_files)
					.putExtra(X + "TITLES_RES_ID", R.array.Audio571519_track_titles).putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio571519_track_descriptions)
					.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio571519_track_types)));
			assertEquals("EXPANDED", status());
			Playlist expanded = current();
			assertEquals(AudioScreenPlaylistTest.ROWS, rows(expanded));
			assertEquals("PLAYLIST_SAVED", send(in("SAVE", file)));
			assertEquals("SAVED", status());
			setCurrent(null);
			assertEquals("PLAYLIST_LOADED", send(in("LOAD", file)));
			assertEquals("FRESH", status());
			// After the current playlist is cleared, LOAD must give back one equal to the expanded
			// one.
			assertTrue(current().isEqualTo(expanded));
			assertEquals(AudioScreenPlaylistTest.ROWS, rows(current()));
		}
	}

	@Test
	public void eachManagerStopsOnCancelAndReportsMissingAndStaleFiles() throws Exception {
		for (Class<?> manager : MANAGERS) {
			use(manager);
			File file = ctx.getFileStreamPath(m.getSimpleName() + ".json");
			// a load waiting on a slow file (a named pipe, opened for writing by the test) is cancelled
			assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
			seen.clear();
			ctx.startService(in("LOAD", file.getName()));
			shadowOf(Looper.getMainLooper()).idle();
			// Opening a pipe for writing blocks until a reader is there, so it runs on a daemon
			// thread and get waits at most ten seconds, which also shows the load has reached its
			// open.
			FutureTask<FileOutputStream> pipe = new FutureTask<>(() -> new FileOutputStream(file));
			Thread t = new Thread(pipe);
			t.setDaemon(true);
			t.start();
			FileOutputStream out = pipe.get(10, TimeUnit.SECONDS);
			ctx.startService(new Intent(p + "action.CANCEL", null, ctx, m));
			shadowOf(Looper.getMainLooper()).idle();
			// Closing the writer lets the blocked read finish, after which the cancelled load
			// reports CANCELLED_LOADING.
			out.close();
			// the cancelled service is gone and its looper quit: wait for its worker to end before waitFor runs the loopers
			for (Thread w : Thread.getAllStackTraces().keySet()) if (w.getName().equals("IntentService[" + m.getSimpleName() + "]")) w.join(10000);
			ServiceHost.waitFor(() -> !seen.isEmpty());
			assertEquals("ERROR:CANCELLED_LOADING", seen.get(0));
			assertEquals("CANCELLED_LOADING", status());
			assertTrue(file.delete());
			// With the pipe deleted, the next load finds no file.
			assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", send(in("LOAD", file.getName())));
			assertEquals("NOT_FOUND", status());
			Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(ctx);
			b.id = m.getSimpleName() + "/playlist_1";
			setCurrent(b.build());
			assertEquals("PLAYLIST_SAVED", send(in("SAVE", file.getName())));
			// With no max age extra sent, a load reports a file 25 hours old as STALE.
			assertTrue(file.setLastModified(System.currentTimeMillis() - 90000000L));
			assertEquals("PLAYLIST_NOT_LOADED:STALE", send(in("LOAD", file.getName())));
			assertEquals("STALE", status());
			// a manager kept bound outlives its cancel: an expand after it ends once, as cancelled
			ServiceConnection bound = new ServiceConnection() {
				public void onServiceConnected(ComponentName n, IBinder b) {}
				public void onServiceDisconnected(ComponentName n) {}
			};
			// Binding keeps the service alive across the cancel, so the following EXPAND reaches
			// the same instance and reports as cancelled once, while SAVE then succeeds.
			ctx.bindService(new Intent(ctx, m), bound, Context.BIND_AUTO_CREATE);
			seen.clear();
			for (String a : new String[] {"CANCEL", "EXPAND", "SAVE"}) ctx.startService(in(a, file.getName()));
			ServiceHost.waitFor(() -> seen.contains("PLAYLIST_SAVED"));
			assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING", "PLAYLIST_SAVED"), seen);
			ctx.unbindService(bound);
		}
	}
}
