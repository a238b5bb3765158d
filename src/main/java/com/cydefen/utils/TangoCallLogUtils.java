/*
 * Records SIP calls in the app's call log and keeps a per-number identity list (personal or
 * business) in step with it. Each logging method keeps only the first comma- and
 * semicolon-separated part of the raw contact and parses it as a SIP contact. It fills in a
 * display name and the default domain, builds a ContentValues row, and inserts it at
 * SipManager.CALLLOG_URI. Along the way the number's identity is written to IDENTITYLIST_URI
 * through updateIdentityForNumber, and the chosen name is copied onto earlier rows through
 * updateNameForNumber. Names come from getLastNameForNumber, which checks the voicemail number,
 * device contacts, the caller-info cache and past log rows in that order. Instances only come from
 * getInstance, which also refreshes the shared static context from App.context.
 */
package com.cydefen.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.api.SipManager;
import com.normetix.api.SipUri;
import com.normetix.models.CallerInfo;
import com.normetix.ui.SipHome;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;
import com.google.android.material.snackbar.Snackbar;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;

import java.util.List;

public class TangoCallLogUtils {

    private static final String THIS_FILE = "TangoCallLogUtils";
    /**
     * Lazily created on the first getInstance call, under the class lock.
     */
    private static TangoCallLogUtils instance = null;
    /**
     * Static and reassigned from App.context on every getInstance call, even when the instance
     * already exists. Every content resolver and preference access in the class goes through it.
     */
    private static Context mContext = null;
    /**
     * Gates all verbose logging. While it stays false, none of the debug branches run.
     */
    private boolean debug = false;
    /**
     * Used only as a handle for cache lookups and clearing, in getCallerInfo and clearCache.
     */
    private CallerInfo callInfo = new CallerInfo();

    /**
     * The context argument is ignored; the context lives in the static field instead.
     */
    private TangoCallLogUtils(Context ctx) {
        //Empty
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public synchronized static TangoCallLogUtils getInstance() {
        mContext = App.context;
        if (instance == null) {
            instance = new TangoCallLogUtils(mContext);
        }
        return instance;
    }

    /**
     * Sends an identity lookup for the number to the server right away
     *
     * @param number
     */
    public void checkServerForIdentityNow(String number) {
        String sipLogNumber;
        // Unlike the delayed variant, a null parse result is not checked here.
        SipUri.ParsedSipContactInfos parsed = SipUri.parseSipContact(number);
        sipLogNumber = parsed.userName;
        // Sends a lookup request with an empty name and identity "0", using the user part of the
        // parsed contact.
        new CallIdentityUpdateResults("lookup", "", sipLogNumber, "0").sendRequestToServer();
    }

    /**
     * Handles pending identity updates with slight delay since server may send unsolicited update notification
     *
     * @param number
     */
    public void checkServerForIdentity(final String number) {
        // Fires onFinish once, after 25000 ms; the 1000 ms ticks do nothing. This gives the server
        // time to push its own update before the lookup is sent.
        new CountDownTimer(25000L, 1000) {
            public void onTick(long millisUntilFinished) {
                // Called every 1000 ms
            }

            public void onFinish() {
                String sipLogNumber = "";
                SipUri.ParsedSipContactInfos parsed = SipUri.parseSipContact(number);
                // An unparseable contact sends no request.
                if (parsed == null) {
                    return;
                }
                sipLogNumber = parsed.userName;

                // The inner check tests the same user name again, so an empty user name always
                // returns without a request.
                if (TextUtils.isEmpty(sipLogNumber)) {
                    if (TextUtils.isEmpty(parsed.userName)) {
                        return;
                    }
                    sipLogNumber = parsed.userName;
                }
                //Do server lookup if results are still not found!
                new CallIdentityUpdateResults("lookup", "", sipLogNumber, "0").sendRequestToServer();

            }
        }.start();
    }

    /**
     * Logs an incoming call with the given identity. It only touches the identity list and the
     * server when the number is still unclassified.
     */
    public void tangoLogIncomingCall(String inputContact, int identity) {
        ContentValues cv = new ContentValues();
        String remoteContact = inputContact;
        // Keeps the first contact only. For example, "a;x,b" is first cut at the comma to "a;x",
        // then at the semicolon to "a".
        if (!TextUtils.isEmpty(inputContact) && inputContact.contains(",")) {
            String[] contacts = inputContact.split(",");
            remoteContact = contacts[0];
        }
        if (!TextUtils.isEmpty(remoteContact) && remoteContact.contains(";")) {
            String[] contacts = remoteContact.split(";");
            remoteContact = contacts[0];
        }
        if (debug) {
            Log.d(THIS_FILE, "tangoLogIncomingCall remoteContact = " + remoteContact);
        }

        SipUri.ParsedSipContactInfos parsedContactInfo = SipUri.parseSipContact(remoteContact);
        String sipContact = remoteContact;
        // When parsing fails, the trimmed raw string is stored as the number, with no name or
        // domain filled in.
        if (parsedContactInfo != null) {
            // Only an empty display name is filled in. The lookup may still return null.
            if (TextUtils.isEmpty(parsedContactInfo.displayName)) {
                String displayName = getLastNameForNumber(parsedContactInfo.userName);
                parsedContactInfo.displayName = displayName;
            }
            if (TextUtils.isEmpty(parsedContactInfo.domain)) {
                parsedContactInfo.domain = new PreferencesWrapper(mContext).getPreferenceStringValue(
                        "pref_tango_domain_key");
            }
            // Rebuilds the contact string with the filled-in name and domain, so the stored NUMBER
            // is the full SIP contact, not the bare number.
            sipContact = parsedContactInfo.toString(true);
        }
        //Add the log regardless
        int callCategory = isNumberClassified(remoteContact);
        if (debug) {
            Log.d(THIS_FILE, "tangoLogIncomingCall remoteContact updated = " + sipContact);
        }
        cv.put(CallLog.Calls.NUMBER, sipContact);
        cv.put(CallLog.Calls.DATE, System.currentTimeMillis());
        cv.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        // NEW = 0 stores the call as already seen, and the duration is always logged as 0.
        cv.put(CallLog.Calls.NEW, 0);
        cv.put(CallLog.Calls.DURATION, 0);
        cv.put("account_id", 1);
        cv.put("identity", identity);

        // Uses the parsed user name, so this step needs parseSipContact to have returned a
        // contact.
        CallerInfo callInfo = getCallerInfo(parsedContactInfo.userName);
        if (callInfo != null) {

            // The cached caller name wins. Otherwise the display name filled in above is used,
            // which may itself be null.
            if (TextUtils.isEmpty(callInfo.name)) {
                cv.put(CallLog.Calls.CACHED_NAME, parsedContactInfo.displayName);
            } else {
                cv.put(CallLog.Calls.CACHED_NAME, callInfo.name);
            }
            cv.put(CallLog.Calls.CACHED_NUMBER_LABEL, callInfo.numberLabel);
            cv.put(CallLog.Calls.CACHED_NUMBER_TYPE, callInfo.numberType);
        }

        // Only an unclassified number (-1) gets an identity-list entry and a "callLogSet" request
        // to the server. A number that is already classified keeps its stored identity, although
        // this row still carries the passed identity.
        if (callCategory == -1) {
            //Update identity table
            updateIdentityForNumber(remoteContact, identity, false);
            //Send server update or look up if necessary...
            new CallIdentityUpdateResults(
                    "callLogSet",
                    cv.getAsString(CallLog.Calls.CACHED_NAME),
                    remoteContact,
                    String.valueOf(identity)
            ).sendRequestToServer();
        }

        // Runs before the insert, so the update only rewrites earlier rows. The new row already
        // carries CACHED_NAME.
        updateNameForNumber(remoteContact, cv.getAsString(CallLog.Calls.CACHED_NAME));
        mContext.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
    }


    /**
     * Resolves a display name for a bare number. The order is: the "Voicemail" label, the device
     * contact, the cached caller name, then the newest matching call-log row. It returns null when
     * all of these fail.
     */
    public String getLastNameForNumber(String remoteContact) {
        final String vmn = new PreferencesWrapper(mContext).getPreferenceStringValue("pref_enterpriseVoicemailNumber_key");

        // Matches by suffix. For example, a voicemail number "5000" matches both "5000" and
        // "15000".
        if(remoteContact != null && !TextUtils.isEmpty(vmn) && remoteContact.endsWith(vmn)){
            return "Voicemail";
        }

        // getContactName returns the number itself when the contacts query throws. That non-empty
        // value is then returned here as the name.
        String contactName = TangoIdentityUtils.getContactName(mContext, remoteContact);
        if (debug) {
            Log.e(THIS_FILE, "Contact Name: " + contactName + ", digits " + remoteContact);
        }

        if (!TextUtils.isEmpty(contactName)) {
            return contactName;
        }
        //check cache first
        CallerInfo callInfo = getCallerInfo(remoteContact);
        if (callInfo != null) {
            if (debug) {
                Log.d(THIS_FILE, " found cache getLastNameForNumber: " + callInfo.phoneNumber + ", name " + callInfo.name
                        + ", dispname " + callInfo.displayName);
            }
            if (!TextUtils.isEmpty(callInfo.name)) {
                return callInfo.name;
            }
        }
        // SQL LIKE pattern with % wildcards on both sides. For example, "1234" becomes
        // "%<sip:1234@%", which matches any stored NUMBER containing "<sip:1234@".
        String sipLogNumber = "%<sip:" + remoteContact + "@%";
        String projection[] = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME};
        // Sorted newest first, so the first qualifying row gives the most recent name.
        Cursor cursor = mContext.getContentResolver().query(SipManager.CALLLOG_URI, projection,
                CallLog.Calls.NUMBER + " LIKE ?", new String[]{sipLogNumber},
                CallLog.Calls.DATE + " DESC");

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    boolean haveMore = true;
                    cursor.moveToFirst();
                    while (haveMore) {
                        String number = cursor.getString(0);
                        String name = cursor.getString(1);

                        if (debug) {
                            Log.d(THIS_FILE, " 1 getLastNameForNumber: " + number + ", name " + name);
                        }
                        // Catches rows whose NUMBER is stored as the bare number. A name equal to
                        // the number itself is skipped, so a number is never returned as its own
                        // name.
                        if (!TextUtils.isEmpty(name) && number != null && number.equals(remoteContact)) {
                            if (name != null && !name.equals(remoteContact)) {
                                return name;
                            }
                        }

                        // Otherwise the stored contact is reduced to its user part. When the row
                        // has no cached name, the display name inside the stored URI is used
                        // instead.
                        SipUri.ParsedSipContactInfos parsedContact = SipUri.parseSipContact(number);
                        if (parsedContact != null) {
                            number = parsedContact.userName;
                            if (name == null) {
                                name = parsedContact.displayName;
                            }
                        }

                        if (debug) {
                            Log.d(THIS_FILE, " 2 getLastNameForNumber: " + number + ", name " + name);
                        }
                        if (number != null && number.equals(remoteContact)) {
                            if (name != null && !name.equals(remoteContact)) {
                                return name;
                            }
                        }
                        haveMore = cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error getLastNameForNumber", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Logs an outgoing call the user explicitly placed as personal. The row is always stored with
     * PERSONAL_CLASSIFICATION.
     */
    public void tangoLogOutgoingPersonalCall(String inputContact) {
        ContentValues cv = new ContentValues();

        String remoteContact = inputContact;

        if (!TextUtils.isEmpty(inputContact) && inputContact.contains(",")) {
            String[] contacts = inputContact.split(",");
            remoteContact = contacts[0];
        }
        if (!TextUtils.isEmpty(remoteContact) && remoteContact.contains(";")) {
            String[] contacts = remoteContact.split(";");
            remoteContact = contacts[0];
        }

        PreferencesWrapper prefsWrapper = new PreferencesWrapper(mContext);

        // Calls to the call-move feature code are not logged. Here the check compares the trimmed
        // raw string, before any parsing.
        if (remoteContact != null && remoteContact.equals(prefsWrapper.getPreferenceStringValue("pref_tango_callmove_feature_code_key"))) {
            return;
        }

        if (debug) {
            Log.d(THIS_FILE, "tangoLogOutgoingCall remoteContact = " + remoteContact);
        }

        SipUri.ParsedSipContactInfos parsedContactInfo = SipUri.parseSipContact(remoteContact);

        String sipContact = remoteContact;

        if (parsedContactInfo != null) {

            // Unlike the other logging methods, a looked-up name here replaces an existing display
            // name, instead of only filling an empty one.
            String dispName = getLastNameForNumber(parsedContactInfo.userName);
            if (!TextUtils.isEmpty(dispName)) {
                parsedContactInfo.displayName = dispName;
            }

            if (TextUtils.isEmpty(parsedContactInfo.domain)) {
                parsedContactInfo.domain = prefsWrapper.getPreferenceStringValue(
                        "pref_tango_domain_key");
            }

            sipContact = parsedContactInfo.toString(true);
        }
        if (debug) {
            Log.d(THIS_FILE, "tangoLogOutgoingCall remoteContact updated = " + sipContact);
        }
        cv.put(CallLog.Calls.NUMBER, sipContact);
        cv.put(CallLog.Calls.DATE, System.currentTimeMillis());
        cv.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        cv.put(CallLog.Calls.NEW, 0);
        cv.put(CallLog.Calls.DURATION, 0);
        cv.put("account_id", 1);

        // The caller-info lookup here is keyed by the full built contact, not the user part.
        CallerInfo callInfo = getCallerInfo(sipContact);
        if (callInfo != null) {
            // The name lookup wins over the cached caller name. The cache only supplies the label
            // and number type.
            String displayNumber = getLastNameForNumber(remoteContact);
            if (displayNumber != null) {
                cv.put(CallLog.Calls.CACHED_NAME, displayNumber);
            } else {
                cv.put(CallLog.Calls.CACHED_NAME, callInfo.name);
            }

            cv.put(CallLog.Calls.CACHED_NUMBER_LABEL, callInfo.numberLabel);
            cv.put(CallLog.Calls.CACHED_NUMBER_TYPE, callInfo.numberType);
        } else {
            // Even without caller info, a looked-up name is still stored.
            Log.e(THIS_FILE, "no call info");
            String displayNumber = getLastNameForNumber(remoteContact);
            if (displayNumber != null) {
                cv.put(CallLog.Calls.CACHED_NAME, displayNumber);
            }
        }

        // Only numbers already in the identity list are reclassified as personal and reported to
        // the server. An unclassified number gets no identity-list entry here.
        int callCategory = TangoCallLogUtils.getInstance().isNumberClassified(remoteContact);
        if (callCategory != -1) {
            //Classify it as PERSONAL since this is personal call and user explicitly selected personal icon
            updateIdentityForNumber(remoteContact, TangoIdentityUtils.PERSONAL_CLASSIFICATION, false);
            SipUri.ParsedSipContactInfos parsed = SipUri.parseSipContact(remoteContact);
            // The server receives the bare user part rather than the full contact.
            String sipLogNumber = parsed.userName;
            //Send server update or look up if necessary...
            new CallIdentityUpdateResults("callLogSet",
                    cv.getAsString(CallLog.Calls.CACHED_NAME), sipLogNumber,
                    String.valueOf(TangoIdentityUtils.PERSONAL_CLASSIFICATION)).sendRequestToServer();
        }

        // The name is copied onto earlier rows before the insert. The identity is added afterwards
        // and affects only this row.
        updateNameForNumber(remoteContact, cv.getAsString(CallLog.Calls.CACHED_NAME));
        //Save as personal call since it is explicit choice by user
        cv.put("identity", TangoIdentityUtils.PERSONAL_CLASSIFICATION);
        mContext.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
    }

    /**
     * Logs an outgoing call using the number's resolved identity. That identity is also written
     * back to the identity list, so every logged outgoing number ends up listed.
     */
    public void tangoLogOutgoingCall(String inputContact) {
        ContentValues cv = new ContentValues();

        String remoteContact = inputContact;

        if (!TextUtils.isEmpty(inputContact) && inputContact.contains(",")) {
            String[] contacts = inputContact.split(",");
            remoteContact = contacts[0];
        }
        if (!TextUtils.isEmpty(remoteContact) && remoteContact.contains(";")) {
            String[] contacts = remoteContact.split(";");
            remoteContact = contacts[0];
        }

        PreferencesWrapper prefsWrapper = new PreferencesWrapper(mContext);

        if (debug) {
            Log.d(THIS_FILE, "tangoLogOutgoingCall remoteContact = " + remoteContact);
        }

        SipUri.ParsedSipContactInfos parsedContactInfo = SipUri.parseSipContact(remoteContact);

        // Falls back to the trimmed raw string when parsing fails. The feature-code check and the
        // identity work then use that string.
        String userName = remoteContact;

        if (parsedContactInfo != null) {

            if (TextUtils.isEmpty(parsedContactInfo.displayName)) {
                String displayName = getLastNameForNumber(parsedContactInfo.userName);
                parsedContactInfo.displayName = displayName;
            }
            if (TextUtils.isEmpty(parsedContactInfo.domain)) {
                parsedContactInfo.domain = prefsWrapper.getPreferenceStringValue(
                        "pref_tango_domain_key");
            }
            remoteContact = parsedContactInfo.toString(true);
            userName = parsedContactInfo.userName;
        }

        if (debug) {
            Log.d(THIS_FILE, "tangoLogOutgoingCall remoteContact updated = " + remoteContact);
        }

        cv.put(CallLog.Calls.NUMBER, remoteContact);

        // Here the feature-code check compares the parsed user part, after parsing. The NUMBER
        // value already put in cv is simply discarded.
        if (userName != null && userName.equals(prefsWrapper.getPreferenceStringValue("pref_tango_callmove_feature_code_key"))) {

            return;
        }

        cv.put(CallLog.Calls.DATE, System.currentTimeMillis());
        cv.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        cv.put(CallLog.Calls.NEW, 0);
        cv.put(CallLog.Calls.DURATION, 0);
        cv.put("account_id", 1);
        // Identity comes from the identity list, or the default rules when the number is not
        // listed; the row carries it and it is written back to the list below.
        int identity = getIdentityListIdentity(userName);
        cv.put("identity", identity);

        CallerInfo callInfo = getCallerInfo(remoteContact);
        if (callInfo != null) {
            cv.put(CallLog.Calls.CACHED_NAME, callInfo.name);
            cv.put(CallLog.Calls.CACHED_NUMBER_LABEL, callInfo.numberLabel);
            cv.put(CallLog.Calls.CACHED_NUMBER_TYPE, callInfo.numberType);
        }

        // Updates the entry if it exists and inserts it otherwise, with no broadcast. The name is
        // then copied onto earlier rows keyed by the user part.
        updateIdentityForNumber(userName, identity, false);
        updateNameForNumber(userName, cv.getAsString(CallLog.Calls.CACHED_NAME));
        mContext.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
    }

    /**
     * Logs a missed call, following the same parse and lookup steps as tangoLogOutgoingCall. The
     * duration argument is not read, and the row's duration is 0.
     */
    public void tangoLogMissedCall(String inputContact, String duration) {
        ContentValues cv = new ContentValues();

        String remoteContact = inputContact;

        if (!TextUtils.isEmpty(inputContact) && inputContact.contains(",")) {
            String[] contacts = inputContact.split(",");
            remoteContact = contacts[0];
        }
        if (!TextUtils.isEmpty(remoteContact) && remoteContact.contains(";")) {
            String[] contacts = remoteContact.split(";");
            remoteContact = contacts[0];
        }

        PreferencesWrapper prefsWrapper = new PreferencesWrapper(mContext);

        if (debug) {
            Log.d(THIS_FILE, "tangoLogMissedCall remoteContact = " + remoteContact);
        }

        SipUri.ParsedSipContactInfos parsedContactInfo = SipUri.parseSipContact(remoteContact);
        String userName = remoteContact;

        if (parsedContactInfo != null) {

            if (TextUtils.isEmpty(parsedContactInfo.displayName)) {
                String displayName = getLastNameForNumber(parsedContactInfo.userName);
                parsedContactInfo.displayName = displayName;
            }
            if (TextUtils.isEmpty(parsedContactInfo.domain)) {
                parsedContactInfo.domain = prefsWrapper.getPreferenceStringValue(
                        "pref_tango_domain_key");
            }
            remoteContact = parsedContactInfo.toString(true);
            userName = parsedContactInfo.userName;
        }

        if (debug) {
            Log.d(THIS_FILE, "tangoLogMissedCall remoteContact updated = " + remoteContact);
        }

        cv.put(CallLog.Calls.NUMBER, remoteContact);

        // A missed call from the call-move feature code leaves no row.
        if (userName != null && userName.equals(prefsWrapper.getPreferenceStringValue("pref_tango_callmove_feature_code_key"))) {

            return;
        }

        cv.put(CallLog.Calls.DATE, System.currentTimeMillis());
        cv.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        cv.put(CallLog.Calls.NEW, 0);
        cv.put(CallLog.Calls.DURATION, 0);
        cv.put("account_id", 1);
        // The identity-list entry receives this resolved identity, while the row itself is stored
        // as business.
        int identity = getIdentityListIdentity(userName);
        cv.put("identity", TangoIdentityUtils.BUSINESS_CLASSIFICATION);


        CallerInfo callInfo = getCallerInfo(remoteContact);
        if (callInfo != null) {
            cv.put(CallLog.Calls.CACHED_NAME, callInfo.name);
            cv.put(CallLog.Calls.CACHED_NUMBER_LABEL, callInfo.numberLabel);
            cv.put(CallLog.Calls.CACHED_NUMBER_TYPE, callInfo.numberType);
        }

        updateIdentityForNumber(userName, identity, false);
        updateNameForNumber(userName, cv.getAsString(CallLog.Calls.CACHED_NAME));
        mContext.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
    }

    /**
     * Shows a long Snackbar on SipHome's coordinator layout, but only while SipHome is active. Any
     * failure is logged rather than thrown.
     */
    public void showToast(String toastMsg) {
        try {
            if (SipHome.isActive()) {
                Snackbar snackbar = Snackbar
                        .make(SipHome.coordinatorLayout, toastMsg, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(mContext.getResources().getColor(R.color.tango_primary_dark));
                snackbar.show();
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "Failed to show identity switch " + e);
        }
    }

    /**
     * Builds a full SIP contact string for a bare number. The scheme is "sip" and the domain comes
     * from preferences. The name is cachedName when it is non-empty; otherwise it comes from
     * getLastNameForNumber.
     */
    public String buildSipUri(String remoteContact, String cachedName) {
        PreferencesWrapper prefsWrapper = new PreferencesWrapper(mContext);
        String dispName;

        SipUri.ParsedSipContactInfos parsedContactInfo = new SipUri.ParsedSipContactInfos();
        if (TextUtils.isEmpty(cachedName)) {
            dispName = getLastNameForNumber(remoteContact);
        } else {
            dispName = cachedName;
        }
        parsedContactInfo.displayName = dispName;
        parsedContactInfo.domain = prefsWrapper.getPreferenceStringValue(
                "pref_tango_domain_key");
        parsedContactInfo.scheme = "sip";
        parsedContactInfo.userName = remoteContact;
        remoteContact = parsedContactInfo.toString(true);
        return remoteContact;
    }

    /**
     * Writes the name into CACHED_NAME of every call-log row whose stored contact contains
     * "<sip:number@". It matches both the raw number and its normalized form.
     */
    public void updateNameForNumber(String number, String name) {
        if (debug) {
            Log.e(THIS_FILE, "update number " + number + " , name " + name);
        }
        if (name == null) {
            // no name known: the names earlier rows carry stay
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(CallLog.Calls.CACHED_NAME, name);
        String querySip = "%<sip:" + number + "@%";

        // First pass matches rows stored under the raw number. Only this pass's count is logged.
        int updated0 = mContext.getContentResolver().update(SipManager.CALLLOG_URI, cv,
                CallLog.Calls.NUMBER + " LIKE ?", new String[]{querySip});

        // Second pass catches rows stored under the normalized form. A row matching both passes
        // just gets the same name twice.
        String normalizedQuerySip = "%<sip:" + TangoPhoneNumberUtils.getInstance().tangoNormalizeNumber(number, true, false) + "@%";
        mContext.getContentResolver().update(SipManager.CALLLOG_URI, cv, CallLog.Calls.NUMBER + " LIKE ?", new String[]{normalizedQuerySip});
        if (debug) {
            Log.d(THIS_FILE, "updateNameForNumber Updated records " + updated0);
        }
    }

    /**
     * Update-or-insert on the identity list. It tries the E.164 key first, then the raw number,
     * and inserts under the E.164 key only when neither updated any row. A row stored under a raw
     * key therefore stays raw, and new rows are always E.164.
     */
    public void updateIdentityForNumber(String number, int identity, boolean doBroadcast) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("identity", identity);
        // Get normalized E164 number
        String normalizedNumber = TangoPhoneNumberUtils.getInstance().tangoE164(TangoPhoneNumberUtils.getInstance().parseFirstStage(number));

        if (debug) {
            Log.d(THIS_FILE, "updateIdentityForNumber number " + number + ", identity= " + identity + ", query= " + normalizedNumber);
        }

        int updated = mContext.getContentResolver().update(
                SipManager.IDENTITYLIST_URI, updateValues,
                "number =?",
                new String[]{normalizedNumber}
        );
        if (debug) {
            Log.d(THIS_FILE, "add updateIdentityForNumber number , updated " + number + " , " + updated);
        }
        if (updated == 0) {
            updated = mContext.getContentResolver().update(
                    SipManager.IDENTITYLIST_URI,
                    updateValues,
                    "number =?",
                    new String[]{number}
            );
        }
        if (updated == 0) {
            if (debug) {
                Log.d(THIS_FILE, "add updateIdentityForNumber number " + normalizedNumber);
            }
            updateValues.put("number", normalizedNumber);
            mContext.getContentResolver().insert(SipManager.IDENTITYLIST_URI, updateValues);
        }
        // The local broadcast reaches only receivers registered in this process.
        if (doBroadcast) {
            Intent i = new Intent("com.cydefen.service.IDENTITY_CHANGED");
            final LocalBroadcastManager localBroadCastManager = LocalBroadcastManager.getInstance(mContext);
            localBroadCastManager.sendBroadcast(i);
        }
    }

    /**
     * @param remoteUri
     * @return PERSONAL or BUSINESS identity classification from user, or -1 if the number is not classified
     */
    public int isNumberClassified(String remoteUri) {
        if (TextUtils.isEmpty(remoteUri)) {
            return -1;
        }
        remoteUri = TangoPhoneNumberUtils.getInstance().tangoE164(TangoPhoneNumberUtils.getInstance().parseFirstStage(remoteUri));
        Cursor cursor = mContext.getContentResolver().query(SipManager.IDENTITYLIST_URI,
                new String[]{"identity"},
                "number =?",
                new String[]{
                        remoteUri
                },
                null);

        // If several rows match, the first one returned decides.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int classification = cursor.getInt(0);
            cursor.close();
            return classification;
        }
        if (cursor != null) {
            cursor.close();
        }
        return -1;
    }

    /**
     * @param remoteUri
     * @return PERSONAL or BUSINESS identity classification from user
     */
    public int getIdentityListIdentity(String remoteUri) {
        remoteUri = TangoPhoneNumberUtils.getInstance().parseFirstStage(remoteUri);
        PreferencesProviderWrapper prefsProviderWrapper = new PreferencesProviderWrapper(mContext);
        
        // Always set all voicemail numbers to business
        final String vmn = prefsProviderWrapper.getPreferenceStringValue("pref_enterpriseVoicemailNumber_key");
        // Tests whether the voicemail preference contains the number. For example, a voicemail
        // number "15000" makes "500" business. An empty number is contained in any non-empty
        // voicemail value, so it also resolves to business.
        if(!TextUtils.isEmpty(vmn) && vmn.contains(remoteUri)){
            return TangoIdentityUtils.BUSINESS_CLASSIFICATION;
        }

        if (TangoConfigManager.isAccountCorpOnly()) {
            return TangoIdentityUtils.BUSINESS_CLASSIFICATION;
        }

        //default identity
        int defaultIdentity = TangoIdentityUtils.PERSONAL_CLASSIFICATION;
        // The setting defaults to the business value. "2" defers to the account type: "1" or
        // "PERSONAL" gives personal, anything else business. The setting "1" or "PERSONAL" gives
        // personal, and any other value gives business. For example, "2" with an empty account
        // type gives business.
        String cachedIdentity = prefsProviderWrapper.getPreferenceStringValue("tango_identity_setting",
                String.valueOf(TangoIdentityUtils.BUSINESS_CLASSIFICATION));
        if (cachedIdentity.equals("2")) {
            String accountType = prefsProviderWrapper.getPreferenceStringValue("pref_tango_account_type_key", "");
            if (accountType.equals("1") || accountType.equals("PERSONAL")) {
                defaultIdentity = TangoIdentityUtils.PERSONAL_CLASSIFICATION;
            } else {
                defaultIdentity = TangoIdentityUtils.BUSINESS_CLASSIFICATION;
            }
        } else if (cachedIdentity.equals(String.valueOf(TangoIdentityUtils.PERSONAL_CLASSIFICATION))
                || cachedIdentity.equals("PERSONAL")) {
            defaultIdentity = TangoIdentityUtils.PERSONAL_CLASSIFICATION;
        } else {
            defaultIdentity = TangoIdentityUtils.BUSINESS_CLASSIFICATION;
        }
        // When the E.164 form is empty, the list is skipped and the default is returned.
        remoteUri = TangoPhoneNumberUtils.getInstance().tangoE164(remoteUri);
        if (!TextUtils.isEmpty(remoteUri)) {
            Cursor cursor = mContext.getContentResolver().query(SipManager.IDENTITYLIST_URI,
                    new String[]{"identity"},
                    "number =?",
                    new String[]{remoteUri},
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int classification = cursor.getInt(0);
                cursor.close();
                return classification;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultIdentity;
    }

    /**
     * Adds an incoming call log entry for every number in the IdentityList table
     */
    public void addCallLogsFromIdentityList() {
        Cursor cursor = mContext.getContentResolver().query(
                SipManager.IDENTITYLIST_URI,
                new String[]{"number", "identity"},
                null,
                null,
                null
        );

        if (cursor == null) {
            return;
        }

        if (cursor.getCount() > 0) {
            boolean haveMore = true;
            cursor.moveToLast();
            while (haveMore) {
                if (debug) {
                    Log.d(THIS_FILE, "IdentityList number: " + cursor.getString(0) + " , identity: " + cursor.getInt(1));
                }
                tangoLogIncomingCall(cursor.getString(0), cursor.getInt(1));
                haveMore = cursor.moveToPrevious();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Adds numbers associated with MultiLineData object into Identity table for user classification
     *
     * @param data
     */
    public void updateIdentityForDigitData(MultiLineData data, boolean doBroadcast) {
        if (debug) {
            Log.d(THIS_FILE, "updateIdentityForDigitData " + data);
        }
        if (data != null) {
            int identity = data.getIdentity();

            List<String> digitsList = data.getKnownDigits();
            if (debug) {
                Log.d(THIS_FILE, "updateIdentityForDigitData " + digitsList);
            }
            if (digitsList != null) {
                for (int i = 0; i < digitsList.size(); i++) {

                    int callCategory = isNumberClassified(digitsList.get(i));
                    // getIdentityListIdentity may report business for voicemail numbers or
                    // corporate-only accounts. A stored value can then be rewritten even when it
                    // equals the line's identity.
                    if (callCategory == -1 ||
                            getIdentityListIdentity(digitsList.get(i)) != identity) {
                        updateIdentityForNumber(digitsList.get(i), identity, doBroadcast);
                    }
                }
            }
        }
    }

    /**
     * Logs every identity-list row, last to first, regardless of the debug flag. Identity "1"
     * prints as Personal and any other value as Business.
     */
    public void dumpIdentityList() {
        Cursor cursor = mContext.getContentResolver().query(
                SipManager.IDENTITYLIST_URI,
                new String[]{"number", "identity"},
                null,
                null,
                null
        );

        if (cursor == null) {
            return;
        }

        if (cursor.getCount() > 0) {
            boolean haveMore = true;
            cursor.moveToLast();
            while (haveMore) {
                Log.d(THIS_FILE, "IdentityList number: " + cursor.getString(0)
                        + " , identity: " + (cursor.getString(1).equals("1") ? "Personal"
                        : "Business"));
                haveMore = cursor.moveToPrevious();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Delegates to the shared CallerInfo. A null result means no caller info, and callers check
     * for it.
     */
    public CallerInfo getCallerInfo(String remoteUri) {
        return callInfo.getCallerInfoFromSipUri(mContext, remoteUri);
    }

    /**
     * Clears the same cache that getCallerInfo reads from.
     */
    public void clearCache() {
        callInfo.clearCallerInfoCache(mContext);
    }

}
