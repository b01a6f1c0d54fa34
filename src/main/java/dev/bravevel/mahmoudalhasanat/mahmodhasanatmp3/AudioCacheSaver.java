package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the files dir, then broadcasts SAVED or
 * ERROR with FILENAME. Started with startForegroundService, so each start goes to the foreground
 * at once.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification on AudioCacheService's channel "audio_cache" that the saver and the updater
     * show while they work.
     */
    static Notification foregroundNotification(final Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setShowWhen(false)
            .build();
    }

    /**
     * Writes the map to a cache file in the context's files dir.
     */
    static void writeCache(final Context context, final String filename, final AudioCacheMap map) throws IOException
    {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            map.write(out);
        }
        finally
        {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(101, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
        String action = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheSaver.broadcast.SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
                throw new IOException("no cache registered under " + filename);
            writeCache(this, filename, map);
        }
        catch (IOException e)
        {
            action = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
