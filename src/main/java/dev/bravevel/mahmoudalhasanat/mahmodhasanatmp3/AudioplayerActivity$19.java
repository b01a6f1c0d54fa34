package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

    final AudioplayerActivity outer;

    AudioplayerActivity$19(AudioplayerActivity audioplayerActivity)
    {
        outer = audioplayerActivity;
    }

    @Override
    public void run()
    {
        outer.removeDialog(3);
        // Closes dialog 3 first. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
