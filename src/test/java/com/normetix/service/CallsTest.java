package com.normetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipManager;
import com.normetix.ui.incall.InCallActivity;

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

    @Test
    public void callButtonPlacesAVoipCallThatEndsInTheCallLog() {
        Intent call = new Intent("com.cydefen.phone.action.CALL").setPackage("com.cydefen")
                .setData(Uri.fromParts("tango communicator", "5552001", null))
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "5552001");
        App.context.sendBroadcast(call);
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
        InCallActivity screen = inCallScreen();
        View card = screen.findViewById(R.id.call_cards);
        assertTrue(text(card, R.id.contact_name_sip_address), text(card, R.id.contact_name_sip_address).contains("5552001"));
        assertEquals("Calling", text(card, R.id.call_status_text));

        Host.advance(2500);
        SipCallSession session = SipService.getInstance().getCalls()[0];
        assertEquals(SipCallSession.InvState.CONFIRMED, session.getCallState());
        assertEquals(View.VISIBLE, card.findViewById(R.id.elapsedTime).getVisibility());

        Host.advance(3000);
        card.findViewById(R.id.btnCallEndFloatingAction).performClick();
        Host.advance(200);
        assertEquals(0, SipService.getInstance().getCalls().length);

        Cursor log = App.context.getContentResolver().query(SipManager.CALLLOG_URI, null, null, null, "date DESC");
        assertTrue(log.moveToFirst());
        assertTrue(log.getString(log.getColumnIndexOrThrow(CallLog.Calls.NUMBER)).contains("5552001"));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, log.getInt(log.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        assertTrue(log.getLong(log.getColumnIndexOrThrow(CallLog.Calls.DURATION)) >= 3);
        log.close();
    }
}
