package com.normetix.ui.contacts;

import android.os.Build;

/** Android version checks of the contacts screens. */
public class Utils {

    public static boolean hasHoneycomb() {
        // True on API 11 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasICS() {
        // True on API 14 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
