/*
 * Runs one audio screen: it shows a playlist and drives playback through a bound AudioService,
 * caching and downloads through a bound AudioCacheService, and loading, expanding and saving of
 * the playlist through the PlaylistManager service. onCreate either builds the playlist straight
 * from resource arrays or asks the manager to load it, and the result arrives later as a local
 * broadcast. onStart binds both services and registers the receivers, and onStop saves, unbinds
 * and unregisters them again. Once the player service connects, its playlist and this screen's
 * playlist are reconciled by source, and any pending auto-play is started. Repeat and shuffle
 * choices are stored in SharedPreferences and pushed to both playlists. A per-track context menu
 * adds ringtone setting (behind write-settings and storage permission steps), sharing, a
 * track-info dialog and cache actions.
 */
package com.ixlerel.dev470543.app725817;

import android.Manifest;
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

/**
 * Acts as the click listener for the bottom control buttons and as the track click and
 * context-menu listener that PlaylistAdapter calls back into for each row.
 */
public class Audioplayer_1588816377_8077995459 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Interval in milliseconds between position refreshes; progressRunner and updatePlaybackUi
     * both post with it while the service reports playing.
     */
    private static final int REPEAT_DELAY_MS = 1000;
    private static boolean initialized = true;
    /**
     * Shared helper, held statically, that isParentReachable asks whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppNameUtil; the share
     * paths use it to build a fallback text when a track yields nothing to share.
     */
    int appNameRes = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart, before the player service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * These two start at the same fixed value; applyThemeColors replaces them from the toolbar
     * theme or the palette swatch. The active color marks enabled controls and modes that are on,
     * the inactive color marks shuffle or repeat when off.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is true from the bindService
     * call on. Together they keep onStart from binding twice and tell onStop whether unbindService
     * must be called.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches, all true here, that decide which ringtone, notification, alarm and share
     * entries the track context menu offers and whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share action is kept and shown as an icon, or removed from the
     * options menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * The three receivers are registered on this local broadcast manager in onStart and
     * unregistered and set back to null in onStop; null means not registered.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist comes through the PlaylistManager (loaded from or expanded and saved
     * to a JSON file) instead of being built from resources; it decides whether onStop saves the
     * playlist and whether onRestart refreshes the ad banner.
     */
    private boolean playlistExpandable;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick, so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * The last text handed to setTrackTitle, saved across recreation; several paths compare it
     * with the no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread; the track-info code uses it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private AudioService audioService;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; together with
     * autoPlayPending it is consumed by whichever of onServiceConnected or refreshPlaylistView
     * first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from the notification; it asks for the first track
     * to start once playlist and service are both available.
     */
    private boolean autoPlayPending;
    /**
     * Toolbar refresh entry; null before the menu is created or when refreshNeeded removed it.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
     * refresh action later; it is also saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; true when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean configChanging;
    /**
     * The playlist shown on this screen. It can be a different object from the service's playlist;
     * isSameSource decides whether both describe the same list.
     */
    private Playlist playlist;
    /**
     * Pending ringtone request: group code 1, 2 or 3 and the track index, kept across the
     * write-settings screen and the permission dialog; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Connection to AudioService; its callbacks run on the main thread, so they may update views
     * directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called once the player service is bound; it picks up the service, refreshes the controls
        // and then reconciles the two playlists before starting any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is taken from the binder's serviceRef; the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first so the seek bar, times and buttons reflect the
            // service state before any playlist change.
            updatePlaybackUi();
            // A service paused on this screen's playlist gets the blinking time label at once,
            // matching what the Paused broadcast would do.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation: when the service already holds a non-empty playlist from the same
            // source, this screen adopts the service's object so both share one current index and
            // state; when the service holds none or an empty one, it is given this screen's list.
            // A different source is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The service's start position is reset to 0 and resume-on-start is turned
                        // off after the playlist swap.
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        // The adapter is pointed at the adopted object so the rows show the
                        // service's current track.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }
                // A track index from the launching intent takes priority over the plain auto-play
                // flag. Both are cleared here so a later reconnect does not start playback again.
                // As in refreshPlaylistView, auto-play starts only when the service is stopped, or
                // paused on another source, so playback that is already running goes on.
                boolean autoPlayAllowed = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameSource(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (autoPlayAllowed) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Mode icons are refreshed after the playlist may have been replaced; the stored
            // preference still wins over the playlist's own modes.
            updateModeIcons();
        }

        // Only the bound flag is cleared here; the audioService field keeps its reference until
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheMonitor cacheMonitor;
    /**
     * Connection to AudioCacheService; once connected it loads this screen's cache data and starts
     * the cache-mark sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The current cache file name is set first and then this screen's own cache file is
            // requested, before the sync task reads cache states.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audioplayer_1588816377_8077995459_cache.dat");
            // Once the cache is bound, its marks are brought in line with the files and the player.
            syncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so the reference
            // must be set before execute.
            syncTask.activity = Audioplayer_1588816377_8077995459.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears the bound flag and the monitor; cacheService itself keeps its reference.
            cacheBound = false;
            cacheMonitor = null;
        }
    };
    /**
     * The running sync task, cancelled and dropped in onStop so it stops walking the playlist once
     * the screen is hidden.
     */
    private CacheSyncTask syncTask;
    // Toggles the elapsed time label on and off while playback is paused
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view may not be found yet or may have been dropped, so a tick with no view does
            // nothing and leaves blinkOn unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Root of the track-info dialog's content, set in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Fields shown in the track-info dialog; they are saved and restored with the instance state
     * so the dialog shows the same content after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
     * by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a fetch is running, and it is saved as
     * GettingTrackInfo so onCreate can keep the playlist age at 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader; it is cancelled on destroy or when the progress dialog is
     * cancelled.
     */
    InfoLoaderTask loaderTask;
    /**
     * A stream uri that is not fetched again: when a live stream's uri equals it, track info is
     * shown with an empty result. volatile makes a write from one thread visible to reads from
     * another.
     */
    volatile String lastBadHtml;
    /**
     * Polls the service position once per REPEAT_DELAY_MS and reposts itself while the service
     * reports playing, so the chain ends on its own after pause or stop.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the service has no position; the seek bar gets -1, which ProgressBar
                // clamps to its minimum, and the label shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunner, REPEAT_DELAY_MS);
                }
            }
        }
    };

    /**
     * Mode preferences live in a private file named after the audio activity; the list position
     * uses the separate per-activity getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev470543.app725817.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: stored preference, then this screen's playlist, then the service, then OFF.
     * Because loadRepeatMode falls back to OFF's name, a fresh install yields OFF from the
     * preference and the later fallbacks apply only when getPrefs returns null.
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
     * Same precedence as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL.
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
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setRepeatMode writes name(), so stored values round-trip.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode;
        prefs = getPrefs();

        if (prefs != null) {
            // Stored under PLAYLIST_MODE by setShuffleMode with name(); a missing key yields
            // SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Scrolls the list back to the first row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row along with the playlist's state and current index. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * onStop drops the cached seek bar, so it is looked up again here before being reset.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service's playlist has the same source as this screen's, whether the
     * service is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
    }

    /**
     * Write-settings access exists as a runtime grant only from Android 6.0 (API 23); earlier
     * versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device
     * without a phone radio, where ringtone entries are hidden and refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present its action view is expanded; without it the request is remembered
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
        progressWhenReady = startProgress;
    }

    /**
     * Clearing progressWhenReady keeps a later menu creation from expanding the action again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again because onStop
     * clears it. When the service plays this screen's list the bar is enabled with duration and
     * position; otherwise everything is reset to the no_track state.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet,
                    // no status exists, or the status is still no_track, so a title set by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalTrackTime = audioService.getDuration();
                    // -1 from getDuration means unknown; the total label then shows 0:00. Example:
                    // 185000 ms goes through TimeFormat.format.
                    setTotalTimeText(totalTrackTime != -1 ? TimeFormat.format(totalTrackTime) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second position polling; progressRunner keeps reposting
                        // while playing.
                        seekBar.postDelayed(progressRunner, REPEAT_DELAY_MS);
                    }
                } else {
                    // A bound service with no track leaves the bar enabled at 0, with labels and
                    // buttons unchanged.
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call because the seek bar object may be
                // new after onStop.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls from polling arrive
                        // with fromUser false and are ignored. The label moves even when the
                        // service plays another list.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The return skips the reset path below, which is meant for a service that is
                // absent or on another list.
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Reset path: disabled bar, zero times, play button visible, no_track title, blinking
            // stopped and rows redrawn so no row stays marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this screen's own
     * list, so a service playing another list still shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when no title view is found, so the text survives into the saved
     * instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Needs the time view to exist; it is made visible again because a blink may have left it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the resolved modes, so a stored preference overrides the playlist's own
     * modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The playlist goes through the manager's static setCurrentPlaylist before the SAVE intent
     * starts, because the intent carries only the file name and the manager reads the list from
     * that slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.action.SAVE", null, this, Audioplayer_1588816377_8077995459_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME", "Audioplayer_1588816377_8077995459_playlist.json");
        Audioplayer_1588816377_8077995459_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requires a bound cache service and a non-empty path; only then does it check that the file
     * exists on disk.
     */
    private boolean cacheFileExists(String cachePath) {
        return cacheService != null && cachePath != null && cachePath.length() > 0
                && new File(cachePath).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the track that is playing selected.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list; otherwise the service ends up
        // holding loadedPlaylist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkMainThread();
                // When the service's list does not match this screen's list, the current index is
                // carried over. A service list from another source is left alone by returning
                // before setPlaylist.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameSource(loadedPlaylist)) {
                        return;
                    }
                    // The old list's current index is kept when it still names the item the
                    // service is playing; otherwise the playing item is looked up in the loaded
                    // list, first as an item and then by uri. Example: old index -1, service
                    // playing uri u, indexOf finds nothing, indexOfUri finds 2, so the loaded
                    // list's current index becomes 2.
                    int indexToCheck = currentPlaylist.getCurrentIndex();
                    if (indexToCheck == -1 || !AudioItem.areSame(currentPlaylist.getItem(indexToCheck), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            indexToCheck = loadedPlaylist.indexOf(currentItem);
                            if (indexToCheck == -1) {
                                indexToCheck = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            indexToCheck = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(indexToCheck)) {
                        loadedPlaylist.setCurrentIndex(indexToCheck);
                    }
                }
                // The playback state is copied from the service whether or not the index was
                // carried over, so rows show the right play marks.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audioplayer_1588816377_8077995459 activity;

        /**
         * Runs on a background thread and returns whether any cache mark changed. Pinned entries
         * stay pinned only when caching is on and the file exists; unpinned DOWNLOADED entries
         * become pinned under the same test or fall back to NONE.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist currentList = activity.playlist;
            boolean marksChanged = false;
            if (currentList != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean startQueuedDownloads = CacheSettings.isQueuedDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another source, this screen's items cannot be
                    // current, so stale PLAYING or STREAMING marks below are turned into STOPPED.
                    boolean samePlaylist = activity.playlist.isSameSource(activity.audioService.getPlaylist());
                    // With another source, AudioItem.empty() stands in for the current item; the
                    // later checks also require samePlaylist.
                    AudioItem currentAudio = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so cancelling from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackId = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudio);
                            if (activity.cacheService.isCached(trackId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackId);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemPinned(trackId, false);
                                        marksChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        // update the item pin state
                                        activity.cacheService.setItemPinned(trackId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    marksChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are restarted only when queued downloads are
                                // enabled and the item is downloadable and not a live stream.
                                if (startQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.STOPPED);
                                    marksChanged = true;
                                }
                            }
                            // The current track of the same source gets STREAMING or PLAYING from
                            // the service's state, or PAUSED; a stopped service leaves its mark
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.PLAYING);
                                    }
                                    marksChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.PAUSED);
                                    marksChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pin and download checks run, since no item
                    // can be current.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackId = audioItem.uri;
                            if (activity.cacheService.isCached(trackId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackId);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        // A valid pin is left alone, and continue also skips the
                                        // marksChanged update.
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(trackId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries that are neither pinned nor DOWNLOADED need no
                                        // change.
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        // update the item pin state
                                        activity.cacheService.setItemPinned(trackId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                }
                                marksChanged = true;
                            }
                        }
                    }
                }
            }
            return marksChanged;
        }

        /**
         * Runs on the main thread; rows are redrawn only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean marksChanged) {
            if (!isCancelled() && marksChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the control buttons by view id. Previous and next go to the service when it plays
     * this screen's list and otherwise only move this list's cursor; play hands this list to the
     * service; shuffle and repeat cycle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this list only the local cursor moves; the adapter
                    // redraws to show the new selection.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;
                    // Play hands this screen's playlist to the service first, so the index in the
                    // intent refers to this list; with no playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev470543.app725817.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive color; SHUFFLE keeps the drawable and
     * uses the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both playlists, updates the icon, stores the preference and shows the
     * toast when a text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationText) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Entering SHUFFLE reshuffles this screen's list; leaving it only changes the mode
                // field.
                playlist.shuffle();
            }
        }
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (playlist != null) {
                    // The service's list is reshuffled only when it does not already share this
                    // list's order, so service and rows keep the same sequence. With no local list
                    // the service's list is always reshuffled.
                    needsShuffle = !servicePlaylist.sharesOrderWith(playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the next
                // getShuffleMode call reads it.
                editor.commit();
            }
        }

        // Menu paths pass null, so only the toolbar icon clicks show a toast.
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * ONE_TRACK gets its own drawable; OFF and ALL_TRACKS share the plain repeat drawable and
     * differ by color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, to this screen's list, to the icon and to the stored
     * preference, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    private void showToast(String notificationText) {
        if (notificationText != null && notificationText.length() > 0) {
            // The Toast is created once with empty text and then reused, so a new message replaces
            // the one showing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(notificationText);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the control bar, the list and the playlist source. When the PlaylistManager is not
     * already loading, an expandable playlist is requested as a LOAD with a maximum age and a
     * plain one is built from resource arrays; the loaded list arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588816377_8077995459_activity_title);

        // The control layout is inflated into the stub; a null result hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own
            // layout file.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        final ImageButton repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }
        // The list and its layout manager must exist before any playlist is shown or any scroll
        // position restored.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // use a linear layout manager
        playlistView.setLayoutManager(layoutManager);

        // Resolved once; the -1 guard keeps a value already set.
        if (appNameRes == -1) {
            appNameRes = AppNameUtil.getAppNameResId(this);
        }

        // A one-element array works as a mutable flag; it becomes true when the info dialog was
        // showing or an info fetch was in progress.
        final boolean[] gettingTrackInfo = {false};
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo[0] = showingTrackInfo;
            // Key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo[0] = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested by the launching intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a first launch that did not come from the notification;
        // recreation after rotation does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When a load is already running, no second LOAD is started; its broadcast still reaches
        // this screen once onStart registers the receiver.
        if (!Audioplayer_1588816377_8077995459_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588816377_8077995459_track_types, R.array.Audioplayer_1588816377_8077995459_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day is the normal maximum age. While track info
                // was shown or being fetched the age is 0; how 0 is handled depends on the
                // manager.
                final long maxPlaylistAgeMillis = !showingTrackInfo && !gettingTrackInfo[0] ? DateUtils.DAY_IN_MILLIS : 0L;
                final Intent service = new Intent("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.action.LOAD", null, this, Audioplayer_1588816377_8077995459_PlaylistManager.class);
                service.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME", "Audioplayer_1588816377_8077995459_playlist.json");
                service.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
                startService(service);
            } else {
                // A non-expandable list is built from the parallel resource arrays (files, titles,
                // descriptions and types) with the stored modes and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audioplayer_1588816377_8077995459/playlist_2";
                builder.fromResources(this, R.array.Audioplayer_1588816377_8077995459_track_files, R.array.Audioplayer_1588816377_8077995459_track_titles, R.array.Audioplayer_1588816377_8077995459_track_descriptions, R.array.Audioplayer_1588816377_8077995459_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored flags are kept; on a fresh start they are derived again
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588816377_8077995459_track_types, R.array.Audioplayer_1588816377_8077995459_track_files);
                refreshNeeded = playlistExpandable;
            }
            // When the manager is expanding, the refresh action shows its busy state, deferred
            // until the menu exists if needed.
            if (Audioplayer_1588816377_8077995459_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, adLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take icon colors from the toolbar theme until a palette
        // swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable playlists; a busy state requested earlier
        // is applied now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unmatched mode check repeat_mode_off.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * changed 1 means handled here; 0 lets the base class see the item as well, as happens for
     * both shuffle entries and for a repeat entry chosen without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int changed;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = 1;
                break;
            case R.id.refresh:
                // The scroll position is saved before the EXPAND request, so the list can return
                // to it when the expanded list is shown.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                changed = 1;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    changed = 1;
                    break;
                }
                changed = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    changed = 1;
                    break;
                }
                changed = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    changed = 1;
                    break;
                }
                changed = 0;
                break;
            case R.id.share: {
                String shareText = "";
                // Sharing prefers what the service reports: the now-playing text through the
                // listening_to string, then the track's web uri after a space. Without a service
                // track the list's selected track is described instead, and an empty result falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedTrackItem = playlist.getCurrentItem();
                    shareText = describeTrack(selectedTrackItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameUtil.getAppName(this, appNameRes));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                changed = 1;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                changed = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                changed = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                changed = 1;
                break;
            default:
                changed = 0;
                break;
        }
        return (changed != 0) || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the player service with the START action and the cache service, registers the three
     * local receivers, then refreshes the controls from whatever service is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is raised before bindService so a second onStart or playTrackAt does not
        // bind again while the connection is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.ixlerel.dev470543.app725817.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way, so downloads and cache marks reach this screen.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null; onStop nulls them after unregistering, so each
        // start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app725817.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app725817.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app725817.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app725817.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app725817.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app725817.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev470543.app725817.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Runs before the connection callback, so it shows the reset state until the service
        // connects and the callback refreshes again.
        updatePlaybackUi();
    }

    /**
     * The list position is saved on each pause, so it is on disk even if the process ends before
     * onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless a save is already in progress, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views so they are found
     * again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1588816377_8077995459_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // unbindService is called also while binding is pending, so a connection still in flight
        // is released.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The next updatePlaybackUi and setTrackTitle look these views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The info loader is cancelled and the pending item dropped before the activity goes away; the
     * service reference is cleared too.
     */
    @Override
    public void onDestroy() {
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerLoader.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, contentAdLayout);
    }

    /**
     * A null uri counts as not new, so no fetch is started for it.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Finishes an info fetch: the loader state is cleared and, on the main thread through the
     * handler, the progress dialog 3 is removed and the info dialog 2 is filled and shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        loaderTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String status;
                    // With a real result the stream title goes below the item title after two line
                    // breaks, for example Title then a blank line then Stream Title, and the
                    // status lists server state, listeners, peak, maximum and bitrate.
                    if (result != null && result != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus reads as online, 0 as offline.
                        status = getString(result.serverStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        status += lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // With no result only the item title is shown; the empty status hides the
                        // server section.
                        status = "";

                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year are cleared so the dialog hides those rows; the
                    // scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The menu item id carries the track index and the group id carries the action, as set in
     * onCreateTrackContextMenu. Handled groups return true even when nothing was done; other
     * groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm go through the write-settings step first
                    // when needed, then the storage permission step, with codes 1, 2 and 3 naming
                    // the sound type.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, position);
                        } else {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, position);
                        } else {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, position);
                        } else {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        // The chosen row is described for sharing; a missing item or playlist
                        // shows an error toast instead of opening the share sheet.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackName = describeTrack(audioItem);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, AppNameUtil.getAppName(this, appNameRes));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                                sendIntent.setType("text/plain");
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info is fetched by showing the progress dialog: onPrepareDialog for id
                    // 3 starts the loader for pendingTrackItem.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download only: with the cache service bound the download starts directly,
                // otherwise a DOWNLOAD intent asks the service to start it with auto-play off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.ixlerel.dev470543.app725817.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev470543.app725817.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Download and play: a PLAY intent for this track, carrying the playlist id,
                // manager prefix and a pending load intent for the playlist file, is wrapped in a
                // PendingIntent and handed to the cache download, directly or through a DOWNLOAD
                // intent with auto-play on.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // IdGenerator supplies distinct request codes, so this PendingIntent
                            // and the load PendingIntent do not replace each other.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlistOut = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.ixlerel.dev470543.app725817.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev470543.app725817.extra.TRACK_INDEX", position);
                            intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYER_TYPE", 0);
                            if (playlistOut != null) {
                                intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYLIST_ID", playlistOut.id);
                            }
                            intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588816377_8077995459_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.ixlerel.dev470543.app725817.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1588816377_8077995459_PlaylistManager.createLoadIntent(this, "Audioplayer_1588816377_8077995459_playlist.json");
                            intent.putExtra("com.ixlerel.dev470543.app725817.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent replacementIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (replacementIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, replacementIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev470543.app725817.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev470543.app725817.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev470543.app725817.extra.AUTOPLAY_INTENT", replacementIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Play and toggle both start the chosen row through playTrackAt; a row that is the
                // paused current track resumes through the same path.
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row the service is playing from this list; other
                // rows are ignored.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameSource(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameSource(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        // For the playing track this also seeks to 0. For any other track only the
                        // saved cache position is set, and only when the cache service is bound.
                        if (playlist.isSameSource(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getItemUri(position), 0);
                            }
                            needsRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getItemUri(position), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached copy, directly through the bound service or through a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.ixlerel.dev470543.app725817.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588816377_8077995459_activity_title);
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with each section hidden when its text is
     * empty. Dialog 3 starts the fetch for pendingTrackItem, so each time it is shown one loader
     * is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout pass;
                        // scrolling before layout would have no effect.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Without a pending item the dialog is removed and an error toast shown; removal is
            // posted so it does not run inside the prepare callback.
            AudioItem toFetch = pendingTrackItem;
            if (toFetch == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audioplayer_1588816377_8077995459.this.getApplicationContext(), getString(R.string.unable_to_get_track_info, ""), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // Live streams are fetched through TrackLoader unless the uri equals lastBadHtml,
                // in which case the dialog shows with an empty result at once.
                if (toFetch.type.isLiveStream()) {
                    if (isNewBadHtml(toFetch.uri)) {
                        pendingTrackItem = toFetch;
                        TrackLoader task = new TrackLoader(new Audioplayer_1588816377_8077995459$16(this, toFetch));
                        loaderTask = task;
                        task.execute(new String[]{toFetch.uri});
                    } else {
                        showTrackInfo(toFetch, LoadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = toFetch;
                    final AudioItem pendingTrack = toFetch;
                    TrackInfoListener callback = new Audioplayer_1588816377_8077995459$17(this, pendingTrack);
                    // Asset tracks are read from the APK's assets, with the playlist folder
                    // prefixed when set; other tracks are loaded by uri.
                    if (toFetch.isAsset()) {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(callback);
                        loaderTask = assetInfoLoader;
                        try {
                            String fileName = toFetch.uri;
                            String basePath = playlist.folder;
                            if (basePath != null && !"".equals(basePath)) {
                                fileName = basePath + "/" + fileName;
                            }
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; an empty folder opens "a.mp3".
                            assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loaderTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audioplayer_1588816377_8077995459.this.getApplicationContext(), getString(R.string.unable_to_get_track_info, pendingTrack.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        InfoLoader infoLoader = new InfoLoader(callback);
                        loaderTask = infoLoader;
                        infoLoader.execute(new String[]{toFetch.uri});
                    }
                }
            }
        }
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog, 3 the indeterminate progress shown
     * during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                retval = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                retval = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling during a fetch stops the loader, drops the pending item and
                        // removes the dialog so the next show creates a fresh one.
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                retval = super.onCreateDialog(id);
                break;
        }
        return retval;
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, adds the web uri after a
     * space, falls back to the uri when there is no title, and wraps the result in the
     * listening_to string. Example: title "T", artist "A", no album, year "1999" gives "T (A,
     * 1999)".
     */
    private String describeTrack(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String trackInfo = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String infoText = title + " (";
                    if (hasArtist) {
                        infoText += artist;
                        if (hasAlbum) {
                            infoText += ", " + album;
                        }
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        infoText += album;
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasYear) {
                        infoText += year;
                    }
                    trackInfo = infoText + ")";
                }
                if (audioItem.hasWebUri()) {
                    shareText = trackInfo.length() > 0 ? trackInfo + " " : trackInfo;
                    shareText += audioItem.uri;
                } else {
                    shareText = trackInfo;
                }
            } else {
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the request and asks for confirmation; OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult continues. Cancel or back clears
     * the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int pendingTrackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.ixlerel.dev470543.app725817"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audioplayer_1588816377_8077995459.this.pendingRequestCode = -1;
                                Audioplayer_1588816377_8077995459.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audioplayer_1588816377_8077995459.this.pendingRequestCode = -1;
                        Audioplayer_1588816377_8077995459.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Stores the request, then checks storage permission. If permission is missing, a rationale
     * dialog or a direct request follows and onRequestPermissionsResult finishes the job. If it is
     * granted, the sound is set at once and the pending request cleared.
     */
    private void requestStorageAndSet(final int requestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code (1, 2 or 3) doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1588816377_8077995459.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audioplayer_1588816377_8077995459.this.pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audioplayer_1588816377_8077995459.this.pendingRequestCode = -1;
                                        Audioplayer_1588816377_8077995459.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audioplayer_1588816377_8077995459.this.pendingRequestCode = -1;
                                Audioplayer_1588816377_8077995459.this.pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(
                    Audioplayer_1588816377_8077995459.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
            );
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves OK and Cancel; it tells them apart by the whichButton value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 set the matching sound type when the first result is granted; the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen; access is checked again and a valid pending
     * request moves on to the storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones; only then does SetRingtoneService receive the item, the playlist
     * folder and the type.
     */
    private void setRingtoneForItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev470543.app725817.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlerel.dev470543.app725817.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev470543.app725817.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it afterwards. A
     * builder list with this screen's path and modes is placed in the manager's static slot first,
     * and the refresh action shows as busy until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        final Intent service = new Intent("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588816377_8077995459_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audioplayer_1588816377_8077995459/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1588816377_8077995459_PlaylistManager.setCurrentPlaylist(builder.build());

        service.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588816377_8077995459_track_files);
        service.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588816377_8077995459_track_titles);
        service.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588816377_8077995459_track_descriptions);
        service.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588816377_8077995459_track_types);
        service.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME", "Audioplayer_1588816377_8077995459_playlist.json");
        service.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current list, restores
     * the scroll position and then handles pending auto-play. Without a playlist or a service the
     * auto-play flags are left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1588816377_8077995459);
            this.playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameSource(this.audioService.getPlaylist());
                // As in onServiceConnected, auto-play starts only when the service is stopped or
                // paused on another source, and both flags are cleared afterwards.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    // With neither an index nor a pending flag there is nothing to start, so the
                    // method returns early.
                    return;
                }
                boolean samePlaylist = playlist.isSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Saves the track-info state, the refresh flags and the title so onCreate can rebuild the
     * dialog and toolbar after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo &&
                trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A swatch of -1 means none was found; the control bar keeps its color but the icons are still
     * recolored with the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int accentSwatch) {
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout bottomPanelLayout = findViewById(R.id.music_controls);
            if (bottomPanelLayout != null) {
                bottomPanelLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentSwatch);
    }

    /**
     * Example: with iconColor -1 and a toolbar theme present, the active color is the theme's text
     * color and the inactive one is derived from it; with no theme both keep their previous
     * values. Shuffle and repeat start inactive until updateModeIcons applies the modes.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, toolbarTheme));
                activeIconColor = iconColor;
            }
        } else {
            activeIconColor = iconColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainStyle(this, toolbarTheme), activeIconColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the row's menu with the row index as item id and the action as group id, offering
     * only what the handlers can act on. The playback entries depend on state: a paused current
     * track gets toggle, a stopped or non-current one gets play, a playing current one gets pause,
     * and a non-stopped current one gets stop.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null &&
                playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled &&
                    hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback entries are offered only where their handlers in
            // onContextItemSelected can act on this row.
            if (item != null) {
                // A ready cache file offers removal; queued or downloading entries offer only
                // cancel, so a second download cannot be started while one runs.
                boolean cacheReady = cacheService != null && cacheService.isCacheReady(item.uri);
                CacheItem.CacheState cacheState = cacheService != null && cacheService.isCached(item.uri)
                        ? cacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
                boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
                if (item.isDownloadable() && !item.type.isLiveStream() && !cacheReady && !downloading) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                // current implies a bound service, so the audioService calls after it do not run
                // on null.
                boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index);
                if (current && audioService.isPaused()) {
                    menu.add(14, index, 0, R.string.audio_context_menu_toggle_playback);
                } else if (!current || audioService.isStopped()) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play);
                }
                if (current && audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null && (current || cacheService != null)) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                if (cacheReady) {
                    menu.add(19, index, 0, R.string.audio_context_menu_remove_cached_file);
                }
            }
        }
    }

    /**
     * Negative indexes are ignored, so no invalid position reaches playTrackAt.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in this list, hands the list to the service and sends a PLAY intent for
     * the index. The item must exist in the adapter and a service must be known, or nothing plays.
     * When not bound yet, the same intent binds the service and onServiceConnected refreshes the
     * controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev470543.app725817.extra.TRACK_INDEX", index);

            startService(intent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Receives the manager's broadcasts. LOADED and EXPANDED replace the list with the manager's
     * static one and apply the stored modes; NOT_LOADED triggers an expansion from resources; an
     * expanding error closes the busy refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = true;
            if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its own list when it is absent or holds another source; a
                // service with no list is given this one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameSource(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1588816377_8077995459_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded list is saved again at once; an expanded list is not, because the
                    // EXPAND request already asked the manager to save after expanding.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameSource(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1588816377_8077995459_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The busy refresh action is closed even when no expanded list was delivered.
                hideRefreshAction();
                return;
            }
            // This branch acts on the ERROR broadcast; PLAYLIST_SAVED needs no handling here.
            if (!"com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev470543.app725817.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev470543.app725817.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies player broadcasts to the control bar, but only while the service plays this screen's
     * list, so events about another list do not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev470543.app725817.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev470543.app725817.extra.STATE");
                // valueOf needs the STATE extra to hold a constant name; the states map to control
                // updates below.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    // On stop the bar resets and a real title is cleared to an empty line, while
                    // no_track stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // During preparation the new title shows, the pause button appears and the
                    // time restarts at 0:00 before the track begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the row marks follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev470543.app725817.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev470543.app725817.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.ixlerel.dev470543.app725817.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.ixlerel.dev470543.app725817.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while the service is stopped and a
                // title is shown becomes an empty line, matching the Stopped handling.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if (!"com.ixlerel.dev470543.app725817.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev470543.app725817.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as it
                // was.
                String trackTitle = intent.getStringExtra("com.ixlerel.dev470543.app725817.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }
}
