/*
 * Launches the activity the way the tests do, prints the playlist name and each visible row's
 * title, description and status, then renders the window and writes it as a PNG.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.AudioServer;

/**
 * The start (`mvn test -Dtest=Launch`), not part of the default test run: launches the app as Android would, prints
 * what its screen shows and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        // The server has to be up before the activity, so that downloads it starts can reach the
        // tracks.
        AudioServer.ensureStarted();
        ServiceHost.reset();
        ServiceHost.bindAudioCache();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        ServiceHost.runAll();

        System.out.println("Playlist: " + AudioplayerPlaylistManager.getPlaylist().name);
        // Walks the child views, so only rows that were laid out are printed, not every adapter
        // item.
        for (int i = 0; i < activity.list.getChildCount(); i++)
        {
            View row = activity.list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.title) + " | " + text(row, R.id.description)
                + " | " + text(row, R.id.status));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, and native graphics mode makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png"))
        {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static CharSequence text(View row, int id)
    {
        // Assumes that each requested id is a TextView inside the row.
        return ((TextView) row.findViewById(id)).getText();
    }
}
