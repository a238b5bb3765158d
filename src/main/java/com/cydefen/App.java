/*
 * Holds process-wide state: the application context captured in onCreate, the
 * foreground/background flag that ApplicationLifecycleHandler writes, and badge counters read from
 * the private "badge_db" preferences. onCreate must run before either badge method, because both
 * read preferences through the saved context.
 */
package com.cydefen;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cydefen.ui.midcall.MidCallFeatures;

public class App extends Application {

    public static final String APP_PKG = "com.cydefen";
    public static Context context;
    private static SharedPreferences badge_db;
    /**
     * Starts true, so the first resumed activity counts as a move to the foreground.
     */
    public static boolean isInBackground = true;

    public App() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

    	MidCallFeatures.initialize(context);
    	// One handler is registered for both activity events and component (memory) events, so
    	// both kinds of signal update the same flag.
    	ApplicationLifecycleHandler handler = new ApplicationLifecycleHandler();
    	registerActivityLifecycleCallbacks(handler);
    	registerComponentCallbacks(handler);
	}

	public static String getBadgeCount(String fieldName) {
        int count = 0;

        badge_db = context.getSharedPreferences("badge_db",
                Context.MODE_PRIVATE);

        // Starts from the sum of all four counters; a recognised fieldName replaces it with that
        // single counter, so any other name yields the total. Example: voicemail 2, missedCalls 3,
        // others 0 gives 5 for "all" and 3 for "missedCalls".
        count += badge_db.getInt("voicemail", 0) + badge_db.getInt("missedCalls", 0) + badge_db.getInt("messages", 0) + badge_db.getInt("salesforce", 0);
        if (fieldName.equals("voicemail"))	count = badge_db.getInt("voicemail", 0);
        if (fieldName.equals("salesforce"))	count = badge_db.getInt("salesforce", 0);
        if (fieldName.equals("messages"))	count = badge_db.getInt("messages", 0);
        if (fieldName.equals("missedCalls"))	count = badge_db.getInt("missedCalls", 0);
		// Zero or a negative result gives null rather than "0".
		if (count>0)
			return String.valueOf(count);
		else return null;
	}

	/**
	 * Same selection as getBadgeCount, but the raw int is returned, including 0.
	 */
	public static int getBadgeCountInt(String fieldName) {
        int count = 0;

        badge_db = context.getSharedPreferences("badge_db",
                Context.MODE_PRIVATE);

        count += badge_db.getInt("voicemail", 0) + badge_db.getInt("missedCalls", 0) + badge_db.getInt("messages", 0) + badge_db.getInt("salesforce", 0);
        if (fieldName.equals("voicemail"))	count = badge_db.getInt("voicemail", 0);
        if (fieldName.equals("salesforce"))	count = badge_db.getInt("salesforce", 0);
        if (fieldName.equals("messages"))	count = badge_db.getInt("messages", 0);
        if (fieldName.equals("missedCalls"))	count = badge_db.getInt("missedCalls", 0);
		return count;
	}
}
