/*
 * Drives the do-not-disturb screen and the policy tab under Robolectric against a stub app server.
 * Before each test a fresh server is built from the stub user file, a test user signs in and the
 * home activity is set up; after each test the server is stopped. The first test turns the manual
 * switch on and saves, waits until the server's per-user map gains the user, and checks that the
 * DND notification appears, then reverses all of it from a newly opened screen. The second test
 * checks which URL the policy tab's web view loads. Host.advance and Host.waitFor pace the
 * asynchronous work between steps.
 */
package com.cydefen.ui.mobilepolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.normetix.service.SipNotifications;
import com.normetix.ui.SipHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import stubs.AppServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {

    /**
     * Recreated before every test and stopped after it, so no test sees another test's server
     * state.
     */
    private AppServer server;

    @Before
    public void signIn() throws Exception {
        // The server's users come from the stub JSON file read here.
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
        // Set up only after sign-in, so the home activity starts with a signed-in account.
        Robolectric.buildActivity(SipHome.class).setup();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The Robolectric shadow of this manager is what exposes posted notifications by id.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void manualDndIsSavedOnTheServerAndShownUntilSwitchedOff() {
        DoNotDisturbActivity screen = Robolectric.buildActivity(DoNotDisturbActivity.class).setup().get();
        // Gives the screen time to load before the switch is read; the switch must start off.
        Host.advance(1500);
        Switch manual = screen.findViewById(R.id.dnd_manual);
        assertFalse(manual.isChecked());

        manual.setChecked(true);
        screen.findViewById(R.id.saveButton).performClick();
        // Saving is asynchronous, so the test polls until the server's map has an entry keyed by
        // the user's number instead of sleeping a fixed time.
        Host.waitFor(() -> server.doNotDisturbUntil.containsKey("5551001"));
        // Extra time for the app to post the DND notification under its fixed id.
        Host.advance(2000);
        assertNotNull(shadowOf(notifications()).getNotification(SipNotifications.DND_NOTIF_ID));

        // opened again, the page shows what the server holds
        DoNotDisturbActivity again = Robolectric.buildActivity(DoNotDisturbActivity.class).setup().get();
        // The new screen's switch is polled instead of asserted at once, because it is checked
        // only after the server's state reaches the screen.
        Host.waitFor(() -> ((Switch) again.findViewById(R.id.dnd_manual)).isChecked());

        ((Switch) again.findViewById(R.id.dnd_manual)).setChecked(false);
        again.findViewById(R.id.saveButton).performClick();
        // Switching off must remove the user's entry on the server, and after the same delay the
        // notification must be gone.
        Host.waitFor(() -> !server.doNotDisturbUntil.containsKey("5551001"));
        Host.advance(2000);
        assertNull(shadowOf(notifications()).getNotification(SipNotifications.DND_NOTIF_ID));
    }

    @Test
    public void thePolicyTabLoadsTheServersPage() {
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Index 2 of the pager is the policy tab; the pause lets its web view start loading.
        Host.advance(500);
        WebView page = home.findViewById(R.id.browser);
        // Robolectric's web view shadow records the last URL passed to it instead of fetching it.
        String url = ((ShadowWebView) Shadow.extract(page)).getLastLoadedUrl();
        // Only the prefix is checked: https, the stub server's address, the mlogin path and the
        // signed-in login name; any later parameters are free.
        assertTrue(url, url.startsWith("https://" + server.getAddress() + "/mlogin?loginname=5551001"));
    }
}
