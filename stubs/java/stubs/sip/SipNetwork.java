/*
 * Stand-in for the native SIP library and the SIP network behind the app's SIP server (the company's
 * phone system), which can't be had here. SipService asks it what it would ask the SIP stack, and it
 * answers from what it is asked: a registration at the network's address succeeds with 200 for a
 * user the network knows (the server stand-in puts its users in), 403 for a wrong password and 408
 * at any other address; an outgoing call rings (180), then the far end answers (200), except that a
 * number ending in 486 is busy; hold, DTMF and hang-up change the call. A run rings the phone with
 * ringPhone, as a caller would. Events reach the listener on the main thread.
 */
package stubs.sip;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SipNetwork {

    public static final int RING_DELAY_MS = 500;
    public static final int ANSWER_DELAY_MS = 2000;

    /** What the network tells the phone. States are SipCallSession's 0-6. */
    public interface Listener {
        void onRegistrationState(int statusCode, String reason, int expires);

        void onCallState(int callId, int state, int statusCode, String reason);

        void onIncomingCall(int callId, String remoteContact);
    }

    private static String address;
    private static final Map<String, String> users = new HashMap<>();
    private static SipNetwork phone;
    private static int lastCallId = 0;

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String registeredUser;
    private final Map<Integer, String> calls = new HashMap<>();
    private final Set<Integer> held = new HashSet<>();
    private final Map<Integer, StringBuilder> dtmf = new HashMap<>();

    /** The network, at "host:port", with the users (login to password) of the company. */
    public static synchronized void start(String hostPort, Map<String, String> knownUsers) {
        address = hostPort;
        users.clear();
        users.putAll(knownUsers);
    }

    public SipNetwork(Listener listener) {
        this.listener = listener;
        synchronized (SipNetwork.class) {
            phone = this;
        }
    }

    public void register(final String proxyHostPort, final String user, final String password, final int expires) {
        final int code;
        final String reason;
        synchronized (SipNetwork.class) {
            if (address == null || !address.equals(proxyHostPort)) {
                code = 408;
                reason = "Request Timeout";
            } else if (password != null && password.equals(users.get(user))) {
                code = 200;
                reason = "OK";
            } else {
                code = 403;
                reason = "Forbidden";
            }
        }
        // Here the registration never lapses after expires seconds, unlike a SIP registrar, which
        // drops it unless it is renewed.
        registeredUser = code == 200 ? user : null;
        handler.post(() -> listener.onRegistrationState(code, reason, code == 200 ? expires : 0));
    }

    public void unregister() {
        registeredUser = null;
        handler.post(() -> listener.onRegistrationState(200, "Unregistered", 0));
    }

    public boolean isRegistered() {
        return registeredUser != null;
    }

    /** Calls the callee (a SIP address or number); -1 when not registered. */
    public int makeCall(final String callee) {
        if (registeredUser == null) {
            return -1;
        }
        final int callId = nextCallId();
        calls.put(callId, callee);
        handler.post(() -> listener.onCallState(callId, 1, 0, "Calling"));
        handler.postDelayed(() -> {
            if (calls.containsKey(callId)) {
                listener.onCallState(callId, 3, 180, "Ringing");
            }
        }, RING_DELAY_MS);
        handler.postDelayed(() -> {
            if (calls.containsKey(callId)) {
                if (userPart(callee).endsWith("486")) {
                    calls.remove(callId);
                    listener.onCallState(callId, 6, 486, "Busy Here");
                } else {
                    listener.onCallState(callId, 5, 200, "OK");
                }
            }
        }, ANSWER_DELAY_MS);
        return callId;
    }

    private static String userPart(String contact) {
        String user = contact.replaceAll(".*<", "").replaceAll(">.*", "").replaceFirst("^[a-z]+:", "");
        return user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
    }

    private static synchronized int nextCallId() {
        return ++lastCallId;
    }

    public void answer(final int callId) {
        if (calls.containsKey(callId)) {
            handler.post(() -> listener.onCallState(callId, 5, 200, "OK"));
        }
    }

    /** Ends the call: a ringing incoming call is declined (603), others end normally. */
    public void hangup(final int callId, final int code) {
        if (calls.remove(callId) != null) {
            held.remove(callId);
            handler.post(() -> listener.onCallState(callId, 6, code, code == 603 ? "Decline" : "Normal call clearing"));
        }
    }

    /**
     * This only records the hold: no event reaches the listener and the far end is not told,
     * unlike a SIP stack, which sends a re-INVITE.
     */
    public void hold(int callId, boolean hold) {
        if (hold) {
            held.add(callId);
        } else {
            held.remove(callId);
        }
    }

    public boolean isHeld(int callId) {
        return held.contains(callId);
    }

    public void sendDtmf(int callId, String digits) {
        if (calls.containsKey(callId)) {
            dtmf.computeIfAbsent(callId, k -> new StringBuilder()).append(digits);
        }
    }

    /** The digits the far end has heard on this call. */
    public String getDtmfReceived(int callId) {
        return dtmf.containsKey(callId) ? dtmf.get(callId).toString() : "";
    }

    /** A caller rings the phone; returns the call id, or -1 when the phone is not registered. */
    public static int ringPhone(String fromNumber, String displayName) {
        final SipNetwork to;
        final String domain;
        synchronized (SipNetwork.class) {
            to = phone;
            domain = address == null ? "" : address.split(":")[0];
        }
        if (to == null || to.registeredUser == null) {
            return -1;
        }
        final int callId = nextCallId();
        final String contact = "\"" + displayName + "\" <sip:" + fromNumber + "@" + domain + ">";
        to.calls.put(callId, contact);
        to.handler.post(() -> to.listener.onIncomingCall(callId, contact));
        return callId;
    }

    /** The far end hangs up. */
    public static void farEndHangup(int callId) {
        SipNetwork to = phone;
        if (to != null && to.calls.remove(callId) != null) {
            to.handler.post(() -> to.listener.onCallState(callId, 6, 487, "Request Terminated"));
        }
    }
}
