/*
 * Runs a background service that tracks audio items keyed by their source URI in an AudioCacheMap,
 * stores that map in a named file, and downloads items into a cache directory. The work is handed
 * to separate services (saver, loader, downloader and updater), which are started by intents and
 * report back through local broadcasts. Four inner receivers, registered in onCreate, turn those
 * reports into changes on currentCache and into this service's own outgoing broadcasts. A static
 * map of AudioCacheMap instances, keyed by file name, is shared across instances; putCache stores
 * a map there before the saver is started with only that name. Item status changes stamp
 * lastChangeTime, and the service saves only when that is later than lastSaveTime.
 */
package com.MiraLor.latestpunjabi.song2020;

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
 * Besides the intent and broadcast interface, callers bound through onBind reach the AudioCacheApi
 * methods and the public query methods, and each of them works on whatever map currentCache holds
 * at that moment.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * These are the actions onStartCommand checks. ACTION_START has an empty branch, so sending it
     * only makes sure the service is created and running.
     */
    public static final String ACTION_START = "com.MiraLor.latestpunjabi.song2020.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.MiraLor.latestpunjabi.song2020.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.MiraLor.latestpunjabi.song2020.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.MiraLor.latestpunjabi.song2020.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.MiraLor.latestpunjabi.song2020.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.MiraLor.latestpunjabi.song2020.AudioCache.action.DELETE";

    /**
     * The extra keys are shared by incoming command intents and outgoing broadcasts. For example,
     * EXTRA_FROM_URI carries the item key in both directions.
     */
    public static final String EXTRA_STATUS = "com.MiraLor.latestpunjabi.song2020.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.MiraLor.latestpunjabi.song2020.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.MiraLor.latestpunjabi.song2020.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.MiraLor.latestpunjabi.song2020.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.MiraLor.latestpunjabi.song2020.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.MiraLor.latestpunjabi.song2020.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.MiraLor.latestpunjabi.song2020.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.MiraLor.latestpunjabi.song2020.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.MiraLor.latestpunjabi.song2020.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_FILE = "com.MiraLor.latestpunjabi.song2020.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.MiraLor.latestpunjabi.song2020.extra.ERROR_MESSAGE";

    /**
     * All of these go out through LocalBroadcastManager, so only receivers registered in the same
     * app process get them.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.MiraLor.latestpunjabi.song2020.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.MiraLor.latestpunjabi.song2020.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.MiraLor.latestpunjabi.song2020.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.MiraLor.latestpunjabi.song2020.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.MiraLor.latestpunjabi.song2020.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.MiraLor.latestpunjabi.song2020.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.MiraLor.latestpunjabi.song2020.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.MiraLor.latestpunjabi.song2020.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.MiraLor.latestpunjabi.song2020.AudioCache.broadcast.DELETED";

    /**
     * This map is static, so it outlives a single service instance. It is created lazily in
     * putCache and is null until the first put, which is why getCache checks for null. A
     * ConcurrentHashMap rejects null keys and values, and putCache's checks keep nulls out.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Every AudioCacheMap this class creates gets this capacity.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    private static final String PREF_FILE = "AudioCacheService";
    /**
     * markNotFound writes a boolean preference under this prefix followed by the cache file name.
     * For a file named "x", the key is the prefix with "x" appended.
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";

    LocalBroadcastManager broadcastManager;
    /**
     * The name of the file backing currentCache. An empty value means no file, and in that case
     * saveIfChanged and the onStartCommand fallbacks do nothing useful, because startSaver and
     * loadCache ignore empty names.
     */
    String currentFileName = "";

    /**
     * Holds the name of the save in flight. startSaver refuses a second save under the same name
     * until AudioCacheSaverReceiver resets this to empty on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Holds the name of the load in flight. loadCache refuses the same name again until a loader
     * result for that name resets it to empty.
     */
    private String loadingFileName;
    /**
     * Both times are in milliseconds since the epoch. A save is needed only while lastChangeTime
     * is greater than lastSaveTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * The keys of downloads in progress. The set is created on first add and set back to null
     * whenever removal leaves it empty, so isPending must handle null.
     */
    private Set<String> pendingDownloads;

    /**
     * Counts the downloads that posted the foreground notification. Each finish decrements it, it
     * is clamped at zero, and reaching zero saves unsaved changes and removes the notification.
     */
    private int activeDownloads;
    private StatusListener listener;
    /**
     * Holds the name of a load deferred until the current save finishes. The saver receiver starts
     * it after any save outcome, and loadCache clears it once that name is loaded.
     */
    private String pendingLoadFileName = "";
    private NotificationManager notificationManager;
    /**
     * A single builder is kept and reused, so each progress update changes the text and progress
     * bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * The counter goes up on every call, and the same notification id is reused. Two downloads
     * therefore leave activeDownloads at 2 with one visible notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry for that name. For example,
     * putCache("a", null) drops whatever map was stored under "a".
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cache != null)
                cacheMaps.put(fileName,cache);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Turns the map's asynchronous delete results into broadcasts: DELETED with key and path on
     * success, and an error with the key and a formatted message on failure.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key,path);
            else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * The map exists as soon as the object is built. onCreate then attaches itemListener, and
     * setCurrentFile may replace the map.
     */
    AudioCacheMap currentCache = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);

    /**
     * Null or empty names are skipped. apply() writes the preference asynchronously, so the method
     * returns before the value is on disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
                    // Only this flag is written, and other preferences in the file are left as
                    // they are.
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver is started, because the intent carries
     * only the name. A null cache, an empty name, or the name already being saved means nothing
     * happens.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName,cache);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            this.savingFileName = fileName;
            // ContextCompat starts a foreground service on API 26 and above and a plain service
            // below that.
            ContextCompat.startForegroundService(this,intent);
        }
    }

    final void saveCache(String fileName) {
        // Always saves currentCache, even when fileName differs from currentFileName, so the
        // current entries can be written under another name.
        startSaver(fileName,currentCache);
    }

    /**
     * Returns null for a null or empty name, before anything is stored, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null)
                result = cacheMaps.get(fileName);
        }
        return result;
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        // These four setters do nothing once onDestroy has set currentCache to null.
        if (currentCache != null)
            currentCache.setStatus(key,status);
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (currentCache != null)
            currentCache.setCached(key,flag);
    }

    @Override
    public void setItemProgress(String key, int percent) {
        if (currentCache != null)
            currentCache.setProgress(key,percent);
    }

    @Override
    public void setItemStatusWithProgress(String key, int percent, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatusWithProgress(key,percent,status);
    }

    /**
     * If no map is stored under the name, a fresh empty map becomes current, is registered, and a
     * load is started to fill it. The previous current entries are not carried over in that case.
     * If a map is stored, both listeners are re-attached to it, and with merge set it receives the
     * old current map through merge before it becomes current.
     */
    void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);
            // The constructor wires only the delete listener, so the status listener has to be set
            // separately for status changes to reach broadcasts.
            currentCache.statusListener = this.itemListener;
            putCache(fileName,currentCache);
            loadCache(fileName);
        }
        else {
            cache.deleteListener = mapListener;
            cache.statusListener = itemListener;
            // The identity check keeps a map from merging into itself when it is already current.
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    void loadCache(String fileName) {
        // A null or empty name, or the name already being loaded, is ignored. A plain startService
        // is used here, while saves use a foreground start.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            this.loadingFileName = fileName;
            startService(intent);
            // Starting the load of the deferred name counts as carrying out the deferral, so
            // pendingLoadFileName is cleared.
            if (fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * A key already pending returns true at once. The foreground notification is posted, and the
     * download counted, only when a download is started. Returns true when the item is cached with
     * its file still present, or when a download was started. Returns false for a null or empty
     * key, a null cache, or no network. A cached entry whose file has disappeared falls through to
     * a fresh download.
     */
    public boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Returning here means a repeated request cannot start a second download or raise
        // activeDownloads a second time.
        if (isPending(key))
            return true;

        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0) {
            // With overwrite set, the cached-file check is skipped and the item is always
            // downloaded again when the network is available.
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(key,CacheItem.Status.READY);
                    broadcastAlreadyInCache(key,path);
                    return true;
                }
            }
            // Without a network, the result stays false and the item's status is left unchanged.
            if (NetworkUtil.isAvailable()) {
                currentCache.setStatus(key,CacheItem.Status.QUEUED);
                // mkdirs returns false when the directory already exists, and that result is not
                // needed here.
                new File(currentCache.getDirectory()).mkdirs();
                // The file name is set before getPath is called below, so EXTRA_TO_PATH holds the
                // path of the newly created name.
                String fileName = currentCache.createFileName(key);
                currentCache.setFileName(key,fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(key));
                intent.putExtra("com.MiraLor.latestpunjabi.song2020.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                // The downloader sends this name back. FileDownloaderReceiver compares it with
                // currentFileName to tell whether the result belongs to the current map.
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra("com.MiraLor.latestpunjabi.song2020.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                // The downloader always gets false here. The overwrite argument only decides
                // whether the cached-file check above is skipped.
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.MiraLor.latestpunjabi.song2020.extra.UNACCEPTABLE_MIME_TYPES",badMimeTypes);
                // The notification is posted, and the counter raised, before the downloader
                // service starts. That keeps the count ahead of any result broadcast.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                // The key is added after startService. The intent is only queued, and the
                // broadcasts it causes reach the receivers on the main thread after this method
                // returns.
                addPendingDownload(key);
                result = true;
            }
        }
        return result;
    }

    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Each query method below returns a neutral default when currentCache is null: false, an empty
     * string, or CacheItem.empty().
     */
    public boolean isCached(String key) {
        boolean result = false;
        if (currentCache != null)
            result = currentCache.isCached(key);
        return result;
    }

    public String getItemPath(String key) {
        String result = "";
        if (currentCache != null)
            result = currentCache.getPath(key);
        return result;
    }

    public String getItemKey(String path) {
        String result = "";
        if (currentCache != null)
            result = currentCache.getKey(path);
        return result;
    }

    public String getCacheDirectory() {
        String result = "";
        if (currentCache != null)
            result = currentCache.getDirectory();
        return result;
    }

    public boolean download(String key) {
        // Does not overwrite and does not autoplay, so an item whose file is present only triggers
        // ALREADY_IN_CACHE.
        return startDownload(key,false,false,null);
    }

    public CacheItem getItem(String key) {
        CacheItem result;
        if (currentCache != null)
            result = currentCache.getItem(key);
        else
            result = CacheItem.empty();
        return result;
    }

    public boolean hasEntry(String key) {
        boolean result = false;
        if (currentCache != null)
            result = currentCache.hasEntry(key);
        return result;
    }

    public boolean deleteItem(String key) {
        // Returns false unless there is a current map, a non-empty key, an available network and
        // the key is marked cached. Once those checks pass, it returns true even when the path is
        // empty or the file is missing.
        if (currentCache != null && key != null && key.length() > 0 && NetworkUtil.isAvailable() && currentCache.isCached(key)) {
            final String path = currentCache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // FileDeleter runs the deletion asynchronously. This callback uncaches the
                    // item and sets it to READY on success, or broadcasts an error naming the path
                    // on failure.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onFinished(boolean success) {
                            if (success) {
                                currentCache.setCached(key,false);
                                currentCache.setStatus(key,CacheItem.Status.READY);
                                broadcastDeleted(key,path);
                            }
                            else {
                                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // When the file is already gone, the entry is reset to uncached and READY
                    // without any DELETED broadcast.
                    currentCache.setCached(key,false);
                    currentCache.setStatus(key,CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    private boolean hasUnsavedChanges() {
        // Compares the two timestamps. A change at 5000 ms after a save at 4000 ms returns true,
        // and equal values return false.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // The save uses currentFileName. When that is empty, startSaver ignores the call, so
            // there is no save.
            startSaver(currentFileName,currentCache);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel that onCreate creates on API 26 and
            // above.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return this.notificationBuilder;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        // ArraySet ignores duplicates, so adding a key twice still needs only one removal.
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // A null key, or a null set after the last removal, returns false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Each status change stamps lastChangeTime, so the next saveIfChanged sees unsaved changes.
     * The change is then broadcast and passed to the external listener if one is set.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName,status);
            if (listener != null)
                listener.onStatusChanged(fileName,status);
        }
    };

    /**
     * Handles the downloader's five result broadcasts. A result is applied when it names the
     * current cache file, or when its key has an entry in currentCache even though it came from
     * another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // A null file-name extra counts as a request for another file.
            boolean currentFileRequest = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFileRequest || currentCache.hasEntry(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // The key is added to the pending set again, so a download announced here
                        // is matched by isPending when it completes, even if startDownload did not
                        // start it.
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            // Marks the item cached and DOWNLOADED, fires any autoplay intent, clears the key from
            // the pending set, and ends the foreground state when no counted downloads remain.
            if ("com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFileRequest || currentCache.hasEntry(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    // A PendingIntent that has been cancelled throws here. The
                                    // exception is swallowed, so the item still finishes as
                                    // downloaded.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This has to be computed before the key is removed below, because
                        // isPending would return false afterwards.
                        boolean counted = currentFileRequest || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // With two counted downloads, the first DOWNLOADED lowers the count to 1
                        // and keeps the notification. The second lowers it to 0, starts a save if
                        // anything changed, and removes the notification.
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there
                    if (!currentFileRequest) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater is started only when the file name, key and path are all
                        // non-empty. It gets all the original extras plus KEY and PATH under their
                        // own names.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.MiraLor.latestpunjabi.song2020.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                            updaterIntent.putExtra("com.MiraLor.latestpunjabi.song2020.extra.KEY", key);
                            updaterIntent.putExtra("com.MiraLor.latestpunjabi.song2020.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates only the shared notification; the item's status is not changed. The
            // displayed name is the text after the last '/' or, failing that, the last '\\'. For
            // example, "/a/b/song.mp3" shows "song.mp3".
            if ("com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFileRequest || currentCache.hasEntry(key)) {
                        long progressBytes = intent.getLongExtra("com.MiraLor.latestpunjabi.song2020.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.MiraLor.latestpunjabi.song2020.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String file = "";
                        if (path != null) {
                            file = path;
                            int index = file.lastIndexOf('/');
                            if (index < 0)
                                index = file.lastIndexOf('\\');
                            if (index >= 0)
                                file = file.substring(index + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reusing the foreground notification's id replaces its content in place
                        // instead of posting a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Sets the status to CANCELLED. The counting and pending rules are the same as for
            // DOWNLOADED, but no broadcast and no autoplay follow.
            if ("com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFileRequest || currentCache.hasEntry(key)) {
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                        if (currentFileRequest || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Sets ERROR and broadcasts the downloader's message when it is present, or a bare
            // error otherwise. Neither broadcast carries the key.
            if ("com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFileRequest || currentCache.hasEntry(key)) {
                        currentCache.setStatus(key, CacheItem.Status.ERROR);
                        String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMsg != null && errorMsg.length() > 0)
                            broadcastErrorMessage(errorMsg);
                        else
                            broadcastError();
                        if (currentFileRequest || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which is started for downloads that finished for a cache
     * file other than the current one. Only pending keys lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.latestpunjabi.song2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.latestpunjabi.song2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.MiraLor.latestpunjabi.song2020.extra.PATH");
                    // Autoplay is fired when the updater reports SAVED, because that download was
                    // recorded in another map rather than the current one.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast on both branches. The pending branch also
                        // removes the key and decrements the count.
                        broadcastDownloaded(key,path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key,path);
                }
            }
            // A cancelled or failed update sends no broadcast of its own. It only releases the
            // pending key and the count, and only when the key is pending.
            if ("com.MiraLor.latestpunjabi.song2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.latestpunjabi.song2020.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.MiraLor.latestpunjabi.song2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.latestpunjabi.song2020.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results are applied only when they name the file currently being saved; stale results for
     * other names are ignored. lastSaveTime moves only on SAVED, so after CANCELLED or ERROR the
     * changes still count as unsaved. After any outcome, a load deferred in pendingLoadFileName is
     * started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.latestpunjabi.song2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.MiraLor.latestpunjabi.song2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.MiraLor.latestpunjabi.song2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal LOADED makes the map stored under the current file name
     * current. LOADED with MERGE_AND_DELETE folds another file's map into the current entries and
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.latestpunjabi.song2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // Only applies when the loaded name differs from currentFileName and a map is
                    // stored under it. That map receives the current entries, becomes current, and
                    // is registered under currentFileName, while its own file, static entry and
                    // name are removed.
                    if (intent.getBooleanExtra("com.MiraLor.latestpunjabi.song2020.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = itemListener;
                                if (map != currentCache && currentCache != null)
                                    map.merge(currentCache);
                                currentCache = map;
                                // The merged map takes the current file's slot in the static map,
                                // so later getCache(currentFileName) calls return it.
                                putCache(currentFileName,currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That is where the deleted file lives, not in
                                // the download cache directory.
                                File cacheFile = getFileStreamPath(fileName);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The result of this deletion is not checked, because
                                    // markNotFound below records the name whether or not the
                                    // delete succeeds.
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                        }
                                    });
                                    deleter.execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this,fileName);
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                merged = true;
                            }
                        }
                        // LOADED is broadcast only when a merge happened, and the timestamp
                        // ensures the merged entries count as unsaved.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // A LOADED result whose name is no longer currentFileName is not applied.
                        // Here merge is true, so entries gathered while the load ran are merged
                        // into the loaded map.
                        setCurrentFile(fileName,true);
                        if (fileName.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.MiraLor.latestpunjabi.song2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // In merge-and-delete mode, a missing file is only recorded in preferences, and
            // markNotFound ignores a null name. Otherwise an error is broadcast only when the name
            // matches the load in flight.
            if ("com.MiraLor.latestpunjabi.song2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.MiraLor.latestpunjabi.song2020.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this,fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.MiraLor.latestpunjabi.song2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-and-delete loads are ignored. Plain load errors are reported
                // only for the name being loaded.
                if (!intent.getBooleanExtra("com.MiraLor.latestpunjabi.song2020.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The channel is low importance, kept off
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is compared by identity, so only that exact instance is replaced with a new map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);
        currentCache.statusListener = itemListener;
        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so the pair stays balanced.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.ERROR");
            // The service adds the same default category to every broadcast it sends.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.latestpunjabi.song2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The in-flight save name is reset together with registering its receiver, so a new
            // receiver does not start out blocking a save.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.latestpunjabi.song2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.latestpunjabi.song2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.latestpunjabi.song2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is dereferenced directly, so every start intent must carry one. The actions
        // are checked with separate if statements, each comparing against a distinct constant.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When no file name is given, the current file name is used. If both are empty,
            // saveCache passes the empty name to startSaver, which ignores it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime. Without it, the save always happens.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false) || hasUnsavedChanges())
                saveCache(fileName);
        }
        if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCache(fileName);
        }
        if (action.equals(ACTION_SET_ITEM)) {
            // EXTRA_STATUS must be the name of a Status constant. Enum valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException for null.
            setItemStatus(intent.getStringExtra(EXTRA_FROM_URI), CacheItem.Status.valueOf(intent.getStringExtra(EXTRA_STATUS)));
        }
        if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The autoplay PendingIntent may be absent, and startDownload accepts null for it.
            startDownload(key,
                    intent.getBooleanExtra(EXTRA_OVERWRITE,false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY,false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(key);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so
        // pending work is lost unless it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper broadcast can change currentCache while
        // it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This has to run before currentCache is set to null below, because startSaver needs the
        // map to register it for the saver.
        saveIfChanged();
        if (currentCache != null) {
            // The listeners are detached, so a map still held in the static cache map no longer
            // calls back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * The status is sent as its enum name, so a receiver can turn it back into a Status with
     * valueOf.
     */
    final void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILE,file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The bare error sends an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, so receivers should
     * treat a missing message as a generic error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE,"");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes into EXTRA_ERROR_MESSAGE, as with the two-argument variant, which also puts
     * the key in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE,error);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE,error);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED, SAVED and CANCELLED carry the cache file name in EXTRA_FILENAME, while the item
     * broadcasts below carry the key and path instead.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED share this layout: the key in
     * EXTRA_FROM_URI and the local file path in EXTRA_TO_PATH.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,key);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,key);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is cached and its file still exists on
     * disk.
     */
    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,key);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful deletion, both from deleteItem's own callback and from the map's
     * delete listener.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,key);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }
}
