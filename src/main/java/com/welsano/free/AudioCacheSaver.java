package com.welsano.free;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map stored under FILENAME (AudioCacheService.getCacheMap) to the app's file
 * of that name, then broadcasts SAVED, ERROR, or CANCELLED when it was stopped first.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Checked once before writing, so a stop during the write does not cancel it.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notification of the cache services started with startForegroundService
    static Notification notification(Context context) {
        // The "audio_cache" channel must exist on Android 8 and later for this to show; ongoing,
        // so the user cannot swipe it away.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the work is queued, so a service started with
        // startForegroundService enters the foreground in time. Both cache services use this id,
        // so they share one notification.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.example.free.extra.FILENAME");
        // Null when no map is stored under the key; the result then stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(key);
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                // save holds the map's lock for the whole write, so changes made meanwhile wait
                // for it.
                map.save(getFileStreamPath(key));
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent message = new Intent("com.example.free.AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.example.free.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
