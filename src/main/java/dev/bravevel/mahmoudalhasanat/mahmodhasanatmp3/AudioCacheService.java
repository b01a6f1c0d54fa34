/*
 * Keeps an in-memory audio cache map for the current cache file and hands the slow work to other
 * services by intent: FileDownloader fetches audio, AudioCacheLoader reads a cache file,
 * AudioCacheSaver writes one, and AudioCacheUpdater records a finished download in a cache file
 * that is no longer current. Their replies come back as local broadcasts to four receivers
 * registered in onCreate. Those receivers update cacheMap and pass results on under
 * AudioCache.broadcast actions. A static registry maps cache file names to maps, so loader and
 * saver requests need to carry only a name. While downloads run, one foreground notification stays
 * up; foregroundCount pairs each startForegroundNotification with one finishForegroundWork, and
 * when the count reaches zero the current map is saved if it changed. savingFileName and
 * loadingFileName allow one save and one load of a given name at a time.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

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

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Capacity passed as the first constructor argument of every map this service creates: in the
     * field initializer, in switchCache and in onCreate.
     */
    static int defaultCapacity()
    {
        return 1024;
    }

    /**
     * Keys of downloads this service started or saw reported as DOWNLOADING. The set is null while
     * empty because removePendingDownload drops it, so every reader must null-check, as isPending
     * does. Being a set, a key added twice is held once.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file whose save is in flight, or "" for none. startSaver refuses a second save of this
     * name until the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Cache file whose normal load is in flight, or "" for none. startLoader refuses the same name
     * again, and the loader receiver clears it when the load ends.
     */
    private String loadingFileName;
    /**
     * Number of startForegroundNotification calls not yet balanced by finishForegroundWork. It is
     * never left below zero.
     */
    private int foregroundCount;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set in onCreate. Every broadcast method sends through it, so all of them depend on onCreate
     * having run.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so the registry outlives any one service instance and is shared by all of them. It
     * is created lazily by registerCache. ConcurrentHashMap rejects null keys and values, which is
     * why registerCache removes the entry instead of putting a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cacheMap belongs to. "" means no file has been chosen yet, and
     * setCurrentFile treats that as the first switch.
     */
    private String currentFileName = "";
    /**
     * A load held back until the running save ends. Each saver outcome starts it and clears it,
     * and it is also cleared when a load for that name starts or completes.
     */
    private String queuedFileName = "";

    /**
     * lastSaveTime and lastChangeTime are wall-clock milliseconds compared by hasUnsavedChanges.
     * Example: a change at 1000 and a save that starts at 1500 give lastSaveTime 1500 once
     * confirmed. A further change at 1700 then leaves 1700 > 1500, so the map still counts as
     * unsaved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * When the running save started; it becomes lastSaveTime once the saver confirms it.
     */
    private long saveStartTime;

    /**
     * The single outside listener. Each setStatusListener call replaces it, and null stops
     * forwarding.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Handed to every map this service creates or adopts. It turns the map's delete results into a
     * DELETED broadcast, or into an ERROR broadcast whose message is built from the string
     * resource and the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
        new AudioCacheMap.DeleteCallback()
        {
            @Override
            public void onDeleted(final String key, final String path, final boolean success)
            {
                if (success)
                    broadcastDeleted(key, path);
                else
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        };
    /**
     * The map in use, bound to currentFileName. onCreate replaces it only when it is null or the
     * shared EMPTY map, and adds the status listener there.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);

    /**
     * Attached to every map that becomes current, so status changes in that map reach local
     * receivers and the outside listener.
     */
    private AudioCacheApi.StatusListener statusChangeListener =
        new AudioCacheApi.StatusListener()
        {
            @Override
            public void onStatusChanged(final String key, final CacheItem.Status status)
            {
                // Stamped first, so any status change, even setting READY on a cached file, makes
                // hasUnsavedChanges true. A later finishForegroundWork or onDestroy will then save
                // the map.
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as its enum name; a receiver rebuilds it with
                // CacheItem.Status.valueOf.
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.STATUS", status.name());
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILE", key);

                localBroadcast.sendBroadcast(intent);

                if (externalListener != null)
                    externalListener.onStatusChanged(key, status);
            }
        };

    /**
     * Every call uses the same notification id, so repeated calls replace one notification instead
     * of stacking several. Each call must be matched by exactly one finishForegroundWork, or the
     * notification stays up.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name and any name that is already loading. The LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR reply clears loadingFileName again.
     */
    void startLoader(final String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            // Clearing the queued name keeps the saver receiver from starting the same load a
            // second time when the current save ends.
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Forwards a finished download that belongs to a cache file other than the current one to
     * AudioCacheUpdater, started as a foreground service. If any of the three strings is null or
     * empty, nothing is sent.
     */
    private void sendSetDownloaded(final String cacheFileName, final String key, final String path, final Intent intent)
    {
        if (cacheFileName != null && !cacheFileName.isEmpty() &&
            key != null && !key.isEmpty() &&
            path != null && !path.isEmpty())
        {
            Intent serviceIntent = new Intent("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
            // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first. The
            // three puts below then win over any extra with the same name.
            if (intent != null)
                serviceIntent.putExtras(intent.getExtras());
            serviceIntent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            serviceIntent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.KEY", key);
            serviceIntent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.PATH", path);
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * An empty or null name is ignored, and a null map removes the name's entry. A second put
     * under the same name replaces the earlier map.
     */
    public static void registerCache(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * exists.
     */
    public static AudioCacheMap getCache(final String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Stores a "notfound_" flag in the private "AudioCacheService" preferences. mergeAndDelete
     * reads this flag to skip asking for a cache file that was missing or has already been merged
     * away. apply() writes in the background, so a read made right after may still see the old
     * value.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the name, so the map is registered under it first for a lookup by
     * name. The start time is kept, and the saver receiver turns it into lastSaveTime when SAVED
     * arrives. A null map, an empty name or a name already being saved starts nothing.
     */
    private void startSaver(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered for filename the current one. With none registered, an empty map (or,
     * with loadCache, the map in use) is registered and a load from disk is started. With
     * loadCache, entries of the map being left are merged into the target so nothing recorded in
     * it is lost.
     */
    private void switchCache(final String filename, final boolean loadCache)
    {
        // A registered map is adopted as it is. Otherwise the current or a fresh map is registered
        // under the name and filled by a load.
        AudioCacheMap map = getCache(filename);

        if (map == null)
        {
            // With loadCache, the map in use is kept and merged into the loaded one.
            if (!loadCache || cacheMap == null)
                cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cacheMap.statusListener = statusChangeListener;
            // Registered before the loader starts. When LOADED comes back for this still-current
            // name, switchCache runs again and finds a registered map instead of creating another.
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            // An adopted map may have been loaded or used elsewhere, so its callbacks are bound to
            // this service before it becomes current.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusChangeListener;
            // merge is skipped when both references are the same map, which happens on the reload
            // that follows a first load.
            if (loadCache && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Handles a MERGE_AND_DELETE load. The map loaded for filename takes in the current map's
     * entries and becomes current under currentFileName. The other cache file is then deleted from
     * the app's files directory, flagged as not found, and dropped from the registry. Returns
     * false for an empty name, for the current file, or when no map was registered for it, and the
     * loader receiver then broadcasts nothing.
     */
    private boolean mergeCache(final String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
        {
            AudioCacheMap map = getCache(filename);
            if (map != null)
            {
                map.deleteCallback = deleteCallback;
                map.statusListener = statusChangeListener;
                if (map != cacheMap && cacheMap != null)
                    map.merge(cacheMap);
                cacheMap = map;
                // Re-registers the current name so that getCache(currentFileName) returns the
                // merged map and not the one it replaced.
                registerCache(currentFileName, cacheMap);
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists())
                {
                    // The file is deleted in the background by absolute path, and only if it
                    // exists. Its entry leaves the registry whether or not the delete succeeds.
                    new FileDeleter(
                        new FileDeleter.DeleteListener()
                        {
                            @Override
                            public void onComplete(final boolean success)
                            {
                                // the outcome of removing the merged cache file is not used
                            }
                        }
                    ).execute(path);
                }
                markNotFound(this, filename);
                // cacheMaps is not null here, because getCache returned a map from it.
                cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves only when something changed since the last confirmed save. finishForegroundWork and
     * onDestroy call it.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges())
            startSaver(currentFileName, cacheMap);
    }

    /**
     * Saves cacheMap under the given name whether or not it changed. setCurrentFile uses it before
     * leaving a file, and the SAVE_CACHE action uses it too.
     */
    private void saveCache(final String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADED, so a receiver can read the local
     * path of the key the same way.
     */
    private void notifyAlreadyInCache(final String fileName, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI", fileName);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TO_PATH", path);

        localBroadcast.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges()
    {
        // Strictly greater: a change stamped in the same millisecond as the save start counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused by every caller. Values set for one notification, such as progress,
     * carry over into the next build unless they are set again; downloadFile resets only the
     * content text. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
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

    /**
     * Returns the part after the last '/', or after the last '\' only when the path has no '/'.
     * Examples: "a/b/c.mp3" gives "c.mp3", "x\y.mp3" gives "y.mp3", "dir/" gives "", a path
     * without separators is returned unchanged, and null gives "".
     */
    private static String fileNameFromPath(String path)
    {
        if (path == null)
            return "";
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        if (index >= 0)
            path = path.substring(index + 1);
        return path;
    }

    /**
     * The set is created on first use.
     */
    private void addPendingDownload(final String fileName)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileName);
    }

    /**
     * Drops the set once it is empty, so isPending's null check also covers the empty case.
     */
    private void removePendingDownload(final String fileName)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fileName);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * At zero the count is clamped, so an extra call cannot push it negative. The current map is
     * saved if it changed, and stopForeground(true) also removes the notification.
     */
    private void finishForegroundWork()
    {
        foregroundCount--;
        if (foregroundCount <= 0)
        {
            foregroundCount = 0;

            saveCurrentCache();

            stopForeground(true);
        }
    }

    boolean isPending(final String fileName)
    {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    /**
     * Plain download: a cached file whose local copy exists is reused, and nothing plays when the
     * download ends.
     */
    public final boolean download(final String fileName)
    {
        return downloadFile(fileName, false /* overwrite */, false /* autoplay */, null);
    }

    /**
     * Returns true when the key is already pending, is cached with an existing file, or has just
     * been handed to FileDownloader. Returns false for a null or empty key, without network, or
     * with no map. A cached entry whose file has gone missing falls through and is downloaded
     * again. overwrite skips only the cache check.
     */
    public final boolean downloadFile(final String fileName, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        if (isPending(fileName))
            return true;
        // Shown before any check, so each call that gets past the pending test raises
        // foregroundCount; an exit without a download balances it at once.
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder.setContentText("").build();
        startForegroundNotification(notification);

        if (cacheMap != null && fileName != null && fileName.length() > 0)
        {
            if (!overwrite && cacheMap.isCached(fileName))
            {
                String path = cacheMap.getPath(fileName);
                File file = new File(path);

                if (file.exists())
                {
                    // Setting a status goes through statusChangeListener, so the reuse is
                    // broadcast as STATUS_CHANGE before ALREADY_IN_CACHE.
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                    notifyAlreadyInCache(fileName, path);
                    finishForegroundWork();
                    return true;
                }
            }

            if (NetworkUtils.isAvailable())
            {
                // Marked QUEUED before the downloader starts. cancelDownload acts only on QUEUED
                // or DOWNLOADING, so a cancel can reach the downloader before it reports
                // DOWNLOADING.
                cacheMap.setStatus(fileName, CacheItem.Status.QUEUED);

                File dir = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; its result is not
                // checked.
                dir.mkdirs();

                String lastMimetype = cacheMap.getMimeType(fileName);
                cacheMap.setMimeType(fileName, lastMimetype);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI", fileName);
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TO_PATH", cacheMap.getPath(fileName));
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUTOPLAY", autoplay);
                // The current cache file at request time. FileDownloaderReceiver compares it with
                // currentFileName when the reply arrives to see whether the cache was switched in
                // between; if it was, the result goes to AudioCacheUpdater.
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");

                intent.putStringArrayListExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                // Once the key is pending, further calls for it return true at the top without
                // raising foregroundCount again. The matching finishForegroundWork comes from the
                // downloader's DOWNLOADED, CANCELLED or ERROR reply, or from the updater's reply.
                addPendingDownload(fileName);
                return true;
            }
        }

        // Balances the notification started above when no download was launched.
        finishForegroundWork();
        return false;
    }

    final void broadcastDownloaded(final String fileName, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI", fileName);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TO_PATH", path);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Returns "" when there is no map, for example after onDestroy.
     */
    public final String getCacheDirectory()
    {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    /**
     * Sends CANCEL only while the key is QUEUED or DOWNLOADING. The status, pending set and
     * foreground count are cleaned up later, when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver; the current file name is passed so that reply counts as current.
     */
    public final void cancelDownload(final String fileName)
    {
        if (cacheMap != null && fileName != null && fileName.length() > 0)
        {
            CacheItem.Status status = cacheMap.getStatus(fileName);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI", fileName);
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    final void broadcastDeleted(final String fileName, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI", fileName);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TO_PATH", path);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Needs network as well as a cached entry. Returns true once these checks pass, even though
     * the delete runs in the background or does not run at all for an empty path. The outcome
     * arrives later as DELETED or ERROR.
     */
    public final boolean deleteCache(final String fileName)
    {
        if (cacheMap != null && fileName != null && fileName.length() > 0 &&
            NetworkUtils.isAvailable() &&
            cacheMap.isCached(fileName))
        {
            final String path = cacheMap.getPath(fileName);
            // Captured so the callback updates the map that held the entry, even if cacheMap has
            // been switched before the delete finishes.
            final AudioCacheMap map = cacheMap;

            if (path != null && path.length() > 0)
            {
                File file = new File(path);

                if (file.exists())
                {
                    new FileDeleter(
                        new FileDeleter.DeleteListener()
                        {
                            @Override
                            public void onComplete(final boolean success)
                            {
                                if (success)
                                {
                                    // The status change that follows marks the map as unsaved, so
                                    // the cleared cache flag is saved later.
                                    map.setCached(fileName, false);
                                    map.setStatus(fileName, CacheItem.Status.READY);
                                    broadcastDeleted(fileName, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }

                    ).execute(path);
                }
                else
                {
                    // The file is already gone, so the entry is simply marked not cached, and no
                    // DELETED broadcast is sent.
                    cacheMap.setCached(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * FILE is empty and no message is attached, so receivers cannot tell which item failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILE", "");

        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fileName, final String message)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILE", fileName);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * fileName must not be null, because its length is read first. The same name returns at once.
     * With no current file, switchCache(true) adopts the target and keeps the entries gathered
     * before any file was chosen. Otherwise the current map is registered and saved under the old
     * name, and then the new name gets its registered map or an empty one that is then loaded.
     * With no map, which is the case after onDestroy, it goes straight to switchCache(false).
     */
    public final void setCurrentFile(final String fileName)
    {
        if (fileName.length() > 0)
        {
            if (cacheMap != null)
            {
                if (fileName.equals(currentFileName))
                    return;

                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchCache(fileName, true);
                    return;
                }
                registerCache(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    public final void setStatusListener(final AudioCacheApi.StatusListener listener)
    {
        externalListener = listener;
    }

    /**
     * Asks the loader to read another cache file so that mergeCache can fold the current map into
     * it and delete that file. A name flagged as not found and the current name are skipped.
     * loadingFileName is not set here, so this runs beside a normal load, and the loader receiver
     * tells the two apart by the MERGE_AND_DELETE extra.
     */
    public final void mergeAndDelete(final String fileName)
    {
        if (fileName.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);

            if (!notFound &&
                !fileName.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME", fileName);
                intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(intent);
    }

    void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Read accessors delegate to the current map and return an empty item, false or "" when there
     * is none.
     */
    public final CacheItem getItem(final String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasFile(final String key)
    {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    public final String getFilePath(final String key)
    {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    public final String getFileName(final String key)
    {
        if (cacheMap != null)
            return cacheMap.getFileName(key);
        return "";
    }

    public final boolean isInCache(final String key)
    {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    /**
     * Setters delegate to the current map and do nothing when there is none.
     */
    public final void setItemSize(final String key, final int size)
    {
        if (cacheMap != null)
            cacheMap.setSize(key, size);
    }

    public final void setItemSizeAndStatus(final String key, final int size, final CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setSizeAndStatus(key, size, status);
    }

    public final void setItemSaved(final String key, final boolean saved)
    {
        if (cacheMap != null)
            cacheMap.setCached(key, saved);
    }

    public final void setItemStatus(final String key, final CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is returned on each bind, and it wraps this service instance so bound
        // clients can call its public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * On Android O and later a notification needs a channel, so the quiet, low-importance
     * "audio_cache" channel is created before any foreground notification. Each receiver is
     * registered only if its field is null.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // replace a missing or shared placeholder map with one bound to this service
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, intentFilter);
            // A fresh instance starts with no save in flight. "" is used rather than null so
            // equals comparisons stay simple.
            savingFileName = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, intentFilter);
            // Likewise, no load is in flight at start.
            loadingFileName = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * savingFileName is reset before saveCurrentCache, so a save started earlier cannot block this
     * final save of changed data. The callbacks are then detached because the map can stay in the
     * static registry after the service is gone, and cacheMap is set to null so the public
     * accessors fall back to their defaults.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Only delegates to the base implementation.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start requests arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.action.START"))
        {
            // nothing to do beyond starting the service
        }
        else if (action.equals("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.action.SAVE_CACHE"))
        {
            // With no FILENAME the current file is used. If both are empty, startSaver ignores the
            // request.
            String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true;
            // without it, the save always happens.
            if (!intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.ONLY_IF_CHANGED", false) ||
                hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.action.LOAD_CACHE"))
        {
            // Falls back to the current file the same way as SAVE_CACHE.
            String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            startLoader(filename);
        }
        else if (action.equals("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.action.SET_ITEM"))
        {
            // not handled here
        }
        else if (action.equals("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.action.DOWNLOAD"))
        {
            // The extras map one to one onto downloadFile's parameters; getParcelableExtra is
            // generic and yields the PendingIntent.
            downloadFile(intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI"),
                intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.OVERWRITE", false),
                intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUTOPLAY", false),
                intent.getParcelableExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Normal loads are matched against loadingFileName. Merge loads are recognised by the
     * MERGE_AND_DELETE extra and never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeCache(filename))
                        {
                            // Stamped so the merged map counts as unsaved and is written at the
                            // next finishForegroundWork or onDestroy.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load that finishes after the user has switched to another file is
                        // dropped.
                        if (filename.equals(currentFileName))
                        {
                            // Adopts the map registered for the file and merges into it the
                            // entries recorded while the load ran.
                            switchCache(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
                // A missing merge source is flagged, so mergeAndDelete does not ask for it again.
                // A null name is ignored by markNotFound.
                if (intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
                // Failed merge loads are ignored here, because they never set loadingFileName.
                if (!intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.MERGE_AND_DELETE", false) &&
                    filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each outcome for the save in flight clears savingFileName and starts any queued load.
     * Replies for other names are ignored, and only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Only a confirmation for the file being saved counts; it clears
                    // hasUnsavedChanges for the changes made before the save started.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(savedIntent);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * isCurrent is worked out once per broadcast. Each action changes the current map only when
     * the reply is for the current cache file or the map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Present on replies to downloadFile and cancelDownload, which both set it to the
            // cache file current at request time.
            String audioCacheFileName = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fileName = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    // Adding the key here means further downloadFile calls for it return early and
                    // start no duplicate while it runs.
                    if (isCurrent || cacheMap.contains(fileName))
                    {
                        String path = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TO_PATH");
                        cacheMap.setStatus(fileName, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fileName);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI", fileName);
                        downloadingIntent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fileName = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(fileName))
                    {
                        String path = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TO_PATH");
                        // Marked cached before the status change, so the STATUS_CHANGE broadcast
                        // for DOWNLOADED already sees the item as cached.
                        cacheMap.setCached(fileName, true);
                        cacheMap.setStatus(fileName, CacheItem.Status.DOWNLOADED);
                        // A result that also goes to AudioCacheUpdater below is played and
                        // broadcast by the updater's reply, so neither happens twice.
                        boolean viaUpdater = !isCurrent && audioCacheFileName != null && !audioCacheFileName.isEmpty();
                        if (!viaUpdater && intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // Worked out before removePendingDownload clears the key. Only a download
                        // this service counted (one it marked pending, or one for the current
                        // cache) was matched by a startForegroundNotification, so only those call
                        // finishForegroundWork. A download for a key the map merely contains
                        // leaves foregroundCount alone.
                        boolean counted = isCurrent || isPending(fileName);
                        removePendingDownload(fileName);
                        if (!viaUpdater)
                            broadcastDownloaded(fileName, path);
                        if (counted)
                            finishForegroundWork();
                    }
                    // This is outside the contains check, so a result for another cache file
                    // reaches the updater even when the current map lacks the key. A null or empty
                    // AUDIO_CACHE_FILENAME sends nothing.
                    if (!isCurrent)
                    {
                        String path = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TO_PATH");

                        sendSetDownloaded(audioCacheFileName, fileName, path, intent);
                    }
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileName = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(fileName))
                    {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TO_PATH");
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileNameFromPath(path))
                            .setProgress((int)max, (int)progress, false)
                            .build();
                        // Uses the foreground notification's id, so progress updates replace that
                        // one notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(fileName))
                    {
                        // Only downloads this service counted release the foreground count.
                        cacheMap.setStatus(fileName, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(fileName))
                        {
                            removePendingDownload(fileName);
                            finishForegroundWork();
                        }
                    }
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(fileName))
                    {
                        cacheMap.setStatus(fileName, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.ERROR_MESSAGE");
                        // A failure without a message gets the generic ERROR broadcast, which has
                        // an empty FILE.
                        if (message != null && message.length() > 0)
                            broadcastErrorMessage(fileName, message);
                        else
                            broadcastError();
                        if (isCurrent || isPending(fileName))
                        {
                            removePendingDownload(fileName);
                            finishForegroundWork();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies to sendSetDownloaded. On SAVED, autoplay runs and DOWNLOADED is broadcast
     * here, because FileDownloaderReceiver skipped both for results sent this way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.PATH");
                    boolean isAutoPlay = intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUTOPLAY", false);
                    if (isAutoPlay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // If the current map held the key, FileDownloaderReceiver has already removed
                    // it from pendingDownloads, so this takes the else branch and only broadcasts.
                    // A key still pending releases its foreground count here.
                    if (isPending(key))
                    {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishForegroundWork();
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.KEY");
                // Cancelled and failed updates only clear a pending key and release its count;
                // nothing is broadcast.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    removePendingDownload(key);
                    finishForegroundWork();
                }
            }
            else if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    removePendingDownload(key);
                    finishForegroundWork();
                }
            }
        }
    }
}
