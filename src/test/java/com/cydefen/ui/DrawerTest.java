/*
 * Checks the navigation drawer that SipHome builds under Robolectric, against a stub AppServer,
 * and reads it through the NavigationDrawerUtils singleton. Users 5551001 and 5551002 come from
 * users.json and have different configurations. The first user sees the call-center and
 * do-not-disturb items and quits on Exit. The second sees neither item, and Exit only finishes the
 * screen. Tests call the drawer's click listener directly, then inspect dialogs, started intents,
 * preferences or values recorded by the server. The last test follows badge counts and the
 * services item as pushes and NOTIFY payloads arrive while SipHome is paused and resumed.
 */
package com.cydefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.cydefen.App;
import com.cydefen.TestPhone;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Badgeable;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.normetix.service.SipService;
import com.normetix.ui.SipHome;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubs.AppServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // The server starts with no user signed in, so each test picks its own login through home
        // or TestPhone.signIn.
        server = new AppServer(0, new File("stubs/server/users.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The sign-in comes before the activity is built so the drawer reflects this user's
     * configuration. The 1000 ms advance runs before the caller inspects the drawer.
     */
    private SipHome home(String login, String password) {
        TestPhone.signIn(server, login, password);
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        Host.advance(1000);
        return home;
    }

    /**
     * The drawer is read from the singleton on every call rather than cached, so each lookup sees
     * the drawer as it is now.
     */
    private static Drawer drawer() {
        return NavigationDrawerUtils.getInstance().myDrawer;
    }

    /** The drawer's item with this tag, null where it is not shown. */
    private static IDrawerItem item(int tag) {
        // Only top-level items are searched, and matching is by tag. Integer.valueOf(tag).equals
        // rejects null tags and tags of other types.
        for (IDrawerItem item : drawer().getDrawerItems()) {
            if (Integer.valueOf(tag).equals(item.getTag())) {
                return item;
            }
        }
        return null;
    }

    /** Taps Exit, the only item in the sticky footer. */
    private static void tapExit() {
        // Passing true as the second argument fires the footer item's click handling, as a real
        // tap would.
        drawer().setStickyFooterSelectionAtPosition(0, true);
    }

    @Test
    public void theDrawerShowsWhatTheConfigurationEnables() {
        home("5551001", "secret1");
        assertNotNull(drawer().getDrawerItem(NavigationDrawerUtils.CALLCENTER_MENU));
        assertNotNull(drawer().getDrawerItem(NavigationDrawerUtils.DO_NOT_DISTURB_MENU));
    }

    @Test
    public void featuresTheConfigurationLeavesOutAreHidden() {
        home("5551002", "secret2");
        assertNull(drawer().getDrawerItem(NavigationDrawerUtils.CALLCENTER_MENU));
        assertNull(drawer().getDrawerItem(NavigationDrawerUtils.DO_NOT_DISTURB_MENU));
    }

    @Test
    public void theDefaultIdentityChosenInTheDrawerIsSentToTheServer() {
        home("5551001", "secret1");
        // The listener gets no view and position 0, so the item alone decides which action runs.
        drawer().getOnDrawerItemClickListener().onItemClick(null, 0, drawer().getDrawerItem(NavigationDrawerUtils.IDENTITY_MENU));
        // the choice Personal, Business, Prompt
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first row's view is built from the adapter and clicked. The server should then
        // record "personal" as this user's default identity.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        Host.waitFor(() -> "personal".equals(server.defaultIdentities.get("5551001")));
    }

    @Test
    public void reportAnIssueGathersTheLogsIntoAnEmail() throws Exception {
        SipHome home = home("5551001", "secret1");
        // This marker line goes through the app's Log so the test can find it later in the
        // report's logcat section.
        Log.d("DrawerTest", "something to report");
        IDrawerItem report = null;
        // REPORT_MENU sits inside an expandable item, which item() does not search, so the
        // sub-items are walked here. If nothing matches, report stays null and the listener is
        // called with null.
        for (Object item : drawer().getDrawerItems()) {
            if (item instanceof ExpandableDrawerItem) {
                for (Object sub : ((ExpandableDrawerItem) item).getSubItems()) {
                    if (Integer.valueOf(NavigationDrawerUtils.REPORT_MENU).equals(((IDrawerItem) sub).getTag())) {
                        report = (IDrawerItem) sub;
                    }
                }
            }
        }
        drawer().getOnDrawerItemClickListener().onItemClick(null, 0, report);
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // the report file, attached, holds the debug logs and then the phone's logcat
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // The test reads report file 0 and searches only from the first "LogCat info" onward, so
        // the marker must appear in the logcat part. Without that heading, indexOf gives -1 and
        // substring throws.
        String file = new String(Files.readAllBytes(PreferencesWrapper.getDebugLogReportFile(App.context, 0).toPath()));
        assertTrue(file.substring(file.indexOf("LogCat info")).contains("something to report"));
    }

    @Test
    public void exitQuitsWhenTheConfigurationAllowsIt() {
        SipHome home = home("5551001", "secret1");
        tapExit();
        Host.advance(1000);
        // With the first user, Exit must both set the has_been_quit preference and finish the
        // screen.
        assertTrue(new PreferencesWrapper(App.context).getPreferenceBooleanValue("has_been_quit"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitOnlyClosesWhenTheConfigurationDoesNotAllowQuitting() {
        SipHome home = home("5551002", "secret2");
        tapExit();
        Host.advance(1000);
        // With the second user, the screen still finishes, but has_been_quit stays false.
        assertFalse(new PreferencesWrapper(App.context).getPreferenceBooleanValue("has_been_quit"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void backFromSettingsReturnsToTheMainScreen() {
        SipHome home = home("5551001", "secret1");
        drawer().getOnDrawerItemClickListener().onItemClick(null, 0, item(NavigationDrawerUtils.SETTINGS_MENU));
        // Settings must be started for a result with ACTION_PREFS_GLOBAL. A cancelled result is
        // then fed back, and SipHome must stay open.
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SipHome.ACTION_PREFS_GLOBAL, settings.intent.getAction());
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(home.isFinishing());
    }

    @Test
    public void theDrawerFollowsTheCountsAndTheActiveBusinessCalls() throws Exception {
        TestPhone.signIn(server, "5551001", "secret1");
        // The controller is kept, not just the activity, so the test can pause and resume SipHome
        // below.
        ActivityController<SipHome> home = Robolectric.buildActivity(SipHome.class).setup();
        Host.advance(1000);
        // With no business call yet, the services item must be absent.
        assertNull(item(NavigationDrawerUtils.SERVICES_MENU));

        // a call waiting for its CRM note counts on the CRM item
        Map<String, String> note = new HashMap<>();
        note.put("pushType", "SALESFORCE");
        note.put("salesforceData", new JSONObject().put("function", "task").put("taskId", "T1")
                .put("taskAttributes", "{}").toString());
        note.put("salesforceContact", new JSONObject().put("lastName", "Smith").put("phone", "5552001").toString());
        note.put("sentTime", "now");
        note.put("sentTimeMilli", "1700000000000");
        TestPhone.push(note);
        // The badge text is passed through String.valueOf and compared with "1". The null check
        // keeps early checks from reading a badge that is not set yet.
        Host.waitFor(() -> ((Badgeable<?>) item(NavigationDrawerUtils.SALESFORCE_MENU)).getBadge() != null
                && "1".equals(String.valueOf(((Badgeable<?>) item(NavigationDrawerUtils.SALESFORCE_MENU)).getBadge().getText())));

        // a business call comes and goes while the user is on another screen
        home.pause();
        // The notify_data extra carries the server's term NOTIFY for svc-1 and number 5559876. The
        // matching disconnect below must remove the item again.
        App.context.startService(new Intent(App.context, SipService.class)
                .putExtra("notify_data", server.notifyCall("5551001", "term", "svc-1", "5559876")));
        Host.advance(300);
        home.resume();
        assertNotNull(item(NavigationDrawerUtils.SERVICES_MENU));
        home.pause();
        App.context.startService(new Intent(App.context, SipService.class)
                .putExtra("notify_data", server.notifyCall("5551001", "disconnect", "svc-1", "5559876")));
        Host.advance(300);
        home.resume();
        assertNull(item(NavigationDrawerUtils.SERVICES_MENU));
    }
}
