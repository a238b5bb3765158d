/*
 * Runs whole call flows under Robolectric, with a test user signed in to a fresh stub app server
 * before each test and the server stopped after it. Calls start through the app's call broadcast,
 * the native outgoing-call broadcast, the chooser activity, or as rings from the stub SIP network.
 * Results are checked on SipService's call list, the in-call card and its action bar, intents of
 * started activities, notifications and the newest call-log row. Helpers drain started activities
 * from the shadow application until one matches, read the final result of the ordered
 * native-dialer broadcast and find items on a card's action menu. Host.advance and Host.waitFor
 * pace the asynchronous service.
 */
package com.normetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.ActionMenuView;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.cydefen.firebase.FCMListenerService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipManager;
import com.normetix.ui.incall.InCallActivity;
import com.normetix.ui.incall.InCallCard;
import com.normetix.ui.outgoingcall.OutgoingCallChooser;
import com.normetix.ui.prefs.PrefsFilters;
import com.normetix.utils.PreferencesWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.AppServer;
import stubs.Host;
import stubs.sip.SipNetwork;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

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
     * Drains the shadow application's queue of started activities, skipping any that are not the
     * in-call screen, then builds and sets up an InCallActivity from the first match; fails if the
     * queue runs out first. Skipped intents are consumed and lost to later lookups.
     */
    private InCallActivity inCallScreen() {
        Intent next = shadowOf((Application) App.context).getNextStartedActivity();
        while (next != null && !InCallActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf((Application) App.context).getNextStartedActivity();
        }
        assertNotNull("no in-call screen", next);
        return Robolectric.buildActivity(InCallActivity.class, next).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sends the app's own call action, limited to the app's package, with the number both as a
     * tango communicator data URI and as the phone-number extra.
     */
    private static void callButton(String number) {
        App.context.sendBroadcast(new Intent("com.cydefen.phone.action.CALL").setPackage("com.cydefen")
                .setData(Uri.fromParts("tango communicator", number, null))
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    /** The number a native-dialer call leaves with after the app's receivers ("" when it was cancelled). */
    private static String nativeDialer(String number) {
        // A one-element array lets the anonymous receiver hand back its result; null means it has
        // not run yet.
        final String[] result = {null};
        // Sent ordered with the number as the initial result data and a final receiver, so the
        // app's receivers run first and may rewrite or clear the number before it is read.
        App.context.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                        .putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Null result data is reported as the empty string, which callers read as
                        // a cancelled call.
                        result[0] = getResultData() == null ? "" : getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        Host.waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Polls started activities until one has the given action; each poll consumes one queued
     * intent, so earlier ones with other actions are discarded.
     */
    private static Intent nextActivity(String action) {
        final Intent[] found = {null};
        Host.waitFor(() -> {
            Intent next = shadowOf((Application) App.context).getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The card's button on its call bar (not in the overflow), shown. */
    private static MenuItem barButton(View card, int id) {
        MenuItem item = cardItem(card, id);
        // The item must be visible and shown as an action button, not in the overflow; its title
        // goes into the failure message.
        assertTrue(item.getTitle() + " on the bar", item.isVisible() && ((MenuItemImpl) item).isActionButton());
        return item;
    }

    private static MenuItem cardItem(View card, int id) {
        // The card's menu view is taken to be the first child of its call action bar.
        ActionMenuView menu = (ActionMenuView) ((ViewGroup) card.findViewById(R.id.call_action_bar)).getChildAt(0);
        return menu.getMenu().findItem(id);
    }

    private static InCallCard card(InCallActivity screen) {
        // The first card in the call cards container, the only call in these tests.
        return (InCallCard) ((ViewGroup) screen.findViewById(R.id.call_cards)).getChildAt(0);
    }

    private static Cursor lastCallLog() {
        // Newest row first by date; fails if the log is empty. The caller must close the cursor.
        Cursor log = App.context.getContentResolver().query(SipManager.CALLLOG_URI, null, null, null, "date DESC");
        assertTrue(log.moveToFirst());
        return log;
    }

    @Test
    public void callButtonPlacesAVoipCallThatEndsInTheCallLog() {
        callButton("5552001");
        // The call is placed through SipService, so the test waits for exactly one call before
        // looking for the screen.
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
        InCallActivity screen = inCallScreen();
        View card = screen.findViewById(R.id.call_cards);
        assertTrue(text(card, R.id.contact_name_sip_address), text(card, R.id.contact_name_sip_address).contains("5552001"));
        // Right after placing, the card shows the dialed number and the Calling status.
        assertEquals("Calling", text(card, R.id.call_status_text));

        // After 2.5 s of simulated time the session must be CONFIRMED with the elapsed-time view
        // shown.
        Host.advance(2500);
        SipCallSession session = SipService.getInstance().getCalls()[0];
        assertEquals(SipCallSession.InvState.CONFIRMED, session.getCallState());
        assertEquals(View.VISIBLE, card.findViewById(R.id.elapsedTime).getVisibility());

        InCallCard callCard = card(screen);
        // Mute and speaker are toggled through the card's click handler and read back from the
        // service's media state.
        callCard.onMenuItemClick(barButton(callCard, R.id.muteButton));
        callCard.onMenuItemClick(barButton(callCard, R.id.speakerButton));
        assertTrue(SipService.getInstance().getMediaState().isMicrophoneMute);
        assertTrue(SipService.getInstance().getMediaState().isSpeakerphoneOn);
        Host.advance(100);
        // A click on the speaker item's action view toggles it too, here back off.
        barButton(callCard, R.id.speakerButton).getActionView().performClick();
        Host.advance(100);
        assertFalse(SipService.getInstance().getMediaState().isSpeakerphoneOn);
        callCard.onMenuItemClick(barButton(callCard, R.id.speakerButton));
        assertTrue(SipService.getInstance().getMediaState().isSpeakerphoneOn);
        // DTMF opens a fragment tagged dtmf.
        callCard.onMenuItemClick(barButton(callCard, R.id.dtmfCallButton));
        Host.advance(100);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("dtmf"));
        // Hold is checked on the session's local-held flag and on the card's status text.
        callCard.onMenuItemClick(barButton(callCard, R.id.holdCallButton));
        Host.advance(100);
        assertTrue(session.isLocalHeld());
        assertEquals("On hold", text(card, R.id.call_status_text));
        // The hold item is fetched with cardItem here, which does not require it to be on the bar;
        // the second click resumes the call.
        callCard.onMenuItemClick(cardItem(callCard, R.id.holdCallButton));
        Host.advance(100);
        assertFalse(session.isLocalHeld());

        // Three more simulated seconds so that the logged duration is at least 3.
        Host.advance(3000);
        card.findViewById(R.id.btnCallEndFloatingAction).performClick();
        Host.advance(200);
        // Ending with the floating end button must leave no calls.
        assertEquals(0, SipService.getInstance().getCalls().length);

        Cursor log = lastCallLog();
        // The newest row is the outgoing call to the dialed number, with a duration of at least 3
        // seconds.
        assertTrue(log.getString(log.getColumnIndexOrThrow(CallLog.Calls.NUMBER)).contains("5552001"));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, log.getInt(log.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        assertTrue(log.getLong(log.getColumnIndexOrThrow(CallLog.Calls.DURATION)) >= 3);
        log.close();
    }

    @Test
    public void busyNumberEndsTheCallWith486() {
        callButton("5552486");
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
        Host.advance(2500);
        // After the wait the call is gone and its log row records status 486.
        assertEquals(0, SipService.getInstance().getCalls().length);
        Cursor log = lastCallLog();
        assertEquals(486, log.getInt(log.getColumnIndexOrThrow("status_code")));
        log.close();
    }

    @Test
    public void nativeDialerCallsFollowTheRoutingRules() {
        PreferencesWrapper prefs = new PreferencesWrapper(App.context);
        // dialer integration off: the call leaves unchanged
        prefs.setPreferenceBooleanValue("integrate_with_native_dialer", false);
        // With integration off, the final result data is the number unchanged.
        assertEquals("5552002", nativeDialer("5552002"));

        // integrated: a VoIP call is placed instead and the native call is cancelled
        prefs.setPreferenceBooleanValue("integrate_with_native_dialer", true);
        // Empty result data means the native call was cancelled, and the VoIP call then shows up
        // on the service.
        assertEquals("", nativeDialer("5552003"));
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);

        // with VoIP off and no business route left, the user is asked before going out as personal
        SipService.getInstance().hangup(SipService.getInstance().getCalls()[0].getCallId(), 200);
        // Call type 0 is set after the first call has been hung up with code 200.
        SipConfigManager.setPreferenceIntegerValue(App.context, "pref_tango_call_type_key", 0);
        assertEquals("", nativeDialer("5552004"));
        // Robolectric's most recently shown dialog is taken as the prompt; its textView1 must hold
        // the business-identity-not-available string.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertEquals(App.context.getString(R.string.tango_business_identity_not_available),
                ((TextView) prompt.findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void twoStageCallGoesToTheGatewayWithTheDestination() {
        PreferencesWrapper prefs = new PreferencesWrapper(App.context);
        SipConfigManager.setPreferenceIntegerValue(App.context, "pref_tango_call_type_key", 0);
        prefs.setPreferenceBooleanValue("pref_tango_use_twoStage_key", true);
        callButton("5552005");
        // The cellular call is found as the next ACTION_CALL activity; its data stays the
        // destination while the gateway extra carries the dialed string.
        Intent gateway = nextActivity(Intent.ACTION_CALL);
        assertEquals("tel:5552005", gateway.getDataString());
        String dialed = Uri.decode(gateway.getStringExtra("com.android.phone.extra.GATEWAY_URI"));
        assertTrue(dialed, dialed.startsWith("tel:+15550100,") && dialed.endsWith("5552005#"));
    }

    @Test
    public void dataDialCallDialsThePilotNumberTheServerGives() {
        PreferencesWrapper prefs = new PreferencesWrapper(App.context);
        SipConfigManager.setPreferenceIntegerValue(App.context, "pref_tango_call_type_key", 0);
        prefs.setPreferenceBooleanValue("pref_tango_use_dataDial_key", true);
        callButton("5552006");
        Intent pilot = nextActivity(Intent.ACTION_CALL);
        assertEquals("tel:5552006", pilot.getDataString());
        // The pilot number comes back in the decoded gateway extra, while the intent's data stays
        // the destination.
        assertEquals("tel:+15550142", Uri.decode(pilot.getStringExtra("com.android.phone.extra.GATEWAY_URI")));
        // OutgoingCall's static ignoreNext field holds the same pilot number.
        assertEquals("+15550142", OutgoingCall.ignoreNext);
    }

    @Test
    public void incomingCallsRingTheScreenAndCanBeAnsweredDeclinedOrMissed() {
        // ringPhone delivers an incoming call that carries a caller name, which the card must
        // show.
        SipNetwork.ringPhone("5553003", "Cy Doe");
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
        InCallActivity screen = inCallScreen();
        InCallCard ringing = card(screen);
        assertEquals("Cy Doe", text(ringing, R.id.contact_name_display_name));
        // the line label takes the status line's place
        assertEquals(View.GONE, ringing.findViewById(R.id.call_status_text).getVisibility());
        // Decline must be on the bar as well; only its presence is checked.
        barButton(ringing, R.id.declineCallButton);
        ringing.onMenuItemClick(barButton(ringing, R.id.takeCallButton));
        Host.advance(200);
        assertEquals(SipCallSession.InvState.CONFIRMED, SipService.getInstance().getCalls()[0].getCallState());
        // Terminate is fetched with cardItem because it need not be on the bar; the answered call
        // is logged as INCOMING_TYPE.
        ringing.onMenuItemClick(cardItem(ringing, R.id.terminateCallButton));
        Host.advance(200);
        Cursor log = lastCallLog();
        assertEquals(CallLog.Calls.INCOMING_TYPE, log.getInt(log.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        log.close();

        SipNetwork.ringPhone("5553004", "Di Roe");
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
        // An unanswered call hung up from the app side with 603 is still logged as incoming.
        SipService.getInstance().hangup(SipService.getInstance().getCalls()[0].getCallId(), 603);
        Host.advance(200);
        log = lastCallLog();
        assertEquals(CallLog.Calls.INCOMING_TYPE, log.getInt(log.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        log.close();

        // ringPhone returns an id that farEndHangup uses to end that call from the far side; left
        // unanswered, it is logged as missed and a call-log notification is posted.
        int missed = SipNetwork.ringPhone("5553005", "Ed Poe");
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
        SipNetwork.farEndHangup(missed);
        Host.advance(200);
        log = lastCallLog();
        assertTrue(log.getString(log.getColumnIndexOrThrow(CallLog.Calls.NUMBER)).contains("5553005"));
        assertEquals(CallLog.Calls.MISSED_TYPE, log.getInt(log.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        log.close();
        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(SipNotifications.CALLLOG_NOTIF_ID));
    }

    @Test
    public void withoutRegistrationTheCallDoesNotGoThroughSip() {
        // A start command with stopSIP true must leave the account unregistered, which is asserted
        // before calling.
        SipService.getInstance().onStartCommand(new Intent().putExtra("stopSIP", true), 0, 2);
        new PreferencesWrapper(App.context).setPreferenceBooleanValue("pref_tango_ok_route_personal_key", true);
        Host.advance(100);
        assertFalse(TestPhone.isRegistered());
        callButton("5552007");
        // The call leaves as a plain tel: ACTION_CALL and no SIP call is made.
        Intent cellular = nextActivity(Intent.ACTION_CALL);
        assertEquals("tel:5552007", cellular.getDataString());
        assertEquals(0, SipService.getInstance().getCalls().length);
    }

    @Test
    public void emergencyNumbersGoStraightToTheCellularNetwork() {
        callButton("911");
        // 911 leaves as an ACTION_CALL with no SIP call.
        assertEquals("tel:911", nextActivity(Intent.ACTION_CALL).getDataString());
        assertEquals(0, SipService.getInstance().getCalls().length);
    }

    @Test
    public void anIncomingCallMatchingAFilterIsRefusedWithItsCode() {
        // The filter is added through its preferences screen: numbers matching the regex 5552.*
        // are answered with code 486.
        PrefsFilters filters = Robolectric.buildActivity(PrefsFilters.class).setup().get();
        ((EditText) filters.findViewById(R.id.filter_matches)).setText("5552.*");
        ((EditText) filters.findViewById(R.id.filter_code)).setText("486");
        filters.findViewById(R.id.filter_add).performClick();

        SipNetwork.ringPhone("5552777", "Fay Low");
        Host.advance(300);
        // A matching incoming number is refused: no call is kept, the log row has status 486, and
        // the row is not marked new.
        assertEquals(0, SipService.getInstance().getCalls().length);
        Cursor log = lastCallLog();
        assertEquals(486, log.getInt(log.getColumnIndexOrThrow("status_code")));
        assertEquals(0, log.getInt(log.getColumnIndexOrThrow(CallLog.Calls.NEW)));
        log.close();
    }

    @Test
    public void anotherAppsCallIntentIsPlacedThroughTheChooser() {
        // another of the app's services is running
        Host.service(FCMListenerService.class);
        Intent call = new Intent("com.cydefen.phone.action.CALL", Uri.fromParts("tango communicator", "5552001", null));
        // The call action must resolve to an exported activity, so another app can start it.
        ActivityInfo chooser = App.context.getPackageManager().resolveActivity(call, 0).activityInfo;
        assertTrue(chooser.exported);
        // Starting OutgoingCallChooser with the intent must place the call on SipService.
        Robolectric.buildActivity(OutgoingCallChooser.class, call).setup();
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
        assertTrue(SipService.getInstance().getCalls()[0].getRemoteContact().contains("5552001"));
    }
}
