package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time in the foreground. Its notification shows the track's title and the
 * name and author of the playlist the playlist managers handed over last.
 */
public class AudioService extends Service
{
    /**
     * Static, so the playlist is kept before this service is started.
     */
    static Playlist playlist;
    private MediaPlayer mediaPlayer;

    static void playlistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    /**
     * Takes the expanded playlist, which keeps the base's name and author.
     */
    static void playlistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_playback",
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.AudioService.action.PLAY".equals(intent.getAction()))
        {
            String title = intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.TITLE");
            startForeground(1, new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(title)
                .setContentText(playlist.name)
                .setSubText(playlist.author)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());
            // A new PLAY replaces the track playing.
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            try
            {
                mediaPlayer.setDataSource(intent.getStringExtra("dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3.extra.FILE"));
                mediaPlayer.prepareAsync();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
