/*
 * Converts density-independent pixels to pixels using display metrics read once, from the first
 * Activity passed in, and then cached.
 */
package org.galvovo.android.easybrowser.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayUtil {
    private static DisplayMetrics metrics = null;

    public static int toPixels(Activity context, int dip) {
        // The cast truncates: 3 dip at density 1.5 is 4.5, which becomes 4.
        return (int)(dip * getMetrics(context).density);
    }

    /**
     * Synchronized so the metrics are filled only once; later calls ignore their Activity.
     */
    public static synchronized DisplayMetrics getMetrics(Activity context) {
        if (metrics == null) {
            metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return metrics;
    }
}
