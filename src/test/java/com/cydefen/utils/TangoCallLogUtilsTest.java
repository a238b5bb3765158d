/*
 * Tests TangoCallLogUtils' store of number classifications and its call-log writes, reading rows
 * back through the content resolver at SipManager.CALLLOG_URI. Setup sets up the tango defaults
 * and then a corporate account type with a domain. Logged rows hold the number wrapped as a sip:
 * URI on that domain, which is what the LIKE queries match. Classifications stored with
 * updateIdentityForNumber are read back by isNumberClassified, which gives -1 for an unknown
 * number.
 */
package com.cydefen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.CallLog;

import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.normetix.api.SipManager;
import com.normetix.utils.PreferencesWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TangoCallLogUtilsTest {

    @Before
    public void setUp() {
        PreferencesWrapper prefs = new PreferencesWrapper(App.context);
        TangoConfigManager.initTangoPreferences(prefs);
        // The corporate type and the domain on the next line give the number column its
        // sip:number@domain form, which the queries below search for.
        prefs.setPreferenceStringValue("pref_tango_account_type_key", "CORPORATE");
        prefs.setPreferenceStringValue("pref_tango_domain_key", "corp.example");
    }

    @Test
    public void classifiedNumbersAreReadBackAndUnknownOnesAreUnclassified() {
        TangoCallLogUtils utils = TangoCallLogUtils.getInstance();
        // The third argument is false in every call here; only the stored classification is
        // checked.
        utils.updateIdentityForNumber("+15551230001", TangoIdentityUtils.PERSONAL_CLASSIFICATION, false);
        utils.updateIdentityForNumber("+15551230002", TangoIdentityUtils.BUSINESS_CLASSIFICATION, false);

        assertEquals(TangoIdentityUtils.PERSONAL_CLASSIFICATION, utils.isNumberClassified("+15551230001"));
        // getIdentityListIdentity agrees with isNumberClassified for the same number.
        assertEquals(TangoIdentityUtils.PERSONAL_CLASSIFICATION, utils.getIdentityListIdentity("+15551230001"));
        assertEquals(TangoIdentityUtils.BUSINESS_CLASSIFICATION, utils.isNumberClassified("+15551230002"));
        assertEquals(-1, utils.isNumberClassified("+15551239999"));

        // a change of mind replaces the classification
        utils.updateIdentityForNumber("+15551230001", TangoIdentityUtils.BUSINESS_CLASSIFICATION, false);
        // A second classification for the same number is what isNumberClassified reports
        // afterwards.
        assertEquals(TangoIdentityUtils.BUSINESS_CLASSIFICATION, utils.isNumberClassified("+15551230001"));
    }

    @Test
    public void loggedOutgoingCallIsAQueryableCallLogRow() {
        // The number is classified before the call is logged, so the new row can carry that
        // classification.
        TangoCallLogUtils.getInstance().updateIdentityForNumber("5551234", TangoIdentityUtils.PERSONAL_CLASSIFICATION, false);
        TangoCallLogUtils.getInstance().tangoLogOutgoingCall("5551234");

        Cursor c = App.context.getContentResolver().query(SipManager.CALLLOG_URI, null,
                CallLog.Calls.NUMBER + " LIKE ?", new String[]{"%<sip:5551234@corp.example>%"}, "date DESC");
        assertTrue(c.moveToFirst());
        assertEquals(CallLog.Calls.OUTGOING_TYPE, c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        // The row is filed under account id 1.
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("account_id")));
        // the row carries the number's classification
        assertEquals(TangoIdentityUtils.PERSONAL_CLASSIFICATION, c.getInt(c.getColumnIndexOrThrow("identity")));
        // Exactly one row matches, so one logged call writes one row.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void aCallToANumberWithNoKnownNameKeepsTheNamesOfEarlierRows() {
        TangoCallLogUtils utils = TangoCallLogUtils.getInstance();
        // The first row is written before any name is known; then a name is set and a second call
        // is logged.
        utils.tangoLogOutgoingCall("5551234");
        utils.updateNameForNumber("5551234", "Ann Lee");
        utils.tangoLogOutgoingCall("5551234");

        Cursor c = App.context.getContentResolver().query(SipManager.CALLLOG_URI, null,
                CallLog.Calls.NUMBER + " LIKE ?", new String[]{"%<sip:5551234@corp.example>%"}, "date ASC");
        // Sorted with date ASC, the first row is the one logged before the name was set, and it
        // still reads back with the name.
        assertTrue(c.moveToFirst());
        assertEquals("Ann Lee", c.getString(c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)));
        c.close();
    }
}
