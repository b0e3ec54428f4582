/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each result as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so that isLoading, isSaving and isExpanding can answer
 * from any Context without a service instance. The static currentPlaylist is the state the actions
 * share: load and expand replace it, and expand and save read it. Cancel requests are acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * building.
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

public class Audioplayer_1588816411_dbab9e992d_PlaylistManager extends IntentService {

	/**
	 * This string is also the SharedPreferences file name, while extras use the shorter
	 * EXTRA_PREFIX, so extra keys do not start with getActionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev470543.app725817.Audioplayer_1588816411_dbab9e992d.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev470543.app725817.PlaylistManager";
	private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX;
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

	/**
	 * It is static, so it outlives the service instance, which IntentService stops once its queue
	 * is empty; a later expand or save still finds the playlist from an earlier load.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1588816411_dbab9e992d_PlaylistManager() {
		super(Audioplayer_1588816411_dbab9e992d_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in load. Without this extra, onHandleIntent
	 * would default to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588816411_dbab9e992d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This returns null unless the file is read. For example, with maxAge 86400000 and a file
	 * timestamp 90000000 ms before now, age exceeds maxAge, so the status becomes STALE and the
	 * caller broadcasts NOT_LOADED. A timestamp in the future gives a negative age and is also
	 * stale.
	 */
	private Playlist load(String playlistFile, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, playlistFile);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						long age = now - loader.timestamp;
						// Only reached when the loader was neither cancelled nor failed. A failed
						// loader gives ERROR_LOADING; a cancelled one leaves the status to the caller.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						} else {
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is notified here, before the caller stores the playlist
							// in currentPlaylist and broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must precede IOException, since FileNotFoundException is a subclass
				// of it; only a missing file yields NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early after the SAVED broadcast. A null or empty file name, a null playlist
	 * or a write IOException all fall through to ERROR_SAVING plus an error broadcast.
	 */
	private void save(Playlist playlist, String playlistFile) {
		if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing. This is why onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFile);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}

	/**
	 * The field feeds the status extras of broadcasts. The preference copy is what the static
	 * readers see.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(SHARED_PREFERENCES_KEY_STATUS, s);
	}

	private void broadcastSaved(String playlistFile) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(message);
	}

	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences sp = this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which failure occurred, such as ERROR_SAVING or
	 * CANCELLED_LOADING.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			message.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static boolean isExpanding(ContextWrapper cw) {
		// The stored status is read, so this works from any Context, even when no service instance
		// exists.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
		// a save.
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * This gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SHARED_PREFERENCES_KEY_STATUS)) {
				String s = sp.getString(SHARED_PREFERENCES_KEY_STATUS, status.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress write is left alone, and only reads are cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the max age is one day. createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (playlistFile == null || "".equals(playlistFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			Playlist playlist = load(playlistFile, maxAge);
			// A cancelled loader leaves the status at LOADING inside load, so this check is what
			// records CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent message = new Intent();
					message.setAction(BROADCAST_PLAYLIST_LOADED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before sending, so receivers that call
					// getCurrentPlaylist get the playlist being announced.
					currentPlaylist = playlist;
					message.putExtra(EXTRA_FILENAME, playlistFile);
					message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(message);
				}
			} else {
				Intent message = new Intent();
				message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				// The status set by load, such as STALE, NOT_FOUND or ERROR_LOADING, tells the
				// receiver why no playlist came back.
				message.putExtra(EXTRA_STATUS, status.name());
				message.putExtra(EXTRA_FILENAME, playlistFile);
				broadcastManager.sendBroadcast(message);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = getCurrentPlaylist();
			if (playlist != null) {
				playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes the empty-string test. With the flag true, save then
				// gets null and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder copies the id, title and metadata of the current playlist.
						// Its tracks come from four parallel string-array resources whose ids the
						// intent supplies.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] fileNames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expanded = expander.addTracks(fileNames, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// The expander is cancelled from onStartCommand or onDestroy on the main thread
				// while build runs here.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_EXPANDED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						message.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(message);
					}
					if (saveAfterExpanding) {
						// save moves the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						save(expanded, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			// This is reached only when there is no current playlist to expand, so the error
			// broadcast has no playlist id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			save(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running on the worker. super still queues the cancel intent, which
		// onHandleIntent ignores.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels a loader or expander still
				// pending or running.
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
