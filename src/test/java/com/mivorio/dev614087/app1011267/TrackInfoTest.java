/*
 * Checks the Track info dialog for the Audio571519 screen's rows and holds helpers that
 * RingtoneTest also uses. open() builds the screen and waits for its three rows, item() reaches a
 * row's AudioItem, and choose() long-presses a row and clicks a menu entry by its label. A bundled
 * track's tags come from metadata registered on ShadowMediaMetadataRetriever for that asset's data
 * source. The stream row is answered by a local HttpServer whose handler blocks on a latch and
 * then counts the hit.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** "Track info" from a row's context menu. Serves the stream on port 8000: run under flock /tmp/port8000.lock. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	static final int INFO = R.string.audio_context_menu_track_info;
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * Opened by default; a test that needs a request held pending replaces it with a count of one
	 * before serve().
	 */
	CountDownLatch gate = new CountDownLatch(0);
	HttpServer server;

	/**
	 * The latch is released first so a handler still waiting can finish before the server stops.
	 */
	@After public void stop() {
		gate.countDown();
		if (server != null) server.stop(0);
	}

	static Audio571519 open() {
		Audio571519 a = Robolectric.buildActivity(Audio571519.class).setup().get();
		// Rows appear only after setup, so this runs looper work until all three are laid out.
		ServiceHost.waitFor(() -> ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount() == 3);
		return a;
	}

	static AudioItem item(Audio571519 a, int row) {
		return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(row);
	}

	/** Long-presses the row and picks the context menu entry, as a user does. */
	static void choose(Audio571519 a, int row, int entry) {
		RecyclerView list = a.findViewById(R.id.recycler);
		// The long-press must be handled and must open the context menu as the latest alert
		// dialog; the entry is then matched by its label text, and a missing label fails the test.
		assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (a.getString(entry).equals(menu.getAdapter().getItem(i).toString())) { menu.clickOnItem(i); return; }
		fail("no menu entry " + a.getString(entry));
	}

	/** The progress dialog shows while the task runs; returns the info dialog that replaces it. */
	static Dialog infoAfterProgress() {
		// Call right after choose, while the progress dialog is still the latest; it waits for a
		// different, showing dialog to replace it and checks that the progress dialog closed.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		ServiceHost.waitFor(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(progress.isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static String shown(Dialog d, int id) {
		TextView v = d.findViewById(id);
		// Returns null for a field the dialog hides, so tests can assert that a tag is absent.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	void serve(int code, String body) throws Exception {
		// Binding fails if something else already holds localhost:8000.
		server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
		server.createContext("/7.html", x -> {
			// Each request first waits on the gate for up to ten seconds, then counts itself; an
			// empty body is sent with length -1, which means no response body.
			try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
			hits.incrementAndGet();
			x.sendResponseHeaders(code, body.isEmpty() ? -1 : body.length());
			x.getResponseBody().write(body.getBytes());
			x.close();
		});
		server.start();
	}

	@Test
	public void bundledTrackShowsItsTags() throws Exception {
		// Each open of an asset gives a new descriptor; its offset in the app's package names the entry.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		DataSource tone;
		try (AssetFileDescriptor f = RuntimeEnvironment.getApplication().getAssets().openFd("Audio571519/tone_a.wav")) {
			// The data source is built from the asset's descriptor, offset and length, so the
			// metadata added below is keyed to the same entry the app opens.
			tone = DataSource.toDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength());
		}
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Tone");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		choose(open(), 0, INFO);
		Dialog info = infoAfterProgress();
		assertEquals("Tone A", shown(info, R.id.title_text));
		assertEquals("Ann Tone", shown(info, R.id.artist_text));
		assertEquals("Tones", shown(info, R.id.album_text));
		assertEquals("2024", shown(info, R.id.year_text));
		assertNull(shown(info, R.id.shoutcast_text));
		assertEquals("A short 440 Hz tone", shown(info, R.id.description_text));
	}

	@Test
	public void streamShowsItsShoutcastFigures() throws Exception {
		// The expected text shows how the comma list maps: 12 current, 30 peak, 100 max, 20
		// unique, 128 kbps, then the song title.
		serve(200, "<html><body>12,1,30,100,20,128,Some Song</body></html>");
		choose(open(), 2, INFO);
		Dialog info = infoAfterProgress();
		assertEquals("Local Radio\n\nSome Song", shown(info, R.id.title_text));
		assertEquals("Stream is online\nCurrent listeners: 12 (20 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
				shown(info, R.id.shoutcast_text));
		assertNull(shown(info, R.id.artist_text));
		assertEquals("Shoutcast stream on this machine", shown(info, R.id.description_text));
	}

	@Test
	public void cancelNoAnswerNoRefetchAndUnopenableAsset() throws Exception {
		// Holds every request until released, so the first fetch is still pending when its dialog
		// is cancelled.
		gate = new CountDownLatch(1);
		serve(404, "");
		Audio571519 a = open();
		// Cancelled while the page is pending: the dialog closes and no info follows.
		choose(a, 2, INFO);
		Dialog progress = ShadowDialog.getLatestDialog();
		TrackInfoTask task = a.pendingTask;
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		// Releasing the gate lets the pending fetch end; the task must finish without any dialog
		// after the cancelled progress one.
		gate.countDown();
		ServiceHost.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertSame(progress, ShadowDialog.getLatestDialog());
		// A stream that answers nothing: the item's own title and description.
		choose(a, 2, INFO);
		Dialog info = infoAfterProgress();
		assertEquals("Local Radio", shown(info, R.id.title_text));
		assertNull(shown(info, R.id.shoutcast_text));
		assertEquals("Shoutcast stream on this machine", shown(info, R.id.description_text));
		// Two hits: the cancelled fetch and this one, both answered with 404 and no body.
		assertEquals(2, hits.get());
		info.cancel();
		// That address is not fetched again.
		choose(a, 2, INFO);
		assertTrue(infoAfterProgress().isShowing());
		// The count stays at two, so the earlier empty answer served this third request.
		assertEquals(2, hits.get());
		// A bundled track whose asset can't be opened closes the dialogs.
		item(a, 0).uri = "missing.wav";
		choose(a, 0, INFO);
		Dialog reading = ShadowDialog.getLatestDialog();
		// The reading dialog closes on its own and nothing replaces it, and the earlier info
		// dialog stays closed.
		ServiceHost.waitFor(() -> !reading.isShowing());
		assertFalse(info.isShowing());
		assertSame(reading, ShadowDialog.getLatestDialog());
	}
}
