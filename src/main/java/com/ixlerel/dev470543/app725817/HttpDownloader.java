package com.ixlerel.dev470543.app725817;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL over HttpURLConnection into a file. The body goes to a ".part" file beside the
 * target, which is renamed to the target only once it is complete, so the target never holds a
 * partial download.
 */
public class HttpDownloader {

    private static final int TIMEOUT_MILLIS = 30000;
    private static final int MAX_REDIRECTS = 5;

    public interface DownloadCallback {
        /**
         * The number of bytes between two onProgress calls.
         */
        int getBufferSize();

        /**
         * The length of the body, or -1 when the server does not tell it.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to abort the download.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Returns true once targetFile holds the whole body, false if the callback aborted the
     * download. Throws IOException on a failed request, a response whose media type is in
     * unacceptableMimeTypes, a short body or a write error; no file is left behind then.
     */
    public static boolean download(String fromUri, File targetFile, String acceptHeader,
                                   Collection<String> unacceptableMimeTypes,
                                   DownloadCallback callback) throws IOException {
        HttpURLConnection connection = connect(new URL(fromUri), acceptHeader);
        try {
            int code = connection.getResponseCode();
            // connect has already followed redirects, so any 3xx still here means the redirect
            // limit was hit or there was no Location.
            if (code < 200 || code >= 300) {
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters before comparing, e.g. "audio/mpeg; charset=x" gives
                // "audio/mpeg"; the match ignores case.
                String mediaType = contentType.split(";")[0].trim();
                for (String type : unacceptableMimeTypes) {
                    if (mediaType.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + mediaType + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown or does not fit in an int; the
            // length check below is then skipped.
            long totalBytes = connection.getContentLength();
            callback.setTotalBytes(totalBytes);
            int interval = callback.getBufferSize();

            File parent = targetFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; a missing directory makes FileOutputStream
                // throw instead.
                parent.mkdirs();
            }
            // "a.mp3" is written as "a.mp3.part"; a leftover part file from an earlier run is
            // overwritten.
            File partFile = new File(targetFile.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // Reports come once per interval bytes, e.g. with 65536 at the first read reaching
                // 65536, then 65536 later; an interval of 0 or less reports after every read.
                long nextReport = interval;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        nextReport = progressBytes + interval;
                        if (callback.onProgress(progressBytes)) {
                            return false;
                        }
                    }
                }
                // Only a short body fails; a longer one, or any body of unknown length, is
                // accepted.
                if (totalBytes >= 0 && progressBytes < totalBytes) {
                    throw new IOException("Download ended after " + progressBytes + " of "
                            + totalBytes + " bytes: " + fromUri);
                }
                // Closed before the last report and the rename so every byte is flushed first;
                // closing again in finally does nothing more.
                out.close();
                // A final report with the full count always comes, even between thresholds, and
                // can still abort before the rename.
                if (callback.onProgress(progressBytes)) {
                    return false;
                }
                if (!partFile.renameTo(targetFile)) {
                    throw new IOException("Unable to rename " + partFile + " to " + targetFile);
                }
                // Set only after the rename, so every other way out, by return or throw, deletes
                // the part file.
                complete = true;
                return true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    partFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens the connection, following redirects also between http and https, which
     * HttpURLConnection does not follow by itself.
     */
    private static HttpURLConnection connect(URL url, String acceptHeader) throws IOException {
        // Follows at most MAX_REDIRECTS hops, so at most 6 requests; a sixth 3xx is returned as it
        // is, and download rejects it.
        for (int redirects = 0; ; redirects++) {
            // Redirects are followed by hand so that each hop also gets the timeouts and the
            // Accept header.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 304, or a 3xx without Location, is not a redirect and is handed back as the
            // response.
            if (code < 300 || code >= 400 || code == HttpURLConnection.HTTP_NOT_MODIFIED
                    || location == null || redirects >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }
}
