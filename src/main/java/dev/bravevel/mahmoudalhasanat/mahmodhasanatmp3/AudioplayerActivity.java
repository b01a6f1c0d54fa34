/*
 * Shows the playlist in a RecyclerView grid and ties it to three services: the playlist manager,
 * which answers by local broadcast; the audio cache service, bound for statuses and downloads; and
 * AudioService for playback. onCreate registers the playlist receiver before starting the load, so
 * the answer cannot arrive unheard. When the load reports no playlist, expandPlaylist builds one
 * from resources and asks the manager to expand and save it. Track info runs through
 * MetadataReader and small static callback classes that set the track fields on the activity,
 * compose one text and show dialog 2 after closing the progress dialog 3.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: one row per track of the playlist with its cache status. A tap plays the track,
 * downloading it first when it is not cached; a long press shows its track info.
 */
public class AudioplayerActivity extends AppCompatActivity implements ServiceConnection
{
    // Read and written by the track info callbacks below: the track info dialog (2) shows these.
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    String trackInfoText;
    /**
     * True from just before dialog 2 is shown until it is dismissed.
     */
    boolean showingTrackInfo;

    RecyclerView list;
    ColumnGridLayoutManager layoutManager;
    /**
     * Null until onServiceConnected and again after a disconnect.
     */
    private AudioCacheApi cache;
    /**
     * Replaced, never changed in place, by the playlist receiver with the manager's current track
     * list; it starts empty so the adapter shows nothing before loading.
     */
    private List<AudioItem> tracks = new ArrayList<>();

    private final RecyclerView.Adapter<Row> adapter = new RecyclerView.Adapter<Row>()
    {
        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new Row(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(Row row, int position)
        {
            AudioItem item = tracks.get(position);
            row.title.setText(item.title);
            row.description.setText(item.description);
            // The status comes from the cache record keyed by the track's URI; before the service
            // is bound, the column stays blank.
            row.status.setText(cache == null ? "" : cache.getItem(item.location).status.name());
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_NOT_LOADED starts the expansion; LOADED and EXPANDED both take the
            // manager's playlist and redraw every row.
            if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intent.getAction()))
                expandPlaylist();
            else
            {
                tracks = AudioplayerPlaylistManager.getPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    final class Row extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView status;

        Row(View view)
        {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            status = view.findViewById(R.id.status);
            // getAdapterPosition is read at click time, so a recycled row acts on the track it
            // shows now.
            view.setOnClickListener(v -> play(getAdapterPosition()));
            // showTrackInfo always returns true, which consumes the long press so no click follows
            // it.
            view.setOnLongClickListener(v -> showTrackInfo(tracks.get(getAdapterPosition())));
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(this);
        list = new RecyclerView(this);
        layoutManager = new ColumnGridLayoutManager(this, 2);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        setContentView(list);
        getSupportFragmentManager().addOnBackStackChangedListener(() ->
        {
            // Back from the settings: the grid is laid out again with the setting as it is now.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            {
                list.setVisibility(View.VISIBLE);
                layoutManager.setSpanCount(layoutManager.computeSpanCount(layoutManager.minSpanCount));
            }
        });

        IntentFilter filter = new IntentFilter("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent cacheIntent = new Intent("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioCache.action.START", null, this, AudioCacheService.class);
        // Starting the service as well as binding it keeps it running after the unbindService in
        // onDestroy.
        startService(cacheIntent);
        bindService(cacheIntent, this, BIND_AUTO_CREATE);
        // Loading starts last; its result arrives through playlistReceiver, registered above.
        startService(AudioplayerPlaylistManager.newLoadIntent(this, "playlist"));
    }

    @Override
    protected void onDestroy()
    {
        // Clearing the listener stops the service from calling back into this activity's adapter
        // once the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (cache != null)
            cache.setStatusListener(null);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The cast is unchecked, hence the suppression; the binder must be a ServiceBinder whose
        // service implements AudioCacheApi.
        cache = ((ServiceBinder<AudioCacheService>) binder).getService();
        cache.setCurrentFile("audio_cache");
        // Any status change redraws every row; the key and status passed in are not used.
        cache.setStatusListener((key, status) -> adapter.notifyDataSetChanged());
        // Rows bound before the connection showed blank statuses, so they are drawn again now.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        cache = null;
    }

    /**
     * No saved playlist: the base playlist is expanded with the tracks of the resource arrays and
     * saved for the next start.
     */
    private void expandPlaylist()
    {
        Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        playlist.author = getString(R.string.playlist_author);
        playlist.image = getString(R.string.playlist_image);
        playlist.genre = getString(R.string.playlist_genre);
        playlist.info = getString(R.string.playlist_info);
        // setPlaylist runs before EXPAND is sent, so the base with its name and author is set
        // before the manager gets the request.
        AudioplayerPlaylistManager.setPlaylist(playlist);
        Intent intent = new Intent("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.action.EXPAND",
                null, this, AudioplayerPlaylistManager.class);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        // FILENAME is the same "playlist" name that onCreate loads from, so the next start finds
        // the saved result.
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILENAME", "playlist");
        intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    // The cache path of the item when it is cached and its file is still there, else null.
    private String cachedFile(AudioItem item)
    {
        // Both checks are needed: a track may be marked cached while its file is gone from
        // storage, and then it is downloaded again rather than played.
        String path = cache.getFilePath(item.location);
        return cache.hasFile(item.location) && new File(path).exists() ? path : null;
    }

    private Intent newPlayIntent(String path, String title)
    {
        return new Intent("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioService.action.PLAY", null, this, AudioService.class)
                .putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILE", path)
                .putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TITLE", title);
    }

    /**
     * A cached track plays at once; any other is downloaded and then played from the cache.
     * The row position keeps the PendingIntents of two downloads apart.
     */
    private void play(int position)
    {
        AudioItem item = tracks.get(position);
        String path = cachedFile(item);
        if (path != null)
            startService(newPlayIntent(path, item.title));
        else
            cache.downloadFile(item.location, false, true, PendingIntent.getService(this, position,
                    newPlayIntent(cache.getFilePath(item.location), item.title),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private boolean showTrackInfo(AudioItem item)
    {
        // A leftover message from an earlier lookup is cleared before dialog 3 opens, since
        // onMetadataResult reads errorMessage to choose the toast.
        clearErrorMessage(this);
        showDialog(3);
        String path = cachedFile(item);
        if (path != null)
            new MetadataReader(new ItemMetadataCallback(this, item)).execute(path);
        else
            list.post(new ShowTrackInfoWithoutTags(this, item));
        return true;
    }

    static void onMetadataResult(AudioplayerActivity activity, AudioItem item, Metadata metadata)
    {
        // Three outcomes: tags read; a message kept by onMessage gives the failure toast; anything
        // else gives the tagless dialog.
        if (metadata != null)
            new ShowTrackInfo(activity, item).onTrackInfo(metadata);
        else if (activity.errorMessage != null)
            new TrackInfoFailedToast(activity).run();
        else
            new ShowTrackInfoWithoutTags(activity, item).run();
    }

    static void clearErrorMessage(AudioplayerActivity activity)
    {
        activity.errorMessage = null;
    }

    // The text of dialog 2: the track fields that are set, one a line.
    static void composeTrackInfoText(AudioplayerActivity activity)
    {
        StringBuilder text = new StringBuilder();
        // Null and empty fields are skipped and trim drops the last newline. Example: title "A",
        // artist "", location "u" give "A\nu".
        for (String field : new String[] {activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackLocation})
            if (field != null && field.length() > 0)
                text.append(field).append('\n');
        activity.trackInfoText = text.toString().trim();
    }

    static void removeTrackInfoDialog(AudioplayerActivity activity)
    {
        // Removing dialog 2 drops the dialog the activity kept, so the next showDialog(2) calls
        // onCreateDialog again with the new trackInfoText; a kept dialog would still show the old
        // text.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // trackInfoText is read only here, when dialog 2 is created; dismissing it clears
        // showingTrackInfo. Dialog 3 is a plain ProgressDialog, and other ids go to the default.
        if (id == 2)
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> showingTrackInfo = false)
                    .create();
        if (id == 3)
            return new ProgressDialog(this);
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != R.id.settings)
            return super.onOptionsItemSelected(item);
        // The settings fragment is added over the hidden list and put on the back stack, so Back
        // removes it and the listener set in onCreate shows the grid again.
        list.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new SettingsFragment())
                .addToBackStack(null)
                .commit();
        return true;
    }

    /**
     * Metadata callback bound to one item. The result is passed back to the activity together with
     * that item.
     */
    static final class ItemMetadataCallback implements MetadataReader.Callback {

        final AudioplayerActivity outer;
        final AudioItem item;

        ItemMetadataCallback(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
        {
            outer = audioplayerActivity;
            item = audioitem;
        }

        @Override
        public void onResult(Metadata metadata)
        {
            // metadata may be null; onMetadataResult then chooses between the toast and the
            // tagless dialog.
            onMetadataResult(outer, item, metadata);
        }

        // Keeps the message only for codes -3 and -1
        @Override
        public void onMessage(String message, int code)
        {
            if (code == -3 || code == -1)
                outer.errorMessage = message;
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {

        final AudioplayerActivity outer;
        final AudioItem item;

        ShowTrackInfo(AudioplayerActivity audioplayerActivity, AudioItem audioitem) {
            outer = audioplayerActivity;
            item = audioitem;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is closed before dialog 2 is shown.
            outer.removeDialog(3);
            clearErrorMessage(outer);
            outer.trackTitle = item.title;
            // A null trackInfo still opens the dialog, with artist, album and genre blank.
            if (trackInfo != null) {
                outer.trackArtist = trackInfo.artist;
                outer.trackAlbum = trackInfo.album;
                outer.trackGenre = trackInfo.genre;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            // No comment field is taken from trackInfo, so it is always blank.
            outer.trackComment = "";
            outer.trackLocation = item.location;
            composeTrackInfoText(outer);
            // Set before showDialog(2) is called.
            outer.showingTrackInfo = true;
            removeTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Shows the same dialog without fetched info. Only title and location come from the item; the
     * other fields are blank.
     */
    static final class ShowTrackInfoWithoutTags implements Runnable {

        final AudioplayerActivity outer;
        final AudioItem item;

        ShowTrackInfoWithoutTags(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
        {
            outer = audioplayerActivity;
            item = audioitem;
        }

        @Override
        public void run()
        {
            // Same steps as ShowTrackInfo, except that dialog 2 is removed before the fields are
            // set; either order rebuilds it with the new text.
            outer.removeDialog(3);
            clearErrorMessage(outer);
            removeTrackInfoDialog(outer);
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackLocation = item.location;
            composeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailedToast implements Runnable {

        final AudioplayerActivity outer;

        TrackInfoFailedToast(AudioplayerActivity audioplayerActivity)
        {
            outer = audioplayerActivity;
        }

        @Override
        public void run()
        {
            // Dialog 2 is not shown, and errorMessage stays set until the next showTrackInfo
            // clears it.
            outer.removeDialog(3);
            // Closes dialog 3 first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
