/*
 * Keeps badge counters in the private "badge_db" preferences and pushes their total to the
 * launcher icon and the app's tabs. Each broadcast may update the one counter named by its
 * "counter" extra. updateBadgeNumber then sums the voicemail, missedCalls, messages and salesforce
 * counters. The messages counter is recounted from unread message rows rather than adjusted by the
 * sender.
 */
package com.normetix.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.api.SipMessage;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.cydefen.App;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeReceiver extends BroadcastReceiver {
	// My info
	private static final String THIS_FILE = "BadgeReceiver";
	private boolean debug = false;

	// Badge counters storage
	private SharedPreferences badge_db;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (debug) Log.d(THIS_FILE, "onReceive");

		// badge_db is reassigned on every broadcast and read afterwards by updateBadgeNumber, so
		// that method must only run after this assignment.
		badge_db = App.context.getSharedPreferences("badge_db", Context.MODE_PRIVATE);
		
		if (debug) Log.d(THIS_FILE, badge_db.getAll().toString());
		
		if (intent.hasExtra("counter")) {
			String counter = intent.getStringExtra("counter");
			// The messages counter ignores action and count: it is replaced by the number of rows
			// whose read column is 0.
			if (counter.equals("messages")) {
				// handle messages badge
				Cursor c = App.context.getContentResolver().query(SipMessage.MESSAGE_URI, null, "read=0", null,
						"date DESC");
				int messages = c.getCount();
				badge_db.edit().putInt(counter, messages).commit();
				c.close();
			} else {
				// handle other badge counters
				final String action = intent.getStringExtra("action");
				final int count = intent.getIntExtra("count", 0);
				// A missing or empty action leaves the counter unchanged; any action other than
				// add or sub, such as "reset", sets it to 0.
				if (!TextUtils.isEmpty(action)) {
					if (action.equals("add")) {
						// Both the stored value and count default to 0; a stored 3 plus count 2
						// gives 5.
						badge_db.edit().putInt(counter, badge_db.getInt(counter, 0) + count).commit();
					} else if (action.equals("sub")) {
						// Subtraction is skipped at zero or below and stops at zero; a stored 2
						// minus count 5 leaves 0.
						if (badge_db.getInt(counter, 0) > 0)
							badge_db.edit().putInt(counter, Math.max(0, badge_db.getInt(counter, 0) - count)).commit();
					} else
						badge_db.edit().putInt(counter, 0).commit();
				}
			}
		}
		
		updateBadgeNumber();

	}

	private void updateBadgeNumber() {
		PreferencesWrapper preferencesWrapper = new PreferencesWrapper(App.context);
		boolean appBadgeEnabled = preferencesWrapper.getPreferenceBooleanValue("applicationBadge");
		if (appBadgeEnabled) {
		
			// Only these four keys are summed, so a counter stored under any other name is kept
			// but never shown; voicemail 1, missedCalls 2, messages 4 and no salesforce key give a
			// badge of 7.
			int v = badge_db.getInt("voicemail",0) + badge_db.getInt("missedCalls", 0) + badge_db.getInt("messages", 0) + badge_db.getInt("salesforce", 0);
				try {
					// A failure turns the applicationBadge preference off, so later broadcasts
					// skip the launcher badge until it is enabled again.
					ShortcutBadger.applyCountOrThrow(App.context, v);
				} catch (Exception e) {
					// Disable application badging if not supported by the phone
					preferencesWrapper.setPreferenceBooleanValue("applicationBadge", false);
					Toast.makeText(App.context, "Your phone doesn't support Application badging, setting will be disabled",
							Toast.LENGTH_LONG).show();
				}
		}
		
		// Sent whether or not launcher badging is on, so listeners for UPDATE_TAB_BADGES refresh
		// in-app badges after every broadcast.
		Intent intent = new Intent("UPDATE_TAB_BADGES");
		LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent);
	}

	public void dummy() {
		if (debug) Log.d(THIS_FILE, "dummy");
	}

}
