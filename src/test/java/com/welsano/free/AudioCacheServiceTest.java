package com.welsano.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.example.free.AudioCache.action.";
    private static final String BROADCAST = "com.example.free.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.free.extra.";

    /**
     * All bytes are 7, so the whole file compares equal; 30000 splits into two halves of 15000
     * bytes.
     */
    private final byte[] audio = new byte[30000];
    // the song's second half is served once this is released
    private CountDownLatch secondHalf = new CountDownLatch(0);
    private HttpServer server;
    private Platform platform;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(audio, (byte) 7);
        // Port 0 takes a free port; url() reads back the one given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/song")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // The full length is declared up front, so the total is known while the first half
                // waits.
                exchange.sendResponseHeaders(200, audio.length);
                OutputStream out = exchange.getResponseBody();
                out.write(audio, 0, audio.length / 2);
                // Flushed, so the client has 15000 bytes before the latch is released.
                out.flush();
                try {
                    // A bounded wait, so a latch never released cannot hang the server.
                    secondHalf.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                out.write(audio, audio.length / 2, audio.length - audio.length / 2);
            } else if (path.startsWith("/page")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                // The charset parameter exercises the media-type match; the ERROR for /page shows
                // this type is refused.
                exchange.sendResponseHeaders(200, 6);
                exchange.getResponseBody().write("<html>".getBytes());
            } else {
                // -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        platform = new Platform();
        service = platform.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        platform.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, platform.app, AudioCacheService.class);
    }

    /**
     * Counts by exact action, for actions that repeat, such as ERROR.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : platform.broadcasts) {
            count += intent.getAction().equals(action) ? 1 : 0;
        }
        return count;
    }

    // downloads the URL through the binder and returns the cached file's path
    private String download(String url) throws Exception {
        assertTrue(service.queueDownload(url));
        // Waits until the item leaves QUEUED and DOWNLOADING, whatever the outcome.
        platform.runUntil(() -> !service.isQueued(url));
        return service.getCachePathFor(url);
    }

    @Test
    public void downloadIntentCachesTheFileShowsProgressAutoplaysAndSavesTheMap() throws Exception {
        service.setCurrentFile("download.map", true);
        // Holds back the second half, so progress can be seen at exactly halfway.
        secondHalf = new CountDownLatch(1);
        String url = url("/song.mp3");
        // Newer Android requires a PendingIntent to state its mutability.
        PendingIntent autoplay = PendingIntent.getBroadcast(platform.app, 0, new Intent("com.welsano.free.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        platform.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        NotificationManager notifications = (NotificationManager) platform.app.getSystemService(Context.NOTIFICATION_SERVICE);
        platform.runUntil(() -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            // Progress of 15000 proves the notification was updated mid-download.
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) == audio.length / 2;
        });
        // The maximum comes from the Content-Length of 30000.
        assertEquals(audio.length, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNotNull(platform.broadcast(BROADCAST + "DOWNLOADING"));
        secondHalf.countDown();
        // SAVED follows the download, once the map is written.
        platform.runUntil(() -> platform.broadcast(BROADCAST + "SAVED") != null);

        String path = platform.broadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getCachePathFor(url), path);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.isCached(url));
        // The autoplay PendingIntent was sent as a broadcast.
        assertEquals("com.welsano.free.test.PLAY", shadowOf(platform.app).getBroadcastIntents().get(0).getAction());
        assertEquals("download.map", platform.broadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatedCachedAndRefusedDownloads() throws Exception {
        String song = url("/song.mp3");
        assertTrue(service.queueDownload(song));
        // Queuing a pending URL again still returns true.
        assertTrue(service.queueDownload(song));
        // The downloader is taken and started by hand, so both queue calls happen before it runs.
        Intent downloader = shadowOf(platform.app).getNextStartedService();
        assertNull("a pending URL starts nothing new", shadowOf(platform.app).peekNextStartedService());
        platform.start(downloader);
        platform.runUntil(() -> service.isCached(song));

        // A cached URL gives ALREADY_IN_CACHE and starts no service.
        assertTrue(service.queueDownload(song));
        platform.runUntil(() -> platform.broadcast(BROADCAST + "ALREADY_IN_CACHE") != null);
        assertEquals(song, platform.broadcast(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(platform.app).peekNextStartedService());
        assertTrue("a cached file does not keep the service in the foreground", shadowOf(service).isForegroundStopped());

        String missing = url("/missing.mp3");
        String page = url("/page.mp3");
        assertTrue(service.queueDownload(missing));
        assertTrue(service.queueDownload(page));
        // A 404 and an HTML body both end in ERROR.
        platform.runUntil(() -> count(BROADCAST + "ERROR") == 2);
        assertEquals(CacheItem.State.ERROR, service.getItem(missing).state);
        assertEquals(CacheItem.State.ERROR, service.getItem(page).state);
        // The refused type leaves no file behind.
        assertFalse(new File(service.getCachePathFor(page)).exists());
        assertFalse(service.isCached(page));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String url = url("/song.mp3");
        String path = download(url);
        platform.start(intent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        platform.runUntil(() -> platform.broadcast(BROADCAST + "DELETED") != null);
        assertEquals(path, platform.broadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));

        // a file that cannot be deleted (a folder with a file in it) gives ERROR with a message
        assertTrue(new File(path, "inside").mkdirs());
        // The delete cleared the flag; setting it back makes the URL count as cached again.
        service.setItemFlag(url, true);
        assertTrue(service.deleteCachedFile(url));
        platform.runUntil(() -> platform.broadcast(BROADCAST + "ERROR") != null);
        assertEquals("Unable to delete " + path, platform.broadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveCacheWritesTheMapBeforeALoadOfItAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        service.setItemState("http://a/1.mp3", CacheItem.State.QUEUED);
        platform.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.map"));
        platform.start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "save.map"));
        Intent saver = shadowOf(platform.app).getNextStartedService();
        // The load is held until the save ends, so it reads what was saved.
        assertNull("the load waits for the save", shadowOf(platform.app).peekNextStartedService());
        // A short pause, so the change below comes strictly after the save request.
        Thread.sleep(5);
        service.setItemState("http://a/2.mp3", CacheItem.State.QUEUED); // changed while the save runs
        platform.start(saver);
        platform.runUntil(() -> platform.broadcast("com.example.free.AudioCacheLoader.broadcast.LOADED") != null);
        assertEquals("save.map", platform.broadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.State.QUEUED, AudioCacheService.getCacheMap("save.map").getItem("http://a/1.mp3").state);

        Intent onlyIfChanged = intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.map").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        platform.start(onlyIfChanged);
        // The change made during the first save makes ONLY_IF_CHANGED save again.
        assertNotNull("a change made while saving is still unsaved", shadowOf(platform.app).peekNextStartedService());
        platform.runUntil(() -> count(BROADCAST + "SAVED") == 2);
        platform.start(onlyIfChanged);
        // Nothing changed since, so no saver starts.
        assertNull(shadowOf(platform.app).peekNextStartedService());
    }

    @Test
    public void setCurrentFileLoadsTheSavedMapAndMergesLaterChanges() throws Exception {
        service.setItemState("http://a/saved.mp3", CacheItem.State.DOWNLOADED);
        platform.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "load.map"));
        platform.runUntil(() -> platform.broadcast(BROADCAST + "SAVED") != null);
        AudioCacheService.putCacheMap("load.map", null); // as after a restart: only the file is left

        service.setCurrentFile("load.map", true);
        // Made before LOADED, so it has to survive the merge with the file's map.
        service.setItemState("http://a/later.mp3", CacheItem.State.QUEUED);
        platform.runUntil(() -> platform.broadcast(BROADCAST + "LOADED") != null);
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem("http://a/saved.mp3").state);
        assertEquals(CacheItem.State.QUEUED, service.getItem("http://a/later.mp3").state);

        // A missing file is reported to clients as ERROR.
        platform.start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.map"));
        platform.runUntil(() -> platform.broadcast(BROADCAST + "ERROR") != null);
    }

    @Test
    public void binderControlsItemsAndReportsStateChanges() throws Exception {
        AudioCacheController controller = service;
        String url = "http://a/item.mp3";
        controller.setItemPriorityAndState(url, 5, CacheItem.State.QUEUED);
        assertTrue(controller.isQueued(url));
        controller.setItemPriority(url, 7);
        controller.setItemFlag(url, true);
        controller.setItemState(url, CacheItem.State.DOWNLOADING);
        CacheItem item = controller.getItem(url);
        assertEquals(7, item.priority);
        assertEquals(CacheItem.State.DOWNLOADING, item.state);
        assertTrue(controller.isCached(url));
        assertEquals("", controller.getFileNameFor(url));
        assertEquals("", controller.getCachePathFor(url));
        platform.runUntil(() -> count(BROADCAST + "STATUS_CHANGE") == 2);
        Intent last = platform.broadcasts.get(platform.broadcasts.size() - 1);
        assertEquals("DOWNLOADING", last.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, last.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void downloadForAMapNoLongerCurrentIsRecordedInItsFile() throws Exception {
        service.setCurrentFile("old.map", true);
        String url = url("/song.mp3");
        assertTrue(service.queueDownload(url));
        // Switching maps while the download runs sends its result to old.map through the updater.
        service.setCurrentFile("new.map", false);
        platform.runUntil(() -> platform.broadcast(BROADCAST + "DOWNLOADED") != null);
        String path = platform.broadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.load(service.getFileStreamPath("old.map"));
        assertTrue(old.isCached(url));
        assertEquals(path, old.getPath(url));
        // The new current map does not gain the item.
        assertFalse(service.isCached(url));
    }

    @Test
    public void mergeAndDeleteLoadMergesAnOlderFileAndDeletesIt() throws Exception {
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setState("http://a/older.mp3", CacheItem.State.DOWNLOADED);
        File file = service.getFileStreamPath("older.map");
        older.save(file);
        service.setItemState("http://a/current.mp3", CacheItem.State.QUEUED);

        platform.start(new Intent(platform.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "older.map").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        platform.runUntil(() -> platform.broadcast(BROADCAST + "LOADED") != null && !file.exists());
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem("http://a/older.mp3").state);
        assertEquals(CacheItem.State.QUEUED, service.getItem("http://a/current.mp3").state);
        assertTrue(service.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_older.map", false));
        // The merged map is not kept under its own name.
        assertNull(AudioCacheService.getCacheMap("older.map"));
    }

    @Test
    public void mapPastItsSizeDropsTheLowestPriorityItemAndDeletesItsFile() throws Exception {
        String url = url("/song.mp3");
        String path = download(url);
        // These items plus the song exceed the size by one, so exactly one item is dropped: the
        // song, whose priority is below 1.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemPriorityAndState("http://a/" + i, 1, CacheItem.State.QUEUED);
        }
        platform.runUntil(() -> platform.broadcast(BROADCAST + "DELETED") != null);
        assertEquals(url, platform.broadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // An older item of equal priority survives, because the song was the lowest.
        assertTrue(service.isQueued("http://a/0"));
    }

    @Test
    public void destroyingTheServiceSavesAChangedMap() throws Exception {
        service.setCurrentFile("destroy.map", true);
        service.setItemState("http://a/1.mp3", CacheItem.State.QUEUED);
        // Destroying the service has to save the changed current map.
        platform.destroy(AudioCacheService.class);
        platform.runUntil(() -> platform.broadcast("com.example.free.AudioCacheSaver.broadcast.SAVED") != null);
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(platform.app.getFileStreamPath("destroy.map"));
        assertTrue(saved.isQueued("http://a/1.mp3"));
    }
}
