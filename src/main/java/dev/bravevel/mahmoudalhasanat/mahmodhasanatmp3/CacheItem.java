package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

/**
 * One entry of an AudioCacheMap: download status, whether the file is cached, its size and MIME type.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public boolean cached;
    public int size;
    public String mimeType;

    /**
     * An entry of which nothing is known: READY, not cached.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
