/*
 * Reads screen facts from a Context's resources: whether the smallest screen width is at least 600
 * dp, and the display width in pixels.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * In pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
