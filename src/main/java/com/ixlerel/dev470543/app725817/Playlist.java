package com.ixlerel.dev470543.app725817;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's track list. Items keep their rows (list index = adapter position); shuffle only
 * changes the play order that next and previous follow. Two playlists are the same source when
 * they have the same id, which the builder takes from its path and keeps through expansion.
 */
public final class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the player moves on: the user asked for the next track, or the current one played to
     * its end (only then does ONE_TRACK play it again).
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * AUTOMATIC: the tracks come from the screen's arrays, expanded by the playlist manager.
     */
    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * Feeds reuse plain RSS names (title, image, category, author) under this namespace, so each
     * tag is checked against it.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    final String id;
    String title;
    String path;
    String description;
    String author;
    String category;
    String imageUrl;
    String website;
    String folder;
    String extra;
    String fileName;
    String ownerClassName;
    LoadMode loadMode;
    RepeatMode repeatMode;
    ShuffleMode shuffleMode;
    /**
     * Kept up to date by AudioService while it plays this playlist; the rows show it.
     */
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * When the tracks were read from the arrays and feeds. Saving keeps it, so the managers' age
     * check measures the list itself and not the last save.
     */
    final long timestamp;

    private final List<AudioItem> items;
    /**
     * -1 means nothing is selected: next then starts at the first track in play order, and
     * previous at the last.
     */
    private int currentIndex = -1;
    /**
     * Item indices in shuffled play order, made by shuffle() or on first use in SHUFFLE mode.
     */
    private int[] order;

    private Playlist(String id, List<AudioItem> items, long timestamp) {
        this.id = id;
        this.items = items;
        this.timestamp = timestamp;
    }

    /**
     * True when the arrays hold a podcast feed, which only the playlist manager can read (on its
     * worker thread). No network is used here.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        // Only pairs with both a type and a file are looked at, so entries beyond the shorter
        // array are ignored.
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (typeOf(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are shared between the screens and the service on the main thread only.
     */
    static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("playlists are handed over on the main thread only");
        }
    }

    private static AudioItem.Type typeOf(String word) {
        // Trimmed and upper-cased under Locale.US, so the result does not depend on the device
        // language. A word that is no AudioItem.Type makes valueOf throw IllegalArgumentException.
        return AudioItem.Type.valueOf(word.trim().toUpperCase(Locale.US));
    }

    private static String at(String[] values, int index) {
        // Titles and descriptions may be shorter than files; a missing entry becomes null.
        return values != null && index < values.length ? values[index] : null;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the selection; other invalid indices are ignored.
     */
    void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The uri is the track's key in the audio cache.
     */
    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSameSource(Playlist other) {
        // A null id matches nothing, so two playlists that have neither id nor path are never the
        // same source.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same source with the same items in the same rows and the same track selected.
     */
    boolean matches(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // The selection is compared too, so selecting another track makes an otherwise equal
        // playlist differ.
        if (!isSameSource(other) || currentIndex != other.currentIndex || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean sharesOrderWith(Playlist other) {
        // Arrays.equals counts two null orders as equal, so two playlists that were never shuffled
        // share an order.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new random play order that starts with the current track, so playback goes on from
     * it. The rows stay where they are.
     */
    void shuffle() {
        // The current track is left out here and put first below. Example: 4 items with current 2
        // give [2, then 0, 1 and 3 in random order]. With no valid selection, all indices are
        // shuffled.
        List<Integer> others = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                others.add(i);
            }
        }
        Collections.shuffle(others);
        int[] newOrder = new int[items.size()];
        int position = 0;
        if (isValidIndex(currentIndex)) {
            newOrder[position++] = currentIndex;
        }
        for (int index : others) {
            newOrder[position++] = index;
        }
        order = newOrder;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A new order is made only when there is none or the item count changed. Replacing the
            // items with the same number of tracks keeps the old order.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // A fresh identity order on every call; the shuffled order stays stored, so going back to
        // SHUFFLE resumes it.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the track to play next: the first one when none is selected, the same one again when
     * it completed under ONE_TRACK, else the next in play order, wrapping only under ALL_TRACKS.
     * Returns false, leaving the selection, when the list has ended.
     */
    boolean next(AdvanceReason reason) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        // With no selection, this selects the first track whatever the reason or repeat mode.
        if (!isValidIndex(currentIndex)) {
            currentIndex = playOrder[0];
            return true;
        }
        // Only a completed track repeats; a manual next moves on even under ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(playOrder, currentIndex) + 1;
        // Past the end. Example: with 3 tracks, leaving the last one gives position 3, which wraps
        // to 0 only under ALL_TRACKS.
        if (position == playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * The mirror of a manual next: the last track when none is selected, wrapping only under
     * ALL_TRACKS.
     */
    boolean previous() {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        // ONE_TRACK does not apply here; previous always moves.
        int position = isValidIndex(currentIndex) ? positionOf(playOrder, currentIndex) - 1 : playOrder.length - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Builds a playlist from a screen's four string arrays: fromResources on the main thread
     * (podcast feeds are left out), addTracks on a worker thread (feeds are fetched and read into
     * their episodes).
     */
    public static class PlaylistBuilder {
        private final String id;
        String title;
        String path;
        String description;
        String author;
        String category;
        String imageUrl;
        String website;
        String folder;
        String extra;
        String fileName;
        String ownerClassName;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Written by the worker thread and read from the main thread, hence volatile.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private volatile boolean failed;

        PlaylistBuilder(Context context) {
            this(null, null);
            // The id stays null, so build() takes the path as id.
            ownerClassName = context.getClass().getName();
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < Math.min(files.length, types.length); i++) {
                AudioItem.Type type = typeOf(types[i]);
                // Podcast entries are skipped here; only addTracks reads feeds.
                if (type != AudioItem.Type.PODCAST) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            return this;
        }

        /**
         * Network: call on a worker thread. Stops at cancel; a feed that cannot be read makes
         * build() return null.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // Stops at cancel or at the first feed that fails. Tracks added before a failure
                // are dropped, because build() then returns null.
                for (int i = 0; i < Math.min(files.length, types.length) && !cancelled && !failed; i++) {
                    AudioItem.Type type = typeOf(types[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                // Set even after an exception or cancel, so the builder is never pending again.
                running = false;
                done = true;
            }
            return this;
        }

        private void readFeed(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                readFeed(parser);
            } catch (IOException | XmlPullParserException e) {
                // Recorded rather than thrown, so the addTracks loop stops and build() returns
                // null.
                e.printStackTrace();
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads an RSS 2.0 feed: the channel's details (with the iTunes author, image and category)
         * into this builder, and each item's enclosure into a track.
         */
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.nextTag();
            // The root must be an un-namespaced rss element; anything else throws and marks the
            // builder failed.
            parser.require(XmlPullParser.START_TAG, "", "rss");
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            // A cancel ends the read without failing; the episodes read so far are kept.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String name = parser.getName();
                boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // Only items with an enclosure become tracks, always as FILE.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Type.FILE));
                        }
                        inItem = false;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if (inItem) {
                    // itunes:title is skipped so it does not replace the plain title.
                    if ("title".equals(name) && !itunes) {
                        itemTitle = parser.nextText();
                    } else if ("description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if ("enclosure".equals(name)) {
                        // The last enclosure in an item wins.
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (inImage) {
                    if ("url".equals(name)) {
                        // imageUrl and category can each be set from more than one tag; the last
                        // one in the document wins.
                        imageUrl = parser.nextText();
                    }
                } else if (itunes && parser.getDepth() == 3) {
                    if ("author".equals(name)) {
                        author = parser.nextText();
                    } else if ("image".equals(name)) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("category".equals(name)) {
                        category = parser.getAttributeValue(null, "text");
                    }
                } else if ("item".equals(name)) {
                    // Per-item fields are reset so one item's values do not carry into the next.
                    inItem = true;
                    itemTitle = null;
                    itemDescription = null;
                    enclosure = null;
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if (parser.getDepth() == 3) {
                    if ("title".equals(name)) {
                        // Replaces any title given to the constructor.
                        title = parser.nextText();
                    } else if ("description".equals(name)) {
                        description = parser.nextText();
                    } else if ("link".equals(name)) {
                        website = parser.nextText();
                    } else if ("category".equals(name)) {
                        category = parser.nextText();
                    }
                }
            }
        }

        /**
         * Null when a feed could not be read. The id is the given one, else the path.
         */
        Playlist build() {
            if (failed) {
                return null;
            }
            // The items are copied, so later changes to the builder leave the playlist alone. The
            // timestamp marks this read.
            Playlist playlist = new Playlist(id != null ? id : path, new ArrayList<>(items), System.currentTimeMillis());
            playlist.title = title;
            playlist.path = path;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.website = website;
            playlist.folder = folder;
            playlist.extra = extra;
            playlist.fileName = fileName;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            // True only before the first addTracks.
            return !running && !done;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir (write), or reads one back in two steps:
     * open reads the file and its timestamp, so the caller can check the age before read builds
     * the playlist.
     */
    public static class PlaylistLoader {
        enum LoaderCancelMode {
            NONE,
            CANCEL
        }

        /**
         * Set from the main thread; open stops reading when it sees CANCEL.
         */
        volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /**
         * Set by open from the file, for the age check before read.
         */
        long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a saved
         * playlist leaves the loader failed.
         */
        void open(Context context, String filename) throws IOException {
            running = true;
            // A missing file throws FileNotFoundException to the caller; it does not set failed.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    if (isCancelled()) {
                        // Returns with json still null. Read needs an open that ended without
                        // cancel or failure.
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding write uses.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp throws JSONException and marks the loader failed.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
                done = true;
            }
        }

        Playlist read(Context context) throws IOException {
            try {
                // Android's JSONObject.put drops a key whose value is null, so optString with a
                // null fallback reads such fields back as null.
                Playlist loaded = new Playlist(json.optString("id", null), new ArrayList<AudioItem>(), timestamp);
                loaded.title = json.optString("title", null);
                loaded.path = json.optString("path", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.website = json.optString("website", null);
                loaded.folder = json.optString("folder", null);
                loaded.extra = json.optString("extra", null);
                loaded.fileName = json.optString("fileName", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // These names come from write. An unknown name throws IllegalArgumentException,
                // which becomes an IOException below.
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(object.getString("uri"), object.optString("title", null),
                            object.optString("description", null), AudioItem.Type.valueOf(object.getString("type")));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    loaded.items.add(item);
                }
                // An out-of-range index is ignored and leaves nothing selected; a saved -1 does
                // the same.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a saved playlist", e);
            }
        }

        void write(Context context, String filename) throws IOException {
            running = true;
            // MODE_PRIVATE replaces any earlier file with this name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                JSONObject saved = new JSONObject()
                        .put("timestamp", playlist.timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("path", playlist.path)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("imageUrl", playlist.imageUrl)
                        .put("website", playlist.website)
                        .put("folder", playlist.folder)
                        .put("extra", playlist.extra)
                        .put("fileName", playlist.fileName)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("loadMode", playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }

        boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCEL;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isPending() {
            return !running && !done;
        }

        boolean isRunning() {
            return running;
        }
    }
}
