/*
 * Runs playlist work in the background: LOAD reads a stored playlist from a file, EXPAND rebuilds
 * the current shared playlist with tracks taken from string-array resources, and SAVE writes the
 * shared playlist to a file. Intents are handled one at a time on the IntentService worker thread,
 * except CANCEL, which onStartCommand intercepts on the main thread to flag the running loader or
 * builder. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static helpers can report progress to other components, and results go out as local
 * broadcasts. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE later
 * read.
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

public class AudioplayerPlaylistManager extends IntentService
{
	/**
	 * Static so it outlives one service instance; LOAD and EXPAND replace it on success, EXPAND
	 * uses it as its source and SAVE writes it, so an EXPAND or SAVE handled before any load or
	 * setPlaylist finds null.
	 */
	static private Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent works on the worker thread; playlistLoader holds either the store being
	 * loaded or the one being saved.
	 */
	private volatile Playlist.FileStore playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Set by CANCEL and not cleared anywhere in this class, so every later LOAD or EXPAND handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it for
	 * their STATUS extra, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public AudioplayerPlaylistManager()
	{
		// The name passed to IntentService labels its worker thread.
		super("Audioplayer_1606406791_2c65ae5e88_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
	 * accepts a file of any age; an intent without the extra gets one day instead.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.action.LOAD",
				null, context, AudioplayerPlaylistManager.class);
		intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Returns null when the file is missing, unreadable, cancelled or older than maxAge (if maxAge > 0)
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistLoader = new Playlist.FileStore();
		Playlist playlist = null;
		PlaylistStatus failure;
		try
		{
			// The clock is read before the file, so the age is measured from the start of the
			// load.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A load that ends cancelled or failed without an exception returns null and sets no
			// status here, leaving the caller's LOADING in place.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				long age = now - playlistLoader.timestamp;
				// Example: with maxAge one day (86,400,000 ms), a file stamped 90,000,000 ms ago
				// is STALE, and so is one stamped in the future (negative age); with maxAge 0
				// neither test applies.
				if (maxAge > 0L && (age < 0L || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
			}
			return playlist;
		}
		catch (FileNotFoundException filenotfoundexception)
		{
			failure = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
			failure = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(failure);
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so any component can ask without a running
	 * service instance; an absent key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		SharedPreferences preferences = contextwrapper.getSharedPreferences("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager",
				Context.MODE_PRIVATE);
		return preferences != null && preferences.contains("STATUS")
				? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
	}

	/**
	 * Every action and broadcast string in this class begins with this prefix, so receivers can
	 * build or match them from it.
	 */
	public static String getActionPrefix()
	{
		return "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips writing and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistLoader so onDestroy can see it; onDestroy leaves it alone while the
			// status is SAVING.
			playlistLoader = new Playlist.FileStore(playlist);
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the broadcasts of this instance; the preference copy feeds the static status
	 * queries.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// commit() writes synchronously on the calling thread.
		SharedPreferences preferences = getSharedPreferences("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or playlist id is left out of the extras; the STATUS extra comes from the
	 * field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * These checks read the persisted status, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus status = getStatus(contextwrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus status = getStatus(contextwrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancels any load or expansion still in progress
	@Override
	public void onDestroy() {
		// The SAVING check keeps a save in progress from being marked cancelled when the service
		// is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.FileStore.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is recorded before the filename is checked, so a null or empty name
				// moves it straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILENAME");
				long max_age_millisecs = intent.getLongExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Any of three signals, the instance flag, the loader's state or the
					// builder's, turns the outcome into CANCELLED_LOADING even when a playlist was
					// read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast_intent.addCategory("android.intent.category.DEFAULT");
							sharedPlaylist = playlist;
							broadcast_intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILENAME",
									filename);
							broadcast_intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast_intent);
							return;
						}
						// A null playlist here was not cancelled, so the STATUS extra carries the
						// reason loadPlaylist left, such as STALE or NOT_FOUND.
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast_intent.addCategory("android.intent.category.DEFAULT");
						broadcast_intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.STATUS",
								status.name());
						broadcast_intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(broadcast_intent);
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = sharedPlaylist;
				if (source != null) {
					// Captured before building so the error broadcasts below name the source
					// playlist.
					String playlistId = source.id;
					boolean saveAfterExpanding = false;
					int filesResId = intent.getIntExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, since it is not equal to "", so the
					// save is attempted and savePlaylist then reports ERROR_SAVING after the
					// expanded broadcast.
					if (!"".equals(filename)
							&& intent.getBooleanExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false)) {
						saveAfterExpanding = true;
					}
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					Resources resources = getResources();
					if (resources != null) {
						// The builder carries over the source's id, name, author, image, genre and
						// info; the tracks come from the four resource arrays.
						playlistExpander = new Playlist.Builder(source.id, source.name);
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.author = source.author;
						playlistExpander.image = source.image;
						playlistExpander.genre = source.genre;
						playlistExpander.info = source.info;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
					// Checked after building because CANCEL can arrive on the main thread while
					// addTracks is running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast_intent.addCategory("android.intent.category.DEFAULT");
						// The shared playlist is replaced only on success, so a failed or
						// cancelled expansion leaves the source in place.
						sharedPlaylist = playlist;
						broadcast_intent.putExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcast_intent);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if ("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVING is recorded before savePlaylist checks its inputs, which may then turn it
				// into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist,
						intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.PlaylistManager.extra.FILENAME"));
				return;
			}
			// CANCEL is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here because onStartCommand runs as soon as the intent is delivered,
		// whereas onHandleIntent would only see it after the current job finished.
		if (intent != null
				&& "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.Audioplayer_1606406791_2c65ae5e88.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.FileStore.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation for anything
			// still pending or running.
			stopSelf();
		}
		// CANCEL is still passed on and queued, but onHandleIntent has no branch for it, so
		// nothing more happens there.
		return super.onStartCommand(intent, flags, startId);
	}

}
