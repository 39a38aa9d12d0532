package com.welsano.free;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache map that is no longer the current one: KEY downloaded to
 * PATH in the map AUDIO_CACHE_FILENAME (the one in memory, else the one in its file), which is
 * then written to its file. Broadcasts SAVED, ERROR, or CANCELLED when it was stopped first, each
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same notification and id as AudioCacheSaver, for the same reason.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.free.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.free.extra.KEY");
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                // The map in memory comes first, so its changes not yet saved are kept.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // With no stored map and no file this starts empty, and the save below creates
                    // the file. This map is never stored with putCacheMap; only the file gets the
                    // update.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (file.exists()) {
                        map.load(file);
                    }
                }
                // Only the file's name is kept, so the path has to lie in the cache folder for
                // getPath to give it back.
                map.setFileName(key, new File(intent.getStringExtra("com.example.free.extra.PATH")).getName());
                map.setFlag(key, true);
                // A newly made map has no status listener, so this change is reported to no one.
                map.setState(key, CacheItem.State.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent message = new Intent("com.example.free.AudioCacheUpdater.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra goes back, so a receiver can match KEY and PATH.
        message.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
