package com.normetix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydefen.network.UtilNetwork;

/**
 * Preference access for services and receivers: the same store as PreferencesWrapper, with the
 * device and connection queries they need.
 */
public class PreferencesProviderWrapper extends PreferencesWrapper {

    public PreferencesProviderWrapper(Context context) {
        super(context);
    }

    /**
     * The boolean is ignored.
     */
    public PreferencesProviderWrapper(Context context, boolean unused) {
        super(context);
    }

    /** Incoming calls need a network to be registered on. */
    public boolean isValidConnectionForIncoming() {
        return UtilNetwork.isNetworkAvailable(getContext());
    }

    /** Milliseconds to wait before dialing a data-dial pilot number. */
    public int getDataDialDelay() {
        // Defaults to 500 through PreferencesWrapper's defaults. Text that is not a number gives
        // 0.
        return getPreferenceIntegerValue("datadial_delay");
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOSVersion() {
        // Reads as "Android <release> (API <level>)".
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static PackageInfo getCurrentPackageInfos(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the app's own package cannot be found; callers must handle it.
            return null;
        }
    }
}
