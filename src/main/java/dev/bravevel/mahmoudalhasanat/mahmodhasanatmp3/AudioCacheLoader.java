/*
 * Loads one saved cache map on a worker thread and reports the outcome by local broadcast.
 * onHandleIntent builds an empty map sized by AudioCacheService.defaultCapacity, fills it through
 * readCache and registers it only when reading succeeds. A missing file and any other read failure
 * each choose their own broadcast action instead. MERGE_AND_DELETE is not acted on here; it is
 * only copied from the request to the broadcast, with false when absent.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the files dir into a new map registered with AudioCacheService under
 * its name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache file from the context's files dir into the map.
     */
    static void readCache(final Context context, final String filename, final AudioCacheMap map) throws IOException
    {
        InputStream in = context.openFileInput(filename);
        try
        {
            map.read(in);
        }
        finally
        {
            // The stream is closed even when map.read throws, and the exception still reaches the
            // caller.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME");
        String action = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.LOADED";
        try
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            readCache(this, filename, map);
            AudioCacheService.registerCache(filename, map);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own action; the map is not registered in either failure case.
            action = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            action = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILENAME", filename);
        broadcast.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
