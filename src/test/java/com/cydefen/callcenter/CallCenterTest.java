/*
 * Drives CallCenterActivity against the AppServer stub after TestPhone.signIn. Agents log in
 * through the on-screen form, and server state arrives as pushes sent through TestPhone.push.
 * Assertions read the stub's agentModes map, keyed by the phone's login "5551001", and the
 * notification under CALLCENTER_NOTIF_ID. Requests and push handling finish asynchronously, so
 * most checks poll with Host.waitFor instead of asserting at once.
 */
package com.cydefen.callcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.normetix.service.SipNotifications;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import stubs.AppServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class CallCenterTest {

    private AppServer server;
    private CallCenterActivity screen;

    @Before
    public void signIn() throws Exception {
        // Each test gets a new stub loaded from users.json, which @After stops, so agent modes
        // never carry over between tests.
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
        screen = Robolectric.buildActivity(CallCenterActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void login(String agent, String password) {
        ((EditText) screen.findViewById(R.id.input_email)).setText(agent);
        ((EditText) screen.findViewById(R.id.input_password)).setText(password);
        // The same button submits the login form here and, once the agent is known to be on, logs
        // the agent out.
        screen.findViewById(R.id.fab).performClick();
    }

    @Test
    public void anAgentLogsInAndChangesMode() {
        login("4001", "1004");
        // A successful login leaves the agent in "auxiliary" on the server before the logged-in
        // layout appears.
        Host.waitFor(() -> "auxiliary".equals(server.agentModes.get("5551001")));
        Host.waitFor(() -> screen.findViewById(R.id.logged_in_layout).getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.autoInBtn).performClick();
        Host.waitFor(() -> "auto-in".equals(server.agentModes.get("5551001")));

        // with the server's word that the agent is on, the same button logs the agent out
        TestPhone.push(featureStatus("easAgent=on;serviceObserving=off"));
        screen.findViewById(R.id.fab).performClick();
        // The form comes back at once after the tap, while the server's "logged-out" mode is only
        // awaited afterwards.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_layout).getVisibility());
        Host.waitFor(() -> "logged-out".equals(server.agentModes.get("5551001")));
    }

    /**
     * Builds an AVAYA_FEATURE_STATUS push; the sentTimeMilli and sentTime fields are carried like
     * those of the other pushes in these tests.
     */
    private static Map<String, String> featureStatus(String status) {
        Map<String, String> data = new HashMap<>();
        data.put("pushType", "AVAYA_FEATURE_STATUS");
        data.put("featureStatus", status);
        data.put("sentTimeMilli", "1");
        data.put("sentTime", "now");
        return data;
    }

    @Test
    public void aWrongAgentPasswordIsRefused() {
        login("4001", "0000");
        // With the wrong password "0000", three seconds later the server still holds no mode for
        // the phone and the login form is still shown.
        Host.advance(3000);
        assertEquals(null, server.agentModes.get("5551001"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_layout).getVisibility());
    }

    /** The agent's feature status alone, with no agent state stored: once the query ends, nothing is notified. */
    private static void featureStatusAloneNotifiesNothing() {
        TestPhone.push(featureStatus("easAgent=on;serviceObserving=off"));
        // The wait runs on wall-clock time for 1.5 s, giving the status query that the push starts
        // time to finish or fail before the notification is checked.
        long queried = System.currentTimeMillis() + 1500;
        Host.waitFor(() -> System.currentTimeMillis() > queried);
        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(null, shadowOf(nm).getNotification(SipNotifications.CALLCENTER_NOTIF_ID));
    }

    @Test
    public void aFeatureStatusPushedBeforeAnyAgentStateNotifiesNothing() {
        featureStatusAloneNotifiesNothing();
    }

    @Test
    public void aFeatureStatusPushedWhileTheServerIsAwayNotifiesNothing() {
        // the query fails
        server.stop();
        featureStatusAloneNotifiesNothing();
    }

    @Test
    public void theAgentStateTheServerPushesIsShownAndNotified() {
        // the agent's state first: the feature status's query then notifies it
        Map<String, String> data = new HashMap<>();
        data.put("pushType", "AVAYA_CALL_CENTER");
        data.put("contactCenter", "agentID=4001;currentMode=manual-in;pendingMode=none;directCAQ=0;"
                + "interuptAuxThreshold=0;logoutOverride=no;skillID=1;skillLoggedIn=1;nativeEntity=x;logoutReason=none;"
                + "logoutReasonLength=0;auxReason=none;auxReasonLength=0;mwiSameAsAgentId=no;messageWaiting=no;"
                + "autoAnswer=no;callerInfoClear=no;vuStats=no;qStats=no;soInfo=no");
        data.put("sentTimeMilli", "1");
        data.put("sentTime", "now");
        // The contactCenter push must come first. The feature-status push then finds a stored
        // agent state, so the title shows agentID 4001 and the notification appears.
        TestPhone.push(data);
        TestPhone.push(featureStatus("easAgent=on;serviceObserving=off"));
        assertEquals("4001", ((TextView) screen.findViewById(R.id.ccTitle)).getText().toString());
        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(nm).getNotification(SipNotifications.CALLCENTER_NOTIF_ID) != null);
    }
}
