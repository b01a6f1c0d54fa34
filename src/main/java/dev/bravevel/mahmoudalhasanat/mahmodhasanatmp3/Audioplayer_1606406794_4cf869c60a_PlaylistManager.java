/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome as an app-local broadcast. Every status
 * change goes through setStatus, which keeps it in a volatile field and also commits it to shared
 * preferences, so the static readStatus, isLoading, isExpanding and isBusy work from any context
 * even when no service is running. A successful load or expand stores its result in the static
 * currentPlaylist, which expand then builds on and save writes out, so a load or
 * setCurrentPlaylist has to come first. Cancel intents are handled in onStartCommand before they
 * are queued: they mark the flag, loader and expander cancelled and stop the service.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A class that handles loading and expanding a playlist: creating and storing the playlist object,
 * and saving the playlist
 */
public class Audioplayer_1606406794_4cf869c60a_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status under STATUS_KEY;
     * getKeyPrefix derives a key prefix from it.
     */
    private static final String PREFS_NAME = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406794_4cf869c60a.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String LOAD_ACTION = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406794_4cf869c60a.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406794_4cf869c60a.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406794_4cf869c60a.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406794_4cf869c60a.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406794_4cf869c60a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406794_4cf869c60a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406794_4cf869c60a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406794_4cf869c60a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406794_4cf869c60a.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by the request intents and the broadcasts, so senders and receivers must
     * use these same constants.
     */
    private static final String EXTRA_FILENAME = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance: expand reads it as the base, save writes it
     * out, and broadcastSuccess and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch this while
     * the worker thread may be using it.
     */
    private volatile Playlist.FileStore loader;
    private volatile Playlist.Builder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so for the rest of this instance every later
     * load reports CANCELLED_LOADING and every expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1606406794_4cf869c60a_PlaylistManager() {
        super("Audioplayer_1606406794_4cf869c60a_PlaylistManager");
    }

    /**
     * Creates an intent for a playlist manager to load a prerecorded playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service class, so the action string only chooses the
        // branch in onHandleIntent.
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1606406794_4cf869c60a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero means the playlist never goes stale
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads a prerecorded playlist. If this playlist is older than the max age supplied,
     * then returns null instead.
     *
     * @param file   the playlist file
     * @param maxAge the maximum age in millisec
     * @return the playlist
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist result = null;
        loader = new Playlist.FileStore();
        try {
            // The time is taken before loading starts, so load time does not add to the measured
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, file);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: a file stamped two hours ago with maxAge of one day gives an age of
                // 7,200,000 ms, which is under 86,400,000, so it loads; a timestamp in the future
                // gives a negative age and counts as stale.
                long age = now - loader.timestamp;
                // A maxAge of zero or less skips the age check entirely, which is how
                // createLoadIntent accepts a playlist of any age.
                if (maxAge > 0) {
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent broadcasts the load
                // and makes it current.
                AudioService.playlistLoaded(result);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null when the playlist is stale, not found or fails to load, or when the loader is
        // cancelled or failed after load.
        return result;
    }

    /**
     * Returns the status of the last task performed by the playlist manager.
     * The status is reported via the persisted preferences, so can be successfully called when no
     * playlist manager present.
     *
     * @param context the context
     * @return the last status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same file that saveStatus writes, so it sees the last status from any service
        // instance or none.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // A stored string that names no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file
     *
     * @param playlist the playlist
     * @param fileName the file
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null name or an empty name all end in ERROR_SAVING and an error
        // broadcast, without touching any file.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while the status is SAVING means onDestroy leaves this store
            // alone instead of marking it cancelled.
            loader = new Playlist.FileStore(playlist);
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here, so the in-memory field and the persisted value stay
     * the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Broadcasts that a playlist has been saved successfully.
     */
    private void broadcastPlaylistSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current status of the state machine to shared preferences.
     * This ensures that the status can still be inspected
     * even if no current playlist manager is active.
     *
     * @param key    the preference key
     * @param status the status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus called right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts an error that happened during the previous action.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which kind of failure happened, for example
        // ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the most recently expanded or loaded playlist,
     * so it can be referenced without creating it
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here too, so this is true during either task.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Unlike isLoading, LOADING does not count as busy; only SAVING and EXPANDING do.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent call, so every broadcast helper can rely on it not
        // being null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is not touched. Otherwise a loader that is still running or
        // pending is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // The state is set directly rather than through a cancel method, so
                    // loadPlaylist sees isCancelled afterwards.
                    loader.state = Playlist.FileStore.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is persisted before the file name is checked, so even a rejected request
                // first shows up as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Null here covers stale, missing and unreadable files; loadPlaylist has
                    // already set the status that says which one.
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // The load counts as cancelled if the cancel flag is set, the loader reports
                    // cancelled, or an expander has been cancelled.
                    if (cancelled
                            || ((loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastSuccess(playlist, filename, true);
                        } else {
                            // The not-loaded broadcast carries the status, so receivers can tell
                            // STALE from NOT_FOUND or ERROR_LOADING.
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a base playlist from an earlier load or setCurrentPlaylist;
                // without one the request fails below.
                Playlist base = getCurrentPlaylist();
                if (base != null) {
                    String baseId = base.id;
                    // A missing resource extra defaults to 0, which getStringArray cannot resolve,
                    // so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so save then depends only on the
                    // flag, and savePlaylist rejects the null name with ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // The cancel flag is checked once before any resources are read; a cancel that
                    // arrives later is caught by expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    }
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.Builder(base.id,
                                base.name);
                        String[] files = res
                                .getStringArray(filesResId);
                        String[] titles = res
                                .getStringArray(titlesResId);
                        String[] descrs = res
                                .getStringArray(descrsResId);
                        String[] types = res
                                .getStringArray(typesResId);
                        // The expanded playlist keeps the base playlist's image, genre,
                        // info and author.
                        expander.image = base.image;
                        expander.genre = base.genre;
                        expander.info = base.info;
                        expander.author = base.author;
                        playlist = expander.addTracks(files,
                                titles, descrs, types).build();
                    }
                    // The expander is only null when getResources returned null; then playlist is
                    // also null and the request ends in ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which broadcastSuccess
                            // also sends out and makes current.
                            AudioService.playlistExpanded(playlist);
                            broadcastSuccess(playlist, null, false);
                            // Saving happens after the expanded broadcast, so receivers hear of
                            // the expansion even if the save then fails.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, baseId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a file
                    // name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static currentPlaylist, not a playlist carried by the intent, so a
                // successful load, expand or setCurrentPlaylist must come first.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Stores the playlist as the current one and broadcasts that it was loaded or expanded.
     */
    private void broadcastSuccess(Playlist playlist, String filename, boolean fromFile) {
        Intent intent = new Intent();
        intent.setAction(fromFile ? BROADCAST_PLAYLIST_LOADED : BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before the null check, so a null argument clears it and
        // sends nothing.
        currentPlaylist = playlist;
        if (playlist != null) {
            if (fromFile) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a task that is still running on the worker thread.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // running or pending.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
