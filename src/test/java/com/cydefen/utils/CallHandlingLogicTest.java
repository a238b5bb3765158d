/*
 * Checks how CallHandlingLogic picks a route for a dialed number, plus a few helpers in the same
 * package. Before each test the tango preference defaults are set up, the microphone permission is
 * granted and the host is put on Wi-Fi. Tests then fake account 1's registration by inserting a
 * status row through the content resolver, set flags such as allowVoip, the two-stage and
 * data-dial switches and the call type, and call processCall for account 1. The results are read
 * back as calling type, account to use, outgoing intent, digits and bundle.
 */
package com.cydefen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.utils.PreferencesWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class CallHandlingLogicTest {

    /**
     * Each test sets its own flags through this wrapper on top of the defaults set up in setUp.
     */
    private PreferencesWrapper prefs;

    @Before
    public void setUp() {
        prefs = new PreferencesWrapper(App.context);
        TangoConfigManager.initTangoPreferences(prefs);
        // RECORD_AUDIO is granted up front so every route is tested with the microphone permission
        // in place.
        shadowOf((Application) App.context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Wi-Fi is the network the VoIP routing test expects.
        Host.onWifi();
    }

    /**
     * Writes an account-status row for account id 1: active, an expiry of 600, and 200 OK when ok
     * is true or 403 Forbidden otherwise. The VoIP test and the cellular fallback test differ only
     * in this flag.
     */
    private void registered(boolean ok) {
        ContentValues status = new ContentValues();
        status.put("active", 1);
        status.put("status_code", ok ? 200 : 403);
        status.put("status_text", ok ? "OK" : "Forbidden");
        status.put("expires", 600);
        App.context.getContentResolver().insert(
                Uri.withAppendedPath(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, "1"), status);
    }

    /**
     * Builds a new CallHandlingLogic for each call and routes the digits for account 1 with a null
     * third argument.
     */
    private CallHandlingLogicResults call(String digits) {
        return new CallHandlingLogic(App.context).processCall(digits, 1, null);
    }

    @Test
    public void registeredAccountOnWifiWithVoipAllowedGoesThroughSip() {
        registered(true);
        prefs.setPreferenceBooleanValue("pref_tango_allowVoip_key", true);
        prefs.setPreferenceBooleanValue("pref_tango_userAllowVoip_key", true);
        // Call type 1 is set through SipConfigManager, not the wrapper; together with both
        // allowVoip flags it makes VoIP eligible.
        SipConfigManager.setPreferenceIntegerValue(App.context, "pref_tango_call_type_key", 1);

        CallHandlingLogicResults results = call("5551234");
        assertEquals(CallHandlingLogic.VOICE_OVER_IP_CALL, results.getCallingType());
        // The chosen account is the same id 1 that was passed to processCall.
        assertEquals(1, (int) results.getAccountToUse());
    }

    @Test
    public void withoutRegistrationVoipFallsBackToCellular() {
        registered(false);
        prefs.setPreferenceBooleanValue("pref_tango_allowVoip_key", true);
        prefs.setPreferenceBooleanValue("pref_tango_userAllowVoip_key", true);
        SipConfigManager.setPreferenceIntegerValue(App.context, "pref_tango_call_type_key", 1);

        CallHandlingLogicResults results = call("5551234");
        assertEquals(CallHandlingLogic.CELLULAR_CALL, results.getCallingType());
        // In these tests -2 is the account reported for a cellular call, and the intent is a plain
        // tel: URI of the digits.
        assertEquals(-2, (int) results.getAccountToUse());
        assertEquals("tel:5551234", results.getOutgoingIntent().getDataString());
    }

    @Test
    public void twoStageCallDialsTheGatewayWithTheDestination() {
        // Call type 0 with two-stage on and a gateway number set selects the two-stage route.
        SipConfigManager.setPreferenceIntegerValue(App.context, "pref_tango_call_type_key", 0);
        prefs.setPreferenceStringValue("pref_tango_twoStageNumber_key", "15550100");
        prefs.setPreferenceBooleanValue("pref_tango_use_twoStage_key", true);

        CallHandlingLogicResults results = call("15557654321");
        assertEquals(CallHandlingLogic.TWO_STAGE_CALL, results.getCallingType());
        Intent intent = results.getOutgoingIntent();
        assertEquals("tel:15557654321", intent.getDataString());
        // The gateway extra is URI-encoded, so it is decoded before the prefix and suffix checks.
        String gateway = Uri.decode(intent.getStringExtra("com.android.phone.extra.GATEWAY_URI"));
        // The string starts with the configured gateway number behind a + and a comma pause, and
        // ends with the destination followed by #; what lies between is not checked.
        assertTrue(gateway, gateway.startsWith("tel:+15550100,"));
        assertTrue(gateway, gateway.endsWith("15557654321#"));
    }

    @Test
    public void aCallWithNoDigitsIsRoutedAsAnEmptyNumber() {
        // With only the defaults, a null number yields an intent of bare tel:.
        assertEquals("tel:", call(null).getOutgoingIntent().getDataString());
        SipConfigManager.setPreferenceIntegerValue(App.context, "pref_tango_call_type_key", 0);
        prefs.setPreferenceStringValue("pref_tango_twoStageNumber_key", "15550100");
        prefs.setPreferenceBooleanValue("pref_tango_use_twoStage_key", true);

        CallHandlingLogicResults results = call(null);
        assertEquals(CallHandlingLogic.TWO_STAGE_CALL, results.getCallingType());
        // Under two-stage, null digits come out the same as an empty string does.
        assertEquals(call("").getDigits(), results.getDigits());
    }

    @Test
    public void aDialStringSplitsAtItsFirstPauseOrWait() {
        TangoPhoneNumberUtils numbers = TangoPhoneNumberUtils.getInstance();
        // The first stage is everything before the first ; or , and the second stage keeps that
        // separator and everything after it: 123;45,6 gives 123 and ;45,6.
        assertEquals("123", numbers.parseFirstStage("123;45,6"));
        assertEquals(";45,6", numbers.parseSecondStage("123;45,6"));
        // a leading wait with no pause after it
        assertEquals("", numbers.parseFirstStage(";123"));
        // With the separator first, the second stage is the whole input, separator included.
        assertEquals(";123", numbers.parseSecondStage(";123"));
    }

    @Test
    public void multiLineDataSerializesWhatItHolds() {
        MultiLineData data = new MultiLineData();
        data.setIdentity("business");
        // An identity set in lower case is written capitalised under the identity key.
        assertEquals("Business", data.toJsonString().get("identity").asText());
    }

    @Test
    public void dataDialCallIsFlaggedForThePilotNumberRequest() {
        registered(true);
        SipConfigManager.setPreferenceIntegerValue(App.context, "pref_tango_call_type_key", 0);
        // Data-dial is switched on with call type 0 and a registered account.
        prefs.setPreferenceBooleanValue("pref_tango_use_dataDial_key", true);

        CallHandlingLogicResults results = call("5551234");
        assertEquals(CallHandlingLogic.DATA_DIAL_CALL, results.getCallingType());
        // The results bundle carries the TangoDataDial flag set to true.
        assertTrue(results.getBundle().getBoolean("TangoDataDial"));
    }

    @Test
    public void emergencyNumberAlwaysGoesOutOnTheCellularNetwork() {
        registered(true);
        prefs.setPreferenceBooleanValue("pref_tango_allowVoip_key", true);
        prefs.setPreferenceBooleanValue("pref_tango_userAllowVoip_key", true);

        // 911 is tried with VoIP allowed and a registered account, yet the result is still account
        // -2 and a tel: intent.
        CallHandlingLogicResults results = call("911");
        assertEquals(-2, (int) results.getAccountToUse());
        assertEquals("tel:911", results.getOutgoingIntent().getDataString());
    }
}
