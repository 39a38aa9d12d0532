package com.welsano.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that keeps the audio cache map.
 *
 * Downloads are queued with the FileDownloader service.  The cache map is saved with
 * AudioCacheSaver and loaded with AudioCacheLoader; files downloaded for a map that is
 * not the current one are recorded by AudioCacheUpdater.
 *
 * Results and status changes are reported to the foreground with local broadcasts.
 */

public class AudioCacheService extends Service
    implements AudioCacheController {
    // important constants
    private static final int DEFAULT_CACHE_SIZE = 1024;
    private static Map<String, AudioCacheMap> cacheMaps;
    // the notification manager and builder
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // the filename and receiver of AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    // start times of the save in progress and of the last completed save, and time of the last change to the map
    private long savingStartTime;
    private long lastSaveTime;
    private long lastUpdateTime;
    // the current filename controlled by the foreground
    String currentFilename = "";
    // loading a cache map needs to post messages to report results
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;
    private String pendingLoad = "";
    // results of AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;
    // downloader gets new requests, sends messages
    private FileDownloaderReceiver downloaderReceiver;
    private int activeDownloads;
    private Set<String> pendingUrls;
    // broadcast manager used to notify the foreground
    LocalBroadcastManager broadcastManager;

    // reports the results of file deletions done by the cache map
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // the current cache map
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

    // report status changes to the foreground
    private StatusListener statusListener = new StatusListener() {
        @Override
        final public void onStatusChanged(String filename, CacheItem.State status) {
            // Each status change marks the map as unsaved, which is what hasChangedSinceSave
            // compares.
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(filename, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(filename, status);
            }
        }
    };

    // optional listener that is told about status changes
    private StatusListener listener;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private void startForegroundNotification(Notification notification) {
        // activeDownloads counts calls made here; the receivers lower it on each finished,
        // cancelled or failed download and leave the foreground only when it reaches zero.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the key. A null or empty key is ignored. The collection is created on
     * first use and is static, so it is shared with the saver and loader services.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    private static void markNotFound(Context context, String fileName) {
        final String PREFS_NAME = "AudioCacheService";
        final String PREF_NOT_FOUND = "notfound_";

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor edit = settings.edit();
                if (edit != null) {
                    // The preference key is the prefix plus the file name, for example "notfound_"
                    // + "a.map" gives "notfound_a.map". An empty or null name writes nothing.
                    edit.putBoolean(PREF_NOT_FOUND+fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /*
     * Starts AudioCacheSaver for the given map, unless that file is already being saved.
     * The map is handed over through the static map collection.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            // savingFilename blocks a second save of the same file until the saver reports SAVED,
            // CANCELLED or ERROR. A save of a different file replaces the tracked name.
            if (cacheMap != null && !key.equals(this.savingFilename)) {
                this.savingFilename = key;
                this.savingStartTime = System.currentTimeMillis();
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The map is stored in the static collection before the saver starts, because the
                // intent carries only the filename and the saver has to find the map by that key.
                AudioCacheService.putCacheMap(key, cacheMap);
                intent.putExtra("com.example.free.extra.FILENAME", key);
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for an empty key, for an unknown key, or before any map has been stored.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(key);
            }
        }
        return map;
    }

    // save the current cache map if it has changed since the last save
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.free.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.free.extra.FROM_URI", fileUri);
        intent.putExtra("com.example.free.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }


    // has it changed since the last save?
    private boolean hasChangedSinceSave() {
        // Both times come from System.currentTimeMillis. A change made in the same millisecond as
        // the last save does not count as unsaved.
        return lastUpdateTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate for Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

            // configure more of the builder parameters
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String downloadKey) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(downloadKey);
    }

    final void saveFile(String key) {
        startSaver(key, cacheMap);
    }

    public final void setItemPriority(String fileUrl, int priority) {
        if (cacheMap != null) {
            cacheMap.setPriority(fileUrl, priority);
        }
    }

    public final void setItemPriorityAndState(String fileUrl, int priority, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setPriorityAndState(fileUrl, priority, state);
        }
    }

    public final void setItemState(String fileUrl, CacheItem.State st) {
        if (this.cacheMap != null) {
            cacheMap.setState(fileUrl, st);
        }
    }

    final void setCurrentFile(String key, boolean mergeFromCurrent) {
        // get the named map if found
        AudioCacheMap cacheMap = getCacheMap(key);
        // add to our collection if it's the first time for this one
        if (cacheMap == null) {
            // When no map is known for this key, a new empty map becomes current at once and is
            // registered under the key, and the saved copy is loaded in the background. No merge
            // happens on this path.
            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            this.cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(key, this.cacheMap);
            // load an existing cache map for the file
            startLoader(key);
        } else {
            // if we successfully found the map, give it our listeners
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;
            // if there was a previous current map and it was different
            // from this one, carry its changes forward into this one
            if (mergeFromCurrent && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            // now make it the current map
            this.cacheMap = cacheMap;
        }
        // at this point, we can have an empty map but the key will be identified
        currentFilename = key;
    } // setCurrentFile(fileUrl, mergeFromCurrent)

    final void broadcastDownloaded(String fromUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.free.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.free.extra.FROM_URI", fromUrl);
        intent.putExtra("com.example.free.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.free.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.free.extra.FROM_URI", fromUrl);
        intent.putExtra("com.example.free.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true at once for a URL already in pendingUrls, so a repeated request neither raises
     * activeDownloads nor sends a second intent to FileDownloader.
     */
    public final boolean download(String fileUrl, boolean reDownload, boolean autoPlay, PendingIntent pendingIntent) {
        if (isPending(fileUrl)) {
            return true;
        }
        // if no map is available, its an error
        if (cacheMap == null) {
            return false;
        }
        // if we have a bad url, just ignore it
        if (fileUrl == null || fileUrl.length() <= 0) {
            return false;
        }
        // if we're checking and it's already cached, don't download it
        if (!reDownload && cacheMap.isCached(fileUrl)) {
            String filePath = cacheMap.getPath(fileUrl);
            // see if it's really there
            File file = new File(filePath);
            if (file.exists()) {
                cacheMap.setState(fileUrl, CacheItem.State.READY);
                broadcastAlreadyInCache(fileUrl, filePath);
                return true;
            }
        }
        // if the network status is not online, don't bother
        if (!NetworkChecker.isOnline()) {
            return false;
        }
        // keep the service in the foreground while downloads are queued
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        // set the item as queued now and start background service
        this.cacheMap.setState(fileUrl, CacheItem.State.QUEUED);
        // first, build the cache directory in storage
        File dir = new File(this.cacheMap.getDirectory());
        dir.mkdirs();
        // create it locally and use it from now on
        String fileName = this.cacheMap.createFileName(fileUrl);
        this.cacheMap.setFileName(fileUrl, fileName);
        // build the initial intent
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.example.free.extra.FROM_URI", fileUrl);
        intent.putExtra("com.example.free.extra.TO_PATH", this.cacheMap.getPath(fileUrl));
        intent.putExtra("com.example.free.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.free.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.example.free.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.free.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.example.free.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // The file name was just created for this request, so the downloader is told not to
        // overwrite an existing file.
        intent.putExtra("com.example.free.extra.OVERWRITE", false);
        // responses with these mime types are not accepted as audio
        ArrayList<String> disallowedMimeTypes = new ArrayList<String>();
        // An HTML response, such as an error page, is refused instead of being saved as audio.
        disallowedMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.free.extra.UNACCEPTABLE_MIME_TYPES", disallowedMimeTypes);
        startService(intent);
        addPending(fileUrl);
        // everything worked
        return true;
    }

    public final String getCachePath() {
        String cachePath = "";
        if (this.cacheMap != null) {
            cachePath = this.cacheMap.getDirectory();
        }
        return cachePath;
    }

    final void startLoader(String key) {
        if (key != null && key.length() > 0) {
            // loadingFilename blocks a second load of the same file until the loader reports a
            // result. It is cleared only on LOADED for the current file, CANCELLED, or the
            // FILE_NOT_FOUND and ERROR replies. A load of the file being saved waits in
            // pendingLoad, and the saver's receiver starts it.
            if (key.equals(this.savingFilename)) {
                this.pendingLoad = key;
            } else if (!key.equals(this.loadingFilename)) {
                this.loadingFilename = key;
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.example.free.extra.FILENAME", key);
                startService(intent);
                if (key.equals(this.pendingLoad)) {
                    this.pendingLoad = "";
                }
            }
        }
    }

    final void broadcastDeleted(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.free.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.free.extra.FROM_URI", fileUri);
        intent.putExtra("com.example.free.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fileUrl, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(fileUrl, flag);
        }
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.free.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.free.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.free.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.free.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.free.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatusChanged(String key, CacheItem.State newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.example.free.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.free.extra.STATUS", newStatus.name());
        intent.putExtra("com.example.free.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("com.example.free.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.free.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String fileUrl) {
        return pendingUrls != null && fileUrl != null && pendingUrls.contains(fileUrl);
    }

    public final boolean queueDownload(String fileUrl) {
        return download(fileUrl, false, false, null);
    }

    /**
     * Returns false when offline, when there is no map, when the URI is empty, or when the item is
     * not cached. Returns true for a cached item even if its path is empty and nothing is touched.
     */
    public final boolean deleteCachedFile(String fileUri) {
        // store the results here and broadcast at the end if needed
        if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
            // if no internet, return immediately
            if (!NetworkChecker.isOnline()) {
                return false;
            }
            // if it's already in the cache, then do the update,
            // or mark it as removed if it's not even there
            if (cacheMap.isCached(fileUri)) {
                final String filePath = cacheMap.getPath(fileUri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The file is deleted in the background. The flag and state are updated
                        // and DELETED is broadcast only after the delete succeeds.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            // handle the result
                            @Override
                            final public void onDeleteResult(boolean result) {
                                if (result) {
                                    AudioCacheService.this.cacheMap.setFlag(fileUri, false);
                                    AudioCacheService.this.cacheMap.setState(fileUri, CacheItem.State.READY);
                                    broadcastDeleted(fileUri, filePath);
                                } else {
                                    broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // If the file is already gone, the item is reset with no broadcast.
                        cacheMap.setFlag(fileUri, false);
                        cacheMap.setState(fileUri, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }


    public final CacheItem getItem(String fileUrl) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileUrl);
        }
        // Without a map, an empty item is returned, not null.
        return CacheItem.empty();
    }

    public final boolean isQueued(String fileUrl) {
        if (cacheMap != null) {
            return cacheMap.isQueued(fileUrl);
        }
        return false;
    }

    public final boolean isCached(String fileUrl) {
        if (cacheMap != null) {
            return cacheMap.isCached(fileUrl);
        }
        return false;
    }

    public final String getCachePathFor(String fileUrl) {
        if (cacheMap != null) {
            return cacheMap.getPath(fileUrl);
        }
        return "";
    }

    public final String getFileNameFor(String fileUrl) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fileUrl);
        }
        return "";
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.example.free.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.free.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.example.free.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.free.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // get the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // create the channel needed if API level is right
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // make or create the cache map with the default cache size if we don't have one
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        this.cacheMap.statusListener = statusListener;
        //
        // intent handling
        //
        // downloader filter and receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.free.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.free.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.free.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.free.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.free.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // create the receivers that get the messages we post from AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.free.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.free.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.free.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        // create the receivers that get the messages we post from AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.free.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.free.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.free.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.free.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // create the receivers that get the messages we post from AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.free.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.free.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.free.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // clean up any receiver to our downloader
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // clean up any saver receivers
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        // clean up any loader receivers
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        // clean up any updater receivers
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save the cache map if it's changed
        saveCurrent();
        // detach our listeners from the cache map
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // handle the requested action
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. Any other action falls through, and every path
        // returns START_NOT_STICKY, so the system does not restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.example.free.AudioCache.action.START")) {
            // nothing yet
            return START_NOT_STICKY;
        } else if (action.equals("com.example.free.AudioCache.action.SAVE_CACHE")) {
            // get file name from either the current file or the param, whatever is specified
            String key = intent.getStringExtra("com.example.free.extra.FILENAME");
            // An empty FILENAME extra falls back to the current filename. If both are empty,
            // saveFile gets an empty key and startSaver does nothing.
            if (key == null || key.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    key = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.free.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false, the save runs even when nothing changed since the last
            // save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                // get the filename and save; save file will only work if it's a real name
                saveFile(key);
            }
        } else if (action.equals("com.example.free.AudioCache.action.LOAD_CACHE")) {
            // get file name from either the current file or the param, whatever is specified
            String key = intent.getStringExtra("com.example.free.extra.FILENAME");
            // start the loader
            if (key == null || key.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    key = currentFilename;
                }
            }
            startLoader(key);
        } else if (action.equals("com.example.free.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.free.AudioCache.action.DOWNLOAD")) {
            String fileUrl = intent.getStringExtra("com.example.free.extra.FROM_URI");
            boolean reDownload = intent.getBooleanExtra("com.example.free.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.free.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.free.extra.AUTOPLAY_INTENT");
            download(fileUrl, reDownload, autoPlay, pendingIntent);
        } else if (action.equals("com.example.free.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.example.free.extra.FROM_URI");
            deleteCachedFile(fileUri);
        }
        return START_NOT_STICKY;
    }       // onStartCommand(intent, flags, startId)

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    //
    //   FILE DOWNLOADER
    //
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.free.extra.AUDIO_CACHE_FILENAME");
            boolean isForeground;

            // isForeground is true only when the download was queued for the map that is current
            // now. Otherwise events are acted on only for URLs the current map still has queued.
            if (filename != null && filename.equals(currentFilename)) {
                isForeground = true;
            } else {
                isForeground = false;
            }
            // signal when a download is progressing
            if ("com.example.free.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.free.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (isForeground || cacheMap.isQueued(fileUri)) {
                        String filePath = intent.getStringExtra("com.example.free.extra.TO_PATH");
                        cacheMap.setState(fileUri, CacheItem.State.DOWNLOADING);
                        AudioCacheService.this.addPending(fileUri);
                        AudioCacheService.this.broadcastDownloading(fileUri, filePath);
                    }
                }
            }
            // notify activities with broadcast and stop running thread
            if ("com.example.free.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.free.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // change the state of this item
                    if (isForeground || cacheMap.isQueued(fileUri)) {
                        String filePath = intent.getStringExtra("com.example.free.extra.TO_PATH");
                        cacheMap.setFlag(fileUri, true);
                        cacheMap.setState(fileUri, CacheItem.State.DOWNLOADED);
                        // if this succeeded and it's a autoplay situation, then send back autoplay intent
                        boolean autoPlay = intent.getBooleanExtra("com.example.free.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.free.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // For a map that is not current, the download still counts as current
                        // while its URL is in pendingUrls. pendingUrls is read here, before the
                        // URL is removed from it below.
                        boolean isCurrent = isForeground || isPending(fileUri);
                        // file has downloaded, now do the queue and new broadcast
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUri);
                            // pendingUrls goes back to null when empty; isPending and addPending
                            // both accept a null set.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fileUri, filePath);
                        if (isCurrent) {
                            // The count is clamped at zero so that more completions than starts
                            // cannot leave it negative. Saving happens before stopForeground, so
                            // the map is written while the service is still in the foreground.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrent();
                                stopForeground(true);
                            }
                        }
                    } // end where current
                    // A download made for a map that is not the current one is handed to
                    // AudioCacheUpdater. It runs even when the block above has already handled the
                    // item, because the download belongs to another map's file.
                    if (!isForeground) {
                        String filePath = intent.getStringExtra("com.example.free.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (fileUri != null && fileUri.length() > 0) {
                                if (filePath != null && filePath.length() > 0) {
                                    // record the download in the map it belongs to
                                    Intent serviceIntent = new Intent("com.example.free.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    // the intent from the downloader contains all the passed information
                                    // use that as the base extras then add in the path
                                    if (intent != null) {
                                        // The downloader's extras come first, and the explicit
                                        // name, key and path are put after them, so these three
                                        // values override any extras with the same names.
                                        serviceIntent.putExtras(intent.getExtras());
                                    }

                                    serviceIntent.putExtra("com.example.free.extra.AUDIO_CACHE_FILENAME", filename);
                                    serviceIntent.putExtra("com.example.free.extra.KEY", fileUri);
                                    serviceIntent.putExtra("com.example.free.extra.PATH", filePath);
                                    // The platform requires a service started with
                                    // startForegroundService to call startForeground soon after it
                                    // starts.
                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }
                    } // end !isForeground
                }
                return;
            }
            // signal when a progress is present
            if ("com.example.free.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.free.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (isForeground || cacheMap.isQueued(fileUri)) {
                        long bytesReceived = intent.getLongExtra("com.example.free.extra.PROGRESS_BYTES", 0);
                        long bytesExpected = intent.getLongExtra("com.example.free.extra.TOTAL_BYTES", 0);
                        // show the file name and progress in the notification
                        String filePath = intent.getStringExtra("com.example.free.extra.TO_PATH");
                        String displayName = "";
                        if (filePath != null) {
                            displayName = filePath;
                            // The shown name is the part after the last '/', or after the last
                            // '\\' if there is no '/'. For example, "/data/a/song.mp3" becomes
                            // "song.mp3". A path with neither separator is shown whole.
                            int pos = displayName.lastIndexOf('/');
                            if (pos < 0) {
                                pos = displayName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = displayName.substring(pos + 1);
                            }
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) bytesExpected, (int) bytesReceived, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.example.free.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.free.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (isForeground || cacheMap.isQueued(fileUri)) {
                        cacheMap.setState(fileUri, CacheItem.State.CANCELLED);
                        // cancel out here
                        if (isForeground || isPending(fileUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fileUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.example.free.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.example.free.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (isForeground || cacheMap.isQueued(fileUrl)) {
                        cacheMap.setState(fileUrl, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.free.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.free.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.free.extra.FILE", errorMessage);
                            // The downloader's error message is sent in the FILE extra, not
                            // ERROR_MESSAGE as in broadcastErrorMessage.
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isForeground || isPending(fileUrl)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fileUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        } // onReceive(context, intent)
    }   // public class FileDownloaderReceiver

    //
    //   AudioCacheUpdater
    //
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.free.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.free.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.free.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.free.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.free.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    
                    // A pending key finishes one counted download here. A key that is not pending
                    // is only reported as downloaded, and the counter is left unchanged.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.example.free.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.free.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.example.free.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.free.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //
    // AudioCacheSaver
    //
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.free.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.free.extra.FILENAME");
                // Only the reply for the file being tracked is handled. A reply for a save whose
                // name has since been replaced is ignored, and lastSaveTime stays unchanged.
                if (key != null && key.equals(savingFilename)) {
                    // keep track of when the last save started, so changes made while it ran still count as unsaved
                    AudioCacheService.this.lastSaveTime = savingStartTime;
                    // send the broadcast
                    AudioCacheService.this.broadcastSaved(key);
                    // no longer saving
                    savingFilename = "";
                    // if something was waiting to be loaded, load it now
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // A load that was waiting for the save to finish is started now.
                        // startLoader already clears pendingLoad when it matches; the assignment
                        // after it also covers a load skipped because the same file was already
                        // loading.
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
                return;
            }
            if ("com.example.free.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.free.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(key);
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
                return;
            }
            if ("com.example.free.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.free.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    //
    //  AudioCacheLoader
    //
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.free.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.free.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // flag for mergeAndDelete means that we have not changed the current filename
                    // but this file is a pre-existing file that should be loaded and discarded
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.example.free.extra.MERGE_AND_DELETE", false);
                    // special cases to load in and delete
                    if (mergeAndDelete) {
                        // need to combine this file with the current map, then delete it
                        if (key != null && key.length() > 0 && !key.equals(currentFilename)) {
                            // get the file we just loaded in background
                            AudioCacheMap fileMap = getCacheMap(key);
                            // if we have a map, the purpose here is to combine it with the current map
                            if (fileMap != null) {
                                // set the file-sensitive listeners
                                fileMap.deleteListener = mapListener;
                                fileMap.statusListener = statusListener;
                                // if the current map is not this one, we need to update this one
                                // with the changes since the file was loaded and then use it
                                // as the foreground map
                                if (fileMap != cacheMap && cacheMap != null) {
                                    fileMap.mergeFrom(cacheMap);
                                }
                                cacheMap = fileMap;
                                // push it to cache map cache, don't put this key, put current key!
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                // delete the merged file from storage
                                File file = getFileStreamPath(key);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            // nothing to do once the merged file is deleted
                                        }
                                    }).execute(filePath);
                                }
                                // now finally also put it across the SharedPreferences interface so it can be checked
                                // without reading the file itself
                                AudioCacheService.markNotFound(AudioCacheService.this, key);
                                // drop the merged map from the map collection
                                if (key != null && key.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(key);
                                    }
                                }
                                // Setting lastUpdateTime marks the merged map as unsaved, so the
                                // next saveCurrent writes it under the current filename.
                                lastUpdateTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(key);
                                return;
                            }
                        }
                    } else {
                        // this is the current file, so make it current
                        if (key.equals(currentFilename)) {
                            // carry the changes made to the current map since the save into the loaded one
                            setCurrentFile(key, true);
                            if (key.equals(pendingLoad)) {
                                pendingLoad = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(key);
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.example.free.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.free.extra.FILENAME");
                if (key != null && key.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(key);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.free.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.example.free.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.free.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is only recorded in the preferences.
                // No error is broadcast, and loadingFilename stays unchanged.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, key);
                    return;
                }
                if (key != null && key.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.free.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.free.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.free.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not reported.
                if (!mergeAndDelete) {
                    if (key != null && key.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        } // onReceive(context, intent)
    }       // AudioCacheLoaderReceiver

}
