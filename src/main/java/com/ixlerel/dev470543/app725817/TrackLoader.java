package com.ixlerel.dev470543.app725817;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the status of a live stream from its SHOUTcast v1 server: the page /7.html beside the
 * stream, whose body holds "listeners,status,peak,max,unique,bitrate,song title".
 */
final class TrackLoader extends InfoLoaderTask<String, LoadResult> {

    /**
     * Told of each error first, with the stream uri, then given the result (empty() after an
     * error), on the UI thread.
     */
    interface LoadListener {
        void onLoadResult(LoadResult loadResult);

        void onLoadError(String uri, int errorCode);
    }

    /** The server answered with a page that is not a status page. */
    static final int BAD_HTML = -1;
    /** No answer: the server or the network is down, maybe for a while only. */
    static final int NO_ANSWER = -2;
    /** The server answered with no page at all: an error code, audio, or another server kind. */
    static final int NOT_A_PAGE = -3;

    /**
     * DOTALL lets the body span lines. The greedy group runs to the last </body> read.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The cap is checked before each read of up to 1024 bytes, so a page may grow to 9215 bytes. A
     * cut page can lose its </body> and count as BAD_HTML.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    private final LoadListener listener;
    private String uri;
    /**
     * Set on the background thread and read in onPostExecute. It is only meaningful when the
     * result is null.
     */
    int errorCode;

    TrackLoader(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            // Keeps the stream's scheme, host and port but drops its path. A port of -1 (none
            // given) means the scheme's default. A malformed uri throws MalformedURLException, an
            // IOException, so it also ends as NO_ANSWER.
            return read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            errorCode = NO_ANSWER;
            return null;
        }
    }

    /**
     * Reads a status page; on a page that is not one it sets errorCode and returns null.
     */
    LoadResult read(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // Timeouts and the header go in before getContentType, which opens the connection.
            // Request properties set after that throw IllegalStateException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast v1 sends the stream itself, not the page, to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String type = connection.getContentType();
            // A missing or non-text type, such as audio/mpeg from the stream itself, is
            // NOT_A_PAGE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || type == null || !type.startsWith("text/")) {
                errorCode = NOT_A_PAGE;
                return null;
            }
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (html.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                html.write(buffer, 0, count);
            }
            // ISO-8859-1 maps every byte to one char, so decoding cannot fail on any bytes.
            Matcher body = BODY.matcher(html.toString("ISO-8859-1"));
            if (body.find()) {
                // the song title may hold commas itself
                String[] values = body.group(1).split(",", 7);
                // Fewer than seven fields is not a status page and falls through to BAD_HTML.
                if (values.length == 7) {
                    try {
                        return new LoadResult(Integer.parseInt(values[0].trim()),
                                Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                                Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                                Integer.parseInt(values[5].trim()), values[6].trim());
                    } catch (NumberFormatException e) {
                        // not a status page
                    }
                }
            }
            errorCode = BAD_HTML;
            return null;
        } finally {
            // Runs on every early return too.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // The error goes first, then an empty result, so the listener always receives a result.
        if (result == null) {
            listener.onLoadError(uri, errorCode);
            result = LoadResult.empty();
        }
        listener.onLoadResult(result);
    }
}
