/*
 * Runs download requests one at a time on the IntentService worker thread, while CANCEL requests
 * are also caught on the main thread in onStartCommand and recorded in cancelTimes, which the
 * worker polls during a download. A request flows through a cancel check, then an existing-file
 * check, then a DOWNLOADING broadcast and an HTTP GET. The status code and the content type are
 * checked next. The body is streamed into a .tmp file with throttled PROGRESS broadcasts and then
 * renamed onto TO_PATH. Each outcome (CANCELLED, DOWNLOADED, ERROR) is a local broadcast built by
 * broadcast, so receivers match it to its request by the copied extras.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH through a temporary file beside it, one request at a time.
 * Every broadcast carries the request's extras back.
 */
public class FileDownloader extends IntentService
{
    /**
     * URI to the TIMESTAMP of its last CANCEL: a download of that URI requested no later is
     * cancelled, whether queued or running. The CANCEL itself, queued behind those downloads,
     * removes the entry.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    /**
     * A request is cancelled when the latest CANCEL for its URI carried a TIMESTAMP at or after
     * the request's own. For example, a request stamped 1000 with a CANCEL stamped 1500 is
     * cancelled, while a later request stamped 2000 is not stopped by that entry.
     */
    private boolean isCancelled(final String uri, final long timestamp)
    {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(final String action, final Intent request, final Intent extras)
    {
        // Request extras go in first and the outcome extras second, so an outcome extra replaces a
        // request extra with the same key.
        Intent intent = new Intent(action);
        // CATEGORY_DEFAULT is added so that receivers registered with a filter carrying that
        // category, as the tests' receiver is, match the broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        // A LocalBroadcastManager broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(final Intent request, final String message)
    {
        broadcast("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.ERROR", request,
            new Intent().putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.ERROR_MESSAGE", message));
    }

    /**
     * CANCEL is taken here, on the main thread, so it reaches the running download too.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A missing TIMESTAMP counts as 0, and a newer CANCEL for the same URI replaces the
        // earlier time.
        if (intent != null && "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI"),
                intent.getLongExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TIMESTAMP", 0));
        // The CANCEL intent is queued for onHandleIntent as well, where it clears its entry once
        // the downloads queued before it have been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FROM_URI");
        long timestamp = intent.getLongExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TIMESTAMP", 0);
        if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // The two-argument remove drops the entry only while it still holds this CANCEL's
            // timestamp. For example, if a CANCEL stamped 500 is queued and one stamped 900
            // arrives before the first is handled, remove(uri, 500) leaves 900 in force.
            cancelTimes.remove(uri, timestamp);
            return;
        }
        // This check catches a request cancelled while it was still waiting in the queue, before
        // any connection is made.
        if (isCancelled(uri, timestamp))
        {
            broadcast("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.CANCELLED", intent, null);
            return;
        }
        File file = new File(intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TO_PATH"));
        // Without OVERWRITE, an existing destination file is reported as DOWNLOADED with no
        // network request.
        if (!intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.OVERWRITE", false) && file.exists())
        {
            broadcast("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.DOWNLOADED", intent, null);
            return;
        }
        broadcast("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.DOWNLOADING", intent, null);

        // The temp file sits beside the target, so a partial body is never visible at TO_PATH.
        File temp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try
        {
            // A malformed URI throws MalformedURLException, which is an IOException, so it ends in
            // the catch below as ERROR.
            connection = (HttpURLConnection)new URL(uri).openConnection();
            String accept = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code outside 200–299 ends the request. For example, a 404 gives the
            // download_http_error text formatted with 404 and "Not Found".
            if (code < 200 || code >= 300)
            {
                broadcastError(intent, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped and the type is lower-cased before the lookup, so
            // "Audio/MPEG; charset=x" is compared as "audio/mpeg" and list entries match only when
            // written in lower case. A missing type or list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                broadcastError(intent, getString(R.string.download_unacceptable_type, type));
                return;
            }

            // getContentLength gives -1 when the length is unknown, in which case TOTAL_BYTES is
            // -1 and progress == total never forces a broadcast.
            long total = connection.getContentLength();
            long progress = 0;
            long lastBroadcast = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is polled before each read, so a read blocked waiting for data
                // delays noticing a cancel until bytes or end of stream arrive. The read returns
                // -1 at end of stream, which ends the loop.
                while (!isCancelled(uri, timestamp) && (n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                    progress += n;
                    // at most a few progress broadcasts a second, and always the last
                    long now = System.currentTimeMillis();
                    // Because lastBroadcast starts at 0, the first chunk always broadcasts. After
                    // that, a chunk broadcasts only when 250 ms have passed or the byte count has
                    // reached the known total.
                    if (now - lastBroadcast >= 250 || progress == total)
                    {
                        lastBroadcast = now;
                        broadcast("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.PROGRESS", intent,
                            new Intent().putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.PROGRESS_BYTES", progress)
                                .putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TOTAL_BYTES", total));
                    }
                }
            }
            finally
            {
                // Both streams are closed even when a read or write throws, and the exception then
                // goes on to the IOException handler.
                out.close();
                in.close();
            }
            // The loop ends both on a cancel and at end of data, so the cancel is checked again to
            // tell the two apart.
            if (isCancelled(uri, timestamp))
            {
                temp.delete();
                broadcast("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.CANCELLED", intent, null);
                return;
            }
            // The old file is removed first so that an OVERWRITE download can take its place. If
            // the rename still fails, the catch deletes the temp file and reports ERROR.
            file.delete();
            if (!temp.renameTo(file))
                throw new IOException("cannot rename " + temp + " to " + file);
            broadcast("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.FileDownloader.broadcast.DOWNLOADED", intent, null);
        }
        catch (IOException e)
        {
            // Deleting also runs when no temp file was created yet, in which case it simply
            // returns false.
            temp.delete();
            broadcastError(intent, e.toString());
        }
        finally
        {
            // Disconnecting here covers every path, including the early returns for a bad status
            // or type.
            if (connection != null)
                connection.disconnect();
        }
    }
}
