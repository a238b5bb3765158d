package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's preference store: the default shared preferences, which the settings screens write too.
 * Strings that hold numbers (list and text settings) are read by getPreferenceIntegerValue; values
 * stored as ints by getPreferenceRealIntegerValue. A key never written reads as its default below,
 * else as false for booleans and null for strings.
 */
public class PreferencesWrapper {

    /**
     * Keys missing from these maps read as false (booleans) or null (strings).
     */
    private static final Map<String, Boolean> BOOLEAN_DEFAULTS = new HashMap<>();
    private static final Map<String, String> STRING_DEFAULTS = new HashMap<>();

    static {
        BOOLEAN_DEFAULTS.put("start_on_boot", true);
        BOOLEAN_DEFAULTS.put("prevent_screen_rotation", true);
        BOOLEAN_DEFAULTS.put("support_multiple_calls", true);
        BOOLEAN_DEFAULTS.put("applicationBadge", true);
        BOOLEAN_DEFAULTS.put("pref_tango_allow_dialer_integration_key", true);
        BOOLEAN_DEFAULTS.put("pref_tango_allow_classification_key", true);
        // Seconds, for the HTTP connect and read timeouts.
        STRING_DEFAULTS.put("pref_tango_web_timeout_key", "30");
        STRING_DEFAULTS.put("pref_tango_domain_key", "");
        STRING_DEFAULTS.put("pref_tango_configAddress_key", "");
        STRING_DEFAULTS.put("datadial_delay", "500");
    }

    private final Context context;
    private final SharedPreferences prefs;
    private SharedPreferences.Editor sharedEditor;
    private Map<String, Object> pending;

    public PreferencesWrapper(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PreferencesWrapper(Context context, boolean unused) {
        this(context);
    }

    public Context getContext() {
        return context;
    }

    /** Batches the writes until endEditing, which applies them at once; this wrapper reads them meanwhile. */
    public void startEditing() {
        // Changes in an editor are invisible to prefs until apply, so pending mirrors them for
        // read. A second call before endEditing drops the earlier batch unapplied.
        sharedEditor = prefs.edit();
        pending = new HashMap<>();
    }

    public void endEditing() {
        if (sharedEditor != null) {
            sharedEditor.apply();
            sharedEditor = null;
            pending = null;
        }
    }

    private void write(String key, Object value) {
        // Outside a batch, each write is applied at once on its own editor.
        SharedPreferences.Editor editor = sharedEditor != null ? sharedEditor : prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // A null string removes the key, so later reads give the default again.
            editor.putString(key, (String) value);
        }
        if (sharedEditor == null) {
            editor.apply();
        } else {
            pending.put(key, value);
        }
    }

    private Object read(String key) {
        // containsKey, not a null check, so a null batched in pending still hides the stored
        // value. getAll returns whatever type was stored, and the getters convert it.
        return pending != null && pending.containsKey(key) ? pending.get(key) : prefs.getAll().get(key);
    }

    public void setPreferenceStringValue(String key, String value) {
        write(key, value);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        write(key, value);
    }

    public void setPreferenceIntValue(String key, int value) {
        write(key, value);
    }

    public String getPreferenceStringValue(String key) {
        return getPreferenceStringValue(key, STRING_DEFAULTS.get(key));
    }

    public String getPreferenceStringValue(String key, String defaultValue) {
        Object value = read(key);
        // Any stored type is turned to text. An int 5 reads as "5".
        return value == null ? defaultValue : String.valueOf(value);
    }

    public Boolean getPreferenceBooleanValue(String key) {
        Boolean defaultValue = BOOLEAN_DEFAULTS.get(key);
        return getPreferenceBooleanValue(key, defaultValue != null && defaultValue);
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        Object value = read(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A string reads as true only when it is "true" in any case; every other text reads as
        // false.
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value));
    }

    /** A number kept as text; 0 when unset or not a number. */
    public int getPreferenceIntegerValue(String key) {
        try {
            // The value is trimmed, so " 30 " gives 30. An unset key with no default throws a
            // NullPointerException here, which is caught and gives 0.
            return Integer.parseInt(getPreferenceStringValue(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /** A number kept as an int (setPreferenceIntValue); 0 when unset. */
    public int getPreferenceRealIntegerValue(String key) {
        Object value = read(key);
        // A value stored as text falls back to parsing, so "500" still gives 500.
        return value instanceof Integer ? (Integer) value : getPreferenceIntegerValue(key);
    }

    public boolean isAdvancedUser() {
        return getPreferenceBooleanValue("advanced_user");
    }

    @Override
    public void finalize() {
        endEditing();
    }

    private static File getLogsFolder(Context ctx) {
        return new File(ctx.getFilesDir(), "logs");
    }

    /** The two debug log files that Log writes in turn (index 0 or 1). */
    public static File getDebugLogFile(Context ctx, int index) {
        return new File(getLogsFolder(ctx), "debug_" + index + ".log");
    }

    /** The debug logs that exist, for the log report. */
    public static List<File> getDebugLogs(Context ctx) {
        List<File> files = new ArrayList<>();
        // Only indices 0 and 1 exist, the two files that Log alternates between.
        for (int i = 0; i < 2; i++) {
            if (getDebugLogFile(ctx, i).exists()) {
                files.add(getDebugLogFile(ctx, i));
            }
        }
        return files;
    }

    public static File getDebugLogReportFile(Context ctx, int index) {
        // The folder is created here so the caller can write the report straight away.
        getLogsFolder(ctx).mkdirs();
        return new File(getLogsFolder(ctx), "report_" + index + ".txt");
    }

    public static void cleanLogsFiles(Context ctx) {
        // This deletes every file in the folder, the reports as well as the debug logs. listFiles
        // is null when the folder does not exist.
        File[] files = getLogsFolder(ctx).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
