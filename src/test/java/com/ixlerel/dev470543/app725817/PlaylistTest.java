/*
 * Exercises Playlist under Robolectric: building it from the app's resource arrays, stepping with
 * next and previous under each repeat mode and shuffle, saving to and loading from a JSON file in
 * app storage, and expanding a podcast feed fetched from StandInServer. Most tests start from
 * screenPlaylist, and each call gives an equal but separate playlist. Only the last test needs the
 * server, and it stops it in finally because the server binds the fixed port 18471.
 */
package com.ixlerel.dev470543.app725817;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** As the online screen builds its list in onCreate. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // Set before fromResources, which takes only the context and the four array ids.
        builder.path = "Audioplayer_1588816377_8077995459/playlist_2";
        return builder.fromResources(context, R.array.Audioplayer_1588816377_8077995459_track_files,
                R.array.Audioplayer_1588816377_8077995459_track_titles,
                R.array.Audioplayer_1588816377_8077995459_track_descriptions,
                R.array.Audioplayer_1588816377_8077995459_track_types).build();
    }

    @Test
    public void buildsFromScreenArraysLeavingTheFeedToTheManager() {
        Playlist playlist = screenPlaylist();
        // Three items here, while the same arrays give five in the feed test, where the server is
        // running.
        assertEquals(3, playlist.size());
        assertEquals("http://localhost:18471/track1.mp3", playlist.getItem(0).uri);
        assertEquals("Stand-in Track One", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isDownloadable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertFalse(playlist.getItem(2).isDownloadable());
        // -1 means no track is chosen yet; the first next call moves to 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.isSameSource(screenPlaylist()));
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1588816377_8077995459_track_types,
                R.array.Audioplayer_1588816377_8077995459_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1588816288_9fd8edaab6_track_types,
                R.array.Audioplayer_1588816288_9fd8edaab6_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = screenPlaylist();
        // From -1 a manual next starts at 0, and previous at the first row returns false. With the
        // default repeat mode, a completed next at the last row returns false and leaves the index
        // at 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK holds the index only on COMPLETED (1 stays 1, still returning true); a MANUAL
        // next still moves on, from 1 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: a completed next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceWithoutMovingRows() {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(1);
        // Shuffle starts from the current index 1; indices keep naming the unmoved rows, so item 0
        // keeps its uri.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // The loop ends because, with the default repeat mode, next returns false once the
        // shuffled order is used up; three distinct indices means no track was repeated or
        // skipped.
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        assertEquals("http://localhost:18471/track1.mp3", playlist.getItem(0).uri);
        // Walking back removes each index played after the start; previous returns false at the
        // start, so the index is 1 again and only it is left in the set.
        while (playlist.previous()) {
            played.remove(playlist.getCurrentIndex());
        }
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, played.size());

        // A separately built playlist has its own order, while a playlist shares its order with
        // itself.
        Playlist copy = screenPlaylist();
        assertFalse(copy.sharesOrderWith(playlist));
        assertTrue(playlist.sharesOrderWith(playlist));
    }

    @Test
    public void savesAsJsonAndLoadsBack() throws IOException {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A loader built with a playlist writes it; a fresh loader reads it back in two steps,
        // open and then read.
        new Playlist.PlaylistLoader(playlist).write(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "saved.json");
        assertFalse(loader.isFailed());
        // timestamp is already known after open, before read builds the playlist.
        assertEquals(playlist.timestamp, loader.timestamp);
        Playlist loaded = loader.read(context);
        assertTrue(loaded.matches(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Stand-in Track Two", loaded.getItem(1).title);
        assertTrue(loaded.getItem(2).type.isLiveStream());

        try {
            // A missing file makes open throw FileNotFoundException; a file that is not JSON opens
            // without throwing and is flagged through isFailed.
            new Playlist.PlaylistLoader().open(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("<html/>".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        loader.open(context, "broken.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void expandsTheFeedServedByTheStandIn() throws IOException {
        StandInServer server = StandInServer.start(new File("stubs/www"));
        try {
            Resources resources = context.getResources();
            // Built through the path-and-null constructor from raw string arrays; with the server
            // running, the same three entries give five items, the last being the feed's second
            // episode.
            Playlist playlist = new Playlist.PlaylistBuilder("Audioplayer_1588816377_8077995459/playlist_2", null)
                    .addTracks(resources.getStringArray(R.array.Audioplayer_1588816377_8077995459_track_files),
                            resources.getStringArray(R.array.Audioplayer_1588816377_8077995459_track_titles),
                            resources.getStringArray(R.array.Audioplayer_1588816377_8077995459_track_descriptions),
                            resources.getStringArray(R.array.Audioplayer_1588816377_8077995459_track_types))
                    .build();
            assertEquals(5, playlist.size());
            assertEquals("Episode Two", playlist.getItem(4).title);
            assertEquals("The second episode.", playlist.getItem(4).description);
            assertEquals("http://localhost:18471/track2.mp3", playlist.getItem(4).uri);
            assertTrue(playlist.getItem(4).isDownloadable());
            assertEquals("Stand-in Podcast", playlist.title);
            assertEquals("A small podcast feed served by the stand-in server.", playlist.description);
            assertEquals("http://localhost:18471/", playlist.website);
            assertEquals("Stand-in Author", playlist.author);
            assertEquals("http://localhost:18471/cover.png", playlist.imageUrl);
            assertEquals("Music", playlist.category);

            // An HTML page declared as a podcast makes build return null instead of a playlist.
            assertNull(new Playlist.PlaylistBuilder("page", null).addTracks(new String[]{"http://localhost:18471/page.html"},
                    new String[]{"Page"}, new String[]{""}, new String[]{"podcast"}).build());
        } finally {
            server.stop();
        }
    }
}
