package com.welsano.free;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheController {
    boolean download(String fileUrl, boolean reDownload, boolean autoPlay, PendingIntent pendingIntent);

    boolean queueDownload(String fileUrl);

    boolean deleteCachedFile(String fileUri);

    void setItemPriority(String fileUrl, int priority);

    void setItemPriorityAndState(String fileUrl, int priority, CacheItem.State state);

    void setItemState(String fileUrl, CacheItem.State st);

    void setItemFlag(String fileUrl, boolean flag);

    CacheItem getItem(String fileUrl);

    boolean isCached(String fileUrl);

    boolean isQueued(String fileUrl);

    String getCachePath();

    /**
     * Gives an empty string for a URL that has no file name recorded yet.
     */
    String getCachePathFor(String fileUrl);

    /**
     * Like getCachePathFor, empty until a file name is recorded for the URL.
     */
    String getFileNameFor(String fileUrl);
}
