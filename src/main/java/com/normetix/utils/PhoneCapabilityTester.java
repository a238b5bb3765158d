package com.normetix.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * What the phone can do, as PackageManager reports it (cached until deinit, which runs when
 * packages change), and whether a cellular call is going on.
 */
public class PhoneCapabilityTester {

    /**
     * Null means PackageManager has not been asked yet.
     */
    private static Boolean hasTelephony;

    private static synchronized boolean hasTelephony(Context ctx) {
        if (hasTelephony == null) {
            hasTelephony = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }
        return hasTelephony;
    }

    /**
     * The feature is asked again on the next call.
     */
    public static synchronized void deinit() {
        hasTelephony = null;
    }

    /** A cellular call is ringing, dialing or connected. */
    public static boolean isCellCallInProgress(Context ctx) {
        // Without telephony there can be no cellular call, and TelephonyManager is not asked.
        if (!hasTelephony(ctx)) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return false;
        }
    }
}
