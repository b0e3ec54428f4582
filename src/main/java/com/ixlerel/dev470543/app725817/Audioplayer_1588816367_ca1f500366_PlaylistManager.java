/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. The current playlist is kept in a static field,
 * and both expand and save act on it, so a successful load or a setCurrentPlaylist call must come
 * before them. Every phase change goes through setStatus. It records the status in a volatile
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding can
 * read it from any context without a service instance. Cancel requests skip the work queue:
 * onStartCommand sets flags on the loader and builder held in volatile fields.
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

public class Audioplayer_1588816367_ca1f500366_PlaylistManager extends IntentService {
	/**
	 * The action prefix also forms the broadcast prefix and the preferences file name, while
	 * extras use a shorter prefix without the class segment.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev470543.app725817.Audioplayer_1588816367_ca1f500366.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev470543.app725817.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX
			+ "ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Same as ACTION_PREFIX with its trailing dot removed.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * These four fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance that IntentService creates and stops between
	 * batches of work.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1588816367_ca1f500366_PlaylistManager() {
		super("Audioplayer_1588816367_ca1f500366_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAge > 0. Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		// The component class makes the intent explicit; the action tells the
		// service what to do.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1588816367_ca1f500366_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and is not stale.
	 * Example: maxAge 3,600,000 and a file timestamp 7,200,000 ms before startTime gives a
	 * duration of 7,200,000, which exceeds maxAge, so the status is STALE and the body is never
	 * read. A negative duration, meaning a timestamp after startTime, also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// startTime is taken before open, so the time spent opening does not count toward
				// the file's age.
				final long startTime = System.currentTimeMillis();
				loader.open(this, filename);

				// A cancelled open sets no status here. onHandleIntent sees loader.isCancelled()
				// afterwards and reports CANCELLED_LOADING.
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					final long fileTime = loader.timestamp;
					final long duration = (startTime - fileTime);

					if ((maxAge > 0)
							&& ((duration < 0) || (duration > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent decides whether to
						// broadcast the load.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from write all fall through to
	 * ERROR_SAVING plus an error broadcast. Only a completed write returns early with SAVED.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if ((playlist != null)
				&& (filename != null)
				&& (!"".equals(filename))) {
			// SAVING is set before the write so that onDestroy leaves the loader running until the
			// write finishes.
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field lets a cancel arriving now reach the writing loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored copy are updated together, so broadcasts built afterwards and the
	 * static status queries both see the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastSaved(final String filename) {
		Intent i = new Intent();

		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The enum name is stored as a string and read back through valueOf in loadStatus. commit()
	 * writes synchronously on the worker thread.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor e = preferences.edit();

			if (e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

	/**
	 * The extra carries the status set just before by the caller, so receivers can tell which
	 * failure happened. The filename and the id are added only when non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent i = new Intent();

		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	static boolean isExpanding(final ContextWrapper context) {
		boolean expanding;

		if (loadStatus(context) == PlaylistStatus.EXPANDING) {
			expanding = true;
		} else {
			expanding = false;
		}

		return expanding;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving also returns true for EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		boolean loading;
		final PlaylistStatus status = loadStatus(context);

		if ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)) {
			loading = true;
		} else {
			loading = false;
		}

		return loading;
	}

	static boolean isSaving(final ContextWrapper context) {
		boolean saving;
		final PlaylistStatus status = loadStatus(context);

		if ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)) {
			saving = true;
		} else {
			saving = false;
		}

		return saving;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	private static PlaylistStatus loadStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper depends on this being set, which happens before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	
	@Override
	public void onDestroy() {
		// A pending or running load is cancelled unless a save is in progress. A pending or
		// running build is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isPending())
						|| (loader.isRunning())) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
			}
		}
		if (builder != null) {
			if ((builder.isPending())
					|| (builder.isRunning())) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}
	

	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				int filenameError;
				// LOADING is set before the filename check, so an empty filename still passes
				// through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					// A missing filename is an error; filenameError only chooses that branch.
					filenameError = 2;
					playlist = null;
				} else {
					playlist = loadPlaylist(filename, maxAge);
					filenameError = 0;
				}

				if (filenameError <= 0) {
					// Cancellation is checked before the result. A playlist read just before a
					// cancel is therefore neither made current nor broadcast as loaded.
					if ((cancelled)
							|| ((loader != null) && (loader.isCancelled()))
							|| ((builder != null) && (builder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast the successful load.
							Intent i = new Intent();

							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();

						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist set, for example STALE or NOT_FOUND.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist.PlaylistBuilder builder;
				Playlist sourcePlaylist, expandedPlaylist;

				setStatus(PlaylistStatus.EXPANDING);
				expandedPlaylist = null;
				sourcePlaylist = getCurrentPlaylist();

				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter;

					// Saving happens only when the flag is true and the filename is not empty. A
					// null filename with the flag set gives saveAfter true, and savePlaylist then
					// reports ERROR_SAVING.
					if (("".equals(filename))
							|| (!intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false))) {
						saveAfter = false;
					} else {
						saveAfter = true;
					}

					// The cancel flag is checked once, before building. The early return skips
					// every later status change.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The builder is stored in the field so that onStartCommand and
							// onDestroy can cancel it while the build runs.
							this.builder = new Playlist.PlaylistBuilder(
									sourcePlaylist.id, sourcePlaylist.title);
							builder = this.builder;

							if (builder != null) {
								final String[] fileNames = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								builder.description = sourcePlaylist.description;
								builder.website = sourcePlaylist.website;
								builder.author = sourcePlaylist.author;
								builder.imageUrl = sourcePlaylist.imageUrl;
								expandedPlaylist = builder
										.addTracks(fileNames, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// The field is read again after the build, so a builder cancelled through the
					// field during the build is the one checked next.
					builder = this.builder;

					// A cancelled build is reported as cancelled even if it produced a playlist.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order: AudioService is notified, then the current playlist is replaced
						// and broadcast, then the optional save runs. The save therefore writes
						// the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Broadcast the successful expansion.
							Intent i = new Intent();

							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(i);
						}
						if (saveAfter) {
							// The save's SAVED or ERROR_SAVING status replaces EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist when the arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	

	
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Cancel is acted on here on the main thread, because onHandleIntent would only see it
		// after the current work ends.
		if ((intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction()))) {
			// The flag stays true for the rest of this instance's life. A later instance starts
			// with it false.
			cancelled = true;

			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
			if (builder != null) {
				builder.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
