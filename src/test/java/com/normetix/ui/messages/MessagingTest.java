/*
 * Tests of messaging against AppServer, run from MessageActivity screens built for one number,
 * from SyncHttpMessages and from the inline-reply receiver. They check what is stored through
 * SipMessage.MESSAGE_URI with the typeOfLast and count helpers, and what reached the server
 * through server.heldMessages. A sent message must be stored as queued at once and then change to
 * sent or failed, depending on the server's answer. Messages synced from the server must be stored
 * only once, and the notification they raise must open the matching conversation and send a reply
 * typed into it.
 */
package com.normetix.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.app.RemoteInput;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.cydefen.messaging.InlineReplyReceiver;
import com.cydefen.messaging.SyncHttpMessages;
import com.normetix.api.SipMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.AppServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private AppServer server;

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Type of the newest message to this receiver, by date descending. It gives -1 when there is
     * none, so a wait for a real type never passes on an empty table.
     */
    private static int typeOfLast(String receiver) {
        Cursor c = App.context.getContentResolver().query(SipMessage.MESSAGE_URI, null, "receiver=?",
                new String[]{receiver}, "date DESC");
        int type = c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("type")) : -1;
        c.close();
        return type;
    }

    /**
     * Number of stored messages matching the selection; the cursor is closed before returning.
     */
    private static int count(String selection, String... args) {
        Cursor c = App.context.getContentResolver().query(SipMessage.MESSAGE_URI, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private MessageActivity conversation(String number) {
        // The sender and full_sender extras both get the same number, so the conversation is keyed
        // on exactly what the test passes.
        return Robolectric.buildActivity(MessageActivity.class, new Intent(App.context, MessageActivity.class)
                .putExtra("sender", number).putExtra("full_sender", number)).setup().get();
    }

    @Test
    public void aSentMessageShowsSendingThenSentAndReachesTheRecipient() {
        MessageActivity screen = conversation("5551002");
        ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText("Lunch at noon?");
        screen.findViewById(R.id.send_button).performClick();
        ListView list = screen.findViewById(android.R.id.list);
        // Checked right after the click, before any wait: the message is already stored as queued
        // and listed, ahead of the server's answer.
        assertEquals(SipMessage.MESSAGE_TYPE_QUEUED, typeOfLast("5551002"));
        assertEquals(1, list.getAdapter().getCount());

        Host.waitFor(() -> typeOfLast("5551002") == SipMessage.MESSAGE_TYPE_SENT);
        // The server holds messages by recipient; the first one held for 5551002 must carry the
        // typed text.
        assertEquals("Lunch at noon?", server.heldMessages.get("5551002").values().iterator().next()
                .get("text").getAsString());
    }

    @Test
    public void aConversationKeepsItsMessagesUnderTheServersFormOfTheNumber() {
        // The conversation opens with +15551002, but every check below looks up receiver 5551002.
        // Messages sent from it must be stored under the server's form of the number.
        MessageActivity screen = conversation("+15551002");
        ListView list = screen.findViewById(android.R.id.list);
        for (String text : new String[]{"First", "Second"}) {
            ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText(text);
            screen.findViewById(R.id.send_button).performClick();
            // The lambda reads the text of each pass. It waits until that text is stored once and
            // the list has grown to 1 after "First" and to 2 after "Second".
            Host.waitFor(() -> typeOfLast("5551002") == SipMessage.MESSAGE_TYPE_SENT && count("body=?", text) == 1
                    && list.getAdapter().getCount() == ("First".equals(text) ? 1 : 2));
        }
        // the reply's notification opens the same conversation
        server.send("5551002", "5551001", "Got both");
        new SyncHttpMessages().syncMessages();
        Host.waitFor(() -> count("body=?", "Got both") == 1);
        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the intent saved in the content PendingIntent of the notification posted under id
        // 1002, which is the intent the notification would open.
        Intent open = shadowOf(shadowOf(nm).getNotification(1002).contentIntent).getSavedIntent();
        MessageActivity reply = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        // The two sent messages plus the reply make 3 rows, so the reply landed in the same
        // conversation.
        assertEquals(3, ((ListView) reply.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aMessageTheServerRefusesIsShownAsFailed() {
        MessageActivity screen = conversation("5559999");
        ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText("Hello?");
        screen.findViewById(R.id.send_button).performClick();
        // Sending to 5559999 is refused by the server, and the stored row must end as failed.
        Host.waitFor(() -> typeOfLast("5559999") == SipMessage.MESSAGE_TYPE_FAILED);
    }

    @Test
    public void syncStoresAHeldMessageOnceAndNotifiesWithAReplyThatSends() {
        server.send("5551002", "5551001", "Call me back");
        new SyncHttpMessages().syncMessages();
        // Waits until the message is stored and the server's held list for 5551001 is empty. The
        // second sync below then has nothing new to store.
        Host.waitFor(() -> count("body=?", "Call me back") == 1 && server.heldMessages.get("5551001").isEmpty());
        new SyncHttpMessages().syncMessages();
        Host.advance(500);
        // After a second sync and 500 ms more, there is still exactly one stored copy.
        assertEquals(1, count("body=?", "Call me back"));

        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(1002);
        assertNotNull(shown);
        Notification.Action reply = shown.actions[0];
        Intent delivered = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("notification_reply", "On my way");
        // Puts the typed text under the notification_reply key, as the system does when a user
        // answers in the notification.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("notification_reply").build()},
                delivered, typed);
        // The receiver is called directly with the saved intent, in place of a broadcast from the
        // notification.
        new InlineReplyReceiver().onReceive(App.context, delivered);
        // The reply must be stored as a row of type 2, and the server must hold one message for
        // 5551002.
        Host.waitFor(() -> count("body=? AND type=2", "On my way") == 1);
        assertEquals(1, server.heldMessages.get("5551002").size());
    }
}
