/*
 * Tests of the calls tab in SipHome, run under Robolectric against an AppServer that each test
 * starts fresh and signs into as 5551001. Each test first sets up its state, either outgoing calls
 * logged through TangoCallLogUtils or incoming calls rung and hung up through SipNetwork. It then
 * opens SipHome on ViewPager page 1 and waits through Host.waitFor or Host.advance for the
 * background work to finish. Only then does it check the list rows, the identities the server
 * recorded, the missed-call badge and the call-log notification. The list field is set only by
 * openCallsTab, so row() works only after that call.
 */
package com.normetix.ui.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.cydefen.utils.TangoCallLogUtils;
import com.normetix.service.SipNotifications;
import com.normetix.service.SipService;
import com.normetix.ui.SipHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import stubs.AppServer;
import stubs.Host;
import stubs.sip.SipNetwork;

@RunWith(RobolectricTestRunner.class)
public class CallLogTabTest {

    private AppServer server;
    /**
     * Null until the polling loop in openCallsTab finds the loaded call-log list; row() reads its
     * adapter.
     */
    private ListView list;

    @Before
    public void signIn() throws Exception {
        // A new server for each test, stopped in stopServer, so the identities and calls of one
        // test never reach the next.
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Asks the adapter for a new view bound to this position, with no view to recycle, so the
     * clicks below reach a row that holds that position's data whatever is laid out on screen.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Logs three outgoing calls to two numbers: 5552001 twice and 5551002 once. The list is
     * grouped by number, so it is ready once the adapter counts 2 rows, not 3.
     */
    private void openCallsTab() {
        TangoCallLogUtils.getInstance().tangoLogOutgoingCall("5552001");
        TangoCallLogUtils.getInstance().tangoLogOutgoingCall("5552001");
        TangoCallLogUtils.getInstance().tangoLogOutgoingCall("5551002");
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The tab's fragment and its view may not exist yet when the page changes, so every poll
        // scans the fragments again until the list is attached and filled.
        Host.waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof CallLogListFragment && f.getView() != null) {
                    list = f.getView().findViewById(android.R.id.list);
                }
            }
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
    }

    @Test
    public void callsAreGroupedByNumberAndARowOpensItsCallsDetails() {
        openCallsTab();
        // Traced through the setup: 5552001 was called twice, so the group at position 1 holds 2
        // calls, and 5551002, logged last, forms the single-call group at position 0.
        assertEquals(2, ((CallLogAdapter) list.getAdapter()).getGroupSize(1));
        assertEquals(1, ((CallLogAdapter) list.getAdapter()).getGroupSize(0));

        View group = row(1);
        group.findViewById(R.id.primary_action_view).performClick();
        group.findViewById(R.id.details_action).performClick();
        // getNextStartedActivity removes each intent it returns, so the loop skips any other
        // activity started before or by the clicks. It ends with null if no intent targets
        // CallLogDetailsActivity.
        Intent details = shadowOf((Application) App.context).getNextStartedActivity();
        while (details != null && !CallLogDetailsActivity.class.getName().equals(details.getComponent().getClassName())) {
            details = shadowOf((Application) App.context).getNextStartedActivity();
        }
        // The details intent carries the ids of both calls in the group, and the screen built from
        // it lists 2 rows.
        assertEquals(2, details.getLongArrayExtra("EXTRA_CALL_LOG_IDS").length);
        CallLogDetailsActivity screen = Robolectric.buildActivity(CallLogDetailsActivity.class, details).setup().get();
        assertEquals(2, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void classifyingARowReachesTheIdentityListAndTheServerWhichMayRefuseIt() {
        openCallsTab();
        // the rows ignore taps within a second of the last one
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The tap on the secondary icon of the 5552001 group has to reach the server, where the
        // identities map kept for user 5551001 must record the number as personal.
        row(1).findViewById(R.id.secondary_action_icon).performClick();
        Host.waitFor(() -> "personal".equals(server.identities.getOrDefault("5551001", Collections.emptyMap()).get("5552001")));
        assertEquals(1, TangoCallLogUtils.getInstance().isNumberClassified("5552001"));

        // a colleague's number stays business: the server refuses, and the app rolls it back
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        row(0).findViewById(R.id.secondary_action_icon).performClick();
        // This is checked at once, before any wait, so the local classification changes ahead of
        // the server's answer. The wait below then sees it return to 0.
        assertEquals(1, TangoCallLogUtils.getInstance().isNumberClassified("5551002"));
        Host.waitFor(() -> TangoCallLogUtils.getInstance().isNumberClassified("5551002") == 0);
    }

    @Test
    public void openingTheCallsTabClearsTheMissedCalls() {
        // Each number rings and is hung up from the far end without being answered. The test waits
        // for SipService to hold the call and then to drop it, so the two calls never overlap.
        for (String number : new String[]{"5553005", "5553006"}) {
            int missed = SipNetwork.ringPhone(number, "Ed Poe");
            Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
            SipNetwork.farEndHangup(missed);
            Host.waitFor(() -> SipService.getInstance().getCalls().length == 0);
        }
        // Gives 300 ms for the posted badge and notification updates to run; two missed calls give
        // a badge of 2.
        Host.advance(300);
        assertEquals(2, App.getBadgeCountInt("missedCalls"));
        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(SipNotifications.CALLLOG_NOTIF_ID));

        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Only SipHome is created and switched to page 1, and that alone must cancel the
        // notification and zero the badge.
        Host.advance(300);
        assertNull(shadowOf(nm).getNotification(SipNotifications.CALLLOG_NOTIF_ID));
        assertEquals(0, App.getBadgeCountInt("missedCalls"));
    }
}
