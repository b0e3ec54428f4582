/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Playlist objects never travel inside intents:
 * they pass through the static currentPlaylist, which is set just before the loaded or expanded
 * broadcast so receivers can fetch it with getCurrentPlaylist, while the intents carry only a
 * filename, a playlist id and a status name. Every step records a PlaylistStatus both in a field
 * and in SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read
 * progress from any context. A cancel intent is acted on at once in onStartCommand on the main
 * thread, by flagging the loader or expander that the worker is using. An expand request only
 * works after currentPlaylist has been set, by a load or through setCurrentPlaylist.
 */
package com.ixlerel.dev470543.app725817;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588816377_8077995459_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on the load, expand and save actions; the cancel action is acted
     * on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them; the error and not-loaded broadcasts carry the status name that explains
     * the outcome.
     */
    private static final String BROADCAST_ACTION_ERROR = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The preferences file holds a single key, STATUS, whose value is a PlaylistStatus enum name.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Extra keys use a shorter prefix than the action strings, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev470543.app725817.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev470543.app725817.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev470543.app725817.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev470543.app725817.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev470543.app725817.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev470543.app725817.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev470543.app725817.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so the main thread can cancel whatever the worker thread is running in
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set in onCreate, before any intent is handled; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent on the main thread and checked by the load and expand handlers on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public Audioplayer_1588816377_8077995459_PlaylistManager() {
        super("Audioplayer_1588816377_8077995459_PlaylistManager");
    }

    /**
     * With a max age of 0, the loaded file is accepted however old its timestamp is, because the
     * maxAgeMillis > 0 test in loadPlaylist fails.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588816377_8077995459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file is opened, is young enough and is read; otherwise it
     * returns null and leaves the reason in status. Example: with maxAgeMillis 86,400,000 and a
     * file stamped 90,000,000 ms before the start, timeDiff 90,000,000 exceeds the limit, so the
     * result is STALE. A timestamp later than the start gives a negative timeDiff and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before open so a cancel arriving on the main thread can reach the
        // loader while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from when this load began, not from
                // when the file finished opening.
                long startTimeMillis = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long timeDiff = startTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Status is FRESH and AudioService already has the playlist before
                        // onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Success sets SAVED and sends the saved broadcast. A null playlist, a null or empty filename,
     * or an IOException from write ends with ERROR_SAVING and an error broadcast that carries the
     * filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static so code outside the service can query progress; gives UNKNOWN when nothing was ever
     * stored. Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Keeps the field, used in broadcasts, and the stored value, used by the static queries, in
     * step; call it before a broadcast so the status extra is current.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * The status extra tells receivers which stage failed, for example CANCELLED_LOADING or
     * ERROR_EXPANDING; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * currentPlaylist is assigned before sending, so a receiver that calls getCurrentPlaylist gets
     * the expanded playlist named by the id extra.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist becomes a not-loaded broadcast whose status extra holds STALE, NOT_FOUND or
     * ERROR_LOADING, as left by loadPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * commit writes synchronously, so once setStatus returns, a static query reading the
     * preferences sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the stored value rather than the field, so they work without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both saving and loading, because an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Every ACTION_ and BROADCAST_ constant starts with this prefix, so receivers can match them
     * by it.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev470543.app725817" + ".Audioplayer_1588816377_8077995459" + ".PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while saving, so a write in progress is not cancelled; an expander
     * that is pending or running is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so a load, an expand and a save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename check, so isLoading is true for the whole
                // request, including the error path.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from any source overrides whatever status loadPlaylist left and is
                    // reported as CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here leads to the not-loaded broadcast instead of the
                        // loaded one.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever playlist was last loaded, expanded or set; its id
                // is kept for error broadcasts.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String originalPlaylistId = playlist.id;
                    // Missing resource extras come back as 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty filename turns off the save; a null filename lets the flag
                    // through, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filenameToSave)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the build starts returns without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the source playlist's id, title and metadata, and
                            // adds the tracks listed in the four string-array resources.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = playlist.description;
                                builder.category = playlist.category;
                                builder.author = playlist.author;
                                builder.imageUrl = playlist.imageUrl;
                                builder.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = builder.addTracks(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during the build wins over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, and receivers of the
                        // broadcast get it through currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast has neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches the loader or expander
     * while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel action immediately from main thread
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service triggers onDestroy, which also cancels a loader or expander
                // that is still pending or running.
                this.stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
