/*
 * Covers Manage Business Calls (MidCallDialog) and the floating call widget under Robolectric.
 * User 5551001 is signed in to a stub AppServer, and the ActiveCallsUtils singleton is emptied
 * before each test. A business call is created when the server's NOTIFY JSON is passed to
 * SipService as a notify_data extra. A disconnect NOTIFY with the same svcCorrId ends it, and some
 * tests edit the JSON first. An action picked on a call's row and sent with the go button is
 * checked in two places. One is server.businessCalls, keyed by user and then svcCorrId. The other
 * is the text of the latest toast. The floating-widget tests allow overlays, send intents to the
 * app's service and find the widget among the window manager's views.
 */
package com.cydefen.ui.midcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.cydefen.floatingButton.FloatingButtonConstants;
import com.cydefen.utils.ActiveCallsUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.normetix.service.SipNotifications;
import com.normetix.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

import stubs.AppServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MidCallTest {

    private AppServer server;

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
        // The singleton lives across tests, so calls left by an earlier test would skew counts
        // such as getAnyActiveCallCount.
        ActiveCallsUtils.getInstance().clearAllCalls();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The server's NOTIFY push for this call, handed to SipService as FCMListenerService does. */
    private void notifyCall(String callType, String svcCorrId) {
        // The server builds the NOTIFY for user 5551001 and remote number 5559876. It is parsed
        // here so both overloads share the same sending path.
        notifyCall(JsonParser.parseString(server.notifyCall("5551001", callType, svcCorrId, "5559876")).getAsJsonObject());
    }

    private static void notifyCall(JsonObject notify) {
        // The edited or unedited JSON is serialized back to a string for the extra. A 300 ms
        // advance follows before the caller checks the effect.
        App.context.startService(new Intent(App.context, SipService.class).putExtra("notify_data", notify.toString()));
        Host.advance(300);
    }

    /** Manage Business Calls, showing the first call's row. */
    private MidCallDialog manage() {
        MidCallDialog dialog = Robolectric.buildActivity(MidCallDialog.class).setup().get();
        Host.advance(300);
        return dialog;
    }

    private static View row(MidCallDialog dialog, int id) {
        ListView list = dialog.findViewById(R.id.listView);
        // Row 0 is built anew from the adapter with no recycled view, and a child is found by id.
        // Actions through this helper always act on the first call.
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    private void waitForToast(String text) {
        // String.valueOf turns a missing toast into "null", so the prefix check simply fails until
        // a toast with this text shows.
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }

    @Test
    public void notifyPushesKeepTheBusinessCallsUntilTheyEnd() {
        notifyCall("term", "svc-in");
        Notification preview = shadowOf((NotificationManager) App.context
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SipNotifications.PREVIEW_NOTIF_ID);
        // The preview notification's text, read from the android.text extra, must contain the
        // remote number.
        assertTrue(preview.extras.getCharSequence("android.text").toString().contains("5559876"));
        notifyCall("orig", "svc-out");
        assertEquals(2, ActiveCallsUtils.getInstance().getAnyActiveCallCount());
        MidCallDialog dialog = manage();
        assertEquals(2, ((ListView) dialog.findViewById(R.id.listView)).getAdapter().getCount());

        // Ending one of the two calls leaves one active call, and the open dialog is expected to
        // finish.
        notifyCall("disconnect", "svc-in");
        assertEquals(1, ActiveCallsUtils.getInstance().getAnyActiveCallCount());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void stoppingTheRecordingReachesTheServerForThatCall() {
        notifyCall("term", "svc-rec");
        MidCallDialog dialog = manage();
        row(dialog, R.id.recording).performClick();
        Host.advance(300);
        dialog.findViewById(R.id.midcall_go).performClick();
        waitForToast("Stop Recording requested");
        // The server records the command followed by its argument. Stopping the recording has an
        // empty argument, hence the trailing space in "cancel_rec ".
        assertEquals("cancel_rec ", server.businessCalls.get("5551001").get("svc-rec"));
        assertTrue(ActiveCallsUtils.getInstance().findCallBySvcCorrId("svc-rec").isRecordingStopped());
    }

    @Test
    public void aRowShownAgainForACallWithoutRecordingControlOffersNoRecordingOptions() {
        notifyCall("term", "svc-ctl");
        JsonObject uncontrolled = JsonParser.parseString(server.notifyCall("5551001", "term", "svc-plain", "5559877"))
                .getAsJsonObject();
        // Setting controlRecording to false makes this call's row offer no recording click
        // handler.
        uncontrolled.addProperty("controlRecording", false);
        notifyCall(uncontrolled);
        ListView list = manage().findViewById(R.id.listView);
        // The order of the two calls in the adapter is not assumed. If row 0 has a recording
        // listener, the controlled call is at 0; otherwise it is at 1.
        int controlled = list.getAdapter().getView(0, null, list).findViewById(R.id.recording).hasOnClickListeners() ? 0 : 1;
        // The controlled row is built first, then passed back as the recycled view for the other
        // call. Its recording listener must be gone, so a reused row must not keep the earlier
        // call's handler.
        View row = list.getAdapter().getView(controlled, null, list);
        list.getAdapter().getView(1 - controlled, row, list);
        assertFalse(row.findViewById(R.id.recording).hasOnClickListeners());
    }

    @Test
    public void aTypedTransferReachesTheServer() {
        notifyCall("term", "svc-xfer");
        MidCallDialog dialog = manage();
        row(dialog, R.id.bus_call_action_text).performClick();
        Host.advance(300);
        ((EditText) dialog.findViewById(R.id.midcall_number)).setText("5552222");
        dialog.findViewById(R.id.midcall_go).performClick();
        waitForToast("Transfer requested");
        // The server must record blind_xfer followed by the typed number.
        assertEquals("blind_xfer 5552222", server.businessCalls.get("5551001").get("svc-xfer"));
    }

    @Test
    public void movingACallToTheDeskGoesThroughSipService() {
        notifyCall("term", "svc-move");
        MidCallDialog dialog = manage();
        row(dialog, R.id.bus_secondary_action_text).performClick();
        Host.advance(300);
        ListView options = dialog.findViewById(R.id.listView);
        // The first option's name is clicked, and the server is expected to record a move_to_desk
        // command for the call.
        options.getAdapter().getView(0, null, options).findViewById(R.id.name).performClick();
        waitForToast("Move");
        Host.waitFor(() -> server.businessCalls.get("5551001").get("svc-move").startsWith("move_to_desk"));
    }

    @Test
    public void theMoveScreenOfACallThatHasSinceEndedComesBackEmpty() {
        notifyCall("term", "svc-ended");
        ActivityController<MidCallDialog> screen = Robolectric.buildActivity(MidCallDialog.class).setup();
        Host.advance(300);
        row(screen.get(), R.id.bus_secondary_action_text).performClick();
        Host.advance(300);
        // The calls are cleared while the move screen is open. After the recreate, the list must
        // have no adapter.
        ActiveCallsUtils.getInstance().clearAllCalls();
        // a rotation builds the move screen anew
        screen.recreate();
        Host.advance(300);
        assertNull(((ListView) screen.get().findViewById(R.id.listView)).getAdapter());
    }

    @Test
    public void theClearItemIsOnTheMenuOnceHoweverOftenItIsPrepared() {
        notifyCall("term", "svc-menu");
        MidCallDialog dialog = manage();
        Menu menu = new MenuBuilder(dialog);
        // The same menu is prepared twice, and the dialog must still show only one item.
        dialog.onPrepareOptionsMenu(menu);
        dialog.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
    }

    @Test
    public void aBusinessCallCarriedOverVoipMovesToCellular() {
        // A VoIP call to 5559876 is placed first through the app's CALL broadcast, so SipService
        // holds a call when the orig NOTIFY arrives. The move options then list moving to cellular
        // at position 1.
        App.context.sendBroadcast(new Intent("com.cydefen.phone.action.CALL").setPackage("com.cydefen")
                .setData(Uri.fromParts("tango communicator", "5559876", null))
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
        notifyCall("orig", "svc-voip");
        MidCallDialog dialog = manage();
        row(dialog, R.id.bus_secondary_action_text).performClick();
        Host.advance(300);
        ListView options = dialog.findViewById(R.id.listView);
        TextView toCellular = options.getAdapter().getView(1, null, options).findViewById(R.id.name);
        assertEquals("Move call to cellular", toCellular.getText().toString());
        toCellular.performClick();
        Host.waitFor(() -> server.businessCalls.get("5551001").get("svc-voip").startsWith("move_to_cellular"));
    }

    @Test
    public void aRequestForACallTheServerDoesNotHaveFails() {
        notifyCall("term", "svc-gone");
        // The server's record for the call is removed, so the later request fails. The toast
        // carries the failure text, and the call's recording flag stays unset.
        server.businessCalls.get("5551001").remove("svc-gone");
        MidCallDialog dialog = manage();
        row(dialog, R.id.recording).performClick();
        Host.advance(300);
        dialog.findViewById(R.id.midcall_go).performClick();
        waitForToast("Stop Recording request failed! failure");
        assertFalse(ActiveCallsUtils.getInstance().findCallBySvcCorrId("svc-gone").isRecordingStopped());
    }

    @Test
    public void aDisconnectWhoseCorrelationIdCannotBeReadLeavesTheCall() {
        notifyCall("term", "svc-odd");
        JsonObject disconnect = JsonParser.parseString(server.notifyCall("5551001", "disconnect", "svc-odd", "5559876"))
                .getAsJsonObject();
        // corrId is replaced by an empty JSON object, so no id can be read from it, and the call
        // must remain active.
        disconnect.add("corrId", new JsonObject());
        notifyCall(disconnect);
        assertEquals(1, ActiveCallsUtils.getInstance().getAnyActiveCallCount());
    }

    /** The floating widget on the screen, or null while none is shown. */
    private static View floatingWidget() {
        // The shadow window manager lists the views added to the screen. The last view holding the
        // widget's title label is returned.
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(App.context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View widget = null;
        for (View view : overlays) {
            if (view.findViewById(R.id.floating_widget_title_label) != null) {
                widget = view;
            }
        }
        return widget;
    }

    private static void floatingButton(Intent request) {
        // Overlay permission is granted before every request, and a 300 ms advance lets the
        // service act before the caller looks for the widget.
        ShadowSettings.setCanDrawOverlays(true);
        App.context.startService(request.setPackage("com.cydefen"));
        Host.advance(300);
    }

    @Test
    public void anIncomingCellularCallShowsNoBanner() {
        // With these extras, the test accepts either no widget or one whose expanded part is not
        // visible.
        floatingButton(new Intent(FloatingButtonConstants.ACTION_SET_NOTIFICATION)
                .putExtra("classification", 2).putExtra("callDirection", 1).putExtra("phoneNumber", "5559876"));
        View widget = floatingWidget();
        assertTrue(widget == null || widget.findViewById(R.id.expanded_wrapper).getVisibility() != View.VISIBLE);
    }

    @Test
    public void afterTheBannerTheMidcallButtonOpensManageBusinessCalls() {
        floatingButton(new Intent(FloatingButtonConstants.ACTION_SET_NOTIFICATION)
                .putExtra("classification", 0).putExtra("phoneNumber", "5559876"));
        floatingButton(new Intent(FloatingButtonConstants.ACTION_SHOW));
        // the banner's time runs out
        Host.advance(60000);
        // After the timeout, the close button must start MidCallDialog, read as the application's
        // next started activity.
        floatingWidget().findViewById(R.id.close_floating_view).performClick();
        assertEquals(MidCallDialog.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOutgoingBusinessCallShowsTheFloatingBannerThatOpensManageBusinessCalls() {
        floatingButton(new Intent(FloatingButtonConstants.ACTION_SET_NOTIFICATION)
                .putExtra("classification", 0).putExtra("phoneNumber", "5559876"));
        View banner = floatingWidget();
        // With classification 0 and no direction extra, the banner title must start with
        // "Outgoing". Its open button must start MidCallDialog.
        assertTrue(((TextView) banner.findViewById(R.id.floating_widget_title_label)).getText().toString().startsWith("Outgoing"));
        banner.findViewById(R.id.open_activity_button).performClick();
        assertEquals(MidCallDialog.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
