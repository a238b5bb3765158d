package com.normetix.utils;

import android.content.Context;

import com.cydefen.App;
import com.cydefen.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to android.util.Log and, with BuildConfig.LOGTOFILE, is appended to
 * the debug log files that PreferencesWrapper.getDebugLogs hands to the log report.
 */
public class Log {

    /**
     * 512 * 1024 = 524,288 bytes. A file is only switched once it is already over this size, so it
     * can end a little larger.
     */
    private static final long MAX_FILE_SIZE = 512 * 1024;

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        toFile("V", tag, msg, null);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        toFile("D", tag, msg, null);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        toFile("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        toFile("W", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
        toFile("W", tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        toFile("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        toFile("E", tag, msg, tr);
    }

    /**
     * Appends to the newer of the two debug logs; once it is full, the other one is emptied and
     * written next, so the report holds the latest two files' worth.
     */
    private static synchronized void toFile(String level, String tag, String msg, Throwable tr) {
        // Before App.context is set, lines go only to android.util.Log.
        Context ctx = App.context;
        if (!BuildConfig.LOGTOFILE || ctx == null) {
            return;
        }
        File first = PreferencesWrapper.getDebugLogFile(ctx, 0);
        File second = PreferencesWrapper.getDebugLogFile(ctx, 1);
        // The newer file is the current one. When the second file is missing, the first is used. A
        // missing first file has lastModified 0, so an existing second file wins.
        File current = second.exists() && second.lastModified() >= first.lastModified() ? second : first;
        boolean append = true;
        if (current.length() > MAX_FILE_SIZE) {
            // The other file is truncated, not appended to. Its write makes it the newer file, so
            // the following lines go there too.
            current = current == first ? second : first;
            append = false;
        }
        current.getParentFile().mkdirs();
        // toFile is synchronized, so lines written from different threads never interleave within
        // a file.
        try (FileWriter writer = new FileWriter(current, append)) {
            writer.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + "/" + tag + ": " + msg + "\n");
            if (tr != null) {
                writer.write(android.util.Log.getStackTraceString(tr) + "\n");
            }
        } catch (IOException e) {
            // Only android.util.Log is used here; calling Log.e would come back into toFile.
            android.util.Log.e("Log", "Cannot write the debug log", e);
        }
    }
}
