package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public final class DisplayUtils
{
    /**
     * The "adaptive_columns" setting of the settings screen, off until set.
     */
    static boolean useAdaptiveColumns(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", false);
    }

    /**
     * The width in pixels a row of the minimum number of columns should come close to.
     */
    static int getPreferredGridWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
