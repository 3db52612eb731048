/*
 * Keeps a playlist's tracks as AudioItems, with a current index and a permutation, order, that
 * gives the play sequence in SHUFFLE mode; advance and previous walk that sequence under the
 * repeat mode. PlaylistBuilder makes a playlist from resource arrays on the calling thread,
 * PlaylistExpander does the same with cancellation checked between tracks, and PlaylistLoader
 * moves playlists to and from a JSON file. The source arrays are stored on the playlist and
 * written out with it. A loader must call open before readPlaylist, because readPlaylist parses
 * the JSON object that open stored.
 */
package com.mivorio.dev614087.app1011267;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffled play order and the repeat and
 * shuffle modes. The id names the asset folder before its last '/' ("Audio571519/playlist_1"
 * keeps its assets under "Audio571519").
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL is a skip by the user; COMPLETED is the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * May be null; then folder is "" and matches never returns true.
     */
    public final String id;
    public final String folder;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String genre;
    public String imageUrl;
    public String link;
    public String ownerClass;
    /**
     * The raw arrays the tracks were built from; navigation never reads them, but save writes them
     * out.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction; order always has the same length as this list.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1, in identity order until shuffle runs; it is read only in SHUFFLE
     * mode.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex does no range check, so any int can end up here.
     */
    private int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // "Audio/set/list_1" gives "Audio/set"; "/list" gives "" because its only slash is at
        // position 0; an id with no slash also gives "".
        folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Keeps the arrays the tracks were made from. */
    private Playlist withSources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        return this;
    }

    /**
     * True when any entry of the arrays is not a bundled asset, so the list needs the playlist
     * manager to build it.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        int count = resources.getStringArray(filesRes).length;
        // Counts by the files array, so a types array that is shorter is padded by at() rather
        // than overrunning.
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.parse(at(types, i)) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int i) {
        // Returns "" for a null array or an index past its end, so arrays of unequal length never
        // throw.
        return values != null && i < values.length ? values[i] : "";
    }

    /**
     * Returns null once the expander, if given, is cancelled.
     */
    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types,
                                          PlaylistExpander expander) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        // A null files array yields an empty track list, not null.
        for (int i = 0; files != null && i < files.length; i++) {
            // Checked before each track, so a cancel from another thread takes effect at the next
            // track.
            if (expander != null && expander.isCancelled()) {
                return null;
            }
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i))));
        }
        return items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // Returns the first track whose uri matches, or -1 when none does.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentItem(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Same playlist id. */
    public boolean matches(Playlist other) {
        // Two playlists that both have a null id never match.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same id and the same tracks in the same list order. */
    public boolean isEqualTo(Playlist other) {
        if (this == other) {
            return true;
        }
        // A size mismatch ends the comparison early, before any item is compared.
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameOrder(Playlist other) {
        // Compares the permutations element by element, whatever the shuffle mode; two unshuffled
        // lists of the same size always compare equal.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order. The current track, if any, comes first so that the others all play
     * after it.
     */
    public void shuffle() {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // Example with 4 tracks and current index 2: the list {0,1,3} is shuffled, say to
            // {3,0,1}, and 2 is put in front, giving order {2,3,0,1}.
            if (i != currentIndex) {
                list.add(i);
            }
        }
        Collections.shuffle(list);
        // With no valid current track (for example -1), every index is already in the list and
        // nothing is put in front, so the list length still equals order.length.
        if (isValidIndex(currentIndex)) {
            list.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    /** Position of the current track in the play order of the shuffle mode; -1 when none. */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // In SEQUENTIAL mode the position is the index itself, so -1 stays -1.
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. At the end it wraps only with ALL_TRACKS; a
     * COMPLETED track stays current with ONE_TRACK. Returns false when there is nothing to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A finished track under ONE_TRACK stays current and reports true; a MANUAL skip falls
        // through and moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Trace in SHUFFLE with order {2,3,0,1} and current track 0: position 2, next 3, new
        // current order[3] = 1. From -1 the next position is 0, the first track in play order.
        int next = position() + 1;
        if (next >= items.size()) {
            // At the end, OFF and ONE_TRACK return false and leave the current index where it was.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last only with ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From -1, prev is -2; with ALL_TRACKS that wraps to the last position, otherwise previous
        // returns false.
        int prev = position() - 1;
        if (prev < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            prev = items.size() - 1;
        }
        currentIndex = indexAt(prev);
        return true;
    }

    /**
     * Builds a playlist on the calling thread, from resource arrays or with no tracks at all.
     */
    public static class PlaylistBuilder {
        public String id;
        public String ownerClass;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistBuilder(Context context) {
        }

        /**
         * The four arrays are taken as they are; differences in length are absorbed by at() when
         * the tracks are built.
         */
        public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            trackTypes = resources.getStringArray(typesRes);
            return this;
        }

        public Playlist build() {
            // Passes no expander, so the tracks cannot be cancelled, and the title stays null.
            Playlist playlist = new Playlist(id, null, tracks(files, titles, descriptions, trackTypes, null));
            playlist.ownerClass = ownerClass;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist.withSources(files, titles, descriptions, trackTypes);
        }
    }

    /**
     * Builds the full playlist from its sources on the playlist manager's worker thread. cancel()
     * may come from another thread; expand() then returns null.
     */
    public static class PlaylistExpander {
        public final String id;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String genre;
        public String imageUrl;
        public String link;
        public String ownerClass;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /**
         * volatile because cancel and the status queries may run on another thread than expand.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander setSources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public Playlist expand() {
            started = true;
            // Cancelled is checked again after building, so a cancel that arrives after the last
            // track was added still makes the result null; finished is set in either case.
            List<AudioItem> items = cancelled ? null : tracks(files, titles, descriptions, trackTypes, this);
            finished = true;
            if (items == null || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.ownerClass = ownerClass;
            return playlist.withSources(files, titles, descriptions, trackTypes);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending means expand has not begun and no cancel has come.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }

    /**
     * Reads (open, then readPlaylist) or writes (save) a playlist as JSON in the app's files
     * directory, on the calling thread. Setting state to CANCELLED from another thread stops a
     * read.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that CANCELLED, set from another thread, is seen by the read loops.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time the file was last written, in milliseconds since the epoch; set by open. */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void finish(LoaderState end) {
            // Only RUNNING is replaced, so a CANCELLED set during the work is kept instead of
            // being overwritten by DONE or FAILED.
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }

        /**
         * Reads and parses the file. A missing file throws FileNotFoundException, an unreadable
         * one IOException.
         */
        public void open(Context context, String file) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            LoaderState end = LoaderState.FAILED;
            try {
                // File.lastModified gives 0 for a missing file; openFileInput then throws
                // FileNotFoundException, leaving the state FAILED.
                lastModified = context.getFileStreamPath(file).lastModified();
                InputStream in = context.openFileInput(file);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // A cancel stops the read, and the bytes gathered so far are still handed to
                    // the JSON parser.
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    json = new JSONObject(bytes.toString("UTF-8"));
                } finally {
                    in.close();
                }
                // Reached only when the bytes parse as JSON; an IOException or JSONException
                // leaves end at FAILED.
                end = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(end);
            }
        }

        /**
         * The playlist of the file opened before; null if the read was cancelled. A file that is
         * not a playlist, or names an unknown type, source or mode, throws IOException.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // json stays null until some open call has parsed a file.
            if (json == null || isCancelled()) {
                return null;
            }
            state = LoaderState.RUNNING;
            LoaderState end = LoaderState.FAILED;
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and type are required; an unknown type name makes valueOf throw
                    // IllegalArgumentException, which is rethrown as IOException.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", ""),
                            o.optString("description", ""), AudioItem.Type.valueOf(o.getString("type")));
                    // optString with a null fallback gives null for an absent key, matching the
                    // null fields that save leaves out.
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                if (isCancelled()) {
                    return null;
                }
                // The constructor creates an identity order sized to the tracks read; the saved
                // order replaces it below.
                Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
                p.description = json.optString("description", null);
                p.artist = json.optString("artist", null);
                p.album = json.optString("album", null);
                p.genre = json.optString("genre", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.link = json.optString("link", null);
                p.ownerClass = json.optString("ownerClass", null);
                p.files = strings(json.optJSONArray("files"));
                p.titles = strings(json.optJSONArray("titles"));
                p.descriptions = strings(json.optJSONArray("descriptions"));
                p.trackTypes = strings(json.optJSONArray("trackTypes"));
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Taken as stored, with no range check against the track count.
                p.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                // The saved order is copied only when its length equals the track count; otherwise
                // the identity order is kept.
                for (int i = 0; i < order.length() && order.length() == p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
                // Stored so that a later save on this loader writes the playlist just read.
                playlist = p;
                end = LoaderState.DONE;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                finish(end);
            }
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void save(Context context, String file) throws IOException {
            // Unlike open and readPlaylist, save does not check for cancellation before it starts.
            state = LoaderState.RUNNING;
            LoaderState end = LoaderState.FAILED;
            try {
                // The playlist given to the constructor, or the one set by the last successful
                // readPlaylist.
                Playlist p = playlist;
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONArray order = new JSONArray();
                for (int i : p.order) {
                    order.put(i);
                }
                // JSONObject.put with a null value removes the key, so null fields and arrays are
                // left out of the file and read back as null.
                JSONObject o = new JSONObject().put("id", p.id).put("title", p.title)
                        .put("description", p.description).put("artist", p.artist).put("album", p.album)
                        .put("genre", p.genre).put("imageUrl", p.imageUrl).put("link", p.link)
                        .put("ownerClass", p.ownerClass).put("files", array(p.files)).put("titles", array(p.titles))
                        .put("descriptions", array(p.descriptions)).put("trackTypes", array(p.trackTypes))
                        .put("source", p.source.name()).put("repeatMode", p.repeatMode.name())
                        .put("shuffleMode", p.shuffleMode.name()).put("currentIndex", p.currentIndex)
                        .put("order", order).put("items", items);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(end);
            }
        }

        private static JSONArray array(String[] values) {
            // null stays null, so the key is left out when it is put.
            return values == null ? null : new JSONArray(Arrays.asList(values));
        }

        private static String[] strings(JSONArray array) throws JSONException {
            // A missing key reads back as a null array, the same way array writes a null one.
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }
}
