package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of the local file given to execute off the main thread and answers on it. A file
 * with none of the tags gives a null result; a failure first sends its message with code -1
 * (cannot open) or -3 (cannot read the data), then a null result.
 */
public class MetadataReader extends AsyncTask<String, Void, Metadata>
{
    public interface Callback
    {
        void onResult(Metadata metadata);

        void onMessage(String message, int code);
    }

    private final Callback callback;
    private String message;
    private int code;

    public MetadataReader(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(String... paths)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(paths[0]);
            Metadata metadata = new Metadata();
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (metadata.artist != null || metadata.album != null || metadata.genre != null)
                return metadata;
        }
        catch (IllegalArgumentException e)
        {
            // setDataSource throws this when the path cannot be opened
            message = e.toString();
            code = -1;
        }
        catch (RuntimeException e)
        {
            message = e.toString();
            code = -3;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing is left to free
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Metadata metadata)
    {
        if (message != null)
            callback.onMessage(message, code);
        callback.onResult(metadata);
    }
}
