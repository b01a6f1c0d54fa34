/*
 * Holds a playlist's metadata and tracks, with two helpers that share one State lifecycle.
 * FileStore persists a single playlist as a JSON file in the app's files dir, and Builder
 * assembles one from parallel arrays. Both move from PENDING to RUNNING and end in DONE or, for
 * FileStore, FAILED, except that a CANCELLED set from another thread while work runs is kept.
 * FileStore holds the playlist it was given or last loaded, and toPlaylist returns it.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. FileStore keeps one in a file of the app's files dir,
 * Builder makes one from track arrays.
 */
public class Playlist
{
    public String id;
    public String name;
    public String author;
    public String image;
    public String genre;
    public String info;
    /**
     * The list starts empty, so a new playlist never has null tracks.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Only the id and name are set here, and the other metadata stays null until assigned.
     */
    public Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads (FileStore()) or writes (FileStore(playlist)) one playlist file as JSON. The file keeps
     * the time it was written in timestamp.
     */
    public static class FileStore
    {
        /**
         * Builder reuses these states for its own lifecycle.
         */
        public enum State
        {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * Set to CANCELLED from the main thread while the worker thread loads.
         */
        public volatile State state = State.PENDING;
        /**
         * After load this holds the stored value, and after save it holds the write time in
         * milliseconds.
         */
        public long timestamp;
        /**
         * This is null for a FileStore made without a playlist until a load succeeds.
         */
        private Playlist playlist;

        public FileStore()
        {
        }

        public FileStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == State.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException, a malformed one IOException; either leaves
         * the state FAILED.
         */
        public void load(Context context, String filename) throws IOException
        {
            // RUNNING replaces any earlier state, so a cancel made before load starts is lost and
            // only one made during the load survives.
            state = State.RUNNING;
            // The state ends FAILED unless the try block runs to its last line, which sets DONE.
            State end = State.FAILED;
            try
            {
                // A missing file reports length 0, and the FileInputStream below then throws
                // FileNotFoundException.
                File file = context.getFileStreamPath(filename);
                // The whole file is read into memory in one array sized from its length.
                byte[] data = new byte[(int)file.length()];
                FileInputStream in = new FileInputStream(file);
                try
                {
                    // readFully throws EOFException if fewer bytes than the measured length can be
                    // read.
                    new DataInputStream(in).readFully(data);
                }
                finally
                {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                // Only "timestamp" and "tracks" are required, since getLong and getJSONArray throw
                // JSONException when they are missing. Every other field falls back to null
                // through optString(…, null).
                timestamp = json.getLong("timestamp");
                // Save writes null fields by putting null, which removes the key, and the null
                // fallback here turns that absence back into null, so null fields round-trip.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.author = json.optString("author", null);
                loaded.image = json.optString("image", null);
                loaded.genre = json.optString("genre", null);
                loaded.info = json.optString("info", null);
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++)
                {
                    // getJSONObject throws JSONException for any element that is not an object,
                    // which fails the whole load.
                    JSONObject item = items.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(item.optString("title", null), item.optString("location", null),
                        item.optString("description", null), item.optString("type", null)));
                }
                // The result is assigned only after every track has parsed, so a failed load
                // leaves the previous playlist in place.
                playlist = loaded;
                end = State.DONE;
            }
            catch (JSONException e)
            {
                // Wrapping the error lets callers handle a single IOException, while the finally
                // block still records FAILED.
                throw new IOException(e);
            }
            finally
            {
                // A cancel that came during the load stays.
                if (state == State.RUNNING)
                    state = end;
            }
        }

        public Playlist toPlaylist(Context context)
        {
            // This returns the playlist passed to the constructor or read by the last successful
            // load.
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            State end = State.FAILED;
            try
            {
                // The timestamp is updated before anything is written, so it changes even when the
                // write then fails.
                timestamp = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                // This needs a playlist from the constructor or from a successful load.
                for (AudioItem track : playlist.tracks)
                {
                    items.put(new JSONObject().put("title", track.title).put("location", track.location)
                        .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("name", playlist.name).put("author", playlist.author).put("image", playlist.image)
                    .put("genre", playlist.genre).put("info", playlist.info).put("tracks", items);
                // MODE_PRIVATE replaces any existing file of that name in the app's files dir.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                end = State.DONE;
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                // As in load, a cancel that arrives while the save runs is not overwritten.
                if (state == State.RUNNING)
                    state = end;
            }
        }
    }

    /**
     * Makes a playlist of the given id and name, the metadata set in its public fields and the
     * tracks of addTracks. cancel() may come from another thread and stops addTracks.
     */
    public static class Builder
    {
        /**
         * These four fields are copied onto the playlist only in build.
         */
        public String author;
        public String image;
        public String genre;
        public String info;
        private final Playlist playlist;
        /**
         * The field is volatile so that a cancel from another thread is seen by the loop in
         * addTracks.
         */
        private volatile FileStore.State state = FileStore.State.PENDING;

        public Builder(String id, String name)
        {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one track per index of files, taking its title, description and type at that index.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only the first call moves PENDING to RUNNING, and a cancelled builder stays
            // cancelled.
            if (state == FileStore.State.PENDING)
                state = FileStore.State.RUNNING;
            // titles, descriptions and trackTypes must each be at least as long as files, or an
            // ArrayIndexOutOfBoundsException is thrown. Cancel is checked before each track, so
            // with 3 files and a cancel after the first, 1 track is added.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * build returns the same playlist object on every call, cancelled or not. It sets DONE
         * even when addTracks was never called.
         */
        public Playlist build()
        {
            playlist.author = author;
            playlist.image = image;
            playlist.genre = genre;
            playlist.info = info;
            if (!isCancelled())
                state = FileStore.State.DONE;
            return playlist;
        }

        public void cancel()
        {
            // A cancel after build replaces DONE with CANCELLED.
            state = FileStore.State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == FileStore.State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == FileStore.State.PENDING;
        }

        public boolean isRunning()
        {
            return state == FileStore.State.RUNNING;
        }
    }
}
