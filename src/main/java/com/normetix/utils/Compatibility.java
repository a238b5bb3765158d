package com.normetix.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Checks and calls that depend on the Android version, and the codec setting that follows the
 * server's Opus switch.
 */
public class Compatibility {

    /** The priority of the Opus codec that the SIP side reads; 0 turns it off. */
    public static final String OPUS_PRIORITY = "codec_opus_priority";
    /**
     * The priority written while the server enables Opus.
     */
    private static final String OPUS_ON = "240";
    private static final String OPUS_OFF = "0";

    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static int getHomeMenuId() {
        return android.R.id.home;
    }

    public static void setExactAlarm(AlarmManager am, int type, long triggerAt, PendingIntent operation) {
        // From Android 12, setExactAndAllowWhileIdle needs permission to schedule exact alarms.
        // Without it, the alarm falls back to an inexact one that may fire somewhat late.
        if (isCompatible(Build.VERSION_CODES.S) && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(type, triggerAt, operation);
        } else {
            am.setExactAndAllowWhileIdle(type, triggerAt, operation);
        }
    }

    /** Opus is offered only while the server's configuration enables it (pref_tango_enable_opus_codec). */
    public static void updateOpusCodec(PreferencesWrapper prefs) {
        // A key never written reads as false, so Opus stays off until the server's configuration
        // turns it on.
        boolean enabled = prefs.getPreferenceBooleanValue("pref_tango_enable_opus_codec");
        prefs.setPreferenceStringValue(OPUS_PRIORITY, enabled ? OPUS_ON : OPUS_OFF);
    }
}
