/*
 * Turns the JSON body of a SIP NOTIFY into call state and side effects. parseNotifyData reads the
 * same payload three times with one lenient ObjectMapper: into digit data, notification header
 * values and correlation-id values. It then picks a branch by call type, falling back to call
 * status, for handoff, disconnect, term, orig or any other value. The branches share the instance
 * fields: the tag-stripped From header, the parsed values, the built MultiLineData, the chosen
 * type and the route classification. setActiveCall, createCallLog and setRouteClassification read
 * these fields, so they only run after parseNotifyData has set notifHdrValues. The notification
 * getters return null or false until a parse has produced notification header values.
 */
package com.cydefen.utils;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.api.SipUri;
import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.cydefen.ui.midcall.MidCallObject;

/**
 * Class is used to parse the NOTIFY requests from the SIP server and processes various scenarios.
 *
 */

public class NotifyParser {

    private static final String THIS_FILE = "NotifyParser";
    /**
     * Gates the verbose logging of parsed values; with the value set here, those logs never print.
     */
    private boolean debug = false;
    /**
     * Digit data from the last parse; it feeds MultiLineData and may be null when the payload was
     * empty or failed to parse.
     */
    private MultiLineDigits digits = null;
    private NotificationHeaderValues notifHdrValues = null;
    private CorrIdHeaderValues corrIdHdrValues = null;
    /**
     * From header with any tag parameters cut off; the orig branch clears it so that setActiveCall
     * takes the number from the digit data instead.
     */
    private String fromHdr;
    /**
     * Rebuilt on each parse from the notification identity and the digits; read by setActiveCall,
     * createCallLog and the call-log identity updates.
     */
    private MultiLineData data = null;
    /**
     * Call type from the notification, or call status when the type is empty; stored on each
     * active call record.
     */
    private String notifyType = "";
    private String screenType = "";
    /**
     * Set to 0, 1 or 3 by setRouteClassification and passed to the call preview notification in
     * the term branch.
     */
    private int routeClassification = 0;

    /**
     * Goes through setFromHdr so the tag is stripped here as well.
     */
    public NotifyParser(String fromHdr) {

        this.setFromHdr(fromHdr);
    }

    public NotifyParser() {
    }

    public String getScreenType() {
        if (notifHdrValues != null) {
            return notifHdrValues.getScreenType();
        }
        return null;
    }

    public boolean isRestricted() {
        if (notifHdrValues != null) {
            return notifHdrValues.getBoolRestrict();
        }
        return false;
    }

    /**
     * Returns the user part of the parsed From header, the raw header when parsing gives null, and
     * null when no header is set.
     */
    public String getNextCall() {
        if (fromHdr != null) {
            SipUri.ParsedSipContactInfos parsedUrl = SipUri.parseSipContact(fromHdr);
            if (parsedUrl != null) {
                return parsedUrl.userName;
            }
        }
        return fromHdr;
    }

    public String getRestriction() {
        if (notifHdrValues != null) {
            return notifHdrValues.getRestrict();
        }
        return null;
    }

    public String getCallType() {
        if (notifHdrValues != null) {
            return notifHdrValues.getCallType();
        }
        return null;
    }

    public void setFromHdr(String fromHdr) {
        // Keeps only the text before the first ">;" and restores the closing bracket, e.g.
        // "<sip:100@host>;tag=x1" becomes "<sip:100@host>"; null, empty and untagged values are
        // stored unchanged.
        if (!TextUtils.isEmpty(fromHdr) && fromHdr.contains(">;")) {
            // remove tag
            String[] toksFrom = fromHdr.split(">;");
            fromHdr = toksFrom[0] + ">";
        }

        this.fromHdr = fromHdr;
    }

    public void parseNotifyData(String notifyData) {

        ObjectMapper mapper = new ObjectMapper();
        // A single JSON value may fill an array field, and unknown properties are ignored; the
        // latter lets each of the three target classes take its own fields out of the same
        // payload.
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // All three reads share one try, so an exception in an earlier read skips the later ones
        // and those fields keep their prior values, which are null on a new parser.
        try {
            //x-TN-Digits
            if (!TextUtils.isEmpty(notifyData)) {
                digits = mapper.readValue(notifyData, MultiLineDigits.class);
            } else {
                Log.d(THIS_FILE, "Processing NOTIFY...x-TN-Digits not available");
            }

            //X-TN-Notification
            if (!TextUtils.isEmpty(notifyData)) {
                notifHdrValues = mapper.readValue(notifyData, NotificationHeaderValues.class);
                if (debug) {
                    Log.d(THIS_FILE, "Processing NOTIFY...X-TN-Notification " + notifHdrValues);
                }
            } else {
                Log.d(THIS_FILE, "Processing NOTIFY...x-TN-Notification not available");
            }

            //X-TN-Response: CorrIdHeaderValues
            if (!TextUtils.isEmpty(notifyData)) {
                corrIdHdrValues = mapper.readValue(notifyData, CorrIdHeaderValues.class);
                if (debug) {
                    Log.d(THIS_FILE, "Processing NOTIFY...CorrIdHeaderValues " + corrIdHdrValues);
                }
            } else {
                Log.d(THIS_FILE, "Processing NOTIFY...CorrIdHeaderValues not available");
            }

        } catch (Exception e) {
            Log.e(THIS_FILE, "Failed setParamValues", e);
        }

        if (notifHdrValues != null) {
            if (debug) {
                Log.d(THIS_FILE, "Processing NOTIFY...notifHdrValues available " + notifHdrValues.toString());
            }

            // With no restriction value in the payload, the boolean restriction falls back to the
            // business-only setting.
            if (notifHdrValues.getRestrict() == null) {
                notifHdrValues.setBoolRestrict(TangoConfigManager.isBusinessOnly(App.context));
            }

            if (notifHdrValues != null) {
                // Built before the switch because the term and orig branches and setActiveCall
                // read it; the digits may be null here.
                setMultiLineData(notifHdrValues.getIdentity(), digits);
            }

            notifyType = notifHdrValues.getCallType();
            if (TextUtils.isEmpty(notifyType)) {
                notifyType = notifHdrValues.getCallStatus();
            }
            Log.d(THIS_FILE, "Processing NOTIFY...notify Type = " + notifyType);
            TangoRegistrationUtils tangoRegistrationUtils = new TangoRegistrationUtils(App.context);
            if (!TextUtils.isEmpty(notifyType)) {
                switch (notifyType) {
                    case "handoff":
                        // Handoff refreshes the active call record. Then, unless VoIP is set to
                        // disabled, it checks the proxy address and starts SipService with a
                        // re-register flag taken from push support.
                        if (corrIdHdrValues != null) {
                            setActiveCall(corrIdHdrValues);
                        }
                        if (!tangoRegistrationUtils.getVoIPEnabled().equals("disabled")) {
                            tangoRegistrationUtils.checkNeedToUpdateProxyAddress();
                            Intent i = new Intent("com.cydefen.service.SipService");
                            i.setPackage("com.cydefen");
                            boolean supportPush = TangoConfigManager.isVoIPTermPushSupported();
                            i.putExtra("send_reregister", supportPush);
                            App.context.startService(i);
                        }
                        break;
                    case "disconnect":
                        // Disconnect first clears call previews and, when a service correlation id
                        // is present, tells mid-call screens through a local broadcast that the
                        // call ended.
                        new SipNotifications(App.context).cancelPreviewCalls();
                        if (corrIdHdrValues != null && !TextUtils.isEmpty(corrIdHdrValues.getSvcCorrId())) {
                            Intent intent = new Intent("com.cydefen.ui.action.MIDCALL_UPDATE");
                            intent.setPackage("com.cydefen");
                            intent.putExtra("serviceType", "Disconnect");
                            intent.putExtra("status", "disconnect");
                            intent.putExtra("svcCorrId", corrIdHdrValues.getSvcCorrId());
                            intent.putExtra("reasonText", "call ended");
                            LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent);
                        }

                        // With no correlation-id values there is no call to look up or remove.
                        MidCallObject call = corrIdHdrValues == null ? null : ActiveCallsUtils.getInstance().getCall(corrIdHdrValues.getCorrId());
                        // The active call was looked up before it is removed below, since the
                        // missed-call and call-log steps need its digits and type. A noAnswer
                        // completion shows a missed-call notification unless the call was
                        // rejected, and logs term calls as missed; any other completion logs term
                        // calls as incoming through createCallLog.
                        if (!TextUtils.isEmpty(notifHdrValues.getCompletionCode()) && notifHdrValues.getCompletionCode().equals("noAnswer")) {
                            if (call != null) {
                                if (!call.isRejected()) {
                                    SipNotifications sipNotifications = new SipNotifications(App.context);
                                    ContentValues values = new ContentValues();
                                    values.put("number", call.getDigits());
                                    values.put("account_id", 1L);
                                    sipNotifications.showNotificationForMissedCall(values);
                                }
                                if (call.getCallType().equals("term")) {
                                    TangoCallLogUtils.getInstance().tangoLogMissedCall(call.getDigits(), "0");
                                }
                            }
                        } else {
                            if (call != null && call.getCallType() != null && call.getCallType().equals("term")) {
                                createCallLog(call);
                            }
                        }
                        // Removal comes last so the lookup above still finds the call; without
                        // correlation values nothing is removed.
                        if (corrIdHdrValues != null) {
                            ActiveCallsUtils.getInstance().removeCall(corrIdHdrValues.getCorrId());
                        }
                        break;
                    case "term":
                        // Classification runs first so the preview notification below gets the
                        // value for this screen type.
                        setRouteClassification();
                        Bundle event = new Bundle();
                        event.putString("domain", TangoConfigManager.getDomain());
                        FirebaseAnalytics.getInstance(App.context).logEvent("business_term", event);
                        TangoCallLogUtils.getInstance().updateIdentityForDigitData(data, true);
                        // Unless the screen type is dnd, the call is recorded and a preview is
                        // shown only when addCall reports success, with the raw From header as
                        // caller id. For dnd calls, the call log is written from the From header
                        // instead.
                        if(!notifHdrValues.getScreenType().equalsIgnoreCase("dnd")) {
                            if (corrIdHdrValues != null) {
                                if (setActiveCall(corrIdHdrValues)) {
                                    // Screen incoming call
                                    SipNotifications sipNotifications = new SipNotifications(App.context);
                                    String strCallerCallerId = fromHdr;
                                    TangoCallLogUtils.getInstance().getCallerInfo(fromHdr);
                                    Log.d(THIS_FILE, "showNotificationForCallPreview " + strCallerCallerId);
                                    sipNotifications.showNotificationForCallPreview(routeClassification, 1, strCallerCallerId, null, corrIdHdrValues.getSvcCorrId(), corrIdHdrValues.getCorrId());
                                }
                            }
                            if (!tangoRegistrationUtils.getVoIPEnabled().equals("disabled")) {
                                tangoRegistrationUtils.checkNeedToUpdateProxyAddress();
                                Intent i = new Intent("com.cydefen.service.SipService");
                                i.setPackage("com.cydefen");
                                boolean supportPush = TangoConfigManager.isVoIPTermPushSupported();
                                i.putExtra("send_reregister", supportPush);
                                App.context.startService(i);
                            }
                        } else {
                            createCallLog(null);
                        }

                        // Runs whatever the screen type, so with dnd screening and this
                        // configuration createCallLog is reached twice.
                        if (!TangoConfigManager.isPost8dot1AcceleratorVersion()) {
                            createCallLog(null);
                        }
                        // Records the call again at the end, renewing its timestamp and fields;
                        // the result of addCall is not used here.
                        if (corrIdHdrValues != null) {
                            setActiveCall(corrIdHdrValues);
                        }
                        break;
                    case "orig":
                        // Clearing the From header first makes setActiveCall take the number from
                        // the digit data as received and look up the name for that number.
                        fromHdr = null;
                        TangoCallLogUtils.getInstance().updateIdentityForDigitData(data, true);
                        Bundle params = new Bundle();
                        params.putString("domain", TangoConfigManager.getDomain());
                        FirebaseAnalytics.getInstance(App.context).logEvent("business_orig", params);

                        if (corrIdHdrValues != null) {
                            if (setActiveCall(corrIdHdrValues)) {
                                CallHandlingLogic callHandlingLogic = new CallHandlingLogic(App.context);
                                // When the routing type is anything but 1 and a cellular feature
                                // call is active, SipService is started with the MidCall flag; any
                                // exception there is logged and dropped.
                                int callStatusForNetwork = callHandlingLogic.determineCallRoutingType(0, 1);
                                if (callStatusForNetwork != 1) {
                                    try {
                                        if (ActiveCallsUtils.getInstance().hasActiveCellularFeatureCall()) {
                                            // Notify call service that midcall to be enabled
                                            Intent mIntent = new Intent("com.cydefen.service.SipService");
                                            mIntent.setPackage("com.cydefen");
                                            mIntent.putExtra("MidCall", true);
                                            App.context.startService(mIntent);
                                        }
                                    } catch (Exception e) {
                                        Log.e(THIS_FILE, "Failed setParamValues", e);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        // Other types only create or refresh the active call record.
                        if (corrIdHdrValues != null) {
                            setActiveCall(corrIdHdrValues);
                        }
                        break;
                }
            }
        }
    }

    private void setRouteClassification() {
        // Screen type is compared case-insensitively: rve gives 0, dnd gives 0 and returns early,
        // skipping the call-center check, and other values give 1. With call-center support and an
        // alert type containing ACD-internal the value becomes 3 and a CALL_CENTER broadcast with
        // acdcall true is sent, e.g. screen type "none" with that alert goes from 1 to 3.
        if (notifHdrValues.getScreenType().equalsIgnoreCase("rve")) {
            routeClassification = 0;
        } else if (notifHdrValues.getScreenType().equalsIgnoreCase("dnd")) {
            routeClassification = 0;
            return;
        } else {
            routeClassification = 1;
        }
        if (TangoConfigManager.isCallCenterSupported()) {
            if (notifHdrValues.getAvayaCmAlertType() != null && notifHdrValues.getAvayaCmAlertType().contains("ACD-internal")) {
                routeClassification = 3;
                Intent intent = new Intent("com.cydefen.action.CALL_CENTER");
                intent.setPackage("com.cydefen");
                intent.putExtra("acdcall", true);
                App.context.sendBroadcast(intent);
            }
        }
    }

    private void createCallLog(MidCallObject call) {
        // Logs an incoming call only when the routing type is not 1, the identity string is
        // Personal, or the screen type is dnd.
        CallHandlingLogic callHandlingLogic = new CallHandlingLogic(App.context);
        int callStatusForNetwork = callHandlingLogic.determineCallRoutingType(0, 1);
        boolean blnPersonal = false;
        if (data != null && data.getIdentityString().equals("Personal")) {
            blnPersonal = true;
        }
        boolean blnRVE = false;
        if (notifHdrValues.getScreenType() != null && notifHdrValues.getScreenType().equalsIgnoreCase("dnd")) {
            blnRVE = true;
        }
        if (callStatusForNetwork != 1 || blnPersonal || blnRVE) {
            String number;
            // The number comes from the active call when one is given, otherwise from the user
            // part of the From header, and is normalized before logging.
            if (call != null) {
                number = call.getDigits();
            } else {
                SipUri.ParsedSipContactInfos parsedUrl = SipUri.parseSipContact(fromHdr);
                number = parsedUrl.userName;
            }

            number = TangoPhoneNumberUtils.getInstance().tangoNormalizeNumber(number, false, false);
            TangoCallLogUtils.getInstance().tangoLogIncomingCall(number, 0);
        }
    }

    private void setMultiLineData(String identity, MultiLineDigits digits) {
        // Replaces the previous data object on each parse rather than updating it.
        data = new MultiLineData();
        data.setIdentity(identity);
        data.setDigits(digits);
    }

    private boolean setActiveCall(CorrIdHeaderValues corrIdHdrValues) {
        // Reuses the record stored under this correlation id or starts a new one, so repeated
        // NOTIFYs for one call update the same object.
        MidCallObject call = ActiveCallsUtils.getInstance().getCall(corrIdHdrValues.getCorrId());
        if (call == null) {
            call = new MidCallObject();
        }

        if (this.fromHdr != null) {// We are getting fromHdr at first time , then will be null at all times
            // Set number and name
            SipUri.ParsedSipContactInfos parsedUrl = SipUri.parseSipContact(this.fromHdr);
            if (parsedUrl != null) {
                // A name from contacts replaces the SIP display name when one is found.
                String name = TangoCallLogUtils.getInstance().getLastNameForNumber(parsedUrl.userName);
                if (!TextUtils.isEmpty(name))  //Display Name from Contact has more priority
                {

                    parsedUrl.displayName = name;
                }
            }
            call.setDigits(parsedUrl.userName);
            call.setName(parsedUrl.displayName);
        } else {
            // Without a From header the number is the as-received digit string, and the name comes
            // from the contact lookup, which may be empty.
            String name = TangoCallLogUtils.getInstance().getLastNameForNumber(data.getDigits().getAsReceived());
            call.setDigits(data.getDigits().getAsReceived());
            call.setName(name);
        }

        // Timestamp, ids, call type and recording flags are overwritten each time; the boolean
        // from addCall is returned so callers can act only on a successful add.
        call.setTimestamp(System.currentTimeMillis());
        call.setCorrId(corrIdHdrValues.getCorrId());
        call.setSvcCorrId(corrIdHdrValues.getSvcCorrId());
        call.setCallType(notifyType);
        call.setRecording(corrIdHdrValues.isRecording());
        call.setControlRecording(corrIdHdrValues.isControlRecording());
        return ActiveCallsUtils.getInstance().addCall(call);
    }
}
