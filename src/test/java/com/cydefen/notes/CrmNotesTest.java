/*
 * Covers the CRM call-note flow. Setup signs in, gives the stub an open task T1 for the login, and
 * pushes a SALESFORCE "task" push. The app stores that push as one JSON call in the
 * "salesforce_db" preferences, keyed by its sentTimeMilli. Tests read the waiting-calls list and
 * its notification, apply an update push to the stored call, and send a note from
 * CreateNoteActivity, which the stub records against T1.
 */
package com.cydefen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import stubs.AppServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class CrmNotesTest {

    private AppServer server;

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
        // the CRM system has a task for the user's last call
        server.crmTasks.put("5551001", new ConcurrentHashMap<>(Map.of("T1", "")));
        Map<String, String> data = new HashMap<>();
        data.put("pushType", "SALESFORCE");
        // taskAttributes is nested as a JSON string, not as an object.
        data.put("salesforceData", new JSONObject().put("function", "task").put("taskId", "T1")
                .put("taskAttributes", new JSONObject().put("callDurationInSeconds", "75").toString()).toString());
        data.put("salesforceContact", new JSONObject().put("lastName", "Smith").put("phone", "5552001").toString());
        data.put("sentTime", "now");
        // This value becomes the stored call's key, which the tests below read back.
        data.put("sentTimeMilli", "1700000000000");
        TestPhone.push(data);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opening the list screen and then advancing 300 ms gives the stored calls time to load into
     * the list.
     */
    private static ListView callsWaiting() {
        SalesforceCallLogActivity screen = Robolectric.buildActivity(SalesforceCallLogActivity.class).setup().get();
        Host.advance(300);
        return screen.findViewById(android.R.id.list);
    }

    @Test
    public void aPushedCallWaitsForItsNoteWhichGoesToTheServer() {
        ListView list = callsWaiting();
        assertEquals(1, list.getAdapter().getCount());
        // a call with no first name shows the last name once
        assertEquals("Smith", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name))
                .getText().toString());
        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notified = false;
        // The notification is found by its title across all active notifications, since no id is
        // fixed for it.
        for (StatusBarNotification shown : shadowOf(nm).getActiveNotifications()) {
            notified |= "Add a note to your call".equals(shown.getNotification().extras.getString("android.title"));
        }
        assertTrue(notified);

        // The stored JSON is handed to the editor unchanged as its "call" extra.
        String call = App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE).getString("1700000000000", null);
        CreateNoteActivity editor = Robolectric.buildActivity(CreateNoteActivity.class,
                new Intent(App.context, CreateNoteActivity.class).putExtra("call", call)).setup().get();
        ((EditText) editor.findViewById(R.id.create_body)).setText("Sent the quote");
        editor.findViewById(R.id.ok).performClick();
        Host.waitFor(() -> "Sent the quote".equals(server.crmTasks.get("5551001").get("T1")));
    }

    @Test
    public void anUpdatePushChangesTheStoredCall() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("pushType", "SALESFORCE");
        data.put("salesforceData", new JSONObject().put("function", "update").put("taskId", "T1")
                .put("taskAttributes", new JSONObject().put("callDurationInSeconds", "90").toString()).toString());
        data.put("salesforceContact", new JSONObject().put("firstName", "Bob").put("lastName", "Smith")
                .put("phone", "5552001").toString());
        data.put("sentTime", "later");
        // Despite the later time 1700000060000, the update must change the row keyed 1700000000000
        // rather than add one.
        data.put("sentTimeMilli", "1700000060000");
        TestPhone.push(data);
        // the call keeps its one row
        assertEquals(1, App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE).getAll().size());
        String call = App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE).getString("1700000000000", null);
        assertEquals("Bob", new JSONObject(call).getString("firstName"));
        assertEquals("90", new JSONObject(call).getString("callDurationInSeconds"));
        // and its notification, which a completed task clears
        assertTrue(new JSONObject(call).getInt("notificationId") > 0);
    }

    @Test
    public void theDurationReadsTheSameInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is 5:30 off UTC, so a duration formatted as a time of day in the default
        // zone would not read 01:15. The default is restored in finally for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            ListView list = callsWaiting();
            // 75 seconds
            assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.duration))
                    .getText().toString().startsWith("01:15"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theNoteScreenWithoutACallOnlyCloses() {
        // Without a "call" extra, pressing OK must just finish the screen.
        CreateNoteActivity editor = Robolectric.buildActivity(CreateNoteActivity.class).setup().get();
        editor.findViewById(R.id.ok).performClick();
        assertTrue(editor.isFinishing());
    }
}
