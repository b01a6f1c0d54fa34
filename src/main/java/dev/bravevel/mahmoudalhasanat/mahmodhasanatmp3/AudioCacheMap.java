/*
 * Keeps per-URI cache records (status, cached flag, size, MIME type) in an access-ordered
 * LinkedHashMap, so iteration runs from least to most recently used. item() creates a blank record
 * on demand, while getItem() only reads. setCached holds the number of cached records to the
 * capacity by deleting the oldest such file from the public Music directory. setStatus forwards
 * changes to statusListener on the main thread. read and write turn the whole map into a JSON
 * array and back, and merge copies another map's records while holding one lock at a time.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audio URI to CacheItem, in least recently used order. Methods are synchronized since the
 * saver and updater work on registered maps from their worker threads.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A placeholder map that keeps no cached file.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public AudioCacheApi.StatusListener statusListener;

    /**
     * The most cached files kept.
     */
    private final int capacity;
    /**
     * The final true makes the map access-ordered: get and put move a key to the end, so the first
     * entry iterated is the least recently used. Because get reorders entries, even reads need the
     * lock.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Unlike getItem, this inserts CacheItem.empty() for an unknown key, so setters always have a
     * record to change; every caller is synchronized.
     */
    private CacheItem item(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(final String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(final String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Marking one more file cached than capacity allows deletes the least recently used cached
     * file and reports it through deleteCallback.
     */
    public synchronized void setCached(final String key, final boolean cached)
    {
        CacheItem item = item(key);
        if (cached && !item.cached)
        {
            item.cached = true;
            // Counts every cached record, the new one included, and takes the first cached key in
            // iteration order other than key as the one to evict. Example: capacity 2, A and B
            // cached, now C: count is 3, above 2, so A, the least recently used, is deleted.
            int count = 0;
            String oldest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                if (entry.getValue().cached)
                {
                    count++;
                    if (oldest == null && !entry.getKey().equals(key))
                        oldest = entry.getKey();
                }
            }
            // oldest stays null when key is the only cached record, as with capacity 0 in EMPTY,
            // and then nothing is deleted.
            if (count > capacity && oldest != null)
            {
                String path = getPath(oldest);
                boolean success = new File(path).delete();
                // The record is unmarked only if the file was really removed; the callback also
                // hears of failures, with success false.
                if (success)
                {
                    items.get(oldest).cached = false;
                    setStatus(oldest, CacheItem.Status.READY);
                }
                if (deleteCallback != null)
                    deleteCallback.onDeleted(oldest, path, success);
            }
        }
        item.cached = cached;
    }

    public synchronized CacheItem.Status getStatus(final String key)
    {
        return getItem(key).status;
    }

    /**
     * The listener refreshes views, so a change made on a worker thread (AudioCacheUpdater)
     * reaches it on the main thread.
     */
    public synchronized void setStatus(final String key, final CacheItem.Status status)
    {
        item(key).status = status;
        // Copying the field means a posted call reaches the listener set now, even if
        // statusListener is replaced or cleared before it runs.
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
        {
            // On the main thread the listener runs at once, inside this lock; from other threads
            // it is posted and runs later on the main thread, outside the lock.
            if (Looper.myLooper() == Looper.getMainLooper())
                listener.onStatusChanged(key, status);
            else
                new Handler(Looper.getMainLooper()).post(() -> listener.onStatusChanged(key, status));
        }
    }

    /**
     * CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(final String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(final String key)
    {
        // The path depends only on the last URI segment, so two URIs that end in the same file
        // name map to one file.
        return getDirectory() + "/" + getFileName(key);
    }

    /**
     * The last path segment of the URI.
     */
    public String getFileName(final String key)
    {
        return Uri.parse(key).getLastPathSegment();
    }

    public String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public synchronized String getMimeType(final String key)
    {
        return getItem(key).mimeType;
    }

    public synchronized void setMimeType(final String key, final String mimeType)
    {
        item(key).mimeType = mimeType;
    }

    public synchronized void setSize(final String key, final int size)
    {
        item(key).size = size;
    }

    public synchronized void setSizeAndStatus(final String key, final int size, final CacheItem.Status status)
    {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Puts the other map's entries in, replacing those with the same keys.
     */
    public void merge(final AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // The locks are taken one after the other, never nested, so two maps merging each other
        // cannot block each other. The records are shared, not copied, and putAll moves each
        // copied key to the end, so merged records count as most recently used.
        synchronized (other)
        {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            items.putAll(copy);
        }
    }

    /**
     * Reads entries written by write, oldest use first, into this map.
     */
    public synchronized void read(final InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            bytes.write(buffer, 0, n);
        try
        {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                // valueOf throws IllegalArgumentException for an unknown status name; it is
                // wrapped into an IOException below, like JSON errors.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.cached = object.getBoolean("cached");
                item.size = object.getInt("size");
                // mimeType is optional because JSONObject.put with a null value drops the key, so
                // write leaves it out for a null MIME type.
                item.mimeType = object.optString("mimeType", null);
                // Inserting in file order rebuilds the recency order, since write lists the oldest
                // use first; a repeated key keeps its later record, and existing entries are kept.
                items.put(object.getString("key"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Writes every entry as a JSON array, oldest use first.
     */
    public synchronized void write(final OutputStream out) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("cached", item.cached)
                    .put("size", item.size)
                    .put("mimeType", item.mimeType));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
        out.flush();
    }
}
