/*
 * Runs the SIP side as an Android service that SipNetwork calls back through its Listener methods.
 * onStartCommand turns the extras of incoming intents into registration, calls, hang-ups, mid-call
 * requests and cache updates, while onRegistrationState, onIncomingCall and onCallState bring
 * results back. Live calls sit in the calls map keyed by call id, and every change to a call
 * passes through callChanged, which refreshes the notification and sends a local
 * ACTION_CALL_CHANGED broadcast with the call id. A call leaves the map when it reaches
 * DISCONNECTED and is written to the call log then. network and notifications exist only once
 * onCreate has run, which Android does before any onStartCommand or onBind.
 */
package com.normetix.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.RequestParams;
import com.cydefen.ui.midcall.MidCallFeatures;
import com.cydefen.ui.midcall.MidCallObject;
import com.cydefen.utils.ActiveCallsUtils;
import com.cydefen.utils.NotifyParser;
import com.cydefen.utils.PilotDnResponseHandler;
import com.cydefen.utils.TangoCallLogUtils;
import com.cydefen.utils.TangoRegistrationUtils;
import com.cydefen.utils.TangoPhoneNumberUtils;
import com.normetix.api.MediaState;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.models.Filter;
import com.normetix.db.DBProvider;
import com.normetix.service.receiver.DynamicReceiver4;
import com.normetix.service.receiver.DynamicReceiver5;
import com.normetix.ui.incall.InCallActivity;
import com.normetix.utils.CallLogHelper;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.sip.SipNetwork;

/**
 * The SIP side of the app: registers account 1 with the SIP network at its proxy, places and
 * receives the calls, keeps them as SipCallSession objects for the in-call screen (local broadcast
 * ACTION_CALL_CHANGED) and logs each ended call. Started with the action
 * com.cydefen.service.SipService and the extras its callers send.
 */
public class SipService extends Service implements SipNetwork.Listener {

    private static final String THIS_FILE = "SipService";
    public static final String ACTION_CALL_CHANGED = "com.cydefen.service.CALL_CHANGED";
    public static final int ACCOUNT_ID = 1;
    private static final int FOREGROUND_NOTIF_ID = 11114;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
     * later instance that already replaced it stays in place.
     */
    private static SipService instance;

    private SipNetwork network;
    private SipNotifications notifications;
    /**
     * Live calls keyed by SIP call id; the LinkedHashMap keeps insertion order, so firstCall and
     * the notification in callChanged pick the oldest call still present.
     */
    private final Map<Integer, SipCallSession> calls = new LinkedHashMap<>();
    /**
     * User name to display name, filled by the "add cache" extra; a repeated user name overwrites
     * the earlier entry, and makeCallWithOptions reads it only when the dialed contact has no
     * display name of its own.
     */
    private final Map<String, String> contactCache = new HashMap<>();
    /**
     * A single object handed out by getMediaState; the media setters change it in place and then
     * broadcast, so holders of the reference see the new values.
     */
    private final MediaState mediaState = new MediaState();
    /**
     * Number to dial after the next successful registration; set from EXTRA_PHONE_NUMBER on a
     * re-register request and cleared by onRegistrationState as soon as it is used.
     */
    private String callWhenRegistered;
    /**
     * Non-empty while an outgoing number is allowed; logBusinessCallOnCellular logs only in that
     * state.
     */
    private String allowDigits;
    /**
     * Receives connectivity changes only between registerReceiver in onCreate and
     * unregisterReceiver in onDestroy.
     */
    private final DynamicReceiver4 networkReceiver = new DynamicReceiver5();

    /**
     * Returned from onBind so bound clients in the same process can call the public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public SipService getService() {
            return SipService.this;
        }
    }

    /** The running service, or null. */
    public static SipService getInstance() {
        return instance;
    }

    /** The in-call screen's video surface; calls here carry no video. */
    public static void setVideoWindow(int callId, SurfaceView window, boolean isLocal) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        notifications = new SipNotifications(this);
        // instance, notifications and network are all set before register() runs, since register
        // and every later onStartCommand or Listener callback use them.
        network = new SipNetwork(this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), RECEIVER_EXPORTED);
        register();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it restarts a sticky service; nothing is done then
        // besides staying sticky.
        if (intent == null) {
            return START_STICKY;
        }
        // Each extra below is checked on its own, so one intent can combine several requests; they
        // run in this order, and stopSIP ends processing early.
        if (intent.getBooleanExtra("startForeground", false)) {
            startForeground(FOREGROUND_NOTIF_ID, notifications.buildServiceNotification());
        }
        // Unregisters only when no call is live; with calls present the request does nothing, yet
        // START_NOT_STICKY is still returned and the intent's later extras are ignored.
        if (intent.getBooleanExtra("stopSIP", false)) {
            if (calls.isEmpty()) {
                network.unregister();
                stopForeground(true);
            }
            return START_NOT_STICKY;
        }
        // The "cacheUser" string is parsed as a SIP contact; its user name becomes the key and its
        // display name the value used on later dials.
        if (intent.getBooleanExtra("add cache", false)) {
            SipUri.ParsedSipContactInfos cached = SipUri.parseSipContact(intent.getStringExtra("cacheUser"));
            contactCache.put(cached.userName, cached.displayName);
        }
        if (intent.getBooleanExtra("updateOutgoing", false)) {
            // allowDigits is set or cleared first, so the logging call right after sees the new
            // value; ignoreNext then becomes the number, or an empty string when it is absent.
            allowDigits = intent.getBooleanExtra("allow", false) ? intent.getStringExtra("number") : null;
            logBusinessCallOnCellular(intent.getStringExtra("origDigits"));
            OutgoingCall.ignoreNext = intent.getStringExtra("number") == null ? "" : intent.getStringExtra("number");
        }
        // offHook true answers the first ringing incoming call, if there is one; offHook false
        // hangs up every live call with code 200. getCalls hands back a new array, so the map may
        // change during the loop without breaking it.
        if (intent.hasExtra("offHook")) {
            SipCallSession ringing = firstCall(true);
            if (intent.getBooleanExtra("offHook", false) && ringing != null) {
                network.answer(ringing.getCallId());
            } else if (!intent.getBooleanExtra("offHook", false)) {
                for (SipCallSession call : getCalls()) {
                    network.hangup(call.getCallId(), 200);
                }
            }
        }
        if (intent.hasExtra("notify_data")) {
            // a NOTIFY push carries no SIP From header
            new NotifyParser().parseNotifyData(intent.getStringExtra("notify_data"));
            // Runs after the NOTIFY data is parsed, so the live SIP calls are matched again
            // against the business call list.
            markVoipBusinessCalls();
        }
        String midCallService = intent.getStringExtra("service");
        String svcCorrId = intent.getStringExtra("svcCorrId");
        // Three exclusive branches: a status report for a mid-call service, a request to start
        // one, or a request just to show the mid-call screen while some call is active.
        if ("service_status".equals(midCallService)) {
            MidCallObject call = ActiveCallsUtils.getInstance().findCallBySvcCorrId(svcCorrId);
            if (call != null && "cancel_rec".equals(intent.getStringExtra("serviceType"))) {
                // String.valueOf turns a missing status into the text "null", which holds no
                // "success", so a missing status counts as a recording that did not stop.
                call.setRecordingStopped(String.valueOf(intent.getStringExtra("status")).contains("success"));
                ActiveCallsUtils.getInstance().updateCall(call);
            }
            // All extras of the incoming intent are forwarded, so listeners get service,
            // svcCorrId, status and the rest unchanged.
            Intent update = new Intent("com.cydefen.ui.action.MIDCALL_UPDATE").putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(update);
        } else if (intent.getBooleanExtra("MidCall", false) && midCallService != null) {
            MidCallFeatures.getInstance().invokeMidCallService(midCallService, svcCorrId, null);
        } else if (intent.getBooleanExtra("MidCall", false) && ActiveCallsUtils.getInstance().haveAnyActiveCall()) {
            MidCallFeatures.getInstance().showUI();
        }
        if (intent.getBooleanExtra("makeCall", false)) {
            // accountId falls back to ACCOUNT_ID when the extra is missing.
            makeCall(intent.getStringExtra("toCall"), intent.getStringExtra("digits"),
                    intent.getIntExtra("accountId", ACCOUNT_ID), intent.getBundleExtra("bundle"));
        }
        // Any of these four triggers re-registration; a non-empty phone number is kept to be
        // dialed once registration succeeds, while an empty one leaves an earlier pending number
        // in place.
        if (intent.getBooleanExtra("send_reregister", false) || intent.getBooleanExtra("restart", false)
                || intent.getBooleanExtra("Network", false) || intent.hasExtra("sipAddress")) {
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if (!TextUtils.isEmpty(number)) {
                callWhenRegistered = number;
            }
            register();
        }
        return START_STICKY;
    }

    /** Registers account 1 at its proxy (following the configured SIP address); the result lands in the account's status row. */
    private void register() {
        new TangoRegistrationUtils(this).checkNeedToUpdateProxyAddress();
        SipProfile account = SipProfile.getProfileFromDbId(this, ACCOUNT_ID, DBProvider.ACCOUNT_FULL_PROJECTION);
        // Without an account or a proxy address the status row is written inactive with code 0 and
        // nothing is registered.
        if (account == null || TextUtils.isEmpty(account.getProxyAddress())) {
            writeStatus(false, 0, "No account", 0);
            return;
        }
        SipUri.ParsedSipUriInfos proxy = SipUri.parseSipUri(account.getProxyAddress());
        // Only the proxy's domain and port reach the network, joined with a colon: a proxy parsed
        // to domain h and port 5060 is passed as h:5060.
        network.register(proxy.domain + ":" + proxy.port, account.username, account.data, account.reg_timeout);
    }

    /**
     * Writes one status row for ACCOUNT_ID through the content resolver; active flag, code, text
     * and expiry are all written on each call.
     */
    private void writeStatus(boolean active, int code, String text, int expires) {
        ContentValues status = new ContentValues();
        status.put("active", active);
        status.put("status_code", code);
        status.put("status_text", text);
        status.put("expires", expires);
        getContentResolver().insert(Uri.withAppendedPath(SipProfile.ACCOUNT_STATUS_ID_URI_BASE,
                String.valueOf(ACCOUNT_ID)), status);
    }

    @Override
    public void onRegistrationState(int statusCode, String reason, int expires) {
        Log.d(THIS_FILE, "Registration " + statusCode + " " + reason);
        writeStatus(true, statusCode, reason, expires);
        // the main screen's warning follows the registration
        Intent warn = new Intent("com.cydefen.ui.action.WARN").setPackage(getPackageName());
        if (statusCode == 200) {
            warn.putExtra("Clear", reason);
        } else {
            warn.putExtra("Warning", "SIP registration failed: " + statusCode + " " + reason);
        }
        startService(warn);
        // A pending number is dialed only on a 200 with a positive expiry, so a 200 with expiry 0
        // does not dial; the field is cleared before the broadcast so a second 200 cannot dial the
        // same number again.
        if (statusCode == 200 && expires > 0 && callWhenRegistered != null) {
            String number = callWhenRegistered;
            callWhenRegistered = null;
            Intent call = new Intent("com.cydefen.phone.action.CALL");
            call.setPackage(getPackageName());
            call.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
            sendBroadcast(call);
        }
    }

    /**
     * Data-dial bundles skip SIP and only request a pilot number for digits; otherwise toCall is
     * dialed over SIP, and a failure to place it is logged, not rethrown.
     */
    private void makeCall(String toCall, String digits, int accountId, Bundle options) {
        if (options != null && options.getBoolean("TangoDataDial")) {
            requestPilotNumber(digits);
            return;
        }
        try {
            makeCallWithOptions(toCall, accountId, options);
        } catch (RemoteException e) {
            Log.e(THIS_FILE, "Call failed", e);
        }
    }

    /** A data-dial call: the server gives the pilot number that PilotDnResponseHandler dials. */
    private void requestPilotNumber(String digits) {
        RequestParams params = AsyncClient.getCallpDefaultParams();
        params.put("number", TangoPhoneNumberUtils.getInstance().tangoE164noPlus(
                TangoPhoneNumberUtils.getInstance().parseFirstStage(digits)));
        AsyncClient.getInstance().postCallpService("/client/dataDial", params, new PilotDnResponseHandler(params, digits));
    }

    public void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException {
        // The parsed contact is dialed as toString(false) and stored in the session as
        // toString(true); a display name from contactCache is filled in only when the contact
        // carries none.
        SipUri.ParsedSipContactInfos parsed = SipUri.parseSipContact(callee);
        if (TextUtils.isEmpty(parsed.displayName) && contactCache.containsKey(parsed.userName)) {
            parsed.displayName = contactCache.get(parsed.userName);
        }
        int callId = network.makeCall(parsed.toString(false));
        // A negative id is reported as not registered; the exception is thrown before the session
        // is stored, so the calls map and the screen stay unchanged.
        if (callId < 0) {
            throw new RemoteException("Account " + accountId + " is not registered");
        }
        SipCallSession call = new SipCallSession(callId, accountId, parsed.toString(true), false);
        call.setCallState(SipCallSession.InvState.CALLING);
        calls.put(callId, call);
        // Runs after the put so the notification and the listeners already see the new call.
        callChanged(call);
        showInCall();
    }

    @Override
    public void onIncomingCall(int callId, String remoteContact) {
        SipCallSession call = new SipCallSession(callId, ACCOUNT_ID, remoteContact, true);
        call.setCallState(SipCallSession.InvState.INCOMING);
        calls.put(callId, call);
        callChanged(call);
        // a call filter's auto-answer rule: 200 answers, another code refuses with it
        int autoAnswer = Filter.isAutoAnswerNumber(this, ACCOUNT_ID, SipUri.parseSipContact(remoteContact).userName, null);
        // With 200 the call is answered and the in-call screen still opens; with any other
        // positive code it is hung up with that code and no screen opens; 0 or less leaves it
        // ringing.
        if (autoAnswer == 200) {
            network.answer(callId);
        } else if (autoAnswer > 0) {
            network.hangup(callId, autoAnswer);
            return;
        }
        showInCall();
    }

    @Override
    public void onCallState(int callId, int state, int statusCode, String reason) {
        SipCallSession call = calls.get(callId);
        // States for call ids not in the map are dropped.
        if (call == null) {
            return;
        }
        if (statusCode > 0) {
            // The third argument is 200 only for a 200 that arrives together with DISCONNECTED,
            // and 0 otherwise; a status code of 0 or less records nothing.
            call.setLastStatus(statusCode, reason, statusCode == 200 && state == SipCallSession.InvState.DISCONNECTED ? 200 : 0);
        }
        call.setCallState(state);
        if (state == SipCallSession.InvState.DISCONNECTED) {
            // The session is removed before logging and before callChanged, so the notification
            // then shows the next remaining call, or none.
            calls.remove(callId);
            logCall(call);
        }
        callChanged(call);
    }

    /** Writes the ended call to the call log; a missed call gets its notification. */
    private void logCall(SipCallSession call) {
        // connectStart is on the elapsedRealtime clock; taking the time since it from the current
        // wall time converts it. With wall time 1,000,000 ms, elapsedRealtime 50,000 and
        // connectStart 20,000, the result is 970,000. A call that never connected gives 0.
        long connectedAt = call.getConnectStart() > 0
                ? System.currentTimeMillis() - (SystemClock.elapsedRealtime() - call.getConnectStart()) : 0;
        ContentValues cv = CallLogHelper.logValuesForCall(this, call, connectedAt);
        // A null from logValuesForCall means nothing is logged and no missed-call notification is
        // shown.
        if (cv == null) {
            return;
        }
        CallLogHelper.addCallLog(this, cv, null);
        // 3 matches CallLog.Calls.MISSED_TYPE in the Android call log.
        if (cv.getAsInteger("type") == 3) {
            notifications.showNotificationForMissedCall(cv);
        }
    }

    /** The business calls the server reports for numbers that calls here carry are VoIP calls. */
    private void markVoipBusinessCalls() {
        // Each live call's remote user name is looked up as a phone number; only entries not yet
        // marked VoIP are updated, so a repeated run writes nothing new.
        for (SipCallSession call : calls.values()) {
            MidCallObject business = ActiveCallsUtils.getInstance().findCallByPhoneNumber(
                    SipUri.parseSipContact(call.getRemoteContact()).userName);
            if (business != null && !business.isVoip()) {
                business.setVoip(true);
                ActiveCallsUtils.getInstance().updateCall(business);
            }
        }
    }

    /**
     * Runs for every call change: re-marks business calls, hands the notification the oldest
     * remaining call or null when none is left, then tells local listeners which call id changed.
     */
    private void callChanged(SipCallSession call) {
        markVoipBusinessCalls();
        notifications.showNotificationForCall(calls.isEmpty() ? null : calls.values().iterator().next());
        Intent changed = new Intent(ACTION_CALL_CHANGED);
        changed.putExtra("callId", call.getCallId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(changed);
    }

    private void showInCall() {
        Intent inCall = new Intent(this, InCallActivity.class);
        // NEW_TASK is required to start an activity from a service; SINGLE_TOP reuses an in-call
        // screen already on top instead of stacking another.
        inCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(inCall);
    }

    /**
     * With false, returns the oldest live call; with true, the oldest incoming call not yet
     * confirmed; null when nothing matches.
     */
    private SipCallSession firstCall(boolean ringingIncoming) {
        for (SipCallSession call : calls.values()) {
            if (!ringingIncoming || (call.isIncoming() && call.isBeforeConfirmed())) {
                return call;
            }
        }
        return null;
    }

    public SipCallSession[] getCalls() {
        // A new array each time, so callers can iterate while calls are added or removed.
        return calls.values().toArray(new SipCallSession[0]);
    }

    public SipCallSession getCall(int callId) {
        return calls.get(callId);
    }

    public MediaState getMediaState() {
        return mediaState;
    }

    public void answer(int callId) {
        network.answer(callId);
    }

    /** Hangs up, or declines a ringing incoming call (603). */
    public void hangup(int callId, int code) {
        network.hangup(callId, code);
    }

    public void hold(int callId) throws RemoteException {
        setHold(callId, true);
    }

    public void reinvite(int callId) {
        setHold(callId, false);
    }

    /**
     * Shared by hold and reinvite; unknown ids are ignored, and for a known call the network
     * request goes out before the local held flag changes and listeners are told.
     */
    private void setHold(int callId, boolean hold) {
        SipCallSession call = calls.get(callId);
        if (call != null) {
            network.hold(callId, hold);
            call.setLocalHeld(hold);
            callChanged(call);
        }
    }

    public void sendDtmf(int callId, String digits) {
        network.sendDtmf(callId, digits);
    }

    public void setMicrophoneMute(boolean mute) {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(mute);
        // The device microphone is muted through AudioManager first, then the value is mirrored in
        // mediaState for the in-call screen.
        mediaState.isMicrophoneMute = mute;
        mediaChanged();
    }

    public void setSpeakerphoneOn(boolean on) {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
        mediaState.isSpeakerphoneOn = on;
        mediaChanged();
    }

    public void setBluetoothOn(boolean on) {
        // SCO counts as on only when mediaState already reports it as available; only the stored
        // flag changes here.
        mediaState.isBluetoothScoOn = on && mediaState.canBluetoothSco;
        mediaChanged();
    }

    private void mediaChanged() {
        // Media changes use the call-changed action without a callId extra, which sets them apart
        // from call changes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CALL_CHANGED));
    }

    /** The next native-dialer call to this number goes out on the cellular network as dialed. */
    public void ignoreNextOutgoingCallFor(String number) throws RemoteException {
        // A null number becomes an empty string, the same rule the updateOutgoing extra follows.
        OutgoingCall.ignoreNext = number == null ? "" : number;
    }

    public void setAllowDigits(String digits) throws RemoteException {
        allowDigits = digits;
    }

    public void setOrigOutgoingDigits(String digits) throws RemoteException {
        logBusinessCallOnCellular(digits);
    }

    /** An allowed business call that leaves on the cellular network is logged under the number dialed. */
    private void logBusinessCallOnCellular(String digits) {
        // Logging needs both an allowed number and the original digits; with either one null or
        // empty nothing is logged.
        if (!TextUtils.isEmpty(allowDigits) && !TextUtils.isEmpty(digits)) {
            TangoCallLogUtils.getInstance().tangoLogOutgoingCall(digits);
        }
    }
}
