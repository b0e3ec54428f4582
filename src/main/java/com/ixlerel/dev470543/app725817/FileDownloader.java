/*
 * Downloads a file on the IntentService worker thread and reports each request through local
 * broadcasts: DOWNLOADING, then PROGRESS while data arrives, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras and calls downloadFile, which resolves the target path,
 * holds a Wi-Fi lock and passes a ProgressReporter to HttpDownloader.download. A CANCEL intent is
 * handled in onStartCommand, which sets the service's and the current reporter's cancelled flags;
 * the reporter returns that flag from onProgress. The URI, timestamp and flags are volatile
 * because both threads read them, and every broadcast carries the request's extras so receivers
 * can match it.
 */
package com.ixlerel.dev470543.app725817;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; every broadcast goes through it, so they stay inside this app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * URI and timestamp of the download onHandleIntent is running, read by onStartCommand to
     * decide whether a CANCEL applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to send CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    // Set by the first CANCELLED for the running download, so a cancel request and the worker
    // send one between them.
    private volatile boolean cancelledSent;

    /**
     * Replaced for each download; onStartCommand and onDestroy flag it so the running transfer can
     * stop.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when the URI or path is missing or the transfer throws
     * IOException, after an ERROR broadcast. A directory toPath gets a file name guessed from the
     * URI; if none can be guessed an IllegalArgumentException reaches the caller.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                       final Collection<String> unacceptableMimeTypes,
                       final boolean overwriteExisting, final Intent originalIntent) {
        File file = null;

        if (fromUri != null && toPath != null) {
            File targetFile = new File(toPath);

            if (targetFile.isDirectory()) {
                String guessedFilename = URLUtil.guessFileName(fromUri, null, null);

                if (guessedFilename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                targetFile = new File(targetFile, guessedFilename);
            }

            // An existing file counts as done: it is returned without a transfer or a DOWNLOADING
            // broadcast, and onHandleIntent then reports it DOWNLOADED.
            if (!overwriteExisting && targetFile.exists()) {
                file = targetFile;
            } else {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it.
                        wifiLock.setReferenceCounted(false);

                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged; the download goes on without the
                            // lock.
                            e.printStackTrace();
                        }
                    }

                    final String toAbsolutePath = targetFile.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (originalIntent != null) {
                        // The request's extras go first so FROM_URI and TO_PATH written after them
                        // win over any same-named values.
                        broadcastIntent.putExtras(originalIntent.getExtras());
                    }

                    broadcastIntent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.ixlerel.dev470543.app725817.extra.TO_PATH", toAbsolutePath);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // A fresh reporter per download, holding a copy of the request so each
                    // PROGRESS broadcast can carry its extras.
                    progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));

                    HttpDownloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressReporter);

                    file = targetFile;
                } catch (IOException e) {
                    // Only IOException becomes an ERROR broadcast and a null result; other
                    // exceptions pass to the caller.
                    e.printStackTrace();

                    sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // isHeld guards the release, since acquire may have failed or been skipped
                    // above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return file;
    }

    /**
     * Synchronized so the check and set of cancelledSent happen together, letting onStartCommand
     * and onHandleIntent race without both sending CANCELLED.
     */
    private synchronized void sendCancelledBroadcast(final String fromUri, final Intent originalIntent) {
        if (cancelledSent) return;
        cancelledSent = true;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for missing parameters and for IOException; errorMessage is null when the exception has
     * no message.
     */
    private void sendErrorBroadcast(final String fromUri, final String errorMessage,
                                    final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev470543.app725817.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any intent is handled, since every send method uses it without a null
        // check.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any running download cancelled so onHandleIntent reports CANCELLED rather than
        // DOWNLOADED when it returns.
        cancelled = true;

        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already handled in onStartCommand.
        if (intent.getAction() != null) return;
        // Reset per download so each one can send its own CANCELLED.
        cancelledSent = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI");
        // 0 when absent, which lets any CANCEL for this URI apply whatever its timestamp.
        timestamp = intent.getLongExtra("com.ixlerel.dev470543.app725817.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("com.ixlerel.dev470543.app725817.extra.TO_PATH");

        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev470543.app725817.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.ixlerel.dev470543.app725817.extra.UNACCEPTABLE_MIME_TYPES");

        // Defaults to true: without the extra an existing file is downloaded again.
        final boolean overwriteExisting = intent.getBooleanExtra("com.ixlerel.dev470543.app725817.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwriteExisting, intent);

            // Checked only after the transfer returns, so a cancel arriving just after completion
            // still yields CANCELLED.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else {
                // A null file here means an ERROR was already sent, so nothing more is broadcast.
                if (file != null) {
                    final String absolutePath = file.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }

                    broadcastIntent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.ixlerel.dev470543.app725817.extra.TO_PATH", absolutePath);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.ixlerel.dev470543.app725817.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI");

                final long timestamp = intent.getLongExtra("com.ixlerel.dev470543.app725817.extra.TIMESTAMP", 0);

                // A cancel request older than the running download does not apply to it.
                final boolean timestampIncluded = timestamp == 0
                        || this.timestamp == 0
                        || timestamp >= this.timestamp;

                // A CANCEL without FROM_URI applies to whatever is running; otherwise it needs a
                // non-empty URI equal to the current one and a timestamp that is not older. With a
                // current timestamp of 1000, a CANCEL at 900 is ignored, while one at 1000 or 0
                // applies.
                if (fromUri == null
                        || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampIncluded) {
                    cancelled = true;

                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }

                    // Sent at once: the worker notices the cancel only at its next progress report.
                    sendCancelledBroadcast(this.fromUri, intent);

                    stopSelf();
                }
            }
        }

        // Cancel intents are queued as well; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressReporter implements HttpDownloader.DownloadCallback {
        private String fromUri;
        private Intent originalIntent;

        volatile boolean cancelled;

        private long totalBytes;

        ProgressReporter(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // At least 2 MiB, or 5% of the total when larger: a 100,000,000-byte total gives
            // 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152. Before setTotalBytes the
            // total is 0, giving 2 MiB.
            return Math.max((int) (totalBytes * 0.05d), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent for this download.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }

                broadcastIntent.putExtra("com.ixlerel.dev470543.app725817.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.ixlerel.dev470543.app725817.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.ixlerel.dev470543.app725817.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Hands the cancel flag back to HttpDownloader on every report.
            return cancelled;
        }
    }
}
