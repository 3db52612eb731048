/*
 * Robolectric tests of AudioCacheService and FileDownloader against a local HTTP server on a free
 * port. The server counts requests and serves an HTML page for .html paths and 100000 bytes of
 * audio for all other paths. For /slow paths it sends 10 bytes and then waits on a latch, so a
 * test can cancel in the middle of a download. Broadcasts are recorded in a shared list by the
 * last segment of their action. Tests drain the main looper and then wait on that list or on
 * service state through ServiceHost.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String P = "com.mivorio.dev614087.app1011267.";
	/**
	 * Filled with 7s in setUp, and downloaded files are compared to it byte for byte.
	 */
	private static final byte[] DATA = new byte[100000];
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * requested opens once a /slow response has sent its first bytes, and release lets that
	 * response finish.
	 */
	private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	private Application app;
	private BroadcastReceiver receiver;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(DATA, (byte) 7);
		// Port 0 lets the system pick a free port, and base is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			String path = ex.getRequestURI().getPath();
			boolean html = path.endsWith(".html");
			ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			byte[] body = html ? "<html></html>".getBytes() : DATA;
			// The full length is declared up front, so a /slow body stays incomplete until release
			// opens.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (path.startsWith("/slow")) {
					out.write(body, 0, 10);
					out.flush();
					requested.countDown();
					// Waits at most ten seconds, so a response that is never released cannot hang
					// the server for good.
					release.await(10, TimeUnit.SECONDS);
					out.write(body, 10, body.length - 10);
				} else out.write(body);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE"})
			filter.addAction(P + "AudioCache.broadcast." + a);
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot, so an action ending in
				// broadcast.DOWNLOADED is recorded as DOWNLOADED.
				seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The autoplay PendingIntent sends an ordinary broadcast, not a local one, so it needs a
		// receiver registered on the context.
		app.registerReceiver(receiver, new IntentFilter(P + "AudioCache.broadcast.PLAY"), Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		// the broadcast manager outlives the test: leave no receiver of this test in it
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		app.stopService(new Intent(app, AudioCacheService.class));
		// Frees a server thread still waiting on a /slow response before the server stops.
		release.countDown();
		server.stop(0);
	}

	private AudioCacheService svc() {
		return ServiceHost.service(AudioCacheService.class);
	}

	private CacheItem.CacheStatus status(String uri) {
		return svc().getCacheItem(uri).status;
	}

	private Intent cache(String action, String uri) {
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(String action) {
		// Counts over a copy, so the list is not iterated while a receiver adds to it.
		return Collections.frequency(new ArrayList<>(seen), action);
	}

	/** Waits until the downloader's worker has ended, then delivers what it sent. */
	private static void downloaderDone() {
		// The IntentService worker thread carries the service's name, so once that thread is gone
		// every intent sent to the downloader has been handled.
		ServiceHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("IntentService[FileDownloader]")));
		idle();
	}

	@Test
	public void downloadCachesFileAndFiresAutoplay() throws Exception {
		String uri = base + "song.mp3";
		// The service is expected to fire this once the file is cached, and the receiver records
		// it as PLAY.
		PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent(P + "AudioCache.broadcast.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		app.startService(cache("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		idle();
		ServiceHost.waitFor(() -> seen.contains("PLAY"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(uri));
		assertTrue(seen.contains("DOWNLOADED"));
		assertTrue(svc().isCached(uri));
		assertTrue(shadowOf(svc()).isForegroundStopped());
		assertArrayEquals(DATA, Files.readAllBytes(new File(svc().getFilePath(uri)).toPath()));
		// a folder as destination takes the file name from the address
		File dir = app.getDir("downloads", 0), named = new File(dir, "song.mp3");
		app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", dir.getPath()));
		idle();
		// Waits for the full 100000 bytes, since the file can exist while it is still being
		// written.
		ServiceHost.waitFor(() -> named.length() == DATA.length);
	}

	@Test
	public void deleteRemovesCachedFile() {
		String uri = base + "song.mp3";
		assertTrue(svc().startDownload(uri, false, false, null));
		idle();
		ServiceHost.waitFor(() -> status(uri) == CacheItem.CacheStatus.DOWNLOADED);
		File file = new File(svc().getFilePath(uri));
		assertTrue(file.exists());
		app.startService(cache("DELETE", uri));
		idle();
		ServiceHost.waitFor(() -> seen.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(svc().isCached(uri));
		assertEquals(CacheItem.CacheStatus.READY, status(uri));
		// a delete that ends after the service is gone still reports
		assertTrue(svc().startDownload(uri, false, false, null));
		idle();
		ServiceHost.waitFor(() -> status(uri) == CacheItem.CacheStatus.DOWNLOADED);
		// True means the delete was accepted, and the removal and its DELETED broadcast follow
		// later.
		assertTrue(svc().deleteCachedFile(uri));
		app.stopService(new Intent(app, AudioCacheService.class));
		// One DELETED broadcast comes from the earlier DELETE intent and one from this call.
		ServiceHost.waitFor(() -> count("DELETED") == 2);
		assertFalse(file.exists());
	}

	@Test
	public void cancelEndsInCancelledWithNoFile() throws Exception {
		String uri = base + "slow.mp3";
		app.startService(cache("DOWNLOAD", uri));
		idle();
		// The response is now stalled mid-body, so the status is still DOWNLOADING when cancel
		// runs.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		idle();
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, status(uri));
		svc().cancelDownload(uri);
		idle();
		assertEquals(CacheItem.CacheStatus.CANCELLED, status(uri));
		// Lets the stalled response finish so the worker can end, after which the status must
		// still be CANCELLED and no partial file may remain.
		release.countDown();
		downloaderDone();
		assertEquals(1, count("CANCELLED"));
		assertEquals(CacheItem.CacheStatus.CANCELLED, status(uri));
		assertFalse(new File(svc().getFilePath(uri)).exists());
		assertFalse(seen.contains("DOWNLOADED") || seen.contains("ERROR"));
		// a cancel that finds nothing running is not taken for a download
		app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri));
		idle();
		downloaderDone();
		assertEquals(CacheItem.CacheStatus.CANCELLED, status(uri));
		assertFalse(seen.contains("ERROR"));
	}

	@Test
	public void refusedAnswersAndMissingNetworkFetchNothing() {
		String page = base + "page.html", song = base + "song.mp3";
		app.startService(cache("DOWNLOAD", page));
		idle();
		// The server answers text/html for this address, and the service must end in ERROR without
		// leaving a file.
		ServiceHost.waitFor(() -> status(page) == CacheItem.CacheStatus.ERROR);
		assertTrue(seen.contains("ERROR"));
		assertFalse(new File(svc().getFilePath(page)).exists());
		assertTrue(svc().downloadFile(song));
		idle();
		ServiceHost.waitFor(() -> status(song) == CacheItem.CacheStatus.DOWNLOADED);
		// a cached item is not fetched again unless overwrite is asked for
		int before = hits.get();
		assertTrue(svc().downloadFile(song));
		idle();
		// Already cached, so the status returns to READY and ALREADY_IN_CACHE is sent with no new
		// request.
		assertEquals(CacheItem.CacheStatus.READY, status(song));
		assertTrue(seen.contains("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(svc()).isForegroundStopped());
		// no network: nothing is fetched, nothing deleted
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network now reports Wi-Fi in the DISCONNECTED state.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(svc().startDownload(song, true, false, null));
		assertFalse(svc().startDownload(base + "other.mp3", false, false, null));
		assertFalse(svc().deleteCachedFile(song));
		idle();
		// hits was read before the repeat download, so an unchanged count shows that neither the
		// repeat nor the offline calls reached the server.
		assertEquals(before, hits.get());
		assertTrue(new File(svc().getFilePath(song)).exists());
		assertEquals(CacheItem.CacheStatus.NONE, status(base + "other.mp3"));
		assertTrue(shadowOf(svc()).isForegroundStopped());
	}

	@Test
	public void savedCacheLoadsBackAndMergesIntoCurrent() {
		String a = base + "a.mp3", b = base + "b.mp3";
		// No old.dat exists yet, so loading it sends ERROR and the cache starts empty before it is
		// filled by hand.
		svc().setCurrentFile("old.dat");
		idle();
		ServiceHost.waitFor(() -> seen.contains("ERROR"));
		svc().setItemStatus(a, CacheItem.CacheStatus.DOWNLOADED);
		svc().setItemFlag(a, true);
		svc().setItemProgress(b, 42);
		svc().setItemStatus(b, CacheItem.CacheStatus.PAUSED);
		// Writes the current maps into old.dat.
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		idle();
		ServiceHost.waitFor(() -> seen.contains("SAVED"));
		// a new process: the service starts without the maps it held
		app.stopService(new Intent(app, AudioCacheService.class));
		AudioCacheService.registerCache("old.dat", null);
		// The restarted service holds none of the saved items until the file is loaded again.
		assertFalse(svc().containsItem(a));
		svc().setCurrentFile("old.dat");
		idle();
		ServiceHost.waitFor(() -> seen.contains("LOADED"));
		assertTrue(svc().isCached(a));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(a));
		assertEquals(CacheItem.CacheStatus.PAUSED, status(b));
		assertEquals(42, svc().getCacheItem(b).progress);
		// another cache file is merged into the current one and deleted
		seen.clear();
		// Switching files saves the current one and then finds no new.dat, hence both SAVED and
		// ERROR.
		svc().setCurrentFile("new.dat");
		idle();
		ServiceHost.waitFor(() -> seen.contains("SAVED") && seen.contains("ERROR"));
		assertFalse(svc().containsItem(a));
		// Loads old.dat's items into the current maps and then deletes old.dat, so the wait checks
		// both LOADED and that the file is gone.
		svc().mergeAndDeleteFile("old.dat");
		idle();
		ServiceHost.waitFor(() -> seen.contains("LOADED") && !app.getFileStreamPath("old.dat").exists());
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(a));
		assertEquals(42, svc().getCacheItem(b).progress);
	}
}
