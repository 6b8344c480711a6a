package com.dalrovik.rayvnny;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current track and the order it is walked in. Built by
 * {@link PlaylistBuilder} from the app's resource arrays, saved and read back as JSON by
 * {@link Loader}. The id is the builder's key, "folder/name"; the folder holds the playlist's
 * bundled assets.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a request for the next track, or the end of the current one. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    public String ownerName;
    public String listId;
    public int version;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public JSONObject metadata;
    public JSONObject extras;
    public JSONObject attributes;
    public JSONObject properties;
    /**
     * -1 means no current track, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        setId(builder.key);
        name = builder.name;
        ownerName = builder.ownerName;
        source = builder.source;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = new ArrayList<>(builder.items);
        metadata = builder.metadata;
        extras = builder.extras;
        attributes = builder.attributes;
        properties = builder.properties;
        // Runs after items are copied, because shuffle sizes the order by size().
        if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
    }

    /** The playlist a loader has read. */
    public Playlist(Loader loader, Context context) {
        JSONObject json = loader.json;
        setId(string(json, "id"));
        name = string(json, "name");
        ownerName = string(json, "ownerName");
        listId = string(json, "listId");
        version = json.optInt("version");
        // A missing or unknown name makes valueOf throw IllegalArgumentException.
        source = PlaylistSource.valueOf(json.optString("source"));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
        // The loader's list is used as is, while the builder's list is copied.
        items = loader.items;
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) shuffleOrder.add(order.optInt(i));
        }
        metadata = json.optJSONObject("metadata");
        extras = json.optJSONObject("extras");
        attributes = json.optJSONObject("attributes");
        properties = json.optJSONObject("properties");
        // Absent means no current track.
        currentIndex = json.optInt("currentIndex", -1);
    }

    private void setId(String id) {
        this.id = id;
        // For example, id "music/rock/list" gives folder "music/rock". A null id or an id without
        // a slash gives "".
        folder = id != null && id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "";
    }

    private static String string(JSONObject json, String key) {
        // isNull holds for a missing key and for JSON null, so both read back as null rather than
        // the text "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    private JSONObject toJson(long timestampMillis) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("stream", item.stream));
        }
        // put with a null value drops the key, so null fields read back as null. Enums are written
        // by name, which valueOf reads back.
        return new JSONObject().put("timestamp", timestampMillis).put("id", id).put("name", name)
                .put("ownerName", ownerName).put("listId", listId).put("version", version)
                .put("source", source).put("shuffleMode", shuffleMode).put("repeatMode", repeatMode)
                .put("items", tracks).put("shuffleOrder", shuffleOrder == null ? null : new JSONArray(shuffleOrder))
                .put("metadata", metadata).put("extras", extras).put("attributes", attributes)
                .put("properties", properties).put("currentIndex", currentIndex);
    }

    /** Playlists loads and expansions hand around are told apart by id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && ObjectUtils.isEqual(id, other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Draws a new order for walking the tracks in shuffle mode. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves by one in the walking order (the shuffle order in shuffle mode), wrapping round
     * only when all tracks repeat. Returns the new current index, or -1 at either end.
     */
    private int step(int delta) {
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // The order is redrawn when it is missing or sized differently from the items, because
        // indexOf needs every index exactly once.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size())) shuffle();
        // With no current track, indexOf and currentIndex both give -1, so a step of 1 lands on
        // position 0.
        int position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
        if (!isValidIndex(position)) {
            // An empty list returns -1 even when all tracks repeat, which also keeps % away from
            // zero.
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) return -1;
            // Wrapping with size 5: position 5 becomes 0, and position -1 becomes 4.
            position = (position + size()) % size();
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * The next track, or the same one again when a finished track repeats. Returns its index, or
     * -1 past the last track when the tracks do not all repeat.
     */
    public int advance(AdvanceReason reason) {
        // Only a finished track repeats itself. A manual next moves on even with ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return currentIndex;
        return step(1);
    }

    /** The track before, or the current one again at the first. Returns the current index. */
    public int previous() {
        // At the start, step returns -1 without changing currentIndex, so the current track stays.
        step(-1);
        return currentIndex;
    }

    /**
     * Called before a playlist's fields are compared with another's. A playlist holds no shared
     * state, so there is nothing to check.
     */
    public static void validate() {
    }

    /** Whether the app's tracks hold a playlist file, to be expanded into its entries. */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio539352_track_types)) {
            // True as soon as any listed type maps to PLAYLIST.
            if (AudioItem.Stream.fromType(type) == AudioItem.Stream.PLAYLIST) return true;
        }
        return false;
    }

    /** Reads and writes a playlist as the JSON of its saved file, with the time it was saved. */
    public static class Loader {
        public enum Status { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set by another thread is seen by the read loop.
         */
        public volatile Status status = Status.PENDING;
        public long timestampMillis;
        private Playlist playlist;
        private JSONObject json;
        private final List<AudioItem> items = new ArrayList<>();

        public Loader() {
        }

        /** A loader that writes the playlist, dated now. */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
            timestampMillis = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        /** Reads a saved playlist, checking for cancellation between tracks. */
        public void load(Context context, String filename) throws IOException {
            status = Status.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
            }
            try {
                // Decoded as UTF-8, matching the encoding write uses.
                json = new JSONObject(text.toString("UTF-8"));
                timestampMillis = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("items");
                // A cancelled load stops between tracks and keeps the tracks read so far.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url"), track.optString("title"),
                            track.optString("description"), AudioItem.Stream.valueOf(track.optString("stream")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
            } catch (JSONException | IllegalArgumentException e) {
                status = Status.FAILED;
                throw new IOException(e);
            }
            // A cancel during the load leaves the status CANCELLED.
            if (!isCancelled()) status = Status.FINISHED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(playlist.toJson(timestampMillis).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes a playlist from the four resource arrays of files, titles, descriptions and track
     * types. Adding tracks expands them: each playlist file (m3u or pls) is fetched and replaced
     * by its entries.
     */
    public static class PlaylistBuilder {
        public enum Status { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public enum Format { RESOURCES }

        /**
         * "File1=a.mp3" gives groups "File", "1" and "a.mp3". The case of the key is ignored.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        public String key;
        public String name = "";
        public String ownerName;
        public Format format;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public JSONObject metadata;
        public JSONObject extras;
        public JSONObject attributes;
        public JSONObject properties;
        /**
         * volatile, so cancel() from another thread stops the addTracks loop.
         */
        public volatile Status status = Status.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            key = id;
            this.name = name;
        }

        public void cancel() {
            status = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        /** The tracks as they are, playlist files included. */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces the tracks. The other three arrays must be at least as long as files.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Stream.fromType(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks with each playlist file expanded, checking for cancellation between
         * tracks. A playlist file that cannot be fetched fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            status = Status.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem track = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Stream.fromType(types[i]));
                    if (track.stream == AudioItem.Stream.PLAYLIST) {
                        // Only the type "pls", trimmed and in any case, is read as pls. Every
                        // other playlist type is read as m3u.
                        items.addAll(expand(track, "pls".equalsIgnoreCase(types[i].trim())));
                    } else {
                        items.add(track);
                    }
                }
            } catch (IOException e) {
                status = Status.FAILED;
            }
            // Only RUNNING becomes FINISHED, so a CANCELLED or FAILED status is kept.
            if (status == Status.RUNNING) status = Status.FINISHED;
            return this;
        }

        /** The entries of a playlist file: m3u lines with their #EXTINF titles, or pls FileN/TitleN. */
        private static List<AudioItem> expand(AudioItem list, boolean pls) throws IOException {
            URL base = new URL(list.url);
            // pls entries are keyed by their number, so File2 and Title2 fill the same entry.
            // Entries keep the order each number first appears. m3u entries are keyed by a running
            // count.
            Map<String, AudioItem> entries = new LinkedHashMap<>();
            String title = list.title;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    Matcher pair = PLS_LINE.matcher(line);
                    if (pls && pair.matches()) {
                        AudioItem entry = entries.get(pair.group(2));
                        if (entry == null) {
                            // A new entry starts with the playlist's title and description. A
                            // number that has a Title but no File keeps a null url.
                            entry = new AudioItem(null, list.title, list.description, AudioItem.Stream.FILE);
                            entries.put(pair.group(2), entry);
                        }
                        // Relative paths resolve against the playlist file's URL.
                        if (pair.group(1).equalsIgnoreCase("file")) entry.url = new URL(base, pair.group(3)).toString();
                        else entry.title = pair.group(3);
                    } else if (!pls && line.startsWith("#EXTINF:")) {
                        // "#EXTINF:123,Song" gives "Song". A line without a comma gives the whole
                        // line.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                        entries.put(Integer.toString(entries.size()), new AudioItem(new URL(base, line).toString(),
                                title, list.description, AudioItem.Stream.FILE));
                        // An #EXTINF title applies only to the next entry. After that the list
                        // title is used again.
                        title = list.title;
                    }
                }
            }
            return new ArrayList<>(entries.values());
        }

        /** The playlist, or null when adding tracks failed. */
        public Playlist build() {
            // A cancelled build still gives a playlist of the tracks added so far.
            return status == Status.FAILED ? null : new Playlist(this);
        }
    }
}
