package com.normetix.api;

import android.content.Context;

import com.normetix.utils.PreferencesWrapper;

/**
 * Static access to the SIP settings, on the app's preference store. Integer settings are kept as
 * text, as the settings screens' list preferences keep them.
 */
public class SipConfigManager {

    public static final String USER_AGENT = "user_agent";
    public static final String RTP_PORT = "network_rtp_port";

    public static boolean getPreferenceBooleanValue(Context ctx, String key) {
        // Each call reads the store through a new wrapper; nothing is cached here.
        return new PreferencesWrapper(ctx).getPreferenceBooleanValue(key);
    }

    public static boolean getPreferenceBooleanValue(Context ctx, String key, boolean defaultValue) {
        return new PreferencesWrapper(ctx).getPreferenceBooleanValue(key, defaultValue);
    }

    public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
        new PreferencesWrapper(ctx).setPreferenceBooleanValue(key, value);
    }

    /** Null when the setting is unset or not a number. */
    public static Integer getPreferenceIntegerValue(Context ctx, String key) {
        try {
            // Trimmed, so " 42 " reads as 42. A null stored value fails at trim and, like "abc",
            // gives null.
            return Integer.valueOf(new PreferencesWrapper(ctx).getPreferenceStringValue(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    public static void setPreferenceIntegerValue(Context ctx, String key, int value) {
        // Stored as text, for example 5060 as "5060", the form getPreferenceIntegerValue and the
        // list preferences read.
        new PreferencesWrapper(ctx).setPreferenceStringValue(key, String.valueOf(value));
    }
}
