package com.welsano.free;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new cache map, stores it with
 * AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND, ERROR, or CANCELLED when it
 * was stopped first. MERGE_AND_DELETE is handed back with the result.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy and checked once, before reading starts, so a stop during the read does not
     * cancel it.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.example.free.extra.FILENAME");
        File file = getFileStreamPath(key);
        // Stays ERROR when reading throws IOException, such as for a file cut short.
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Loaded into a fresh map and stored only after the read succeeds, so a failed
                // read never leaves a half-filled map under the key.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.load(file);
                AudioCacheService.putCacheMap(key, map);
                result = "LOADED";
            } catch (IOException e) {
            }
        }
        Intent message = new Intent("com.example.free.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.example.free.extra.FILENAME", key);
        // Passed back as given, false when absent, for the receiver to act on.
        message.putExtra("com.example.free.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.free.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
