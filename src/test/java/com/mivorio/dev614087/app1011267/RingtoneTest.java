/*
 * Drives the Audio571519 screen's context menu and checks how picking Ringtone, Notification sound
 * or Alarm sound ends. With permissions granted, the bundled track is copied into a fake media
 * provider and becomes the default for that type. A missing permission, unmounted storage, a live
 * stream or an unreadable track each stop short of that. The nested provider plays the media
 * store's part by keeping inserted rows in a list and their bytes in cache files named by row id.
 * Each test starts with the write-settings app op at its default mode, and grant() raises it
 * together with the storage permission.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Ringtone / Notification sound / Alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/** MediaStore's part: rows with their values and files; a row's type is its MIME type. */
	public static class Media extends ContentProvider {
		/**
		 * Rows in insertion order; a row's id is its list position plus one, so the first insert
		 * gets id 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		/**
		 * The returned uri is the caller's uri with the new row count appended, so the second
		 * insert's uri ends in /2.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		/**
		 * A uri's type is the MIME_TYPE stored in its row; an id with no row makes the list lookup
		 * throw.
		 */
		@Override public String getType(Uri uri) { return row(uri).getAsString(MediaColumns.MIME_TYPE); }
		/**
		 * Queries, updates and deletes return a null cursor or zero rows.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// The mode string is parsed the usual way, so a "w" open creates or truncates the
			// row's file, and later reads see what was written.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}
		/**
		 * Maps an id back to a list index: id 1 is rows.get(0).
		 */
		ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
		/**
		 * Each row's bytes sit in the app cache directory under "media" plus the id, e.g. media1
		 * for the first row.
		 */
		File file(Uri uri) { return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri)); }
	}

	final Application app = RuntimeEnvironment.getApplication();
	// RingtoneManager asks the type of the user-qualified uri (0@media); Robolectric's resolver doesn't strip the user as Android's does.
	final Media media = Robolectric.buildContentProvider(Media.class).create("media;0@media").get();
	/**
	 * Holds the WRITE_SETTINGS mode that allowWriteSettings sets for this app's uid and package.
	 */
	final ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));

	/**
	 * Every test begins at MODE_DEFAULT, so nothing is granted until grant() runs.
	 */
	@Before public void freshInstall() { allowWriteSettings(AppOpsManager.MODE_DEFAULT); }

	void allowWriteSettings(int mode) { ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode); }

	/**
	 * Sets WRITE_SETTINGS to allowed and grants external storage writing; tests call it before
	 * they expect any copy.
	 */
	void grant() {
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void eachTypeLeavesTheBundledTrackAsDefault() throws Exception {
		grant();
		// Storage must be mounted for the copy to go ahead; the three arrays pair menu entry i
		// with ringtone type i and the directory its row must name.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio571519 a = TrackInfoTest.open();
		byte[] tone = app.getAssets().open("Audio571519/tone_a.wav").readAllBytes();
		int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < 3; i++) {
			TrackInfoTest.choose(a, 0, entries[i]);
			int type = types[i];
			// The default is set only after work that runs on loopers, so this keeps idling them
			// until a uri appears instead of reading once right after choose.
			ServiceHost.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			assertEquals("Tone A", media.row(uri).getAsString(MediaColumns.TITLE));
			assertEquals(dirs[i], media.row(uri).getAsString(MediaColumns.RELATIVE_PATH));
			// Byte equality with the asset shows the whole track was written to the row's file,
			// not only its metadata.
			assertArrayEquals(tone, Files.readAllBytes(media.file(uri).toPath()));
		}
	}

	@Test
	public void permissionsStorageLiveStreamAndFailedCopy() {
		Audio571519 a = TrackInfoTest.open();
		// Order matters: with nothing granted, the first pick only shows the write-settings
		// request dialog; after grant() storage is still unmounted, giving the storage toast.
		TrackInfoTest.choose(a, 0, R.string.audio_context_menu_ringtone);
		TextView ask = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(a.getString(R.string.write_settings_permission_request), ask.getText().toString());
		grant();
		TrackInfoTest.choose(a, 0, R.string.audio_context_menu_notification_sound);
		assertEquals("Unable to set the notification sound: no external storage available", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 2 is the stream row and is refused before any copy starts.
		TrackInfoTest.choose(a, 2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// The service reports a track it can't copy, and sets nothing.
		List<String> results = new ArrayList<>();
		// Both outcome actions go to one receiver through the local broadcast manager, so the test
		// sees which one arrived and how many.
		IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1011267.SetRingtoneService.ERROR");
		filter.addAction("com.mivorio.dev614087.app1011267.SetRingtoneService.RINGTONE_SET");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { results.add(intent.getAction()); }
		}, filter);
		// An asset name that doesn't open makes the copy fail; exactly one ERROR must arrive and
		// the alarm default must stay unset.
		TrackInfoTest.item(a, 0).uri = "missing.wav";
		TrackInfoTest.choose(a, 0, R.string.audio_context_menu_alarm_sound);
		ServiceHost.waitFor(() -> !results.isEmpty());
		assertEquals(Arrays.asList("com.mivorio.dev614087.app1011267.SetRingtoneService.ERROR"), results);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
