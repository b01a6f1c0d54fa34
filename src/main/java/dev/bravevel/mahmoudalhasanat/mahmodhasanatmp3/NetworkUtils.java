package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the cache; the Context comes once from init.
 */
public class NetworkUtils
{
    private static Context context;

    public static void init(Context context)
    {
        NetworkUtils.context = context.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable()
    {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
