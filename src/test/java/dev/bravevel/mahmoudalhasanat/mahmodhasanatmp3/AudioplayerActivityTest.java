/*
 * Drives AudioplayerActivity under Robolectric with its services hosted by ServiceHost and tracks
 * served by AudioServer, then checks row titles and status text, playback through AudioService's
 * MediaPlayer, the track info dialog and the adaptive grid column count. Each test starts from
 * launch, which resets ServiceHost, builds the activity and runs whatever the launch started. The
 * helpers idle the main looper before reading a row, because status changes and background results
 * reach the list through posted tasks. cached() makes a track look downloaded without going
 * through the download path.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
    private AudioplayerActivity activity;
    private AudioCacheService cache;
    private String[] files;
    private String[] titles;

    @Before
    public void launch() throws IOException
    {
        // reset clears the running services and the static cache maps, and bindAudioCache must
        // follow it and come before the activity is built so that the activity's bindService
        // receives AudioCacheService's binder.
        ServiceHost.reset();
        ServiceHost.bindAudioCache();
        // Tracks that are not cached are downloaded from this server, on the port that the track
        // arrays name.
        AudioServer.ensureStarted();
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Delivers the services started during launch, so ServiceHost.get below finds the cache
        // instance that bindAudioCache created.
        ServiceHost.runAll();
        cache = ServiceHost.get(AudioCacheService.class);
        files = activity.getResources().getStringArray(R.array.track_files);
        titles = activity.getResources().getStringArray(R.array.track_titles);
    }

    private static void idle()
    {
        // Runs every task posted so far, including AsyncTask results, because ServiceHost.reset
        // runs AsyncTask work inline and posts only its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioplayerActivity.Row row(int position)
    {
        idle();
        // Returns null if the position has no laid-out view holder, so callers only ask for rows
        // that are on screen.
        return (AudioplayerActivity.Row) activity.list.findViewHolderForAdapterPosition(position);
    }

    private String status(int position)
    {
        return row(position).status.getText().toString();
    }

    /** Puts the track's file into the cache as a finished download would. */
    private String cached(int position) throws IOException
    {
        // The cache decides the path from the track's file name, and its parent directory may not
        // exist yet.
        File file = new File(cache.getFilePath(files[position]));
        file.getParentFile().mkdirs();
        // Position 0 copies stubs/audio/track1.mp3, so the sample file numbers are one above the
        // list positions.
        Files.copy(new File("stubs/audio/track" + (position + 1) + ".mp3").toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        // Records the item as saved, as a finished download would, in addition to putting the file
        // on disk.
        cache.setItemSaved(files[position], true);
        return file.getPath();
    }

    /** What AudioService's player has started playing. */
    private static DataSource playing()
    {
        // Reads AudioService's private player by reflection and asserts that it is STARTED, so a
        // player that is only prepared fails the calling test.
        MediaPlayer player = ReflectionHelpers.getField(ServiceHost.get(AudioService.class), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        return shadowOf(player).getDataSource();
    }

    /** The text of the track info dialog (2) once the long press on the row was answered. */
    private String trackInfo(int position)
    {
        // The long press shows progress dialog 3 straight away, and idling delivers the lookup
        // result, which removes dialog 3 and shows dialog 2.
        row(position).itemView.performLongClick();
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private void setAdaptiveColumns(boolean on)
    {
        // commit writes synchronously, so the next computeSpanCount already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_columns", on).commit();
    }

    private int spans(int width, int min)
    {
        // Lays the list out at the given pixel width and a fixed height of 100, so
        // computeSpanCount works from that width with min as its lower bound.
        activity.list.layout(0, 0, width, 100);
        return activity.layoutManager.computeSpanCount(min);
    }

    @Test
    public void launchShowsThePlaylistTracks()
    {
        String[] descriptions = activity.getResources().getStringArray(R.array.track_descriptions);
        // The playlist comes from the three-entry track arrays.
        assertEquals(3, activity.list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++)
        {
            assertEquals(titles[i], row(i).title.getText().toString());
            assertEquals(descriptions[i], row(i).description.getText().toString());
            assertEquals("READY", status(i));
        }
    }

    @Test
    public void tapOnTrackNotCachedDownloadsThenPlaysIt()
    {
        row(0).itemView.performClick();
        // QUEUED shows before any service runs, and runAll then performs the download and starts
        // playback.
        assertEquals("QUEUED", status(0));
        ServiceHost.runAll();
        assertEquals("DOWNLOADED", status(0));
        assertTrue(cache.hasFile(files[0]));
        // Playback uses the cache path of the downloaded file, not the server location.
        assertEquals(DataSource.toDataSource(cache.getFilePath(files[0])), playing());
    }

    @Test
    public void tapOnCachedTrackPlaysIt() throws IOException
    {
        String path = cached(1);
        row(1).itemView.performClick();
        ServiceHost.runAll();
        assertEquals(DataSource.toDataSource(path), playing());
        // No download is queued for a cached track, so its row stays READY.
        assertEquals("READY", status(1));
    }

    @Test
    public void longPressOnCachedTrackShowsItsTags() throws IOException
    {
        String path = cached(0);
        // The shadow retriever returns these tags for this path, and the dialog lists title,
        // artist, album, genre and location, one per line.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "A Genre");
        assertEquals(titles[0] + "\nAn Artist\nAn Album\nA Genre\n" + files[0], trackInfo(0));
    }

    @Test
    public void trackInfoWithoutTagsOrNotCachedShowsTitleAndLocation() throws IOException
    {
        cached(0);
        // Track 0 is cached but has no tags and track 1 is not cached, so both show only title and
        // location.
        assertEquals(titles[0] + "\n" + files[0], trackInfo(0));
        assertEquals(titles[1] + "\n" + files[1], trackInfo(1));
    }

    @Test
    public void unreadableFileShowsTheFailureToast() throws IOException
    {
        DataSource source = DataSource.toDataSource(cached(0));
        // setDataSource cannot open the file (-1), or cannot read its data (-3)
        for (RuntimeException failure : new RuntimeException[] {new IllegalArgumentException("open"), new RuntimeException("read")})
        {
            // The toast record is cleared on each round so that the second failure cannot pass on
            // the first round's toast.
            ShadowToast.reset();
            ShadowMediaMetadataRetriever.addException(source, failure);
            row(0).itemView.performLongClick();
            idle();
            assertTrue(ShadowToast.showedToast(activity.getString(R.string.unable_to_get_track_info)));
            // The progress dialog is also removed when the lookup fails.
            assertNull(shadowOf(activity).getDialogById(3));
        }
    }

    /** Opens the settings, checks the wrapping title, toggles the checkbox and goes back to the list. */
    private int toggleAdaptiveColumns()
    {
        // Opening the settings replaces the content view with the preference fragment, and the
        // checkbox is its first list child.
        shadowOf(activity).clickMenuItem(R.id.settings);
        idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
            .findFragmentById(android.R.id.content);
        View checkbox = settings.getListView().getChildAt(0);
        assertFalse(((TextView) checkbox.findViewById(android.R.id.title)).isSingleLine());
        checkbox.performClick();
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, activity.list.getVisibility());
        return activity.layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void settingsCheckboxChangesTheColumns()
    {
        // With the qualifier width of 1200dp, the grid uses the minimum of 2 columns while
        // adaptive columns are off, and 4 once they are on.
        assertEquals(2, activity.layoutManager.getSpanCount());
        assertEquals(4, toggleAdaptiveColumns());
        // attached again, the grid starts from the same minimum and keeps its columns
        ViewGroup parent = (ViewGroup) activity.list.getParent();
        parent.removeView(activity.list);
        parent.addView(activity.list);
        assertEquals(4, activity.layoutManager.getSpanCount());
        assertEquals(2, toggleAdaptiveColumns());
    }

    @Test
    public void computeSpanCountComesClosestToThePreferredWidth()
    {
        setAdaptiveColumns(true);
        // The preferred width of 600dp gives columns of 300 for a minimum of 2, 200 for 3.
        assertEquals(4, spans(1200, 2));
        // For 1000 with a minimum of 2, 3 columns are about 333 wide and 4 columns are 250, so 3
        // is nearer to 300.
        assertEquals(3, spans(1000, 2));
        assertEquals(5, spans(1000, 3));
        // At most nine span counts are tried.
        assertEquals(10, spans(10000, 2));
    }

    @Test
    public void computeSpanCountStaysAtTheMinimum()
    {
        // While adaptive columns are off, the minimum is returned whatever the width.
        assertEquals(2, spans(1200, 2));
        setAdaptiveColumns(true);
        // 320 split 2 ways gives columns of 160, already below 300, and more columns only move
        // further away, so the count stays at 2.
        assertEquals(2, spans(320, 2));
        assertEquals(3, spans(320, 3));
        assertEquals(3, spans(0, 3));
    }
}
