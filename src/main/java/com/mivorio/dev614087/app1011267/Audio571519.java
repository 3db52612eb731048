/*
 * Drives a playlist screen that builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and hands playback to a bound AudioService. Downloads go through
 * AudioCacheService, either by direct calls when cacheService is set or by start-service intents
 * otherwise. Clicks, context menu items and options menu items lead into playTrack, service
 * intents or cache calls. Results come back as local broadcasts (AudioServiceReceiver,
 * PlaylistManagerReceiver) that update the seek bar, buttons, title and list. Shuffle and repeat
 * modes persist in SharedPreferences and are pushed to both the activity's and the service's
 * playlist. Binding and receiver registration happen in onStart and are undone in onStop.
 */
package com.mivorio.dev614087.app1011267;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio571519 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    private static boolean sEnabled = true;
    /**
     * Shared checker that isParentReachable uses to test whether the current theme is the
     * "material" one.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    // Menu Items
    private static final int MENU_ITEM_RINGTONE = 1;
    /**
     * These values, together with MENU_ITEM_RINGTONE, serve as context menu group ids and also as
     * permission request codes in requestStoragePermission and onRequestPermissionsResult. They
     * must stay distinct from each other, and from any request code the superclass handles.
     */
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD = 11;
    private static final int MENU_ITEM_CONTINUE_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAY_OVERRIDE_MOBILE = 15;
    private static final int MENU_ITEM_CONTINUE_PLAY = 16;
    private static final int MENU_ITEM_PAUSE_PLAY = 17;
    private static final int MENU_ITEM_STOP_PLAY = 18;
    private static final int MENU_ITEM_REMOVE_FILE = 19;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once, and
     * onPrepareDialog runs every time one is shown.
     */
    static final int DIALOG_READING_INFO = 3;

    // Preferences & Bundle
    private static final String PREF_FILE = "com.mivorio.dev614087.app1011267.AudioActivity";
    /**
     * KEY_LIST_INDEX, KEY_PLAYER_STATE and KEY_CURRENT_TRACK are written by saveScroll into
     * getPreferences, the activity's own file, not into PREF_FILE.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * These two keys hold enum constant names in PREF_FILE. The loaders pass the stored text to
     * valueOf, so only a name produced by name() may be written here.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The keys from here on name instance-state bundle entries written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Intent Extras
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * EXTRA_AUTOPLAY_TRACK carries a playlist index to start once the service is connected; a
     * missing extra reads as -1, meaning no autoplay.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // other stuff
    int defaultColor = -1;
    /**
     * Holds the menu group and playlist position across the asynchronous settings and storage
     * permission flows. -1 in both means nothing is pending; every outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Set from Playlist.isExpandable: when true, the track list is loaded or expanded by
     * Audio571519_PlaylistManager instead of being built in onCreate. onRestart and onStop act
     * only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the bundle
     * so a rotation keeps the item.
     */
    private boolean needRefreshAction;

    /**
     * autoPlayPending requests playing index 0 and is cleared once consumed. retainingConfig is
     * set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private int lastRotation = -1;
    /**
     * Consumed by onServiceConnected or refreshList, whichever first finds both a playlist and a
     * service, then reset to -1 so the track starts only once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The track-info fields hold the content of the info dialog: showTrackInfo fills them,
     * updateTrackInfoView copies them into views, and they survive recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Holds the stream URL whose last metadata lookup gave null data, so the next lookup for the
     * same URL skips the network and shows empty info. It is volatile because the task callback
     * may write it off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * pendingItem names the item whose info is being read and pendingTask the task reading it. A
     * non-null pendingItem is saved in the bundle so the lookup can resume after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Replaced by the service's own instance when the two match, so that both sides share one
     * current index and playback state.
     */
    private Playlist playlist;
    /**
     * Set on connection and nulled in onDestroy; methods null-check it because clicks and
     * broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * bindRequested prevents onStart from binding a second time while an earlier bind is still in
     * flight; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheApi pendingCache;
    private Toast toast = null;

    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it once the menu item is found.
     */
    private boolean progressPending;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Starting tints for the control icons, used until applyThemeColors replaces them from the
     * toolbar theme or swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Toolbar swatch background applied to the music controls strip in onToolbarSwatchReady.
     */
    private int swatchColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    /**
     * Mirrors the text last put in the title view, even when the view is missing. It is compared
     * against the no_track string to tell a real title from the placeholder, and is saved in the
     * bundle.
     */
    private String statusText;

    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * On each tick, the time label takes the current timeVisible value, then the flag flips, so
     * successive ticks alternate between visible and invisible. The tick does nothing while
     * currentTimeView is still null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position once per call and reschedules itself after 1000 ms only while the
     * service reports playing, so pausing or stopping ends the loop by itself. A position of -1
     * shows the label as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * On connection, the activity reconciles its playlist with the service's, starts any pending
     * autoplay, and refreshes the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands over a reference whose get() may return null, which is why
            // audioService is null-checked before each use below.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // When the service is paused on this playlist, the blink timer is stopped so the time
            // label no longer toggles.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // set playlist on service only if needed
            if (playlist != null && audioService != null) {
                // Three cases: if the service has no tracks, it takes ours. If the playlists
                // match, we take the service's instance and give it to the adapter. If the service
                // holds another playlist, that playlist is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist - can just assign it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // same playlist - use the service's instance
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific autoplay index wins over the generic first-track flag. Both are
                // cleared afterwards so a later reconnection does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    // autoplay specific track
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // autoplay first track
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes once it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The current cache file is set first, then the per-activity file is passed to
            // mergeAndDeleteFile; this order is kept on every connection.
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio571519_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Any download queued through this binding is dropped with the connection.
            pendingCache = null;
        }
    };

    /**
     * Builds "Title (Artist, Album, Year)", leaving out missing parts, and appends the uri for
     * streams. Without a title, the uri alone is used. The result is always wrapped in the
     * listening_to string. Example: title "Song", no artist, album "LP", year "1999" gives "Song
     * (LP, 1999)".
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            // include 'Title (Artist, Album, Year)' if information available
            if (item.title != null && item.title.length() > 0) {
                info = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The separators depend on which of the three parts come first: artist leads when
                // present, then album, then year, so no comma ever comes before the first part.
                if (hasArtist || hasAlbum || hasYear) {
                    info += " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum)
                            info += ", " + album;
                        if (hasYear)
                            info += ", " + year;
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear)
                            info += ", " + year;
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }

                // The uri is appended only in this titled branch; an untitled stream already shows
                // its uri through the else branch.
                if (item.isStream()) {
                    if (info.length() > 0)
                        info += " ";
                    info += item.uri;
                }
                // otherwise just the uri
            } else if (item.uri != null && item.uri.length() > 0) {
                info = item.uri;
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Entry point for writing a ringtone, notification or alarm sound. If storage permission is
     * held, setRingtone runs at once. Otherwise the system request is made, preceded by an
     * explanation dialog if the user refused before. The result returns in
     * onRequestPermissionsResult, keyed by the menu constant used as request code.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // if user denied permission before, show explanation so user can make informed choice
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both buttons share one listener and are told apart by which; only the positive
                // button goes on to the system request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK: ask for the permission
                                        ActivityCompat.requestPermissions(Audio571519.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // first time requesting permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the stored action runs directly; request codes other
            // than the three sound types do nothing here.
            switch (requestCode) {
                case MENU_ITEM_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ITEM_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ITEM_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMilliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.action.LOAD",
                null, this, Audio571519_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1011267.PlaylistManager.extra.FILENAME", "Audio571519_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1011267.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onPlaylistItemClick(int position) {
        // A negative position, such as the adapter's "no position", is ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPlaylistContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_ITEM_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(MENU_ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_ITEM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_ITEM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index; -1 marks items this activity did not add, which
        // go to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case MENU_ITEM_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first, then storage permission. Both routes
                    // end in setRingtone with the same type and position.
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_ITEM_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_RINGTONE, position);
                    }
                }
                break;

            case MENU_ITEM_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_ITEM_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_ITEM_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_ITEM_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_ALARM, position);
                    }
                }
                break;

            // Sends plain text through the system share chooser. If the playlist or the item is
            // missing, a toast explains why instead.
            case MENU_ITEM_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String info = describeItem(audioItem);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AccentColors.resolve(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_ITEM_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_READING_INFO);
                    }
                }
                break;

            // Builds a pending PLAY intent for AudioService, with the track index, playlist id,
            // manager prefix, an optional title and a nested pending LOAD intent. It is handed to
            // the download as its autoplay intent. Each PendingIntent gets its own code from
            // RequestCodes.next().
            case MENU_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Downloads apply only to remote items whose type is not isShoutcast.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isShoutcast()) {
                        int requestCode = RequestCodes.next();
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev614087.app1011267.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app1011267.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev614087.app1011267.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.mivorio.dev614087.app1011267.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev614087.app1011267.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio571519_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app1011267.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio571519_PlaylistManager.buildLoadIntent(this, "Audio571519_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app1011267.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a pending intent, no download starts; the menu event still
                        // counts as handled.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A set cacheService is called directly; otherwise the same uri and
                        // autoplay intent go by a DOWNLOAD start-service intent.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev614087.app1011267.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Resumes a download with autoplay off, through the same direct-call or intent
            // fallback as the download action.
            case MENU_ITEM_CONTINUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isShoutcast()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev614087.app1011267.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case MENU_ITEM_CANCEL_DOWNLOAD:
                // Cancelling needs the cacheService reference; without it the selection is
                // consumed with no effect.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play entries start the track the same way through playTrack.
            case MENU_ITEM_PLAY:
            case MENU_ITEM_PLAY_OVERRIDE_MOBILE:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_ITEM_CONTINUE_PLAY:
                // Resume and pause reach the service only when the row is the current item of the
                // playlist the service is holding; otherwise the selection does nothing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_ITEM_PAUSE_PLAY:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_ITEM_STOP_PLAY:
                // For the row the service is playing, this seeks to 0 and resets its stored
                // progress. For any other row, only the cached progress is reset, and only when
                // cacheService is set. The list is redrawn when either path ran.
                boolean didStop = false;
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(position);
                    if (playingThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seek(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        didStop = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        didStop = true;
                    }

                    if (didStop) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy of the item's uri, by direct call or by a DELETE
            // start-service intent.
            case MENU_ITEM_REMOVE_FILE:
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev614087.app1011267.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;

            // Every group handled above returns true, even when its guards skipped the action.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571519_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the "material" theme, as reported by
        // themeChecker.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getTypeName(int kind) {
        int typeResId;
        switch (kind) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + kind);
        }
        return getString(typeResId);
    }

    /**
     * Checks run in order, and each failure shows a toast and returns: external storage mounted,
     * playlist present, valid index with an item, item not isShoutcast, and telephony present for
     * the ringtone type. On success, the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isShoutcast()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev614087.app1011267.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev614087.app1011267.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev614087.app1011267.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            swatchColor = background;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(text);
    }

    private static boolean isStorageMounted() {
        // True only when the external storage state equals MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String fileName) {
        // False when there is no cache service or the name is null or empty, so the cache service
        // is asked for a path only for a usable name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles cache records with the playlist and the player state. The
     * activity field must be set before execute, since doInBackground reads it off the main
     * thread. It returns a Boolean that tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio571519 activity;

        @Override
        protected final Object doInBackground(Object... argv) {
            boolean changed = false;
            // Without a playlist or a cache service, the pass changes nothing and returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isMobile();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty().
                    // isCurrent is only acted on together with playingThis below.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel(true) ends the
                    // pass between items.
                    for (int pos = 0; pos < size && !isCancelled(); pos++) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(current);

                        // check if item exists, then update use and download status
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A flagged record stays flagged only on Wi-Fi with its file on disk;
                            // otherwise the flag is cleared.
                            if (cacheItem.flagged) {
                                // flagged item is no longer flagged once deleted externally
                                boolean canUse = wifi && activity.cachedFileExists(cacheItem.fileName);
                                if (!canUse) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded but unflagged record becomes flagged when usable,
                                // or drops to NONE when not; either outcome counts as a change.
                                boolean wasDownloaded = cacheItem.status == CacheItem.CacheStatus.DOWNLOADED;
                                if (wasDownloaded) {
                                    boolean canUse = wifi && activity.cachedFileExists(cacheItem.fileName);
                                    if (!canUse) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    changed = true;
                                }
                            }

                            // Status is read from the CacheItem fetched before the updates above.
                            // QUEUED on mobile restarts the download for remote, non-isShoutcast
                            // items. PLAYING or STREAMING on anything but the service's current
                            // item becomes STOPPED.
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (mobile && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isShoutcast()) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!playingThis || !isCurrent) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // update current audio item status
                        if (playingThis && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the flag and download reconciliation runs. Records
                    // that need no update continue early, so changed is set only when a flag is
                    // cleared or a status or flag is written.
                    int size = activity.playlist.size();
                    for (int pos = 0; pos < size && !isCancelled(); pos++) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        if (!activity.cacheService.containsItem(uri))
                            continue;

                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.flagged) {
                            // flagged item is no longer flagged once deleted externally
                            boolean canUse = wifi && activity.cachedFileExists(cacheItem.fileName);
                            if (!canUse) {
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                continue;
                            }
                        } else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }

                            boolean canUse = wifi && activity.cachedFileExists(cacheItem.fileName);
                            if (!canUse) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                            } else {
                                activity.cacheService.setItemFlag(uri, true);
                            }
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is always a Boolean. The list is redrawn only when the pass
            // was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gives the service a new playlist while keeping its place. If the service holds a playlist
     * that differs from ours and does not match the new one, the service is left alone. Otherwise
     * the current index is kept when it still points at the service's item, or found again in the
     * new playlist, first by item and then by uri. Example: service playing uri X, found at index
     * 5 of the new list, sets index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // service playlist matches, its current index may differ
                int index = servicePlaylist.getCurrentIndex();
                // The saved index is distrusted when it is -1 or names a different item than the
                // service reports as current.
                if (index == -1 ||	// no current index
                        !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    // current index does not point to current item
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // attempt to locate current item in current playlist
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            // not found by item - find uri instead
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1, from a failed search or a missing current item, leaves the new
                // playlist's own current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist copies the service's playback state so the list rows show the right
            // state.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String serviceAction = intent.getAction();

            // autoPlay stays true only when a service exists and its playlist is null or matches
            // ours, so the later direct setPlaylist runs only when audioService is non-null.
            boolean autoPlay = true;
            if ("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(serviceAction)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    autoPlay = false;
                }
                // The modes are read before the playlist is replaced, so the loaded playlist takes
                // the user's saved modes instead of the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio571519_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back through the manager right away; the
                    // expanded case below relies on SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (autoPlay) {
                        // replace service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }

            } else if ("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(serviceAction)) {
                // expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(serviceAction)) {
                // Same steps as the loaded case, without saving, and the refresh spinner is hidden
                // whether or not a playlist came back.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio571519_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        // replace service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(serviceAction)) {
                // intentionally blank
            } else if ("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.broadcast.ERROR".equals(serviceAction)) {
                // The status extra must name a PlaylistStatus constant, since Enum.valueOf throws
                // for any other text. Only ERROR_EXPANDING has an effect: it stops the refresh
                // spinner.
                String statusValue = intent.getStringExtra("com.mivorio.dev614087.app1011267.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // The activity's playlist is pushed into the service before the play intent, so the
        // service plays the list shown here. The index falls back to 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev614087.app1011267.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev614087.app1011267.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, it moves the track. Otherwise only the local
            // current index moves and the list is redrawn; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
            // then back to OFF. Each change shows a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when getPrefs returns null, because a missing key defaults
     * to OFF. The playlist and service fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: saved preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An absent key yields OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw.
            String value = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    private void restoreScroll() {
        // Reads the position from the activity's own preferences file, as written by saveScroll,
        // and scrolls there; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager == null)
            return;

        // Stores the first fully visible row, with 0 when none is fully visible, plus the
        // playlist's state name and current index. commit writes synchronously, so the values are
        // on disk before onPause returns.
        int firstCompletePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletePosition == RecyclerView.NO_POSITION) {
            firstCompletePosition = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, firstCompletePosition);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist that matches ours; most playback paths check this
        // before acting on the service.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check current shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int itemResId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemResId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check if repeating single/all
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int itemResId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemResId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void showRefreshAction() {
        // Before the menu exists, the request is only remembered in progressPending;
        // onCreateOptionsMenu calls back in once refreshItem is set.
        if (refreshItem == null) {
            progressPending = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
    }

    private void hideRefreshAction() {
        // The pending flag is cleared even without a menu item, so a cancelled request is not
        // replayed later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause, and the retain flag is
        // cleared for the next configuration change.
        saveScroll();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio571519_activity_title);
        // The stub is inflated with the controls layout. With NO_ID as inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no default accent resolved yet; it is resolved once per instance.
        if (defaultColor == -1) {
            defaultColor = AccentColors.getDefault(this);
        }

        // track info pending or shown: load playlist without age limit
        boolean restoreGettingTrackInfo = false;

        // A restored pendingItem means a track-info lookup was interrupted; its presence also
        // drops the playlist age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoreGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // if auto-playing specific track
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // onCreate clears the first-track flag, so only the explicit index extra can start
        // playback from here.
        autoPlayPending = false;

        // If the manager is already loading, the playlist will arrive by broadcast; otherwise it
        // is built here or requested here.
        if (!Audio571519_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571519_track_types, R.array.Audio571519_track_files);
            if (!playlistExpandable) {
                // playlist is static - load default music files
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is given in expandPlaylist, so a static and an expanded list carry
                // the same playlist id.
                builder.id = "Audio571519/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio571519_track_files,
                        R.array.Audio571519_track_titles, R.array.Audio571519_track_descriptions,
                        R.array.Audio571519_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            } else {
                needRefreshAction = true;
                // The max age is 0 while track info is pending or shown, and one day otherwise.
                loadPlaylist(restoreGettingTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
        } else {
            // service is still loading, playlist will be received by broadcast receiver
            if (savedInstanceState == null) {
                // Without a bundle, the flags are worked out afresh; with one, they were already
                // restored above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio571519_track_types, R.array.Audio571519_track_files);
                needRefreshAction = playlistExpandable;
            }

            // update refresh action if needed
            if (Audio571519_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow volume keys to control audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // The display rotation at creation is recorded in lastRotation.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // apply theme colors until the toolbar swatch is ready
        applyThemeColors(-1);
    }

    /**
     * Copies the track-info fields into the dialog, but only while it is showing and its view
     * exists. Each optional section, with heading, divider and text, is shown only for a non-empty
     * value and set to GONE otherwise. The title falls back to the no-title string.
     */
    void updateTrackInfoView() {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // should only occur on streams
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has handled the
                                // new text; the saved offset restores where the reader was before
                                // recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /** Empties the track info fields before a new result fills them. */
    void clearTrackInfoFields() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
    }

    /** Ends the lookup: no pending task or item, and the next dialog starts scrolled to the top. */
    void resetTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoView();
            break;

            case DIALOG_READING_INFO: {
                final AudioItem readingItem = pendingItem;
                if (readingItem != null) {
                    if (readingItem.type.isShoutcast()) {
                        final String streamUrl = readingItem.uri;
                        // A URL that failed last time skips the request and shows the item's own
                        // data through the empty TrackData instance.
                        if (differsFromLastHtml(streamUrl)) {
                            // request metadata
                            pendingItem = readingItem;
                            TrackInfoTaskCallback metadataCallback = new TrackInfoTaskCallback() {
                                @Override
                                public void onTrackInfoReady(TrackData data) {
                                    if (data == null) {
                                        // Null data records this URL as failed, so the next
                                        // request for it skips the network.
                                        lastBadHtml = streamUrl;
                                    }
                                    showTrackInfo(readingItem, data);
                                }
                            };

                            MetadataTask metadataTask = new MetadataTask(metadataCallback);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{streamUrl});
                        } else {
                            showTrackInfo(readingItem, TrackData.emptyTrackInfo());
                        }
                        break;
                    }

                    pendingItem = readingItem;
                    TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                        @Override
                        public void onTrackInfoReady(TrackData data) {
                            showTrackInfo(readingItem, data);
                        }
                    };
                    if (readingItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        pendingTask = assetTask;
                        try {
                            String assetPath = readingItem.uri;
                            String folder = playlist.folder;
                            // Asset paths are made relative to the playlist folder when one is
                            // set, for example "music" and "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_READING_INFO);
                                        removeDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{readingItem.uri});
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_READING_INFO);
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    private boolean differsFromLastHtml(final String url) {
        // A null URL returns false, so a null stream uri goes straight to empty info.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String info = "";
                // The service's title is preferred unless it is empty or the no_track placeholder,
                // and a stream's uri is appended. Without a service track, the playlist's current
                // item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (info.length() > 0)
                            info += " ";
                        info += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    info = describeItem(audioItem);
                }

                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AccentColors.resolve(this, defaultColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The scroll is saved before the list is rebuilt, so refreshList can restore the
                // same position afterwards.
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Seeds the manager with an empty playlist carrying the fixed id and the current modes, then
     * passes the resource array ids so the service can fill it. SAVE_AFTER_EXPANDING has the
     * service store the result. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio571519_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio571519/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio571519_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app1011267.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571519_track_files);
        intent.putExtra("com.mivorio.dev614087.app1011267.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571519_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1011267.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571519_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1011267.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571519_track_types);
        intent.putExtra("com.mivorio.dev614087.app1011267.PlaylistManager.extra.FILENAME", "Audio571519_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1011267.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String serviceAction = intent.getAction();

            // get out if a different playlist is playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app1011267.broadcast.STATE_CHANGED".equals(serviceAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.STATE");
                // The STATE extra must be present and name a PlaybackState constant, otherwise
                // Enum.valueOf throws.
                AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, stateName);
                switch (state) {
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showTimeOverlay();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTimeOverlay();
                        // On stop, a real title is blanked while the no_track placeholder is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTimeOverlay();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                }

                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1011267.broadcast.POSITION_CHANGED".equals(serviceAction)) {
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.mivorio.dev614087.app1011267.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTime(TimeFormat.format(newPos));
                }
            } else if ("com.mivorio.dev614087.app1011267.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(serviceAction)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While stopped, a non-placeholder title is
                // blanked, matching the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev614087.app1011267.broadcast.TRACK_CHANGED".equals(serviceAction)) {
                // intentionally blank
            } else if ("com.mivorio.dev614087.app1011267.broadcast.ERROR".equals(serviceAction)) {
                String msg = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void updatePlayPauseButtons(boolean displayPause) {
        // The pause button shows only when pause is asked for and the service holds this playlist,
        // and exactly one of the two buttons is visible.
        boolean hidePlay = displayPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The static current playlist is set before the service starts, so the SAVE action writes
        // this list to the JSON file.
        Intent intent = new Intent("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.action.SAVE",
                null, this, Audio571519_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1011267.PlaylistManager.extra.FILENAME", "Audio571519_playlist.json");
        Audio571519_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showTimeOverlay() {
        // Starts blinking and makes the label visible at once; it does nothing before
        // currentTimeView has been looked up.
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }

        blinkTimer.start();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void setTotalTime(String time) {
        // The view is found on first use and cached after that.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the bundle and the placeholder
        // checks still see the latest title.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String serviceAction = intent.getAction();
            if ("com.mivorio.dev614087.app1011267.SetRingtoneService.RINGTONE_SET".equals(serviceAction)) {
            } else if ("com.mivorio.dev614087.app1011267.SetRingtoneService.ERROR".equals(serviceAction)) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to LocalService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; serviceConnection
            // completes the setup.
            Intent bindIntent = new Intent("com.mivorio.dev614087.app1011267.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev614087.app1011267.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register to receive message
            IntentFilter mediaFilter = new IntentFilter("com.mivorio.dev614087.app1011267.broadcast.STATE_CHANGED");
            mediaFilter.addAction("com.mivorio.dev614087.app1011267.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaFilter.addAction("com.mivorio.dev614087.app1011267.broadcast.POSITION_CHANGED");
            mediaFilter.addAction("com.mivorio.dev614087.app1011267.broadcast.TRACK_CHANGED");
            mediaFilter.addAction("com.mivorio.dev614087.app1011267.broadcast.ERROR");
            mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, mediaFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register to receive messages
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev614087.app1011267.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev614087.app1011267.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register to receive messages
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev614087.app1011267.Audio571519.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean isPhoneAvailable() {
        // False only when telephony reports PHONE_TYPE_NONE; if the telephony service is missing,
        // a phone is assumed present.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Below API 23 no system write-settings grant exists, so the answer is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // OK opens the system write-settings screen for this package with request code 50.
        // onActivityResult picks it up and continues with the storage permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1011267"));
                                startActivityForResult(intent, 50);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio571519_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog's scroll offset is read from the live view here, since trackInfoScrollY is
        // otherwise only reset.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's state; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
            // make sure share item is shown on action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // share not shown on action bar - remove
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onStop() {
        super.onStop();

        // ensure playlist saved
        if (playlistExpandable && !Audio571519_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister receivers
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister receivers
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister receivers
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These references are dropped so the lazy lookups find fresh views after restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_READING_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next show builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_READING_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call. It is enabled only while the service
        // holds this playlist. The bar's max follows the track duration, the title is filled in if
        // missing, the time labels are set, and the 1000 ms updater starts when playing. Otherwise
        // everything resets to placeholders and the list is redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service title is used when the view has not been looked up yet, no status
                // exists, or the placeholder is showing.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }
                int pos = audioService.getPosition();
                String timeText;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormat.format(pos);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                duration = audioService.getDuration();
                timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
                setTotalTime(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Update progress bar when user seeks to a different position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seek(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeOverlay();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter on first call and swaps its playlist afterwards, then restores the
     * scroll. A pending autoplay runs only when the service is active, or paused on a different
     * playlist; the request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571519));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean servicePlaylistIsSame = playlist.matches(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !servicePlaylistIsSame)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean servicePlaylistIsSame = playlist.matches(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !servicePlaylistIsSame)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The local current index is set first so the list highlights the row even without a service.
     * Playback needs both an adapter item and a service. titleView is nulled so the next title
     * update looks the view up again. Without a binding, the play intent is reused to bind; with
     * one, the seek bar is refreshed.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.TRACK_INDEX", position);
        startService(intent);

        titleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Both the local and the service playlist take the mode. The service list is reshuffled only
     * when its order differs from the local shuffled order, so the two stay aligned. The mode is
     * saved in PREF_FILE, and a toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && servicePlaylist.isSameOrder(playlist)) {
                    // matches saved playlist
                } else {
                    // service playlist was not shuffled or shuffled differently
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it primary; the other modes reset the
        // drawable and tint it secondary.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The service, the playlist and PREF_FILE all take the new mode, so getRepeatMode returns
        // it however it is looked up.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the single-repeat drawable; ALL_TRACKS and OFF share the plain one, told
        // apart by primary versus secondary tint.
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and is told which one through its which argument.
        // Back-button dismissal goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so each new message replaces the previous
            // text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_ITEM_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ITEM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code used by requestWriteSettingsPermission. If writing is now allowed and
            // an action is pending, the flow moves on to the storage permission.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    // writing settings still denied
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyThemeColors(int newColor) {
        // -1 asks for the toolbar theme's primary colour, and the old primaryColor stays when the
        // attribute does not resolve. The secondary colour is derived from the theme, falling back
        // to primary. The controls are then tinted with both.
        if (newColor == -1) {
            int resolvedThemeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resolvedThemeStyle != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resolvedThemeStyle));
                primaryColor = newColor;
            }
        } else {
            primaryColor = newColor;
        }

        secondaryColor = primaryColor;
        int resolvedThemeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resolvedThemeStyle != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, resolvedThemeStyle), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * May be called from a task callback. The pending state is cleared at once, and the dialog
     * work is posted to the main thread. isShoutcast items with real data get a title joined with
     * the description by blank lines, plus listener figures. The description always comes from the
     * item.
     */
    void showTrackInfo(final AudioItem item, final TrackData data) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_READING_INFO);
                    // Shoutcast figures only for a Shoutcast item; the emptyTrackInfo instance is
                    // recognised by identity and shows the item's own data only.
                    if (data != null && data != TrackData.emptyTrackInfo() && item.type.isShoutcast()) {
                        String separator = System.getProperty("line.separator");
                        if (data.getDescription().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + data.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                        getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, data.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, data.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = data != null ? data.artist : "";
                    trackInfoAlbum = data != null ? data.album : "";
                    trackInfoYear = data != null ? data.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

}
