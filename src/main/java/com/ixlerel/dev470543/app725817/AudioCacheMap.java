package com.ixlerel.dev470543.app725817;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Map of track uri to CacheItem, holding at most capacity items. It is used from the main thread
 * and from the saver, loader and updater workers, so every access takes the map's lock, and the
 * listener and callback are called outside it. Once full, the least recently used item that is
 * neither pinned nor being downloaded is dropped, and its file, if any, deleted.
 */
public class AudioCacheMap {

    public interface MapCallback {
        void onFileDeleted(String key, String filename, boolean success);
    }

    /**
     * Capacity 0 makes every setter return at once, so this map never gains items through them.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Start of a saved map file ("ACM1"), followed by the item count and the items.
     */
    private static final int FILE_MAGIC = 0x41434d31;

    private final int capacity;
    /**
     * Access order: iteration runs from least to most recently used, and every get, including
     * getStatus and isReady, moves the item to the end. evict takes from the front.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    CacheStatusListener statusListener;
    MapCallback deleteCallback;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, MapCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns a copy of the item, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers cannot change the map's item outside the lock.
        return (item != null) ? item.copy() : CacheItem.createEmpty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * True when the item was downloaded for offline use and has a file path.
     */
    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.filePath : "";
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        update(key, state, null, null, null);
    }

    public void setPinned(String key, boolean pinned) {
        update(key, null, pinned, null, null);
    }

    public void setFilePath(String key, String path) {
        update(key, null, null, path, null);
    }

    public void setPosition(String key, int position) {
        update(key, null, null, null, position);
    }

    public void setItemState(String key, int position, CacheItem.CacheState state) {
        update(key, state, null, null, position);
    }

    public String getCacheDirectory() {
        return CacheSettings.cacheDirectory;
    }

    /**
     * The stem of the key's file name in the cache directory: the SHA-1 of the key in hex.
     */
    public String getCacheKey(String key) {
        try {
            StringBuilder result = new StringBuilder();
            // Each byte becomes two lower-case hex digits, negative bytes included, so the 20-byte
            // digest always gives 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // SHA-1 and UTF-8 are always present on the platform, so a failure here is an error in
            // the program, not in the input.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The path the key's file is downloaded to, in the cache directory, with the extension of
     * the uri if it has one.
     */
    public String getTempFilePath(String key) {
        // An empty string when the uri has no extension. A uri ending in track.mp3 gives the
        // 40-digit hash followed by .mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = getCacheKey(key) + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /**
     * Adds the items of source to this map. Where both hold a key, the item changed last wins,
     * and source wins a tie.
     */
    public void mergeFrom(AudioCacheMap source) {
        // The source's lock is taken and released before this map's lock, never both at once, so
        // two maps merging into each other cannot deadlock.
        List<CacheItem> sourceItems = source.snapshot();
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : sourceItems) {
                CacheItem own = items.get(item.key);
                if (own == null || item.lastModified >= own.lastModified) {
                    items.put(item.key, item);
                }
            }
            // Stops when nothing can be evicted, so pinned and downloading items can keep the map
            // above capacity.
            while (items.size() > capacity) {
                CacheItem item = evict(null);
                if (item == null) break;
                evicted.add(item);
            }
        }
        for (CacheItem item : evicted) {
            // Files are deleted and the callback called after the lock is released.
            deleteEvictedFile(item);
        }
    }

    /**
     * Reads the items saved in the app's files dir under fileName into this map. A missing file
     * throws FileNotFoundException. A cancelled load stops early and returns normally.
     */
    public void load(Context context, String fileName, CacheTask task) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        List<CacheItem> loaded = new ArrayList<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()));
        try {
            if (in.readInt() != FILE_MAGIC) {
                throw new IOException("Not an audio cache file: " + fileName);
            }
            // Ends after count items or on cancellation. A zero or negative count reads nothing.
            for (int count = in.readInt(); count > 0 && !(task != null && task.isCancelled()); count--) {
                CacheItem item = new CacheItem();
                item.key = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown name, which is turned
                // into IOException below.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.filePath = in.readUTF();
                item.position = in.readInt();
                // The field order must match save exactly.
                item.lastModified = in.readLong();
                loaded.add(item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad audio cache file: " + fileName, e);
        } finally {
            in.close();
        }
        // Items are added only after the whole read, so a failed read leaves the map unchanged. A
        // cancelled read still adds the items read so far, and loaded items replace any with the
        // same key.
        synchronized (this) {
            for (CacheItem item : loaded) {
                items.put(item.key, item);
            }
        }
    }

    /**
     * Writes a snapshot of the map to the app's files dir under fileName. The old file stays
     * whole until the new one is complete, so a cancelled or failed save leaves it as it was.
     */
    public void save(Context context, String fileName, CacheTask task) throws IOException {
        List<CacheItem> snapshot = snapshot();
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // The new contents go to a separate file; the old one stays readable until finishWrite.
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            out.writeInt(FILE_MAGIC);
            out.writeInt(snapshot.size());
            for (CacheItem item : snapshot) {
                if (task != null && task.isCancelled()) {
                    // failWrite drops the partial file and keeps the previous one.
                    file.failWrite(stream);
                    return;
                }
                // writeUTF throws for strings over 65535 encoded bytes; that IOException also ends
                // in failWrite.
                out.writeUTF(item.key);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.filePath);
                out.writeInt(item.position);
                out.writeLong(item.lastModified);
            }
            // Pushes the buffered bytes into the stream before finishWrite completes it; without
            // this the end of the file would be lost.
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> result = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            result.add(item.copy());
        }
        return result;
    }

    /**
     * Applies the non-null values to the key's item, creating it if absent, and tells the
     * listener when something changed.
     */
    private void update(String key, CacheItem.CacheState state, Boolean pinned, String filePath,
                        Integer position) {
        CacheItem.CacheState newState;
        CacheItem evicted = null;
        boolean changed;
        synchronized (this) {
            if (key == null || capacity <= 0) {
                return;
            }
            CacheItem item = items.get(key);
            // Setting a state counts as a change even when the value is the same, so the listener
            // hears every setStatus.
            changed = (item == null) || (state != null);
            if (item == null) {
                item = new CacheItem();
                item.key = key;
                items.put(key, item);
            }
            if (state != null) {
                item.state = state;
            }
            if (pinned != null && item.pinned != pinned) {
                item.pinned = pinned;
                changed = true;
            }
            if (filePath != null && !filePath.equals(item.filePath)) {
                item.filePath = filePath;
                changed = true;
            }
            if (position != null && item.position != position) {
                item.position = position;
                changed = true;
            }
            if (changed) {
                // Only real changes move lastModified, which mergeFrom compares.
                item.lastModified = System.currentTimeMillis();
            }
            newState = item.state;
            if (items.size() > capacity) {
                // The key just updated is never the one evicted. One update adds at most one item,
                // so one eviction is enough.
                evicted = evict(key);
            }
        }
        if (evicted != null) {
            deleteEvictedFile(evicted);
        }
        // Read once and called outside the lock, so the listener may call back into the map.
        CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, newState);
        }
    }

    /**
     * Removes the least recently used item, other than keep, that is neither pinned nor queued
     * or downloading. Returns it, or null if there is none.
     */
    private CacheItem evict(String keep) {
        Iterator<CacheItem> iterator = items.values().iterator();
        while (iterator.hasNext()) {
            CacheItem item = iterator.next();
            // Pinned items, and items queued or downloading, are never dropped.
            if (!item.pinned && !item.key.equals(keep)
                    && item.state != CacheItem.CacheState.QUEUED
                    && item.state != CacheItem.CacheState.DOWNLOADING) {
                iterator.remove();
                return item;
            }
        }
        return null;
    }

    private void deleteEvictedFile(CacheItem item) {
        File file = new File(item.filePath);
        // An empty path means no file. The callback runs only when a file existed.
        if (item.filePath.length() > 0 && file.exists()) {
            boolean success = file.delete();
            MapCallback callback = deleteCallback;
            if (callback != null) {
                callback.onFileDeleted(item.key, item.filePath, success);
            }
        }
    }
}
