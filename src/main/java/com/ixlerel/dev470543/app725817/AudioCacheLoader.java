package com.ixlerel.dev470543.app725817;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one cache map file per queued intent on the worker thread. A loaded map is registered
 * with AudioCacheService under its file name before LOADED is sent; FILE_NOT_FOUND, CANCELLED and
 * ERROR leave the registry as it was. Each reply carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.ixlerel.dev470543.app725817.AudioCacheLoader.broadcast.";

    /**
     * Volatile because onDestroy reads it on the main thread while the worker sets and clears it.
     */
    private volatile CacheTask cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Read once into a local, so the null check and cancel see the same task.
        CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            // A fresh map is filled, so a failed or cancelled read never leaves a half-filled map
            // registered.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            CacheTask task = new DownloadTask();
            cacheTask = task;
            try {
                map.load(this, filename, task);
                // load returns normally when cancelled, so cancellation is checked here. A partly
                // read map is dropped.
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
            cacheTask = null;
        }
        // The action is the prefix plus the result, for example the prefix followed by LOADED.
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, file name included, let the requester match the reply to its
        // request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
