package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached and DOWNLOADED in the cache file AUDIO_CACHE_FILENAME, through
 * the map registered under that name or else the file itself, and writes it back. Broadcasts SAVED
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(102, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.KEY");
        Intent broadcast = new Intent("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheUpdater.broadcast.SAVED");
        broadcast.putExtras(intent);
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                try
                {
                    AudioCacheLoader.readCache(this, filename, map);
                }
                catch (FileNotFoundException e)
                {
                    // a missing file starts an empty map
                }
            }
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, map);
        }
        catch (IOException e)
        {
            broadcast = new Intent("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
