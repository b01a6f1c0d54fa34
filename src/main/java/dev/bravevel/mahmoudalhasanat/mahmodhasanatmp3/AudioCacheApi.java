/*
 * Declares the calls a bound client makes on the audio cache: picking the cache file, listening
 * for status changes, starting downloads and looking up items, cached files and their paths.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setCurrentFile(String fileName);

    void setStatusListener(StatusListener listener);

    boolean downloadFile(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getItem(String key);

    boolean hasFile(String key);

    String getFilePath(String key);
}
