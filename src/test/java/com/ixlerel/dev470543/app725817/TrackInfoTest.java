/*
 * Tests TrackLoader against StandInServer's live stream and files, and AssetInfoLoader's tag
 * reading from a bundled asset. The server starts once for the whole class on port 18471. The
 * shared listener copies each callback into fields, and the tests read them after run has waited
 * for the task and drained the main looper.
 */
package com.ixlerel.dev470543.app725817;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static StandInServer server;

    private LoadResult result;
    private String errorUri;
    private int errorCode;
    private TrackInfo trackInfo;

    /**
     * The failure test expects the stream URI in onLoadError's first argument.
     */
    private final TrackLoader.LoadListener listener = new TrackLoader.LoadListener() {
        @Override
        public void onLoadResult(LoadResult loadResult) {
            result = loadResult;
        }

        @Override
        public void onLoadError(String html, int code) {
            errorUri = html;
            errorCode = code;
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(new File("stubs/www"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * get waits up to 20 seconds for the background work; idling the main looper then runs the
     * result callbacks posted there before any assertion.
     */
    private void run(android.os.AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusComesFromItsServersStatusPage() throws Exception {
        run(new TrackLoader(listener).execute("http://localhost:18471/live"));
        assertNull(errorUri);
        // These values match the fields of StandInServer's /7.html body: running as 1,
        // MAX_LISTENERS 32, BITRATE 128 and SONG_TITLE.
        assertEquals(1, result.serverStatus);
        assertEquals(32, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Stand-in Live", result.getStreamTitle());
    }

    @Test
    public void pagesThatAreNotStatusPagesGiveTheErrorCodesTheScreensRemember() throws Exception {
        TrackLoader loader = new TrackLoader(listener);
        // read is called directly, without a task. An HTML page that is not a status page gives
        // null with errorCode -1, and an MP3 file gives null with -3.
        assertNull(loader.read(new URL("http://localhost:18471/page.html")));
        assertEquals(-1, loader.errorCode);
        assertNull(loader.read(new URL("http://localhost:18471/track1.mp3")));
        assertEquals(-3, loader.errorCode);
    }

    @Test
    public void failedLoadReportsTheStreamUriThenTheEmptyResult() throws Exception {
        // Nothing is expected to answer on port 1, so the load reports -2 and then delivers the
        // shared LoadResult.empty instance, which assertSame checks.
        String stream = "http://localhost:1/live";
        run(new TrackLoader(listener).execute(stream));
        assertEquals(stream, errorUri);
        assertEquals(-2, errorCode);
        assertSame(LoadResult.empty(), result);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("bundled1.mp3");
        // as a device would read them from the file
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The tags are keyed by this exact data source: the asset's descriptor, offset and length.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bundled One");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        run(new AssetInfoLoader(new TrackInfoListener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo info) {
                trackInfo = info;
            }
        }).execute(afd));
        assertEquals("Bundled One", trackInfo.title);
        assertEquals("Stand-in Band", trackInfo.artist);
        // No album was registered, and the loader is expected to give an empty string rather than
        // null.
        assertEquals("", trackInfo.album);
        assertEquals("2020", trackInfo.year);
    }
}
