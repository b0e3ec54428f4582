/*
 * A request flows from onStartCommand, which puts the service in the foreground, to onHandleIntent
 * on the worker thread. There the map is looked up by file name and saved under a cancellable
 * task, and the result goes out as a local broadcast. The task is kept in a field so that
 * onDestroy can cancel a save still running.
 */
package com.ixlerel.dev470543.app725817;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under the requested file name, one
 * intent at a time on the worker thread. It is started as a foreground service, so from API 26 it
 * shows the saving notification while it runs. It always replies with SAVED, CANCELLED or ERROR
 * carrying the request's extras, since the service waits for that reply before saving the file
 * again.
 */
public class AudioCacheSaver extends IntentService {

    private static final String CHANNEL_ID = "audio_cache";
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev470543.app725817.AudioCacheSaver.broadcast.";

    /**
     * Set only while a save runs; it is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile CacheTask cacheTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // so the saving note stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground call comes before super queues the intent, so the service is in the
        // foreground as soon as it is started; a null intent skips it.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification note = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // Every request uses the same id, so later ones update the one notification rather
            // than adding more.
            startForeground(R.id.audio_cache_saver_notification, note);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Copied to a local so the worker clearing the field between the check and cancel() cannot
        // lead to a null dereference.
        CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME);
        // When no map is found for the name, nothing is written and the reply is ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            // save checks this task between items and, once it is cancelled, drops the partial
            // write and returns normally, which is why cancellation is read after the call.
            CacheTask task = new DownloadTask();
            cacheTask = task;
            try {
                map.save(this, filename, task);
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                // The IOException leaves result at ERROR; save has already discarded the partial
                // file before rethrowing.
                e.printStackTrace();
            }
            // Cleared after every save, so a later onDestroy never cancels a finished task.
            cacheTask = null;
        }
        // The action is the prefix plus the result, e.g. ...AudioCacheSaver.broadcast.SAVED; with
        // CATEGORY_DEFAULT added, a receiver's filter must include that category to match.
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
