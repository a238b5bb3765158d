/*
 * Shows the calls behind one call-log row. It reads the row ids from the launching intent, queries
 * those entries newest first, and turns each entry into one line of type, date-time and duration
 * for a plain list. The header takes the number and cached name of the last entry read. The
 * call-back button broadcasts an outgoing-call intent for that number's user part. The static
 * active flag covers the span between onResume and onPause.
 */
package com.normetix.ui.calllog;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydefen.R;
import com.cydefen.utils.IntentProvider;
import com.normetix.api.SipManager;
import com.normetix.api.SipUri;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of the calls of one call-log row (EXTRA_CALL_LOG_IDS): who, and each call's type,
 * time and length, with a call-back button.
 */
public class CallLogDetailsActivity extends AppCompatActivity {

    /** True while the screen is shown. */
    public static boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log_details);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("Call details");
        setSupportActionBar(toolbar);

        long[] ids = getIntent().getLongArrayExtra("EXTRA_CALL_LOG_IDS");
        List<String> calls = new ArrayList<>();
        String number = null;
        String name = null;
        // With no ids the query is skipped, the list stays empty and number stays null.
        if (ids != null && ids.length > 0) {
            StringBuilder in = new StringBuilder();
            // One placeholder per id keeps the ids out of the SQL text: ids {4, 9} give "_id IN
            // (?,?)" with args {"4", "9"}.
            String[] args = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                in.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(ids[i]);
            }
            Cursor c = getContentResolver().query(SipManager.CALLLOG_URI, null, "_id IN (" + in + ")", args,
                    "date DESC");
            if (c != null) {
                // number and name are overwritten on each row, so with the newest-first order the
                // header ends up with the oldest entry's values.
                while (c.moveToNext()) {
                    number = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                    name = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
                    // A one-element type array keeps getCallTypeText from adding a count. The
                    // duration column is in seconds, so 125 formats as 02:05.
                    calls.add(PhoneCallDetailsHelper.getCallTypeText(new int[]{c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE))})
                            + "  " + DateUtils.formatDateTime(this, c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE)),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                            + "  " + DateUtils.formatElapsedTime(c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DURATION))));
                }
                c.close();
            }
        }
        // user is final because the click listener below captures it; the header number and the
        // call-back both use this user part rather than the raw number.
        final String user = SipUri.parseSipContact(number).userName;
        ((TextView) findViewById(R.id.contact_name)).setText(TextUtils.isEmpty(name) ? user : name);
        ((TextView) findViewById(R.id.contact_number)).setText(user);
        ((ListView) findViewById(android.R.id.list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, calls));
        findViewById(R.id.call_back).setOnClickListener(v ->
                sendBroadcast(IntentProvider.getTangoOutgoingCallIntentProvider(user).getIntent(this)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so other code can tell whether the details are in the
        // foreground.
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }
}
