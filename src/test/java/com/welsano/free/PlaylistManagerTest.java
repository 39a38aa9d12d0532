/*
 * Drives the playlist manager service through Platform. Each test builds explicit intents, starts
 * them, and runs the main looper until broadcasts arrive. It then checks their actions and status
 * extras, the manager's current playlist, AudioService.playlist and the files written. The current
 * playlist is static state in the manager, so each test sets it before relying on it. Each test
 * gets a fresh Platform that registers its receiver, and tearDown closes it so that services and
 * recorded broadcasts don't carry into the next test.
 */
package com.welsano.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.welsano.free.Audioplayer_1582380587_41a638ca5b.PlaylistManager.action.";
    /**
     * This prefix lacks the segment that ACTION has. It only builds the MAX_AGE_MILLISECS and
     * SAVE_AFTER_EXPANDING extras, which have no constants on the manager.
     */
    private static final String EXTRA = "com.welsano.free.PlaylistManager.extra.";

    private final Platform platform = new Platform();

    @After
    public void tearDown() {
        platform.close();
    }

    /**
     * The filename may be null; the expand and cancel tests pass null on purpose.
     */
    private Intent request(String action, String filename) {
        return new Intent(ACTION + action, null, platform.app, Audioplayer_1582380587_41a638ca5b_PlaylistManager.class)
                .putExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Adds the four string-array resource ids that the manager reads as files, titles,
     * descriptions and track types.
     */
    private Intent expandRequest(String filename) {
        return request("EXPAND", filename)
                .putExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * One track with distinct title and description strings, so a test can tell after a save and
     * load that each field survived.
     */
    private static Playlist playlist(String id) {
        Playlist.Expander expander = new Playlist.Expander(id, "name " + id);
        expander.title = "title " + id;
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"about A"}, new String[] {"audio"}).build();
    }

    // starts the manager with the request and returns the first broadcast that answers it
    private Intent answer(Intent request) throws Exception {
        // The broadcast count before the start is the index of the first broadcast that follows
        // it. This only answers the request if nothing else broadcasts in between.
        int before = platform.broadcasts.size();
        platform.start(request);
        // runUntil fails the test after 30 seconds without a broadcast.
        platform.runUntil(() -> platform.broadcasts.size() > before);
        return platform.broadcasts.get(before);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void savedPlaylistLoadsBackAndBecomesCurrent() throws Exception {
        Audioplayer_1582380587_41a638ca5b_PlaylistManager.setCurrentPlaylist(playlist("saved"));
        assertEquals(Audioplayer_1582380587_41a638ca5b_PlaylistManager.ACTION_PLAYLIST_SAVED, answer(request("SAVE", "list.pl")).getAction());
        // Cleared so that the playlist found after the load can only have come from the file.
        Audioplayer_1582380587_41a638ca5b_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = answer(Audioplayer_1582380587_41a638ca5b_PlaylistManager.createLoadIntent(platform.app, "list.pl"));
        assertEquals(Audioplayer_1582380587_41a638ca5b_PlaylistManager.ACTION_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("saved", loaded.getStringExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audioplayer_1582380587_41a638ca5b_PlaylistManager.getCurrentPlaylist();
        assertEquals("title saved", current.title);
        assertEquals("about A", current.tracks.get(0).description);
        // A load also hands the very same object to AudioService.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void saveAndLoadErrors() throws Exception {
        Audioplayer_1582380587_41a638ca5b_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE answers with the ERROR_SAVING status.
        assertEquals("ERROR_SAVING", status(answer(request("SAVE", "none.pl"))));
        assertEquals("NOT_FOUND", status(answer(Audioplayer_1582380587_41a638ca5b_PlaylistManager.createLoadIntent(platform.app, "missing.pl"))));
        // An empty filename is an error (ACTION_ERROR with ERROR_LOADING), whereas a missing file
        // only gives NOT_FOUND.
        Intent empty = answer(request("LOAD", ""));
        assertEquals(Audioplayer_1582380587_41a638ca5b_PlaylistManager.ACTION_ERROR, empty.getAction());
        assertEquals("ERROR_LOADING", status(empty));

        Audioplayer_1582380587_41a638ca5b_PlaylistManager.setCurrentPlaylist(playlist("old"));
        answer(request("SAVE", "old.pl"));
        // The file is at least 20 ms old when loaded with a 10 ms maximum age, so the load is
        // refused as STALE.
        Thread.sleep(20);
        Intent stale = answer(request("LOAD", "old.pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(Audioplayer_1582380587_41a638ca5b_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", status(stale));
    }

    @Test
    public void expandAddsTheArrayTracksAndSaves() throws Exception {
        Audioplayer_1582380587_41a638ca5b_PlaylistManager.setCurrentPlaylist(playlist("base"));
        platform.start(expandRequest("expanded.pl").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // It waits for SAVED rather than the first broadcast, because EXPANDED comes before it.
        platform.runUntil(() -> platform.broadcast(Audioplayer_1582380587_41a638ca5b_PlaylistManager.ACTION_PLAYLIST_SAVED) != null);
        assertEquals("base", platform.broadcast(Audioplayer_1582380587_41a638ca5b_PlaylistManager.ACTION_PLAYLIST_EXPANDED)
                .getStringExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist expanded = Audioplayer_1582380587_41a638ca5b_PlaylistManager.getCurrentPlaylist();
        String[] files = platform.app.getResources().getStringArray(R.array.playlist_files);
        // The test expects as many tracks as the files array has entries, with the last track
        // holding the array's last file.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[files.length - 1], expanded.tracks.get(files.length - 1).file);
        assertEquals("title base", expanded.title);
        assertSame(expanded, AudioService.playlist);
        assertTrue(platform.app.getFileStreamPath("expanded.pl").exists());

        Audioplayer_1582380587_41a638ca5b_PlaylistManager.setCurrentPlaylist(null);
        // A null filename with no current playlist gives ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(answer(expandRequest(null))));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionThatWait() throws Exception {
        Audioplayer_1582380587_41a638ca5b_PlaylistManager.setCurrentPlaylist(playlist("c"));
        answer(request("SAVE", "cancel.pl"));
        // the manager's thread is held while the three requests arrive
        Looper thread = null;
        // Finds the IntentService worker looper by its thread name. Pausing it lets all three
        // requests be queued before any of them is handled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[Audioplayer_1582380587_41a638ca5b_PlaylistManager]")) {
                thread = looper;
            }
        }
        shadowOf(thread).pause();
        int before = platform.broadcasts.size();
        platform.start(Audioplayer_1582380587_41a638ca5b_PlaylistManager.createLoadIntent(platform.app, "cancel.pl"));
        platform.start(expandRequest(null));
        platform.start(request("CANCEL", null));
        shadowOf(thread).unPause();
        platform.runUntilQuiet();
        // Exactly two broadcasts are expected, in the order the requests were queued; CANCEL
        // itself gets no answer.
        assertEquals(before + 2, platform.broadcasts.size());
        assertEquals("CANCELLED_LOADING", status(platform.broadcasts.get(before)));
        assertEquals("CANCELLED_EXPANDING", status(platform.broadcasts.get(before + 1)));
        // readStatus returns the saved status, which ends as the last cancellation.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1582380587_41a638ca5b_PlaylistManager.readStatus(platform.app));
    }

    @Test
    public void statusChecksReadTheStatusTheManagerSaved() throws Exception {
        // a load that waits to read a pipe stays LOADING until the pipe is closed
        String pipe = platform.app.getFileStreamPath("pipe.pl").getPath();
        platform.app.getFilesDir().mkdirs();
        // mkfifo must exist on the host. Opening a FIFO for reading blocks until a writer opens
        // it, which holds the load in LOADING.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe).start().waitFor());
        platform.start(Audioplayer_1582380587_41a638ca5b_PlaylistManager.createLoadIntent(platform.app, "pipe.pl"));
        // The status is polled until the manager has saved LOADING.
        platform.runUntil(() -> Audioplayer_1582380587_41a638ca5b_PlaylistManager.readStatus(platform.app) == PlaylistStatus.LOADING);
        // While loading, only the loading check holds; the expanding and saving checks are false.
        assertTrue(Audioplayer_1582380587_41a638ca5b_PlaylistManager.isLoadingOrExpanding(platform.app));
        assertFalse(Audioplayer_1582380587_41a638ca5b_PlaylistManager.isExpanding(platform.app));
        assertFalse(Audioplayer_1582380587_41a638ca5b_PlaylistManager.isSavingOrExpanding(platform.app));
        // Opening and closing the write end releases the reader, which then sees end of file at
        // once.
        new FileOutputStream(pipe).close();
        platform.runUntil(() -> !platform.broadcasts.isEmpty());
        // The Platform is fresh for this test, so index 0 is the load's answer; empty content
        // gives ERROR_LOADING.
        assertEquals("ERROR_LOADING", status(platform.broadcasts.get(0)));
        assertFalse(Audioplayer_1582380587_41a638ca5b_PlaylistManager.isLoadingOrExpanding(platform.app));
    }
}
