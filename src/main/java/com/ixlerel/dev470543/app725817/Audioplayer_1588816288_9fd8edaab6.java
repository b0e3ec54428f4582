/*
 * Runs the audio playlist screen: it either builds the track list from resource arrays or asks a
 * playlist manager service to load or expand it, shows it in a RecyclerView, and drives playback
 * by binding to AudioService and sending it play, pause, stop, next and previous intents. Playback
 * state comes back through local broadcasts. AudioServiceReceiver updates the title, seek bar and
 * buttons, and PlaylistManagerReceiver swaps in a loaded or expanded playlist and hands it to the
 * service. A second binding to AudioCacheService serves the download, cache and rewind entries of
 * the per-track context menu, and CacheSyncTask brings the cache marks in line with the files and
 * the player. Bindings and receivers are made in onStart and released in onStop, so the service
 * fields can be null outside that span. Shuffle and repeat modes are kept in shared preferences
 * and pushed to both the local and the service playlist.
 */
package com.ixlerel.dev470543.app725817;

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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audioplayer_1588816288_9fd8edaab6 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * A color of -1 means no swatch color: applyColorTheme then takes the toolbar theme's text
	 * color instead, and onToolbarSwatchReady leaves the controls' background alone.
	 */
	private static final int COLOR_NONE = -1;

	/**
	 * Dialog ids for showDialog. DIALOG_GET_INFO shows an indeterminate progress dialog while
	 * track info loads, and it is then replaced by DIALOG_TRACK_INFO filled with the results.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_INFO = 3;

	/**
	 * These codes serve as request codes for requestPermissions and onRequestPermissionsResult,
	 * and they are kept in pendingRequestCode while a request waits. Zero is none of them, so that
	 * method can use 0 for "no action". ACTION_REQUEST_WRITE_SETTINGS is the
	 * startActivityForResult code for the system write-settings screen.
	 */
	private static final int ACTION_SET_RINGTONE = 1;
	private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
	private static final int ACTION_SET_ALARM_SOUND = 3;
	private static final int ACTION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. onCreateTrackContextMenu gives each entry one of these groups as its
	 * action and the track index as its item id, and onContextItemSelected decodes both.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_REQUEST = 13;
	private static final int CONTEXT_MENU_GROUP_TOGGLE_PLAYBACK = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_REMOVE_CACHED_FILE = 19;

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares it; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Last text put in the track title view. It is saved in onSaveInstanceState, and the receivers
	 * and updatePlayerUi compare it with the no-track string to decide whether to replace it.
	 */
	private String statusText;
	private int toolbarColor;

	int appNameRes = -1;

	/**
	 * An ACTION_SET_* code and a track index that wait on a permission prompt or the
	 * write-settings screen. Both are -1 when nothing is pending. setSoundWithPermission and
	 * requestWriteSettingsThen set them, and they are cleared once the request is answered,
	 * refused or dismissed.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	@SuppressWarnings("unused")
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Tint colors for the player controls, recomputed in applyColorTheme. The active color marks
	 * the main buttons and modes that are on; the inactive color marks shuffle and repeat while
	 * they are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding is set as soon as bindService
	 * is called, so onStart does not bind a second time while a connection is still pending.
	 * onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Switches for the sound and share entries. onCreateTrackContextMenu adds an entry, and
	 * onContextItemSelected acts on it, only when its switch is true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Flipped by the blinker runnable on each run, so the current time text alternates between
	 * shown and hidden while playback is paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Contents of the track info dialog. The loader callbacks fill these fields, onPrepareDialog
	 * reads them, and onSaveInstanceState and onCreate carry them, together with the scroll
	 * position in infoScrollY, across recreation.
	 */
	private View infoView;
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * pendingItem is the track whose info is being fetched while DIALOG_GET_INFO shows. infoTask
	 * is the running loader, so cancelling the dialog or destroying the screen can stop it.
	 */
	AudioItem pendingItem;
	InfoLoaderTask infoTask;
	/**
	 * URI of the last live stream whose info load failed. It is volatile because the loader's
	 * error callback writes it, and isDifferentFromLastHtml uses it to skip a second load for the
	 * same URI.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable is true when the track resources need the playlist manager to expand
	 * them. autoPlayPending asks the first service connection to start track 0. retainingInstance
	 * is set while a configuration change retains the instance.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView list;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the refresh menu entry and exists only when refreshNeeded is true.
	 * progressPending records a request to show the refresh progress made before the menu existed,
	 * so that onCreateOptionsMenu can apply it later.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean refreshNeeded;

	/**
	 * True while the track info dialog is up. It is saved with the instance state, and a recreated
	 * screen then reloads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows. It is replaced when the manager broadcasts a loaded or expanded
	 * playlist, or by the service's own instance when both have the same source, so that the
	 * adapter and the service then share one object.
	 */
	private Playlist playlist;

	private AudioCacheController cacheHandle;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created on the thread that builds the activity, so runnables that loader callbacks post here
	 * run on the main thread, where dialogs may be shown or removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation at creation time.
	 */
	private int displayRotation = -1;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
	 * first connection, which is why every use checks it first.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder carries a reference to the service in serviceRef. get() may give null,
			// and the code below checks for that before using the service.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// If the service is paused on this screen's playlist, the current time starts blinking
			// at once, which is what the Paused broadcast would otherwise do.
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// If the service already holds a non-empty playlist from the same source, this screen
			// adopts that instance so that both see the same current index and state. If the
			// service's list is null or empty, this screen's list is given to it. A different
			// non-empty list in the service is left alone. In each hand-over the service's start
			// position and resume flag are reset.
			if (playlist != null) {
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();

					if (svcPlaylist != null && svcPlaylist.size() != 0) {
						if (playlist.isSameSource(svcPlaylist)) {
							playlist = svcPlaylist;
							audioService.startPosition = 0;
							audioService.setResumeOnStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(svcPlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);
					}

					// An explicit track from the launching intent wins over the generic auto-play
					// of track 0; both flags are cleared so a rebind does not start playback
					// again. Auto-play starts only if the service is stopped, or paused on another
					// playlist, so it never interrupts playback that is running.
					boolean autoPlayAllowed = audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSameSource(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (autoPlayAllowed) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						if (autoPlayAllowed) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			// getShuffleMode and getRepeatMode read the saved preferences first, so the icons show
			// the stored modes even when the service holds other ones.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared here. serviceBinding keeps its value, so onStop still
			// unbinds the connection.
			serviceBound = false;
		}

	};

	/**
	 * Mirrors the audio service's local broadcasts in the controls. Every broadcast is ignored
	 * unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// broadcasts for another player/playlist, ignore it
				return;
			}

			if ("com.ixlerel.dev470543.app725817.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlerel.dev470543.app725817.extra.STATE");

				// valueOf throws if the extra is missing or names no PlaybackState, so the sender
				// must always include a valid state name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {

				// A new track is loading: the title takes the service's now-playing text, the
				// pause button shows, blinking stops and the position resets to 0:00.
				case Preparing:

					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					break;

				// updatePlayerUi sets the duration and starts the once-a-second progress updater
				// for the track that now plays.
				case Playing:

					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();

					break;

				// The play button comes back and the current time blinks until a Playing,
				// Preparing or Stopped broadcast calls stopBlink.
				case Paused:

					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}

					break;

				// onStop sets seekBar to null, so it is looked up again before it is reset.
				case Stopped:

					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();

					// The title is cleared unless it already shows the no-track text, so that text
					// stays on screen after a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;

				default:
					break;

				}

				// A state change can alter how rows are drawn, so the whole list is rebound.
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev470543.app725817.broadcast.POSITION_CHANGED".equals(action)) {

				// The position is in the same unit as the seek bar's maximum, which updatePlayerUi
				// sets from getDuration. A missing extra gives 0, which moves the bar back to the
				// start.
				if (seekBar != null) {
					int value = intent.getIntExtra("com.ixlerel.dev470543.app725817.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTimeText(TimeFormat.format(value));
				}

			}
			else if ("com.ixlerel.dev470543.app725817.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// An empty or missing text becomes the no-track string. A non-empty text is
				// blanked when the service is Stopped and the title does not already read
				// no-track, which matches what the Stopped state case does.
				String nowPlaying = intent.getStringExtra("com.ixlerel.dev470543.app725817.extra.NOW_PLAYING_TEXT");

				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if ((state == AudioService.PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);

			}
			else if ("com.ixlerel.dev470543.app725817.broadcast.ERROR".equals(action)) {

				// Errors replace the track title. A broadcast without a message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev470543.app725817.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

			}

		}

	}

	/**
	 * Handles the playlist manager service's replies. A loaded or expanded playlist replaces this
	 * screen's list, a not-loaded reply starts an expansion, and an expansion error hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// handToService ends up false when there is no service or the service holds a different
				// playlist; only then is the service left alone, so loading this list never takes
				// over playback of another one.
				boolean handToService = true;
				if (audioService == null) {
					handToService = false;
				}
				else {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null) {
						if (!svcPlaylist.isSameSource(playlist)) {
							handToService = false;
						}
					}
				}

				// The current modes are read before the swap and copied onto the new playlist, so
				// the user's shuffle and repeat choices survive a reload.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				// The manager hands over its result through a static current playlist, not the
				// intent. When that is null there is nothing to adopt and the broadcast has no
				// effect.
				Playlist lastPlaylist = Audioplayer_1588816288_9fd8edaab6_PlaylistManager.getCurrentPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// The service sync runs before the list and the icons are redrawn, so the rows
					// already show the service's current track and state.
					syncWithService(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is written back through savePlaylistFile, which also makes it
					// the manager's current playlist again.
					savePlaylistFile();

					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// When the manager reports that no saved list was loaded, the playlist is built
				// again by expansion, which also shows the refresh progress.
				expandPlaylist();

			}
			else if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// The same hand-over rule as for PLAYLIST_LOADED, checked against the list shown
				// before the swap. No save is sent here because expandPlaylist asks the manager to
				// save after expanding.
				boolean handToService = true;
				if (audioService == null) {
					handToService = false;
				}
				else {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null) {
						if (!svcPlaylist.isSameSource(playlist)) {
							handToService = false;
						}
					}
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist lastPlaylist = Audioplayer_1588816288_9fd8edaab6_PlaylistManager.getCurrentPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncWithService(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs even when no playlist was available, so the progress that expandPlaylist
				// started always ends.
				hideRefreshItem();

			}
			else if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Only ERROR_EXPANDING changes the UI; other statuses are ignored. As with the
				// player state, valueOf throws on a name that is not a PlaylistStatus.
				String status = intent.getStringExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:

						hideRefreshItem();
						break;

					default:
						break;

					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!"com.ixlerel.dev470543.app725817.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev470543.app725817.SetRingtoneService.ERROR".equals(action);
			}

		}

	}

	@SuppressWarnings("unused")
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

		}

	}

	/**
	 * Polls the service for the position once a second. It reposts itself through the seek bar
	 * only while isPlaying is true, so the chain ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 shows 0:00. The seek bar clamps the negative progress to
					// its minimum.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through the seek bar ties the delayed run to that view's message
						// queue.
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}

	};

	/**
	 * On connect, the cache service is pointed at its data file, asked to load this screen's cache
	 * file, and then reconciled by a new CacheSyncTask. On disconnect only the flags and
	 * cacheHandle are cleared; cacheService keeps its reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The current file is set before the load request, in that order.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Audioplayer_1588816288_9fd8edaab6_cache.dat");
			// Once the cache is bound, its marks are brought in line with the files and the player.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audioplayer_1588816288_9fd8edaab6.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}

	};

	/**
	 * The runnable flips the visibility of the current time view each time it runs. The blinker is
	 * started on pause and stopped through stopBlink, which also forces the view visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}

	});

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when that extra is
	 * absent. onServiceConnected or refreshTrackList uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Returning from the write-settings screen: the result code is ignored and the permission
		// is checked again. If it is now granted and a sound action is pending,
		// setSoundWithPermission continues with it and may still ask for storage permission. If it
		// is not granted, the pending action is dropped.
		if (requestCode == ACTION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
						&& pendingRequestArg != -1) {
					setSoundWithPermission(
							pendingRequestCode,
							pendingRequestArg);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player control buttons and the shuffle and repeat indicators by view id.
	 * Clicks on other ids do nothing.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {

			// Play always hands this screen's playlist to the service first, so pressing it takes
			// over from any other playlist. The track is the playlist's current index, or 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev470543.app725817.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYER_TYPE", 0);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}

		}
		else if (id == R.id.pause) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}

		}
		else if (id == R.id.stop) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}

		}
		else if (id == R.id.prev) {

			// When the service plays this list, the service moves to the previous track. Otherwise
			// only the local current index moves and the list is redrawn to show the new
			// selection, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = list.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

		}
		else if (id == R.id.next) {

			// Same split as previous: the service advances when it plays this list, otherwise the
			// local index advances with reason MANUAL.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = list.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

		}
		else if (id == R.id.indicator_shuffle) {

			// Shuffle toggles between its two modes, with a toast naming the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		}
		else if (id == R.id.indicator_repeat) {

			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step saves the mode
			// and shows a toast.
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}

		}
	}

	/**
	 * When an option is selected from the context menu, this method is called. Items that are not
	 * handled here are passed along to the parent handler.
	 *
	 * @param item The menu item that was selected.
	 * @return The 'handled' flag. If true the item was handled and no further processing is necessary.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		String errorMsg;

		// The menu item id holds the track index, as set in onCreateTrackContextMenu, and the group id
		// holds the action.
		int position = item.getItemId();

		Intent shareIntent;
		AudioItem track;
		int groupId = item.getGroupId();

		// An item id of -1 carries no track index, so such items belong to the parent's menus.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (groupId) {
		case CONTEXT_MENU_GROUP_TRACK_INFO:

			// Info loads in the background. pendingItem records the track, and onPrepareDialog for
			// the progress dialog starts the loader.
			if (playlist != null) {
				track = playlist.getItem(position);
				if (track != null) {
					pendingItem = track;
					showDialog(DIALOG_GET_INFO);
				}
			}

			break;

		case CONTEXT_MENU_GROUP_RINGTONE:

			// With write-settings permission the sound is set, possibly after a storage permission
			// prompt. Without it the user is first sent to the system settings screen, and
			// onActivityResult resumes the action for the same position. The notification and
			// alarm cases below follow the same path.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(
							ACTION_SET_RINGTONE,
							position);
				}
				else {
					requestWriteSettingsThen(
							ACTION_SET_RINGTONE,
							position);
				}
			}

			break;

		case CONTEXT_MENU_GROUP_NOTIFICATION:

			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(
							ACTION_SET_NOTIFICATION_SOUND,
							position);
				}
				else {
					requestWriteSettingsThen(
							ACTION_SET_NOTIFICATION_SOUND,
							position);
				}
			}

			break;

		case CONTEXT_MENU_GROUP_ALARM:

			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(
							ACTION_SET_ALARM_SOUND,
							position);
				}
				else {
					requestWriteSettingsThen(
							ACTION_SET_ALARM_SOUND,
							position);
				}
			}

			break;

		case CONTEXT_MENU_GROUP_SHARE:

			// A track's description is shared as plain text, and the app-name sentence is used
			// when it comes out empty. A missing playlist or track becomes a toast and no share
			// sheet opens.
			if (shareEnabled) {
				shareIntent = null;
				if (playlist != null) {
					errorMsg = null;
					track = playlist.getItem(position);
					if (track != null) {
						String text = describeTrack(track);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppNameUtil.getAppName(this, appNameRes));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						errorMsg = getString(R.string.error_could_not_get_selected_item);
					}
				}
				else {
					errorMsg = getString(R.string.error_no_playlist);
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				else {
					if (errorMsg != null) {
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					}
				}
			}

			break;


		case CONTEXT_MENU_GROUP_DOWNLOAD:

			if (playlist != null) {
				track = playlist.getItem(position);
				if (track != null) {
					// Only downloadable tracks that are not live streams can be cached. Without a
					// bound cache service the request goes to AudioCacheService as an intent with
					// autoplay off; otherwise the bound service starts the download directly.
					if (track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent(
							    "com.ixlerel.dev470543.app725817.AudioCache.action.DOWNLOAD", null,
							    getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", track.uri);
							intent.putExtra("com.ixlerel.dev470543.app725817.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							cacheService.startDownload(track.uri);
						}
					}
				}
			}

			break;

		case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:

			if (playlist != null) {
				track = playlist.getItem(position);
				if (track != null) {
					if (track.isDownloadable() && !track.type.isLiveStream()) {

						// The play request is wrapped in a PendingIntent that names the track
						// index, playlist id, manager prefix and title. A second PendingIntent
						// inside it reloads the playlist file. The cache service receives the
						// outer one as its autoplay action. Each PendingIntent gets its own
						// IdGenerator request code, so the two stay distinct.
						int requestCode = IdGenerator.nextId();
						Playlist pl = playlist;
						String title = track.title;

						Intent intent = new Intent("com.ixlerel.dev470543.app725817.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ixlerel.dev470543.app725817.extra.TRACK_INDEX", position);
						intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYER_TYPE", 0);

						if (pl != null) {
							intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYLIST_ID", pl.id);
						}

						intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588816288_9fd8edaab6_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.ixlerel.dev470543.app725817.extra.TITLE", title);
						}

						Intent loadIntent = Audioplayer_1588816288_9fd8edaab6_PlaylistManager.createLoadIntent(this, "Audioplayer_1588816288_9fd8edaab6_playlist.json");
						// The reload intent reads the same JSON playlist file that
						// savePlaylistFile writes.
						intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(
								this, requestCode,
								intent, 0);

						// A null PendingIntent is reported as the audio service being impossible
						// to start, and no download is requested.
						if (pi != null) {
							if (cacheService != null) {
							    cacheService.download(track.uri, false, true,
										pi);
							}
							else {
								intent = new Intent("com.ixlerel.dev470543.app725817.AudioCache.action.DOWNLOAD", null,
						   		    getApplicationContext(), AudioCacheService.class);
							    intent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", track.uri);
								intent.putExtra("com.ixlerel.dev470543.app725817.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlerel.dev470543.app725817.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}

			break;

		case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_REQUEST:

			// Cancelling needs a bound cache service; without one, this entry does nothing.
			if (playlist != null && cacheService != null) {
				track = playlist.getItem(position);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
				}
			}

			break;

		// Both entries take the play path: playTrack sends a play action for this index, whatever
		// state the service is in.
		case CONTEXT_MENU_GROUP_TOGGLE_PLAYBACK:
		case CONTEXT_MENU_GROUP_PLAY:

			playTrack(position);

			analyticsEventName();
			getActivityTitleForAnalytics();

			break;

		case CONTEXT_MENU_GROUP_PAUSE:

			// Pause and stop act only when the service plays this list and the chosen row is its
			// current track. The service's start position and resume flag are reset first.
			if (audioService != null) {
				if (playlist != null) {
					boolean samePlaylist = playlist.isSameSource(
							audioService.getPlaylist());
					if (samePlaylist) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumeOnStart(false);
							Intent intent = new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
				}
			}

			break;

		case CONTEXT_MENU_GROUP_STOP:

			if (audioService != null) {
				if (playlist != null) {
					boolean samePlaylist = playlist.isSameSource(
							audioService.getPlaylist());
					if (samePlaylist) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumeOnStart(false);
							Intent intent = new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
				}
			}

			break;

		case CONTEXT_MENU_GROUP_REWIND:

			// For the current track of this list, the service seeks to 0 and the cache's saved
			// position is reset as well. For any other track, only the cache's saved position goes
			// to 0, and only if the cache is bound. The list is redrawn only when one of these
			// ran.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemPosition(playlist.getItemUri(position), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setItemPosition(playlist.getItemUri(position), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = list.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;

		case CONTEXT_MENU_GROUP_REMOVE_CACHED_FILE:

			// Uses the bound cache service directly, or sends a DELETE intent to AudioCacheService
			// when it is not bound.
			if (playlist != null) {
				track = playlist.getItem(position);
				if (track != null) {
					if (cacheService != null) {
					    cacheService.deleteCachedFile(track.uri);
					}
					else {
						Intent intent = new Intent(
							"com.ixlerel.dev470543.app725817.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", track.uri);
						startService(intent);
					}
				}
			}

			break;

		default:
		    return super.onContextItemSelected(item);
		}

		// Every listed group counts as handled, even when a guard above skipped the action.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts are used for all three receivers registered in onStart, so only
		// broadcasts sent within this app process arrive.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1588816288_9fd8edaab6_activity_title);

		// setup music controls
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				// inflation failed, hide the stub
				musicControls.setVisibility(View.GONE);
			}
		}

		// music control listeners
		if (playButton == null) {
			// Play and pause are kept in fields so that updatePlayPauseButtons can swap their
			// visibility; the other buttons only need the click listener.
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

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// setup indicators
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		list = findViewById(R.id.recycler);
        // The list's size does not change with its content, which lets the RecyclerView skip
        // relayout when items change.
        list.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		list.setLayoutManager(layoutManager);

        // Resolved once; the share actions use it for their fallback text that names the app.
        if (appNameRes == -1) {
			appNameRes = AppNameUtil.getAppNameResId(
					this);
		}

		// Set when a track info load was cut short by recreation. It forces a fresh playlist load
		// below.
		boolean hadPendingTrackInfo = false;

		if (savedInstanceState != null) {
			// These keys must match the ones onSaveInstanceState writes.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hadPendingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored status is shown at once, so the title does not show the default
				// until the service connects.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Auto-play of track 0 is asked only on a fresh start that did not come from the
			// notification, so a rotation or a return from the playback notification never
			// restarts playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If the manager is not already loading, an expandable playlist is requested from the
		// saved file, and any other playlist is built here from resource arrays. If a load is
		// running, the screen waits for its broadcast and only recomputes its flags on a fresh
		// start. Example of the max age below: with no info dialog pending, it is one day, or
		// 86,400,000 ms.
		if (!Audioplayer_1588816288_9fd8edaab6_PlaylistManager.isLoading(
				this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1588816288_9fd8edaab6_track_types,
					R.array.Audioplayer_1588816288_9fd8edaab6_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The saved playlist file may be up to one day old; with a
				// pending or shown track-info dialog any age is refused, so the list is reloaded.
				long maxAgeMillis = showingTrackInfo || hadPendingTrackInfo ? 0L
						: DateUtils.DAY_IN_MILLIS;
				Intent loadIntent = new Intent(
						"com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.action.LOAD",
						null, this,
						Audioplayer_1588816288_9fd8edaab6_PlaylistManager.class);
				loadIntent.putExtra(
						"com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME",
						"Audioplayer_1588816288_9fd8edaab6_playlist.json");
				loadIntent.putExtra(
						"com.ixlerel.dev470543.app725817.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
				startService(loadIntent);
			}
			else {
				// Built from four parallel resource arrays: files, titles, descriptions and types.
				// The modes come from getShuffleMode and getRepeatMode so that the saved choices
				// apply.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audioplayer_1588816288_9fd8edaab6/playlist_0";
				builder = builder.fromResources(this, R.array.Audioplayer_1588816288_9fd8edaab6_track_files,
					R.array.Audioplayer_1588816288_9fd8edaab6_track_titles,	R.array.Audioplayer_1588816288_9fd8edaab6_track_descriptions,
					R.array.Audioplayer_1588816288_9fd8edaab6_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// audioService is still null in onCreate, so refreshTrackList only installs the
				// adapter here and leaves auto-play to onServiceConnected.
				playlist = builder.build();
				refreshTrackList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1588816288_9fd8edaab6_track_types,
						R.array.Audioplayer_1588816288_9fd8edaab6_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audioplayer_1588816288_9fd8edaab6_PlaylistManager.isExpanding(
				this)) {
				showRefreshItem();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Starts from the toolbar theme; onToolbarSwatchReady may replace this with a swatch color
		// later.
		applyColorTheme(COLOR_NONE);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		// showDialog creates a dialog once per id and reuses it until removeDialog.
		// onPrepareDialog fills it in each time it is shown.
		switch (id) {

			case DIALOG_TRACK_INFO:

				infoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
					infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
					    // OK and cancel both clear the flag, so a recreated screen does not reopen
					    // the info dialog.
					    showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
					    showingTrackInfo = false;
					}

				}).create();

				break;

			case DIALOG_GET_INFO:

				ProgressDialog infoProgress = new ProgressDialog(this);
				dialog = infoProgress;
				infoProgress.setMessage(getString(R.string.getting_track_info));
				infoProgress.setIndeterminate(true);
				infoProgress
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
				        // Cancelling stops the loader and removes the dialog, so the next request
				        // builds a fresh progress dialog and starts a new load.
				        if (infoTask != null) {
				            infoTask.cancel(true);
				        	infoTask = null;
				        	pendingItem = null;
				        	removeDialog(DIALOG_GET_INFO);
				        }
					}

				});

				break;

			default:

				dialog = super.onCreateDialog(id);

				break;

		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry shows as a toolbar action when enabled; otherwise it is removed from the
        // menu.
        if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        // The refresh entry is kept only when the playlist can be refreshed. A progress requested
        // before the menu existed is shown now.
        if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
	    // Stops any running info loader and drops the references to the pending track and the
	    // service.
	    if (infoTask != null) {
	        infoTask.cancel(true);
	    	infoTask = null;
	    }
	    pendingItem = null;
	    audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean checkParent = true;

		int id = item.getItemId();
		// With a service that has a track, the text is the listening_to sentence with its title,
		// followed by a space and the web URI when there is one. The service's track is used even
		// when it belongs to another playlist. Otherwise this playlist's current item is
		// described, and with no text at all the app name is used.
		if (id == R.id.share) {
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, trackTitle);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasWebUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			}
			else if (playlist != null) {
				// A current index of -1 means no track is selected, and the fallback text below is
				// used.
				int pos = playlist.getCurrentIndex();
				if (pos != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeTrack(currentItem);
				}
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppNameUtil.getAppName(this, appNameRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			checkParent = false;
		}
		else if (id == R.id.stop) {
			// The stop command goes to the service, which ends playback on whichever list it
			// holds.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			checkParent = false;
		}
		else if (id == R.id.shuffle_mode_off) {
			// The shuffle choices leave checkParent true, so the parent handler also sees these
			// items.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.repeat_mode_off) {
			// Repeat choices are handled here only when a playlist exists; otherwise the item goes
			// on to the parent.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				checkParent = false;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				checkParent = false;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				checkParent = false;
			}
		}
		else if (id == R.id.refresh) {

			// The scroll position is saved first, so restoreListScroll returns to the same row
			// after the expanded list arrives.
			saveListScroll();
			expandPlaylist();

			analyticsEventName();
			getActivityTitleForAnalytics();
			checkParent = false;
		}
		else if (id == R.id.goto_current_track) {

			checkParent = false;
			// The go-to-current-track entry only shows a toast.
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

		}

		boolean handled;
		if (checkParent) {
			handled = super.onOptionsItemSelected(item);
		}
		else {
			handled = true;
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the first fully visible row along with the playlist's state and current index.
		saveListScroll();

		// onRetainCustomNonConfigurationInstance sets this flag; it is cleared on every pause.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		String infoText;
		AudioItem item;
		switch (id) {
			case DIALOG_TRACK_INFO:

				// Each optional field has a heading, a divider line and a text view. All three
				// show when the field has text and are hidden otherwise. The fields are artist,
				// album, year, stream stats and description.
				if (showingTrackInfo && infoView != null) {
					TextView textView = infoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						infoText = infoTitle;
						// A track without a title shows the track_has_no_title text instead.
						if (infoText == null || infoText.length() == 0) {
							infoText = getString(R.string.track_has_no_title);
						}
						textView.setText(infoText);
					}

					View heading = infoView.findViewById(R.id.artist_heading);
					View line = infoView.findViewById(R.id.artist_line);
					textView = infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = infoView.findViewById(R.id.album_heading);
					line = infoView.findViewById(R.id.album_line);
					textView = infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = infoView.findViewById(R.id.year_heading);
					line = infoView.findViewById(R.id.year_line);
					textView = infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = infoView.findViewById(R.id.shoutcast_heading);
					line = infoView.findViewById(R.id.shoutcast_line);
					textView = infoView
							.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = infoView.findViewById(R.id.description_heading);
					line = infoView.findViewById(R.id.description_line);
					textView = infoView
							.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = infoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the new description
								// has been laid out. Done at once, ScrollView would clamp it to
								// the old content height.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}

								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GET_INFO:

				// Starts a loader for pendingItem. Live streams use TrackLoader unless this URI
				// failed last time, in which case basic info is shown. Asset tracks are opened as
				// a file descriptor for AssetInfoLoader, and other tracks use InfoLoader with
				// their URI. With no pending item, the progress dialog is removed through a posted
				// runnable.
				item = pendingItem;
				if (item != null) {
					final AudioItem audio = item;
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingItem = item;
							TrackLoader loader = new TrackLoader(
									new TrackLoader.LoadListener() {

										@Override
										public void onLoadResult(
												final LoadResult stats) {
											showTrackInfoDialog(audio, stats);
										}

										@Override
										public void onLoadError(final String uri, final int errorCode) {
											// Recording the failed URI makes the next info request
											// for this stream skip the load.
											lastBadHtml = audio.uri;
										}

									});
							infoTask = loader;
							loader.execute(new String[] { item.uri });
						}
						else {
							// this stream failed before, show the basic info only
							showTrackInfoDialog(item, LoadResult.empty());
						}
					}
					else {
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener() {

							@Override
							public void onTrackInfoLoaded(final TrackInfo result) {
								// A null result still closes the progress dialog and shows the
								// info dialog with only the track title.
								if (result == null) {
									showTrackInfoDialog(audio, null);
									return;
								}
						        infoTask = null;
						        pendingItem = null;
						        if (handler != null) {
						        	handler.post(new Runnable() {

						        		@Override
						        		public void run() {
						        			// The dialogs are switched on the main thread through
						        			// handler. Stream stats stay blank because file tracks
						        			// have none.
						        			removeDialog(DIALOG_GET_INFO);

						        			infoTitle = result.title;
						        			infoArtist = result.artist;
						        			infoAlbum = result.album;
						        			infoYear = result.year;
						        			infoShoutcast = "";
						        			infoDescription = audio.description;

						        			infoScrollY = 0;
						        			showingTrackInfo = true;
						        			showDialog(DIALOG_TRACK_INFO);
						        		}

						        	});
						        }
							}

						};

						if (item.isAsset()) {
							AssetInfoLoader loader = new AssetInfoLoader(
									listener);
							infoTask = loader;
							try {
								String assetPath = item.uri;
								// Example: folder music and uri a.mp3 give the asset path
								// music/a.mp3. A null or empty folder leaves the uri unchanged.
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									folder += "/";
									assetPath = folder + assetPath;
								}
								AssetFileDescriptor afd = getAssets()
										.openFd(assetPath);

								loader.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException ioe) {
								// If the asset cannot be opened, the info dialog still appears
								// with the basic data.
								ioe.printStackTrace();

								infoTask = null;
								pendingItem = null;
								if (handler != null) {
						        	handler.post(new Runnable() {

						        		@Override
						        		public void run() {
						        			showTrackInfoDialog(audio, null);
						        		}

						        	});
						        }
							}
						}
						else {
							InfoLoader loader = new InfoLoader(listener);
							infoTask = loader;
							loader.execute(new String[] { item.uri });
						}
					}
				}
				else {
					// No pending track, for example after a restore that found the load finished.
					// The progress dialog is then removed on the next main-thread turn.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_GET_INFO);
							}

						});
					}
				}
				break;

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		Playlist.RepeatMode mode;

		// Checks the submenu entry that matches the current shuffle mode. Any mode other than
		// SEQUENTIAL checks the On entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int optionId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					optionId = R.id.shuffle_mode_off;
				}
				else {
					optionId = R.id.shuffle_mode_on;
				}
				item = sub.findItem(optionId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// For repeat, ONE_TRACK and ALL_TRACKS check their own entries, and any other mode checks
		// Off.
		MenuItem subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				mode = getRepeatMode();
				int optionId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					optionId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					optionId = R.id.repeat_mode_all;
					break;
				default:
					optionId = R.id.repeat_mode_off;
					break;
				}
				subMenuItem = subMenu.findItem(optionId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		int action;
		// The request code is the ACTION_SET_* constant that was passed to requestPermissions. If
		// the first result is a grant, the saved position goes to setItemAsSound with the matching
		// sound type. An empty result, as when the prompt is dismissed, counts as a denial and
		// does nothing.
		switch (requestCode) {
		case ACTION_SET_RINGTONE:

			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				action = ACTION_SET_RINGTONE;
			}
			else {
				action = 0;
			}

			// The action equals the request code, so the inner switch always runs the case that
			// matches the outer one.
			if (action != 0) {
				int position = pendingRequestArg;
				switch (action) {
				case ACTION_SET_RINGTONE:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case ACTION_SET_NOTIFICATION_SOUND:
					setItemAsSound(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ACTION_SET_ALARM_SOUND:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			break;

		case ACTION_SET_NOTIFICATION_SOUND:

			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				action = ACTION_SET_NOTIFICATION_SOUND;
			}
			else {
				action = 0;
			}

			if (action != 0) {
				int position = pendingRequestArg;
				switch (action) {
				case ACTION_SET_RINGTONE:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case ACTION_SET_NOTIFICATION_SOUND:
					setItemAsSound(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ACTION_SET_ALARM_SOUND:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			break;

		case ACTION_SET_ALARM_SOUND:

			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				action = ACTION_SET_ALARM_SOUND;
			}
			else {
				action = 0;
			}

			if (action != 0) {
				int position = pendingRequestArg;
				switch (action) {
				case ACTION_SET_RINGTONE:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case ACTION_SET_NOTIFICATION_SOUND:
					setItemAsSound(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ACTION_SET_ALARM_SOUND:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			break;

		default:

			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);

			break;
		}

		// The pending action is cleared after every result, including codes handled by the parent.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only screens with an expandable playlist refresh the ad banner on restart.
		if (playlistExpandable) {
			AdBannerLoader.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// A track whose info load is still running is saved, so that onCreate can see that the
		// load was cut short.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is captured only while the info dialog shows. Otherwise no key is
		// written and onCreate restores 0.
		if (showingTrackInfo && infoView != null) {
			View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read fresh on each start from the podcast preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags guard the bind, so repeated starts before the connection arrives do not bind
		// twice. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlerel.dev470543.app725817.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound the same way, so downloads and cache marks reach this screen.
		if (!cacheBound) {
			// cacheBound takes the result of bindService. A failed bind leaves it false, so the
			// next onStart tries again, and onStop unbinds only when it is true.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

        // Register for audio broadcasts
		if (audioReceiver == null) {
			// Each receiver is created and registered once. The null checks stop onStart from
			// registering a second copy, and onStop nulls them after unregistering.
			IntentFilter filter = new IntentFilter(
					"com.ixlerel.dev470543.app725817.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev470543.app725817.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev470543.app725817.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev470543.app725817.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev470543.app725817.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

        // Register for ringtone setter broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlerel.dev470543.app725817.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev470543.app725817.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

        // Register for playlist broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
					.addAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
					.addAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        // Refreshes the controls from the service's current state; before the connection arrives
        // this shows the no-track state.
        updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved when the screen stops, unless a save is already running.
		if (playlistExpandable) {
			if (!Audioplayer_1588816288_9fd8edaab6_PlaylistManager
					.isSaving(this)) {
				savePlaylistFile();
			}
		}

        // The sync task reads this screen's fields and uses the cache service, whose binding ends
        // below, so it is cancelled first.
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

		// A pending or lost binding is unbound too, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			// The connection is released whether it was bound or still pending, and both flags are
			// reset.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Receivers are unregistered so that no broadcasts reach a stopped screen; onStart
		// registers them again.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both views are looked up again later, by setTrackTitle and updatePlayerUi.
		titleView = null;
		seekBar = null;

		// Collapses any refresh progress. A running expansion shows it again on the next start,
		// because onCreate checks isExpanding.
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatch, int accentSwatch) {
		// Without a swatch color the controls keep their background.
		if (primarySwatch != COLOR_NONE) {
			toolbarColor = primarySwatch;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// The accent swatch tints the controls. A COLOR_NONE accent falls back to the toolbar
		// theme's text color.
		applyColorTheme(accentSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onTrackClick(final int trackIndex) {
		// A negative index means no row, so the click is ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
		AudioItem selected;

		// Without a playlist or a valid index, the menu gets no entries from this screen.
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Each entry uses the track index as its item id and the action as its group id.
		selected = playlist.getItem(trackIndex);

		if (selected != null) {
			menu.setHeaderTitle(selected.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE,
					R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with telephony.
		if (ringtoneEnabled && hasPhoneHardware()) {
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, Menu.NONE,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_GROUP_ALARM, trackIndex, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, Menu.NONE,
					R.string.audio_context_menu_share);
		}

		// The cache and playback entries are offered only where their handlers in
		// onContextItemSelected can act on this row.
		if (selected != null) {
			// cacheReady asks the cache service whether the file is ready to use. The cache state
			// counts as downloading while it is QUEUED or DOWNLOADING.
			boolean cacheReady = cacheService != null && cacheService.isCacheReady(selected.uri);
			CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
			if (cacheService != null && cacheService.isCached(selected.uri)) {
				cacheState = cacheService.getCacheItem(selected.uri).state;
			}
			boolean downloading = cacheState == CacheItem.CacheState.QUEUED
					|| cacheState == CacheItem.CacheState.DOWNLOADING;
			// Example: a downloadable, non-live track with no cache entry gets Download and
			// Download-and-play. Once it is QUEUED it gets only Cancel, and once it is ready it
			// gets Remove instead.
			if (selected.isDownloadable() && !selected.type.isLiveStream() && !cacheReady && !downloading) {
				menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE,
						R.string.audio_context_menu_download_and_play);
				menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, trackIndex, Menu.NONE,
						R.string.audio_context_menu_download);
			}
			if (downloading) {
				menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_REQUEST, trackIndex, Menu.NONE,
						R.string.audio_context_menu_cancel_download);
			}
			// current can be true only when audioService is non-null, so the service calls below
			// never run on a null service. When current is false, the !current test decides before
			// any service call.
			boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
			// Example: the current track while paused gets Toggle and Stop. While playing it gets
			// Pause and Stop. Any other row gets Play.
			if (current && audioService.isPaused()) {
				menu.add(CONTEXT_MENU_GROUP_TOGGLE_PLAYBACK, trackIndex, Menu.NONE,
						R.string.audio_context_menu_toggle_playback);
			}
			else if (!current || audioService.isStopped()) {
				menu.add(CONTEXT_MENU_GROUP_PLAY, trackIndex, Menu.NONE,
						R.string.audio_context_menu_play);
			}
			if (current && audioService.isPlaying()) {
				menu.add(CONTEXT_MENU_GROUP_PAUSE, trackIndex, Menu.NONE,
						R.string.audio_context_menu_pause);
			}
			if (current && !audioService.isStopped()) {
				menu.add(CONTEXT_MENU_GROUP_STOP, trackIndex, Menu.NONE,
						R.string.audio_context_menu_stop);
			}
			// Rewind is offered under the same conditions its handler needs: a service, plus
			// either the current row or a bound cache.
			if (audioService != null && (current || cacheService != null)) {
				menu.add(CONTEXT_MENU_GROUP_REWIND, trackIndex, Menu.NONE,
						R.string.audio_context_menu_rewind);
			}
			if (cacheReady) {
				menu.add(CONTEXT_MENU_GROUP_REMOVE_CACHED_FILE, trackIndex, Menu.NONE,
						R.string.audio_context_menu_remove_cached_file);
			}
		}

	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static navigation helper shared by all instances.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1588816288_9fd8edaab6_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when the service holds a playlist that isSameSource this screen's one; the UI and
	 * broadcasts depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null) {
			if (playlist != null) {
				return playlist.isSameSource(audioService.getPlaylist());
			}
		}
		return false;
	}

	private void restoreListScroll() {
		// Scrolls to the row that saveListScroll stored under listIndex, or to row 0 if none was
		// stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListScroll() {

		if (layoutManager != null) {
			// When no row is fully visible, for example a row taller than the screen, NO_POSITION
			// is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						// The playlist's state and current index are stored alongside the scroll
						// row.
						editor.putString("playerState",
								playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the pause
					// finishes.
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getAppPrefs() {
		// A named preferences file, whereas getPreferences is tied to this activity class; the
		// shuffle and repeat modes live here.
		return getSharedPreferences(
				"com.ixlerel.dev470543.app725817.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Returns OFF when nothing is saved, so with a preferences object this method never
		// returns null. valueOf throws if the stored name is not a RepeatMode.
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(name);
		}

		return null;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved mode wins. The playlist, the service and OFF are used only when no preferences
		// object is available.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			return Playlist.ShuffleMode.valueOf(name);
		}

		return null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: the saved mode first, then the playlist, the service and
		// finally SEQUENTIAL.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
		// The new mode goes to the service, the local playlist, the icon and the preferences, and
		// the toast comes last.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// The icon is updated before the mode is saved; the toast is skipped for null or empty
		// text, as the options menu passes null.
		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode,
			final String toast) {

		// The local list is reshuffled whenever SHUFFLE is chosen, even if it was already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		else {
			svcPlaylist = null;
		}

		// The service's list takes the mode too. It is reshuffled only when it does not share its
		// order with the local list.
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean relevant;
				if (playlist != null) {
					// With no local playlist, the service's list is always reshuffled.
					relevant = !svcPlaylist.sharesOrderWith(playlist);
				}
				else {
					relevant = true;
				}

				if (relevant) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings;
		// Before API 23 no runtime grant exists for system settings, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	private boolean hasPhoneHardware() {
		boolean hasPhone = true;
		// A missing TelephonyManager counts as having a phone.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			// PHONE_TYPE_NONE means the device has no telephony radio.
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audioplayer_1588816288_9fd8edaab6_PlaylistManager.class);
		// A playlist built without track resources is published as the manager's current playlist
		// before the expand action is sent. The manager answers with PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audioplayer_1588816288_9fd8edaab6/playlist_0";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audioplayer_1588816288_9fd8edaab6_PlaylistManager
				.setCurrentPlaylist(builder.build());
		// The intent names the four resource arrays and the file to write, and asks the manager to
		// save after expanding.
		intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1588816288_9fd8edaab6_track_files);
		intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1588816288_9fd8edaab6_track_titles);
		intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1588816288_9fd8edaab6_track_descriptions);
		intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1588816288_9fd8edaab6_track_types);
		intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME",
				"Audioplayer_1588816288_9fd8edaab6_playlist.json");
		intent.putExtra(
				"com.ixlerel.dev470543.app725817.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// Shows the refresh progress, or records it until the menu exists.
		showRefreshItem();
	}

	private void refreshTrackList() {
        if (list == null) {
			return;
		}

		// The first call creates the adapter, with this activity as its click and context menu
		// listener; later calls only swap the playlist.
		if (list.getAdapter() == null) {
			list.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1588816288_9fd8edaab6));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll row is restored on every refresh, so a reload keeps the user's place.
		restoreListScroll();

		// Auto-play follows the rule used in onServiceConnected. An explicit track is tried once
		// and cleared, and autoPlayPending is cleared after either attempt. Without a service
		// nothing is cleared, so onServiceConnected tries later.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist
							.isSameSource(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() &&
							!samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;

				}
				else if (autoPlayPending) {
					boolean samePlaylist = playlist
							.isSameSource(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() &&
							!samePlaylist)) {
						playTrack(0);
					}
				}
				else {
					// Nothing is pending, so autoPlayPending is left as it is.
					return;
				}

				autoPlayPending = false;
			}
		}
	}

	private void savePlaylistFile() {
		// The intent carries only the file name. The playlist goes through the manager's static
		// current playlist, which is set just before the service starts.
		Intent intent = new Intent(
				"com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.action.SAVE",
				null, this,
				Audioplayer_1588816288_9fd8edaab6_PlaylistManager.class);
		intent
				.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME",
						"Audioplayer_1588816288_9fd8edaab6_playlist.json");
		Audioplayer_1588816288_9fd8edaab6_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the current track
	 * and player state when the service already plays an equivalent playlist.
	 */
	private void syncWithService(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.checkMainThread();
				// Both callers assign the field before calling, so playlist and newPlaylist are
				// the same object here.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameSource(newPlaylist)) {
						return;
					}
					// Example: the service's index 2 points at an item other than its current one,
					// and the new list holds that item's URI at 4, so the new index is 4. If the
					// service's index already points at its current item, that index is kept.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An invalid index, such as -1 or one past the end, leaves newPlaylist's own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it holds a playlist, whether or
				// not the lists match.
				newPlaylist.state = audioService.getState();
			}
			// Reached when the service had no playlist, when the lists match, or when they share a
			// source; a service with a list from another source has already returned above.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setTrackTitle(final String title) {
		// The text is cached so it can be saved with the instance state and compared with the
		// no-track string.
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void playTrack(final int position) {
		if (playlist != null) {
			// The index is set locally first, so the selection shows even when no service is
			// available.
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter. If there is none at this position, no play request is
		// sent.
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		AudioItem nowPlaying = null;
		if (adapter != null) {
			nowPlaying = adapter.getItem(position);
		}

		// The playlist is handed over and the service's start position and resume flag are reset
		// before the play intent is sent.
		if (nowPlaying != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumeOnStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev470543.app725817.extra.TRACK_INDEX", position);
				startService(intent);

				// Nulling titleView makes the next title update look the view up again.
				titleView = null;
				// If not bound yet, binding with the same play intent lets onServiceConnected
				// refresh the UI. Otherwise the UI is refreshed right away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	private void applyColorTheme(final int color) {
		// With COLOR_NONE and a toolbar theme, the theme's text color becomes the active color.
		// Without a theme, activeColor keeps its previous value, which starts as 0xDFFFFFFF.
		if (color == COLOR_NONE) {
			int toolbarTheme = ThemeAttrs.getResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeAttrs.getTextColor(
						ThemeAttrs.obtainStyle(this, toolbarTheme));
			}
		}
		else {
			activeColor = color;
		}

		// The inactive color equals the active one unless a toolbar theme supplies a derived
		// inactive color.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context overlayTheme = ThemeAttrs.obtainStyle(this, toolbarTheme);
			inactiveColor = ThemeAttrs.getInactiveColor(overlayTheme, activeColor);
		}

		// The main controls and the time texts take the active color.
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
		// then tint them by mode.
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	private void setTotalTimeText(final String timeText) {
		// The view is looked up once and then cached in the field.
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(final String timeText) {
		// Cached the same way as the total time. stopBlink relies on this field being set.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private String soundTypeLabel(final int type) {
		String name;
		// Gives the label for the error toasts in setItemAsSound.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		// Callers pass only the three RingtoneManager types, so any other value throws.
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setSoundWithPermission(final int action,
			final int position) {
		// The action and position are stored first, because a permission result arrives later in
		// onRequestPermissionsResult, which reads pendingRequestArg.
		pendingRequestCode = action;
		pendingRequestArg = position;

		// Setting a sound needs external storage write permission in addition to write-settings.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

			// When a rationale is due, a confirmation comes first. OK requests the permission with
			// pendingRequestCode as the request code, and Cancel or Back clears the pending
			// action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audioplayer_1588816288_9fd8edaab6.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}

				});
			}
			else {
				// Without a rationale the permission is requested at once, with the action as the
				// request code.
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, action);
			}
		}
		else {
			// With the permission already held, the sound is set at once and the pending action is
			// cleared.
			switch (action) {
			case ACTION_SET_RINGTONE:
				setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case ACTION_SET_NOTIFICATION_SOUND:
				setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ACTION_SET_ALARM_SOUND:
				setItemAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	private void requestWriteSettingsThen(final int action,
			final int position) {
		// The action waits in the pending fields while the user visits system settings;
		// onActivityResult picks it up again.
		pendingRequestCode = action;
		pendingRequestArg = position;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens this package's write-settings page. The result comes back under
					// ACTION_REQUEST_WRITE_SETTINGS.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlerel.dev470543.app725817"));
					startActivityForResult(intent, ACTION_REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener onClick,
			final DialogInterface.OnCancelListener onCancel) {
		// The same listener serves OK and Cancel; its which argument tells BUTTON_POSITIVE from
		// BUTTON_NEGATIVE.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create()
				.show();
	}

	/**
	 * Returns audio_event.
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void setItemAsSound(final int position, final int soundType) {

		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. Each failure shows a toast and sends nothing.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selected;
				if (playlist.isValidIndex(position)) {
					selected = playlist.getItem(position);
				}
				else {
					selected = null;
				}

				if (selected != null) {
					// A live stream has no file that could be set as a sound.
					if (selected.type.isLiveStream()) {
						String errorMsg = getString(
								R.string.unable_to_set_live_stream,
								soundTypeLabel(soundType));
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG)
								.show();
						return;
					}

					// Ringtones need telephony; notification and alarm sounds do not.
					if (!hasPhoneHardware() &&
							soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService gets the item, the playlist folder and the sound type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
							"com.ixlerel.dev470543.app725817.SetRingtoneService.AUDIO_ITEM",
							selected);
					intent.putExtra(
							"com.ixlerel.dev470543.app725817.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.ixlerel.dev470543.app725817.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			String errorMsg = getString(
					R.string.unable_to_set_no_external_storage,
					soundTypeLabel(soundType));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	private String describeTrack(final AudioItem selected) {
		// Example: title T, artist A and year Y give T (A, Y). A web URI is added after a space. A
		// track without a title gives its URI alone. The result is always wrapped in the
		// listening_to string.
		String title = "";
		if (selected != null) {
			String trackTitle = selected.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				title = trackTitle;
				String artist = selected.artist;
				String album = selected.album;
				String year = selected.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year has
				// text, and the parts present are joined with commas.
				if (hasArtist || hasAlbum || hasYear) {
					String description = title + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasYear) {
						description += year;
					}
					description += ")";
					title = description;
				}

				if (selected.hasWebUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += selected.uri;
				}
			}
			else {
				// With no title and no URI, the listening_to string gets an empty title.
				String url = selected.uri;
				if (url != null && url.length() > 0) {
					title = selected.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount is a different state and counts as not
        // mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		ImageButton btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			// SEQUENTIAL resets the shuffle drawable and uses the inactive tint.
			switch (mode) {
			case SEQUENTIAL:

				btn.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));

				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

				break;

			// SHUFFLE keeps the current drawable and only switches to the active tint.
			case SHUFFLE:

				btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				break;


			default:

				btn.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));

				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

				break;

			}

		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			// OFF uses the plain repeat drawable in the inactive tint.
			switch (mode) {
			case OFF:

				view.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));

				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

				break;

			// ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the plain drawable. Both get
			// the active tint.
			case ONE_TRACK:

				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));

				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				break;

			case ALL_TRACKS:

				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

				view.setColorFilter(ThemeAttrs.getColor(
						this, R.attr.colorPrimary));

				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				break;

			default:

				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

				break;

			}
		}
	}

	private boolean isDifferentFromLastHtml(final String uri) {
		// A null URI gives false, so the stream branch shows basic info without loading.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showTrackInfoDialog(final AudioItem audio,
			final LoadResult stats) {
        // The loader and pending track are cleared at once; the dialogs are swapped later on the
        // main thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
        	handler.post(new Runnable() {

        		@Override
        		public void run() {
        			removeDialog(DIALOG_GET_INFO);

        			// LoadResult.empty() is compared by identity, so only that exact object counts
        			// as having no stats.
        			if (stats == null || stats == LoadResult.empty()) {
        				infoTitle = audio.title;
        				infoShoutcast = "";
        			}
        			else {
        				String lineSep = System.getProperty("line.separator");
        				// Example: title Radio with stream title Now gives Radio, a blank line,
        				// then Now. Without a stream title, only the track title is shown.
        				if (stats.getStreamTitle().length() > 0) {
        					infoTitle = audio.title + lineSep
									+ lineSep + stats.getStreamTitle();
						}
						else {
							infoTitle = audio.title;
						}
        				// Server status 0 shows offline and any other value shows online, followed
        				// by lines for current and unique listeners, peak, maximum and bitrate.
        				StringBuilder infoSb = new StringBuilder();
						infoSb.append(getString(
										stats.serverStatus == 0 ? R.string.metadata_status_offline
										: R.string.metadata_status_online))
								.append(lineSep)
								.append(getString(
										R.string.metadata_current_listeners,
										stats.currentListeners,
										stats.uniqueListeners))
										.append(lineSep)
										.append(getString(	R.string.metadata_peak_listeners,
										stats.peakListeners))
										.append(lineSep)
										.append(getString(R.string.metadata_max_listeners,
										stats.maxListeners))
										.append(lineSep)
										.append(getString(R.string.metadata_bitrate,
										stats.bitrate));
						infoShoutcast = infoSb
								.toString();
        			}

        			// Streams carry no artist, album or year, so these fields are cleared and do
        			// not keep a previous track's values.
        			infoArtist = "";
        			infoAlbum = "";
        			infoYear = "";
        			infoDescription = audio.description;

        			infoScrollY = 0;

        			showingTrackInfo = true;
        			showDialog(DIALOG_TRACK_INFO);
        		}

        	});
        }
	}

	private void showRefreshItem() {
		// Expanding the action view shows the progress. If the menu does not exist yet,
		// progressPending records the request for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideRefreshItem() {
        // progressPending is cleared even without a menu, so a later menu creation does not show
        // the progress.
        if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	private void updatePlayerUi() {
		// Looked up on every call because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					seekBar.setEnabled(true);
					// With a track, the bar's maximum is the duration, and the title is replaced
					// only when none is shown or it reads no-track. The updater starts while the
					// service is playing.
					if (audioService.hasTrack()) {
						int max = audioService.getDuration();
						seekBar.setMax(max);
						// A title that came from a broadcast, such as an error message, is kept.
						if (titleView == null
								|| statusText == null
								|| statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						int timePosition = audioService.getCurrentPosition();
						if (timePosition != -1) {
							seekBar.setProgress(timePosition);
							setCurrentTimeText(TimeFormat
									.format(timePosition));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
						int totalTime = audioService.getDuration();
						String totalTimeText = "0:00";
						if (totalTime != -1) {
							totalTimeText = TimeFormat.format(totalTime);
						}
						setTotalTimeText(totalTimeText);
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
						}
					}
					else {
						seekBar.setProgress(0);
					}

					// Dragging seeks only while the service plays this list; the time text follows
					// the drag either way.
					seekBar
							.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								@Override
								public void onProgressChanged(
										final SeekBar seekBar,
										final int progress, final boolean fromUser) {
									// Progress set from code is not a seek.
									if (!fromUser) {
										return;
									}

									if (audioService != null) {
										if (isPlayingThisPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTimeText(TimeFormat.format(progress));
									}
								}

								@Override
								public void onStartTrackingTouch(
										final SeekBar seekBar) {
									// Not used
								}

								@Override
								public void onStopTrackingTouch(
										final SeekBar seekBar) {
									// Not used
								}

							});

					updatePlayPauseButtons(audioService.isPlaying());
				}
				else {
					// The service holds another list: the controls reset to the no-track state and
					// the rows are redrawn.
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTimeText("0:00");
					setTotalTimeText("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopBlink();

					RecyclerView.Adapter adapter = list.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else {
				// No service: the same reset as for another list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlink() {
		// Forcing the view visible undoes a hidden blink phase; this needs currentTimeView, which
		// setCurrentTimeText caches.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
			return;
		}
		// One Toast is reused, so rapid mode changes replace its text instead of queueing new
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

    private void updatePlayPauseButtons(final boolean playing) {
		// Exactly one of the two buttons shows. Pause shows only while playing and while the
		// service plays this list.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Works through every track of the playlist in the background. A pinned entry loses its pin
	 * when caching is off or its file is missing. An unpinned DOWNLOADED entry is pinned if
	 * caching is on and its file exists, and is reset to NONE otherwise. With a service, queued
	 * downloads restart when auto-resume is on, and the play marks follow the player. It returns
	 * whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audioplayer_1588816288_9fd8edaab6 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Nothing runs without a playlist and a bound cache service.
			if (activity.playlist != null && activity.cacheService != null) {
				// Both cache settings are read once for the whole pass.
				boolean cachingEnabled = CacheSettings.isEnabled();
				boolean autoResume = CacheSettings.isQueuedDownloadEnabled();
				boolean changed = false;
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist
							.isSameSource(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						// itemIsCurrent is only used together with samePlaylist, which is false in
						// this branch.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					CacheItem cachedItem;
					// The loop stops early once the task is cancelled, for example by onStop.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackId = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);
							boolean isCached = activity.cacheService
									.isCached(trackId);
							if (isCached) {
								cachedItem = activity.cacheService
										.getCacheItem(trackId);
								// A pinned entry whose file path is empty counts as missing a file
								// and loses its pin.
								if (cachedItem.pinned) {
									// always cache
									if (cachingEnabled) {
										boolean isFileThere = false;
										if (activity.cacheService != null) {
											if (cachedItem.filePath != null &&
													cachedItem.filePath.length() > 0) {
												String name = activity.cacheService
														.getCachedFilePath(trackId);
												File file = new File(name);
												isFileThere = file.exists();
											}
										}
										if (!isFileThere) {
											activity.cacheService
													.setItemPinned(trackId, false);
											changed = true;
										}
									}
									else {
										activity.cacheService
												.setItemPinned(trackId, false);
										changed = true;
									}
								}
								else {
									// Example: a DOWNLOADED entry whose file exists with caching
									// on becomes pinned; if the file is gone, its state goes to
									// NONE.
									CacheItem.CacheState state = cachedItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean pinned = false;
										if (cachingEnabled) {
											boolean isFileThere = false;
											if (activity.cacheService != null) {
												if (cachedItem.filePath != null &&
														cachedItem.filePath.length() > 0) {
													String name = activity.cacheService
															.getCachedFilePath(trackId);
													File file = new File(
															name);
													isFileThere = file
															.exists();
												}
											}
											if (isFileThere) {
												pinned = true;
											}
										}
										if (pinned) {
											activity.cacheService
													.setItemPinned(
															trackId,
															true);
										}
										else {
											activity.cacheService
													.setItemStatus(
															trackId,
															CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState state = cachedItem.state;
								// A queued download restarts only when auto-resume is on and the
								// track is downloadable and not live.
								if (autoResume && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService
													.startDownload(
															item.uri);
										}
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {

									// A PLAYING or STREAMING mark on any track other than the
									// service's current one becomes STOPPED.
									if (!samePlaylist || !itemIsCurrent) {
										activity.cacheService
												.setItemStatus(
														trackId,
														CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's mark is set from the service: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused.
							if (samePlaylist && itemIsCurrent) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A stopped player leaves the current track's mark unchanged.
									if (activity.audioService.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
									}
									else {
										// not paused

										continue;
									}
								}
								activity.cacheService.setItemStatus(trackId,
										state);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, only the pin and file checks run; play marks and queued
					// downloads are left alone.
					int count = activity.playlist.size();
					CacheItem cachedItem;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackId = item.uri;
							boolean isCached = activity.cacheService
									.isCached(trackId);
							if (isCached) {
								cachedItem = activity.cacheService
										.getCacheItem(trackId);
								if (cachedItem.pinned) {
									// always cache
									if (cachingEnabled) {
										boolean isFileThere = false;
										if (activity.cacheService != null) {
											if (cachedItem.filePath != null &&
												cachedItem.filePath.length() > 0) {
												String name = activity.cacheService
														.getCachedFilePath(trackId);
												File file = new File(name);
												isFileThere = file.exists();
											}
										}
										if (!isFileThere) {
											activity.cacheService
													.setItemPinned(trackId, false);
											changed = true;
										}
									}
									else {
										activity.cacheService
												.setItemPinned(trackId, false);
										changed = true;
									}
								}
								else {
									CacheItem.CacheState state = cachedItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean pinned = false;
										if (cachingEnabled) {
											boolean isFileThere = false;
											if (activity.cacheService != null) {
												if (cachedItem.filePath != null &&
														cachedItem.filePath.length() > 0) {
													String name = activity.cacheService
															.getCachedFilePath(trackId);
													File file = new File(
															name);
													isFileThere = file.exists();
												}
											}
											if (isFileThere) {
												pinned = true;
											}
										}
										if (pinned) {
											activity.cacheService
													.setItemPinned(
															trackId,
															true);
										}
										else {
											activity.cacheService
													.setItemStatus(
															trackId,
															CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
				// The flag tells onPostExecute whether the list must be redrawn.
				return changed;
			}
			return false;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// doInBackground always returns a Boolean. The rows are rebound only when something
			// changed and the task was not cancelled.
			Boolean requestNotify = (Boolean) result;
			if (!isCancelled()) {
				if (requestNotify && activity.list != null) {
					RecyclerView.Adapter adapter = activity.list.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}

	}

}
