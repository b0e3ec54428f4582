package com.ixlerel.dev470543.app725817;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Started and bound service that plays the items of a playlist with MediaPlayer: assets of the
 * playlist folder, http files (from the audio cache when it holds a ready copy) and live streams.
 * The screens send it the actions below and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_PLAY = "com.ixlerel.dev470543.app725817.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ixlerel.dev470543.app725817.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ixlerel.dev470543.app725817.audio.action.STOP";
    static final String ACTION_NEXT = "com.ixlerel.dev470543.app725817.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.ixlerel.dev470543.app725817.audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev470543.app725817.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev470543.app725817.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev470543.app725817.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev470543.app725817.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev470543.app725817.broadcast.ERROR";
    static final String EXTRA_PREFIX = "com.ixlerel.dev470543.app725817.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The live instance, for the static hooks the playlist managers call from their worker thread.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in ms. Every hand-over of a playlist resets it to 0.
     */
    public int startPosition;

    private boolean resumeOnStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    // A PLAY for a playlist the service does not hold waits here while the manager loads it.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver playlistManagerReceiver;

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Anything other than a ServiceBinder leaves the service unconnected.
            cacheService = iBinder instanceof ServiceBinder
                    ? (AudioCacheService) ((ServiceBinder<?>) iBinder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The cache service is not created for this: its map only holds files while it runs, and
        // the connection comes when a screen or a download starts it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        clearPendingPlay();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind (START or PLAY intent) is never a command.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A new PLAY replaces any PLAY still waiting for its playlist.
            clearPendingPlay();
            // -1 means the playlist's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Without a playlist id, the PLAY is for whatever playlist the service holds.
            if (playlistId == null) {
                play(index);
            } else if (playlist != null && playlistId.equals(playlist.id)) {
                // Same playlist: played without reloading.
                playRequested(index, intent.getStringExtra(EXTRA_TITLE));
            } else {
                requestPlaylist(intent, playlistId, index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPendingPlay();
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted after its process is killed, so playback never resumes by
        // itself.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker thread with a freshly read playlist (may be
     * null). It answers a waiting PLAY for that playlist, or becomes the service's playlist when
     * it has none.
     */
    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // Posted to the main thread, so the service's fields are only ever touched there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loadedPlaylist != null) {
                    // Any other loaded playlist is ignored while the service holds one.
                    if (loadedPlaylist.id != null && loadedPlaylist.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingTrackIndex;
                        String title = service.pendingTitle;
                        service.clearPendingPlay();
                        service.setPlaylist(loadedPlaylist);
                        service.playRequested(index, title);
                    } else if (service.playlist == null) {
                        service.setPlaylist(loadedPlaylist);
                    }
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded playlist. A stopped
     * service lets go of its copy of the same source, whose tracks are out of date; the screens
     * hand over the expanded one.
     */
    static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only while stopped, so a playing track is never cut off.
                if (service != null && service.playlist != null && service.isStopped()
                        && service.playlist.isSameSource(expandedPlaylist)) {
                    service.setPlaylist(null);
                }
            }
        });
    }

    /**
     * Swaps the playlist reference only. The playlist given up no longer plays, so its state is
     * reset; the new one takes the service's state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            playlist.state = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * With resume on, a PLAY of the paused track goes on from where it paused. Pausing turns it
     * on; the screens turn it off whenever they hand over a playlist or pick a track.
     */
    public void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    /**
     * True while a track is loaded in the player, playing or paused.
     */
    public boolean hasTrack() {
        // Preparing does not count, so position and duration are asked only of a prepared player.
        return mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * In ms, or -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In ms, or -1 when unknown (no track, or a live stream).
     */
    public int getDuration() {
        // currentItem is set before a player exists, so it is non-null whenever hasTrack is true.
        if (!hasTrack() || currentItem.type.isLiveStream()) {
            return -1;
        }
        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes from the network, false for an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The item loaded last in the player, which need not be the playlist's current item.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (hasTrack() && !currentItem.type.isLiveStream()) {
            mediaPlayer.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the service's own mode; setRepeatMode keeps both in step.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the track at index, -1 meaning the playlist's current one (or the first). A paused
     * track is resumed when resume is on.
     */
    private void play(int index) {
        if (playlist == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the current track, or to 0 when that is invalid too.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (resumeOnStart && hasTrack() && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            // Also returns while playing, so a PLAY of the playing track does not restart it.
            return;
        }
        playTrack(index);
    }

    /**
     * Plays a track named by the screen that asked for a download: the title, when given, must
     * still be the one at that index, else the track is looked up by its title.
     */
    private void playRequested(int index, String title) {
        // With no title, the index is used as it is.
        if (title != null) {
            AudioItem item = playlist.getItem(index);
            if (item == null || !title.equals(item.title)) {
                index = -1;
                // The first track with that title wins.
                for (int i = 0; i < playlist.size() && index == -1; i++) {
                    if (title.equals(playlist.getItem(i).title)) {
                        index = i;
                    }
                }
                if (index == -1) {
                    // A title no longer in the playlist plays nothing.
                    return;
                }
            }
        }
        // A requested track is loaded afresh, never resumed.
        resumeOnStart = false;
        play(index);
    }

    /**
     * Sends the screen's load intent for the playlist of a PLAY and waits for onPlaylistLoaded.
     * The wait ends when the manager answers that it could not load it.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a load intent the PLAY is dropped and nothing waits.
        if (loadIntent == null) {
            return;
        }
        // Kept for onPlaylistLoaded, which checks the id and then plays this index and title.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        // Without a prefix there is no receiver, and the wait ends only when the playlist arrives
        // or another PLAY or STOP clears it.
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearPendingPlay();
                    // Stops the service if the wait was all that kept it running.
                    if (isStopped()) {
                        stopSelf();
                    }
                }
            };
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent will never be answered.
            clearPendingPlay();
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        // pendingTrackIndex is left as it is; it is only read while pendingPlaylistId is set.
        pendingTitle = null;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Loads the track at index into a new player and prepares it asynchronously.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        // The index is set before the broadcasts, so listeners that read the playlist see the new
        // track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackIntent);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU running while the screen is off; this needs the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist folder when it has one.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The caller may close the descriptor as soon as setDataSource returns.
                fd.close();
                streaming = false;
            } else {
                String cachedPath = cacheService != null && cacheService.isCacheReady(item.uri)
                        ? cacheService.getCachedFilePath(item.uri) : "";
                // Falls back to the network when there is no ready copy or its file is gone.
                streaming = cachedPath.isEmpty() || !new File(cachedPath).exists();
                mediaPlayer.setDataSource(streaming ? item.uri : cachedPath);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            fail(getString(R.string.audio_error_playing, nowPlayingText));
            return;
        }
        // Set after prepareAsync, so the service goes to the foreground only once preparing has
        // started.
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            // The next PLAY of this track continues from here.
            resumeOnStart = true;
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Nothing plays yet, so a pause while preparing drops the track.
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        // Already stopped: the service stops itself unless a PLAY is waiting for its playlist.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else if (pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Stops, then reports the message. The screens blank the title on Stopped, so the error
     * broadcast comes second.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records the state on the service and its playlist, broadcasts it and keeps the notification
     * in step: in the foreground while preparing or playing, left in place while paused, gone on
     * stop.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
        if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
            if (pendingPlaylistId == null) {
                stopSelf();
            }
        } else if (newState == PlaybackState.Paused) {
            // Leaves the foreground but keeps the notification, updated to show the paused icon.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            // Both Preparing and Playing call this; a repeated call replaces the notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * A tap opens the playlist's owner screen, which skips its auto-play for fromNotification.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            // SINGLE_TOP reuses the owner screen when it is already on top, instead of opening
            // another copy.
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
            // request code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Live streams cannot seek. The start position is used once, then cleared.
        if (startPosition > 0 && !currentItem.type.isLiveStream()) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist's modes pick the next one: the same track again, the next,
     * or none at the end of a list that does not repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat mode, where a manual next would not.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_playing, nowPlayingText));
        // true marks the error as handled, so onCompletion is not called after it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Reports where the seek landed, so the screens can move their position display.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }
}
