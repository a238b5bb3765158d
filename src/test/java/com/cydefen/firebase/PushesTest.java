/*
 * Tests push handling on a signed-in phone. Each test builds a data map, delivers it through
 * TestPhone.push, and checks what it leaves behind: preferences, message rows, notifications, the
 * voicemail badge, SIP registration or the AppServer stub. Token refresh goes through the service
 * instance built in setup. The last test covers SIP stop, re-registration on connectivity and boot
 * broadcasts, and the effect of the quit flag.
 */
package com.cydefen.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.cydefen.App;
import com.cydefen.TestPhone;
import com.normetix.api.SipMessage;
import com.normetix.service.SipNotifications;
import com.normetix.service.SipService;
import com.normetix.utils.PreferencesWrapper;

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
public class PushesTest {

    private AppServer server;
    private FCMListenerService fcm;
    private PreferencesWrapper prefs;

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
        // This instance is only used for onNewToken; TestPhone.push builds its own service for
        // each push.
        fcm = Robolectric.buildService(FCMListenerService.class).create().get();
        prefs = new PreferencesWrapper(App.context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A push as Play services hands it to the app. */
    private void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        TestPhone.push(data);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void systemPushStoresTheNewAddressesAndRegistersThere() {
        // The SIP address moves to port 5099 while the mobile assistant address stays on the stub,
        // so only SIP is pointed elsewhere.
        push("pushType", "SYSTEM", "fromField", "server", "sipAddress", "127.0.0.1:5099",
                "mobileAssistantServer", server.getAddress(), "corpDirServer", "", "sentTimeMilli", "1", "sentTime", "now");
        assertEquals("127.0.0.1:5099", prefs.getPreferenceStringValue("pref_sipServerAddress_key"));
        // the SIP network is not at the new address, so the registration fails and the warning shows
        Host.waitFor(() -> !TestPhone.isRegistered() && prefs.getPreferenceBooleanValue("pref_warning_tango_autoconfig_key"));
    }

    @Test
    public void alertPushIsStoredAsAMessageAndNotified() {
        push("pushType", "ALERT", "fromField", "IT desk", "sentTimeMilli", "1700000000000", "alertBody", "Maintenance at 6");
        Cursor c = App.context.getContentResolver().query(SipMessage.MESSAGE_URI, null, "body=?",
                new String[]{"Maintenance at 6"}, null);
        // Exactly one row must hold the alert body, so a duplicate store would fail here as well.
        assertEquals(1, c.getCount());
        c.close();
        assertNotNull(shadowOf(notifications()).getNotification(SipNotifications.MESSAGE_NOTIF_ID));
    }

    @Test
    public void configPushAppliesTheConfiguration() {
        push("pushType", "CONFIG", "configData", "{\"statusMsg\":\"Success\",\"displayName\":\"Ann L.\","
                + "\"mobileNumber\":\"5551001\",\"serverVersion\":\"9.3.0.0\",\"accountType\":\"CORPORATE\","
                + "\"domain\":\"corp.example\",\"maxCalls\":\"2\",\"callCenterSupported\":false}");
        assertEquals("Ann L.", prefs.getPreferenceStringValue("tango_display_name"));
        assertFalse(prefs.getPreferenceBooleanValue("tango_call_center_supported"));
    }

    @Test
    public void voicemailPushShowsTheCountAndTheBadgeUntilNoneIsWaiting() throws Exception {
        // In "Voice-Message: 3/1" the first number, 3, is the count expected on the badge.
        push("pushType", "VMAIL_MWI", "notifyData", "Messages-Waiting: yes\r\nVoice-Message: 3/1\r\n");
        Host.advance(300);
        assertNotNull(shadowOf(notifications()).getNotification(SipNotifications.VOICEMAIL_NOTIF_ID));
        assertEquals(3, App.getBadgeCountInt("voicemail"));
        // a tap calls the business voicemail
        shadowOf(notifications()).getNotification(SipNotifications.VOICEMAIL_NOTIF_ID).contentIntent.send();
        // Exactly one call must exist after the tap; its remote contact is then checked for the
        // voicemail number.
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
        assertTrue(SipService.getInstance().getCalls()[0].getRemoteContact().contains("5550199"));

        // "Messages-Waiting: no" must both cancel the notification and zero the badge.
        push("pushType", "VMAIL_MWI", "notifyData", "Messages-Waiting: no\r\n");
        Host.advance(300);
        assertNull(shadowOf(notifications()).getNotification(SipNotifications.VOICEMAIL_NOTIF_ID));
        assertEquals(0, App.getBadgeCountInt("voicemail"));
    }

    @Test
    public void aMalformedPushIsDropped() {
        // This ALERT lacks sentTimeMilli, sentTime and alertBody, and no message row may result.
        push("pushType", "ALERT", "fromField", "IT desk");
        Cursor c = App.context.getContentResolver().query(SipMessage.MESSAGE_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void aNewTokenReachesTheServer() {
        fcm.onNewToken("token-42");
        // The stub records the token under the phone's login once the app has sent it.
        Host.waitFor(() -> "token-42".equals(server.pushTokens.get("5551001")));
    }

    @Test
    public void bootAndNetworkChangesKeepSipRegistered() {
        SipService running = SipService.getInstance();
        // Each stop request gets its own start id (3, 4, 5) and unregisters SIP without ending the
        // service.
        running.onStartCommand(new Intent().putExtra("stopSIP", true), 0, 3);
        Host.advance(200);
        assertFalse(TestPhone.isRegistered());
        App.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(TestPhone::isRegistered);

        // the phone restarts: the service is gone until boot starts it again
        running.onStartCommand(new Intent().putExtra("stopSIP", true), 0, 4);
        Host.advance(200);
        // The service is removed, so getInstance can only become non-null again through the boot
        // broadcast.
        Host.stopService(SipService.class);
        App.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.waitFor(() -> SipService.getInstance() != null && TestPhone.isRegistered());

        // a user who quit stays off the network
        running = SipService.getInstance();
        running.onStartCommand(new Intent().putExtra("stopSIP", true), 0, 5);
        // The quit flag is set after the stop, so the connectivity broadcast that follows must
        // leave SIP off for the whole second.
        prefs.setPreferenceBooleanValue("has_been_quit", true);
        Host.advance(200);
        App.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.advance(1000);
        assertFalse(TestPhone.isRegistered());
        // Quitting keeps start_on_boot true.
        assertTrue(prefs.getPreferenceBooleanValue("start_on_boot"));
    }
}
