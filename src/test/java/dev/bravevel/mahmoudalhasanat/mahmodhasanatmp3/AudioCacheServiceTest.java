package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Every action and extra name used below is built by prefixing this string.
     */
    private static final String P = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.";
    private static final String T1 = "http://127.0.0.1:8765/track1.mp3", T2 = "http://127.0.0.1:8765/track2.mp3";
    /**
     * Each entry is "ACTION:value", with the value taken as described in the receiver.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private Application app;
    private AudioCacheService service;
    /**
     * This keeps the largest EXTRA_PROGRESS_MAX seen on any posted notification, so a value above
     * 0 shows that a progress notification appeared.
     */
    private int progressMax;

    @Before
    public void setUp() throws Exception
    {
        ServiceHost.reset();
        AudioServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // Without this init, NetworkUtils.isAvailable returns false.
        NetworkUtils.init(app);
        IntentFilter filter = new IntentFilter();
        // Only these AudioCache actions are recorded, and FileDownloader's own broadcasts are not
        // among them.
        for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String value = intent.getStringExtra(P + "extra.FROM_URI");
                // Broadcasts without FROM_URI are identified by ERROR_MESSAGE for ERROR and by
                // FILENAME for the other actions, so save and load events read as, for example,
                // "SAVED:c5".
                if (value == null)
                    value = intent.getStringExtra(P + "extra." + (intent.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "FILENAME"));
                // The 21 characters skipped after P are "AudioCache.broadcast.", so P +
                // "AudioCache.broadcast.DOWNLOADED" with URI T1 becomes "DOWNLOADED:" + T1.
                events.add(intent.getAction().substring(P.length() + 21) + ":" + value);
            }
        }, filter);
        startCache();
    }

    private void startCache()
    {
        ServiceHost.bindAudioCache();
        service = ServiceHost.get(AudioCacheService.class);
        // Each status change is recorded by name, and the posted notifications are scanned at that
        // moment to catch their progress maximum.
        service.setStatusListener((key, status) ->
        {
            statuses.add(status.name());
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications())
                progressMax = Math.max(progressMax, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        });
    }

    private void start(String action, String filename)
    {
        // FILENAME and FROM_URI are given the same value, so one helper can serve the file actions
        // (DELETE by URI, LOAD_CACHE by cache-file name). A null argument leaves both extras null.
        app.startService(new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
            .putExtra(P + "extra.FILENAME", filename).putExtra(P + "extra.FROM_URI", filename));
    }

    private void tick() throws InterruptedException
    {
        // the save rule compares millisecond times
        Thread.sleep(2);
    }

    /**
     * Every request must be accepted before the queued work is run.
     */
    private void download(String... uris)
    {
        for (String uri : uris)
            assertTrue(service.downloadFile(uri, false, false, null));
        ServiceHost.runAll();
    }

    @Test
    public void downloadCachesPlaysAndReports()
    {
        service.setCurrentFile("c1");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The third argument is true and a PendingIntent is passed, and the test expects that
        // intent to be the last broadcast sent once the download ends.
        assertTrue(service.downloadFile(T1, false, true, play));
        ServiceHost.runAll();

        // Passing events as the message shows the broadcasts seen if the status sequence differs.
        assertEquals(events.toString(), Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(progressMax > 0);
        assertTrue(events.contains("DOWNLOADED:" + T1));
        // The cached copy must match track1.mp3 byte for byte in length.
        assertEquals(new File("stubs/audio/track1.mp3").length(), new File(service.getFilePath(T1)).length());
        assertTrue(service.hasFile(T1));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("play", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void missingFileAndHtmlEndInError()
    {
        String missing = "http://127.0.0.1:8765/none.mp3", page = "http://127.0.0.1:8765/";
        // none.mp3 gives a 404, while the root page answers with HTML and must be refused by its
        // type.
        download(missing, page);

        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertTrue(events.toString(), events.contains("ERROR:" + app.getString(R.string.download_http_error, 404, "Not Found")));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("ERROR:Not an audio file: text/html")));
        assertFalse(service.hasFile(missing) || service.hasFile(page));
    }

    @Test
    public void secondDownloadIsAlreadyInCache()
    {
        download(T1);
        assertTrue(service.downloadFile(T1, false, false, null));
        // The file is already cached, so no FileDownloader start is queued even though
        // downloadFile returns true.
        assertNull(shadowOf(app).peekNextStartedService());
        ServiceHost.runAll();

        assertTrue(events.contains("ALREADY_IN_CACHE:" + T1));
        // The foreground count must return to 0 even though no download ran.
        assertEquals(0, (int) ReflectionHelpers.getField(service, "foregroundCount"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception
    {
        // The server listens on a free loopback port with a backlog of one for this single
        // request.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CountDownLatch release = new CountDownLatch(1);
        new Thread(() ->
        {
            try (Socket socket = server.accept())
            {
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                // Content-Length promises 100000 bytes but only 1000 are sent before the latch, so
                // the download stays in its read loop.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 100000\r\n\r\n".getBytes());
                out.write(new byte[1000]);
                out.flush();
                release.await();
                out.write(new byte[1000]);
            }
            catch (Exception e)
            {
            }
        }).start();
        String uri = "http://127.0.0.1:" + server.getLocalPort() + "/slow.mp3";
        service.downloadFile(uri, false, false, null);
        ServiceHost.deliver(shadowOf(app).getNextStartedService());
        // The worker looper is idled on a separate thread, so that this thread can deliver the
        // CANCEL while the download blocks.
        Looper worker = ReflectionHelpers.getField(ServiceHost.get(FileDownloader.class), "mServiceLooper");
        Thread running = new Thread(() -> shadowOf(worker).idle());
        running.start();
        File temp = new File(service.getFilePath(uri) + ".tmp");
        // The temp file appearing shows that the download has opened its output and entered the
        // copy loop.
        while (!temp.exists())
            Thread.sleep(10);

        service.cancelDownload(uri);
        // Delivering the CANCEL runs onStartCommand, which records the cancel time the running
        // loop polls.
        ServiceHost.deliver(shadowOf(app).getNextStartedService());
        // Releasing the next 1000 bytes unblocks the read, so the loop reaches its cancel check.
        release.countDown();
        running.join();
        ServiceHost.runAll();
        server.close();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(temp.exists() || new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteCacheAndDeleteActionRemoveFiles()
    {
        service.setCurrentFile("d");
        download(T1, T2);
        start("DELETE", T2);
        ServiceHost.runAll();
        // the delete ends after the switch to another cache file, on the map it started on
        assertTrue(service.deleteCache(T1));
        service.setCurrentFile("e");
        ServiceHost.runAll();

        assertTrue(events.containsAll(Arrays.asList("DELETED:" + T1, "DELETED:" + T2)));
        AudioCacheMap started = AudioCacheService.getCache("d");
        assertFalse(started.isCached(T1) || started.isCached(T2));
        assertFalse(new File(service.getFilePath(T1)).exists() || new File(service.getFilePath(T2)).exists());
    }

    @Test
    public void cacheIsSavedAndLoadedAgain() throws Exception
    {
        service.setCurrentFile("c5");
        download(T1);
        start("SAVE_CACHE", null);
        ServiceHost.runAll();
        // By this point two SAVED events for c5 must have been seen.
        assertEquals(2, events.stream().filter(e -> e.equals("SAVED:c5")).count());

        tick();
        // This change comes after the save and must still survive the restart.
        service.setItemStatus(T2, CacheItem.Status.ERROR);
        ServiceHost.destroy(AudioCacheService.class);
        ServiceHost.runAll();
        // With cacheMaps cleared, what follows checks what LOAD_CACHE of c5 brings back.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);

        startCache();
        start("LOAD_CACHE", "c5");
        ServiceHost.runAll();
        service.setCurrentFile("c5");
        assertTrue(service.hasFile(T1));
        // T2 was never downloaded, yet its ERROR status set after the first save has come back.
        assertEquals(CacheItem.Status.ERROR, service.getItem(T2).status);
    }

    @Test
    public void mergeAndDeleteTakesInOldCacheFile()
    {
        service.setCurrentFile("old");
        download(T1);
        service.setCurrentFile("new");
        ServiceHost.runAll();
        // After the switch, the new cache file does not list T1.
        assertFalse(service.hasFile(T1));

        service.mergeAndDelete("old");
        ServiceHost.runAll();

        assertTrue(events.contains("LOADED:old"));
        assertTrue(service.hasFile(T1));
        assertFalse(app.getFileStreamPath("old").exists());
        // The merged file is deleted, and a "notfound_old" flag is left set in the
        // "AudioCacheService" preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void lateDownloadGoesThroughUpdater()
    {
        service.setCurrentFile("a");
        ServiceHost.runAll();
        // The request is made under cache file "a", and the switch to "b" happens before it runs.
        assertTrue(service.downloadFile(T1, false, false, null));
        service.setCurrentFile("b");
        ServiceHost.runAll();

        assertTrue(events.contains("DOWNLOADED:" + T1));
        assertFalse(service.hasFile(T1));
        // The result is recorded in "a", where it was requested, and not in the current file "b".
        assertTrue(AudioCacheService.getCache("a").isCached(T1));
        assertEquals(0, (int) ReflectionHelpers.getField(service, "foregroundCount"));
    }

    @Test
    public void cachingPastCapacityDeletesLeastRecentlyUsed()
    {
        // The map is registered with 1 as its first argument, so the second download must evict
        // the first.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        service.setCurrentFile("small");
        download(T1);
        String path = service.getFilePath(T1);
        download(T2);

        assertTrue(events.contains("DELETED:" + T1));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(T1));
        assertTrue(service.hasFile(T2));
    }

    @Test
    public void rules() throws Exception
    {
        // a pending download is neither requested nor counted twice; the count returns to zero
        assertTrue(service.downloadFile(T1, false, false, null));
        assertTrue(service.downloadFile(T1, false, false, null));
        // The second request for the pending T1 must not raise the count above 1.
        assertEquals(1, (int) ReflectionHelpers.getField(service, "foregroundCount"));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        ServiceHost.runAll();
        assertEquals(0, (int) ReflectionHelpers.getField(service, "foregroundCount"));
        assertEquals(1, events.stream().filter(e -> e.startsWith("DOWNLOADED")).count());

        // an empty key starts nothing and leaves the count at zero
        assertFalse(service.downloadFile("", false, false, null));
        assertEquals(0, (int) ReflectionHelpers.getField(service, "foregroundCount"));

        // ONLY_IF_CHANGED saves only after a change since the last save; the first cache file
        // takes in what was recorded before it
        service.setCurrentFile("r");
        // The first save into "r" is expected to carry T1, downloaded before any cache file was
        // set.
        start("SAVE_CACHE", null);
        ServiceHost.runAll();
        assertTrue(service.hasFile(T1));
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
            .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        ServiceHost.runAll();
        // No change has happened since the last save, so the ONLY_IF_CHANGED request adds no SAVED
        // event.
        assertEquals(1, events.stream().filter(e -> e.equals("SAVED:r")).count());
        tick();
        service.setItemStatus(T2, CacheItem.Status.READY);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
            .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        ServiceHost.runAll();
        // After a change, ONLY_IF_CHANGED saves again.
        assertEquals(2, events.stream().filter(e -> e.equals("SAVED:r")).count());

        // a change made after a save started is still unsaved when that save is confirmed
        start("SAVE_CACHE", null);
        // The first delivery runs the SAVE_CACHE, and the second delivers the AudioCacheSaver it
        // starts, whose looper is then idled so the write finishes before the change below.
        ServiceHost.deliver(shadowOf(app).getNextStartedService());
        ServiceHost.deliver(shadowOf(app).getNextStartedService());
        shadowOf(ReflectionHelpers.<Looper>getField(ServiceHost.get(AudioCacheSaver.class), "mServiceLooper")).idle();
        tick();
        service.setItemStatus(T2, CacheItem.Status.ERROR);
        ServiceHost.runAll();
        assertEquals(3, events.stream().filter(e -> e.equals("SAVED:r")).count());
        // The change made after the write began is still counted as unsaved after the third save
        // is confirmed.
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(service, "hasUnsavedChanges"));

        // a queued download cancelled before it runs ends CANCELLED without a file
        service.downloadFile(T2, false, false, null);
        ServiceHost.deliver(shadowOf(app).getNextStartedService());
        // The download is queued but has not run, and its request time is no later than this
        // cancel, so FileDownloader reports CANCELLED before opening a connection.
        service.cancelDownload(T2);
        ServiceHost.runAll();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(T2).status);
        assertFalse(new File(service.getFilePath(T2)).exists());
    }
}
