package com.welsano.free;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the app's parts under Robolectric, playing the caller's and the
 * platform's part. Input: the system properties urls (comma-separated), map, playlist and width.
 * Surefire runs it only when asked: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String EXTRA = "com.example.free.extra.";
    private static final String MANAGER = "com.welsano.free.Audioplayer_1582380587_41a638ca5b.PlaylistManager.action.";

    @Test
    public void run() throws Exception {
        Platform platform = new Platform();
        // An unset property splits to one empty string, so every loop over urls skips empty
        // entries.
        String[] urls = System.getProperty("urls", "").split(",");
        String playlist = System.getProperty("playlist", "example.playlist");
        int width = Integer.getInteger("width", 1800);

        // the cache: downloads into the map, then a save
        AudioCacheService service = platform.bind(AudioCacheService.class);
        // The map is set before any download is started, so the downloads and the save go into it.
        service.setCurrentFile(System.getProperty("map", "example.map"), true);
        for (String url : urls) {
            if (url.length() > 0) {
                platform.start(new Intent("com.example.free.AudioCache.action.DOWNLOAD", null, platform.app, AudioCacheService.class)
                        .putExtra(EXTRA + "FROM_URI", url));
            }
        }
        // Started after every download, so the save comes after them in the order of starts.
        platform.start(new Intent("com.example.free.AudioCache.action.SAVE_CACHE", null, platform.app, AudioCacheService.class));
        // Downloads start further services, so this waits until nothing new is started or
        // broadcast.
        platform.runUntilQuiet();

        // the playlist: made current, saved, loaded back and expanded with the arrays in src/main/res
        Playlist.Expander expander = new Playlist.Expander("example", playlist);
        expander.title = "Example";
        // SAVE writes the current playlist, so it must be set before the save is started.
        Audioplayer_1582380587_41a638ca5b_PlaylistManager.setCurrentPlaylist(expander.build());
        platform.start(new Intent(MANAGER + "SAVE", null, platform.app, Audioplayer_1582380587_41a638ca5b_PlaylistManager.class)
                .putExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_FILENAME, playlist));
        // Started in this order, the load reads the file the save just wrote, and the expansion
        // follows it.
        platform.start(Audioplayer_1582380587_41a638ca5b_PlaylistManager.createLoadIntent(platform.app, playlist));
        platform.start(new Intent(MANAGER + "EXPAND", null, platform.app, Audioplayer_1582380587_41a638ca5b_PlaylistManager.class)
                .putExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1582380587_41a638ca5b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types));
        platform.runUntilQuiet();

        // Broadcasts are recorded only while Platform's receiver is registered, which ends at
        // close().
        for (Intent broadcast : platform.broadcasts) {
            System.out.println("broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        for (String url : urls) {
            if (url.length() > 0) {
                System.out.println("cache item " + url + " " + service.getItem(url).state + " " + service.getCachePathFor(url));
            }
        }
        for (Playlist.Track track : Audioplayer_1582380587_41a638ca5b_PlaylistManager.getCurrentPlaylist().tracks) {
            System.out.println("track " + track.file + " | " + track.title + " | " + track.description + " | " + track.trackType);
        }

        // the grid: a RecyclerView of that width on a large screen, then on a normal one
        RuntimeEnvironment.setQualifiers("+large");
        System.out.println("span count on a large screen, " + width + " px wide: " + Platform.spanCount(width));
        RuntimeEnvironment.setQualifiers("+normal");
        System.out.println("span count on a normal screen, " + width + " px wide: " + Platform.spanCount(width));
        // Destroys the services and unregisters the receiver, which otherwise outlives the test.
        platform.close();
    }
}
