/*
 * Marks one entry of an on-disk audio cache map as downloaded, in response to a SET_DOWNLOADED
 * intent that carries a cache file name, a key and a path. onStartCommand runs on the main thread.
 * On API 26 and up it puts the service in the foreground, and for CANCEL it stops the running task
 * through the shared cacheTask field. IntentService then hands each intent, one at a time, to
 * onHandleIntent on a worker thread, which loads the map, updates the entry and saves it. Outcomes
 * go out as local SAVED, CANCELLED or ERROR broadcasts that carry the request's extras.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * The channel made in onCreate and the notification built in onStartCommand both use this id,
     * and they must match for the notification to post on API 26 and up.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    /**
     * Set just before startForeground in onStartCommand and cleared on each exit from
     * onHandleIntent, so stopForeground only runs after the service was actually promoted.
     */
    private boolean isForeground;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the task for the current load or save, so that onStartCommand and onDestroy on the
     * main thread can cancel work running on the worker thread.
     */
    private CacheTask cacheTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the original extras so a receiver can tell which key and file the stopped load or
     * save belonged to.
     */
    private void sendCancelledBroadcast(Intent origIntent){
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app725817.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origIntent!=null) intent.putExtras(origIntent.getExtras());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the filename, key or path extra is missing, or when a read or write fails for a
     * reason other than a missing file.
     */
    private void sendErrorBroadcast(Intent origIntent){
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app725817.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origIntent!=null) intent.putExtras(origIntent.getExtras());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override public void onCreate() {
        super.onCreate();
        // The three send helpers rely on this field and only run after onCreate, so it is set
        // here.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // onCreate runs before the first onStartCommand, so the channel exists by the time the
        // foreground notification is built. It is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override public void onDestroy() {
        // Stops any load or save still running before the service goes away, and leaves the
        // foreground if it is still set.
        if (cacheTask!=null){
            cacheTask.cancel();
            cacheTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
     * Runs on IntentService's worker thread, one intent at a time. Each way out of this method
     * calls stopForeground when isForeground is set.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent!=null){
            String action = intent.getAction();
            // The three extras must each be present and non-empty. The first one that is missing
            // sends ERROR and ends the intent without touching the cache file.
            if (ACTION_SET_DOWNLOADED.equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
                if (filename==null || filename.length()==0){
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key==null || key.length()==0){
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                String path = intent.getStringExtra(EXTRA_PATH);
                if (path==null || path.length()==0){
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                // The map starts empty and is filled by load. If the file does not exist, it stays
                // empty and the entry set below becomes its first one.
                AudioCacheMap map = new AudioCacheMap();

                // Assigned to the field so a CANCEL arriving in onStartCommand can reach the task
                // during load. The local copy is the one checked, since onDestroy clears the field.
                CacheTask task = new DownloadTask();
                cacheTask = task;
                // FileNotFoundException must be caught before IOException because it is a
                // subclass, and in the other order the compiler rejects the second catch. A
                // missing file falls through to the update, leaving the field set until the save
                // task replaces it.
                try {
                    map.load(this, filename, task);
                    if (task.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        cacheTask = null;
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    }
                    cacheTask = null;
                } catch (FileNotFoundException e){
                    // a missing cache file is not an error here
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    cacheTask = null;
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                // Pins the entry for key, sets its path and marks it DOWNLOADED, only in memory;
                // nothing reaches disk until save below.
                map.setFilePath(key, path);
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // A fresh task is published for the save, so a CANCEL that arrives while the file
                // is being written can still stop it.
                task = new DownloadTask();
                cacheTask = task;
                try {
                    map.save(this, filename, task);
                    // As with load, a cancel flag set during save means CANCELLED is broadcast
                    // instead of SAVED.
                    if (task.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    }
                    cacheTask = null;
                    // SAVED goes out only when save returned without an exception and without
                    // being cancelled.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev470543.app725817.AudioCacheUpdater.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent!=null) savedIntent.putExtras(intent.getExtras());
                    localBroadcastManager.sendBroadcast(savedIntent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached only when save threw an IOException, since every other path in this
                // branch has already returned.
                sendErrorBroadcast(intent);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
        // Reached for a null intent, a CANCEL, any other action, and after a save error.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

        /**
         * Actions and extras are matched by exact string. equals on a constant returns false for a
         * null action, so an intent with no action does nothing.
         */
        private static String ACTION_SET_DOWNLOADED = "com.ixlerel.dev470543.app725817.AudioCacheUpdater.action.SET_DOWNLOADED";
        private static String ACTION_CANCEL = "com.ixlerel.dev470543.app725817.AudioCacheUpdater.action.CANCEL";

        private static String EXTRA_KEY = "com.ixlerel.dev470543.app725817.extra.KEY";
        private static String EXTRA_PATH = "com.ixlerel.dev470543.app725817.extra.PATH";
        private static String EXTRA_CACHE_FILENAME = "com.ixlerel.dev470543.app725817.extra.AUDIO_CACHE_FILENAME";

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            // On API 26 and up, every incoming intent, CANCEL included, first moves the service to
            // the foreground with the saving notification.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                Notification note = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(NOTIFICATION_ID, note);
            }

            String action = intent.getAction();
            // CANCEL is handled here on the main thread because the worker may be busy with an
            // earlier intent. It cancels that task, leaves the foreground and stops the service,
            // and onDestroy then cancels again and clears the field.
            if ( action!=null && action.equals(ACTION_CANCEL) ){
                if (cacheTask!=null) cacheTask.cancel();
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, so a CANCEL also reaches the worker
        // after the running intent and only leaves the foreground there.
        return super.onStartCommand(intent, flags, startId);
    }
}
