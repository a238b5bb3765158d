package com.normetix.ui.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydefen.R;
import com.cydefen.utils.TangoCallLogUtils;
import com.normetix.api.SipMessage;

/**
 * A business conversation with one number (extras sender, full_sender): its messages, newest at
 * the bottom, refreshed on UPDATE_MESSAGES, and the compose area. Without a sender, the
 * compose area asks for the recipient.
 */
public class MessageActivity extends AppCompatActivity {

    /**
     * Broadcast when messages change. The optional "sender" extra names the number whose
     * conversation changed.
     */
    public static final String ACTION_UPDATE_MESSAGES = "com.cydefen.phone.action.UPDATE_MESSAGES";

    /** True while the screen is shown. */
    public static boolean active = false;

    private String sender;
    /** The server's form of the sender's number (the store moves the conversation's messages to it), once an update gives it. */
    private String serverNumber;
    private MessageAdapter adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An update for another spelling of the same number, such as a local and an
            // international form, is taken as the server's form. The query then includes both
            // forms.
            String updated = intent.getStringExtra("sender");
            if (sender != null && !TextUtils.isEmpty(updated) && !sender.equals(updated)
                    && PhoneNumberUtils.compare(context, sender, updated)) {
                serverNumber = updated;
            }
            // Reloads when the screen has no sender yet, in which case it adopts the updated one.
            // It also reloads when the update names no sender, or names this conversation in
            // either form. Updates for other numbers are ignored.
            if (sender == null || TextUtils.isEmpty(updated) || sender.equals(updated) || updated.equals(serverNumber)) {
                showConversation(sender == null ? updated : sender);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        sender = getIntent().getStringExtra("sender");
        adapter = new MessageAdapter(this, null);
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
        // Added only on first creation. After recreation the fragment manager restores the compose
        // fragment, and adding it again would show two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.compose, new MessageFragment()).commitNow();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ACTION_UPDATE_MESSAGES));
        showConversation(sender);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Closes the cursor still held by the adapter.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /** The messages exchanged with this number (or the server's form of it), oldest first. */
    void showConversation(String number) {
        // An empty number leaves the current list and title as they are.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        sender = number;
        setTitle(TangoCallLogUtils.getInstance().getCallerInfo(number).displayName);
        // Without a server form, both placeholders of each pair get the same number.
        String other = serverNumber == null ? number : serverNumber;
        // The "_id" alias is needed because CursorAdapter requires a column named _id.
        Cursor messages = getContentResolver().query(SipMessage.MESSAGE_URI, new String[]{"*", "id AS _id"},
                "sender IN (?, ?) OR receiver IN (?, ?)", new String[]{number, other, number, other}, "date ASC");
        adapter.changeCursor(messages);
    }
}
