/*
 * Action codes an in-call card passes, with its call, to onTrigger; the host decides what each
 * code does.
 */
package com.normetix.ui.incall;

import com.normetix.api.SipCallSession;

/** What the in-call card asks of its screen; the action codes are the constants below. */
public interface IOnCallActionTrigger {
    int TERMINATE_CALL = 1;
    int TAKE_CALL = 2;
    int DONT_TAKE_CALL = 3;
    int REJECT_CALL = 4;
    int MUTE_ON = 5;
    int MUTE_OFF = 6;
    int BLUETOOTH_ON = 7;
    int BLUETOOTH_OFF = 8;
    int SPEAKER_ON = 9;
    int SPEAKER_OFF = 10;
    int TOGGLE_HOLD = 12;
    int ADD_CALL = 14;
    int XFER_CALL = 15;
    int TRANSFER_CALL = 16;
    int START_RECORDING = 17;
    int STOP_RECORDING = 18;
    int DTMF_DISPLAY = 19;
    int START_VIDEO = 20;
    int STOP_VIDEO = 21;
    int ZRTP_TRUST = 22;
    int ZRTP_REVOKE = 23;
    int CALL_MOVE = 24;
    int HANDOFF_WIFI_TO_CELLULAR = 25;

    /**
     * whichAction is one of the constants above; call is the session the action applies to.
     */
    void onTrigger(int whichAction, SipCallSession call);
}
