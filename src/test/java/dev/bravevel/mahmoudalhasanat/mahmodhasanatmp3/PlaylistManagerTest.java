/*
 * Runs the two playlist manager services and AudioService through ServiceHost and records every
 * local broadcast the managers send as a short string, so each test compares the whole sequence.
 * The receiver drops the M prefix, turns the M2 prefix into "2:" and appends ":" plus the STATUS
 * extra when one is present. saved() expands the resource arrays into base() and writes p.json,
 * which the load tests then read back. The current status lives in SharedPreferences named after M
 * without its trailing dot.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import static dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioplayerPlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action names are a prefix plus "action." or "broadcast.", and extra names are X plus the
     * key.
     */
    private static final String P = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.";
    private static final String M = P + "Audioplayer_1606406791_2c65ae5e88.PlaylistManager.";
    private static final String M2 = P + "Audioplayer_1606406794_4cf869c60a.PlaylistManager.";
    private static final String X = P + "PlaylistManager.extra.";
    private static final Class<?> SECOND = Audioplayer_1606406794_4cf869c60a_PlaylistManager.class;
    /**
     * Cleared by run and filled by the receiver as broadcasts arrive on the main looper.
     */
    private final List<String> got = new ArrayList<>();
    private Application app;

    @Before
    public void setUp()
    {
        // reset drops the LocalBroadcastManager instance, so the receiver registers on a fresh one
        // and earlier tests' receivers are gone.
        ServiceHost.reset();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
        {
            filter.addAction(M + "broadcast." + action);
            filter.addAction(M2 + "broadcast." + action);
        }
        // A filter matches only if it lists every category the intent carries, so broadcasts
        // tagged with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(X + "STATUS");
                // For example, M + "broadcast.ERROR" with STATUS CANCELLED_LOADING becomes
                // "ERROR:CANCELLED_LOADING", and M2 + "broadcast.PLAYLIST_SAVED" becomes
                // "2:PLAYLIST_SAVED".
                got.add(intent.getAction().replace(M + "broadcast.", "").replace(M2 + "broadcast.", "2:")
                    + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private static Playlist base()
    {
        Playlist playlist = new Playlist("p1", "Mix");
        playlist.author = "Ann";
        playlist.genre = "Pop";
        return playlist;
    }

    private Intent intent(String prefix, Class<?> manager, String action)
    {
        // An explicit intent to the given manager class that always names p.json, which a caller
        // can override by putting FILENAME again.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(X + "FILENAME", "p.json");
    }

    private Intent expand(String prefix, Class<?> manager)
    {
        // SAVE_AFTER_EXPANDING makes a successful expand broadcast PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        return intent(prefix, manager, "EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true)
            .putExtra(X + "FILES_RES_ID", R.array.track_files).putExtra(X + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private List<String> run(Intent intent)
    {
        // Returns the live list, so each call's result holds only the broadcasts of that run.
        got.clear();
        app.startService(intent);
        ServiceHost.runAll();
        return got;
    }

    private static String rows(Playlist playlist)
    {
        // Flattens the header fields and then each track as title|location|description|type; into
        // one comparable string.
        StringBuilder b = new StringBuilder(playlist.id + playlist.name + playlist.author + playlist.genre);
        for (AudioItem t : playlist.tracks)
            b.append(t.title + "|" + t.location + "|" + t.description + "|" + t.type + ";");
        return b.toString();
    }

    private String arrays()
    {
        Resources r = app.getResources();
        // The header matches base(), followed by one row for each index of the four arrays, which
        // must be equally long.
        StringBuilder b = new StringBuilder("p1MixAnnPop");
        for (int i = 0; i < r.getStringArray(R.array.track_files).length; i++)
            b.append(r.getStringArray(R.array.track_titles)[i] + "|" + r.getStringArray(R.array.track_files)[i] + "|"
                + r.getStringArray(R.array.track_descriptions)[i] + "|" + r.getStringArray(R.array.track_types)[i] + ";");
        return b.toString();
    }

    private void saved()
    {
        setPlaylist(base());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(M, AudioplayerPlaylistManager.class)));
    }

    @Test
    public void expandBuildsFromArraysAndSaves()
    {
        saved();
        assertEquals(arrays(), rows(getPlaylist()));
        // AudioService is handed the very instance the manager holds.
        assertSame(getPlaylist(), AudioService.playlist);
        assertTrue(app.getFileStreamPath("p.json").exists());
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
    }

    @Test
    public void loadReadsSavedPlaylistAndHandsItToAudioService()
    {
        saved();
        // Clearing both the manager and AudioService means the later assertSame can only pass if
        // the load handed over the playlist it read.
        setPlaylist(null);
        AudioService.playlistLoaded(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(newLoadIntent(app, "p.json")));
        assertEquals(arrays(), rows(getPlaylist()));
        assertSame(getPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
    }

    @Test
    public void loadOfMissingFileIsNotFound()
    {
        // A missing file is reported as PLAYLIST_NOT_LOADED with the NOT_FOUND status.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(newLoadIntent(app, "none.json")));
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws InterruptedException
    {
        saved();
        // Waiting a few milliseconds makes the saved file older than the 1 ms limit given below.
        Thread.sleep(5);
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"),
            run(newLoadIntent(app, "p.json").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
    }

    @Test
    public void saveWritesCurrentPlaylistAndFailsWithoutFilename()
    {
        setPlaylist(base());
        assertEquals(asList("PLAYLIST_SAVED"), run(intent(M, AudioplayerPlaylistManager.class, "SAVE")));
        assertTrue(app.getFileStreamPath("p.json").exists());
        // The null FILENAME replaces the p.json that intent() put, and the save then reports
        // ERROR_SAVING.
        assertEquals(asList("ERROR:ERROR_SAVING"),
            run(intent(M, AudioplayerPlaylistManager.class, "SAVE").putExtra(X + "FILENAME", (String)null)));
    }

    @Test
    public void cancelReachesQueuedLoadAndExpand()
    {
        setPlaylist(base());
        // deliver only queues the work because the worker looper is paused, so the CANCEL arrives
        // while both tasks still wait; runAll then runs them in order and each reports its
        // cancellation.
        ServiceHost.deliver(newLoadIntent(app, "p.json"));
        ServiceHost.deliver(expand(M, AudioplayerPlaylistManager.class));
        ServiceHost.deliver(intent(M, AudioplayerPlaylistManager.class, "CANCEL"));
        ServiceHost.runAll();
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), got);
        // The expand runs after the load, so its cancelled status is the one left stored.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
    }

    @Test
    public void playPreparesAndStartsInForeground()
    {
        // Gives AudioService the base playlist, whose name and author appear in the notification.
        AudioService.playlistExpanded(base());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created, and ServiceHost.reset makes every
        // source report a duration of 1000, so the file need not exist.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String file = app.getFilesDir() + "/track1.mp3";
        run(new Intent(P + "AudioService.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.FILE", file)
            .putExtra(P + "extra.TITLE", "Track One"));
        assertEquals(DataSource.toDataSource(file), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        Notification n = shadowOf(ServiceHost.get(AudioService.class)).getLastForegroundNotification();
        // The notification title is the track title, its text is the playlist name and its subtext
        // is the author.
        assertEquals("Track One|Mix|Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
            + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void secondManagerLoadsWhatItExpanded()
    {
        // The second manager keeps its own current playlist and broadcasts under M2, which the
        // receiver reports with "2:".
        Audioplayer_1606406794_4cf869c60a_PlaylistManager.setCurrentPlaylist(base());
        assertEquals(asList("2:PLAYLIST_EXPANDED", "2:PLAYLIST_SAVED"), run(expand(M2, SECOND)));
        assertSame(Audioplayer_1606406794_4cf869c60a_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        Audioplayer_1606406794_4cf869c60a_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("2:PLAYLIST_LOADED"),
            run(Audioplayer_1606406794_4cf869c60a_PlaylistManager.createLoadIntent(app, "p.json")));
        assertEquals(arrays(), rows(Audioplayer_1606406794_4cf869c60a_PlaylistManager.getCurrentPlaylist()));
        assertSame(Audioplayer_1606406794_4cf869c60a_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void statusRules()
    {
        // Nothing has been stored yet, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(app));
        SharedPreferences preferences = app.getSharedPreferences(M.substring(0, M.length() - 1), 0);
        for (PlaylistStatus s : PlaylistStatus.values())
        {
            // Writes each status name straight into the preferences; only LOADING and EXPANDING
            // count as loading-or-expanding, only SAVING and EXPANDING count as
            // saving-or-expanding, and the name is the failure message.
            preferences.edit().putString("STATUS", s.name()).commit();
            assertEquals(s, getStatus(app));
            assertEquals(s.name(), s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING, isLoadingOrExpanding(app));
            assertEquals(s.name(), s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING, isSavingOrExpanding(app));
        }
    }
}
