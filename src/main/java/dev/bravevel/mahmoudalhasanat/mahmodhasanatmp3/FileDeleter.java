/*
 * Deletes the first path given to execute on a background thread and hands File.delete's result to
 * the listener on the main thread, where false covers both a missing file and a failed delete.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one path off the main thread, then tells the listener on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onComplete(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is read, so any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onComplete(success);
    }
}
