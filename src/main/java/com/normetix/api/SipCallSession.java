/*
 * Tracks one SIP call's state for SipService. setCallState drives the timeline: the first
 * CONFIRMED stamps connectStart and marks the media active, DISCONNECTED clears the media, and the
 * is... queries read the resulting callState. The hold setters also write mediaStatus, so
 * mediaStatus reflects whichever of setCallState, setLocalHeld and setRemoteHeld ran last. The
 * status fields keep only the last values given to setLastStatus.
 */
package com.normetix.api;

import android.os.SystemClock;

/**
 * One SIP call as SipService keeps it: its state, media, remote party and the last SIP status.
 */
public class SipCallSession {

    /**
     * Invite states in call order: CALLING or INCOMING, then EARLY and CONNECTING, then CONFIRMED
     * and DISCONNECTED; NULL is a session not yet started.
     */
    public static final class InvState {
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;
    }

    /**
     * Media states of a call; inside this file this nested class shadows the package's top-level
     * MediaState class of audio routes.
     */
    public static final class MediaState {
        public static final int NONE = 0;
        public static final int ACTIVE = 1;
        public static final int LOCAL_HOLD = 2;
        public static final int REMOTE_HOLD = 3;
        public static final int ERROR = 4;
    }

    private int callId;
    private int callState = InvState.NULL;
    private int mediaStatus = MediaState.NONE;
    private String remoteContact;
    private boolean incoming;
    private long accId = -1;
    private long connectStart = 0;
    private long callStart = 0;
    private int lastStatusCode = 0;
    private int lastReasonCode = 0;
    private String lastStatusComment = "";
    private boolean localHeld;
    private boolean remoteHeld;
    private boolean recording;
    private boolean mediaHasVideo;
    private boolean hasZrtp;
    private boolean zrtpSASVerified;

    public SipCallSession(int callId, long accId, String remoteContact, boolean incoming) {
        this.callId = callId;
        this.accId = accId;
        this.remoteContact = remoteContact;
        this.incoming = incoming;
        // Time of creating the session, not of answering. callStart and connectStart are on
        // different clocks, so time since answer is SystemClock.elapsedRealtime() minus
        // connectStart.
        this.callStart = System.currentTimeMillis();
    }

    public int getCallId() { return callId; }
    public int getCallState() { return callState; }
    public int getMediaStatus() { return mediaStatus; }
    public String getRemoteContact() { return remoteContact; }
    public long getAccId() { return accId; }
    /** When the call was answered, on the SystemClock.elapsedRealtime() clock; 0 before. */
    public long getConnectStart() { return connectStart; }
    /** When the call began, in wall-clock milliseconds. */
    public long getCallStart() { return callStart; }
    public int getLastStatusCode() { return lastStatusCode; }
    public int getLastReasonCode() { return lastReasonCode; }
    public String getLastStatusComment() { return lastStatusComment; }

    public boolean isIncoming() { return incoming; }
    public boolean isLocalHeld() { return localHeld; }
    public boolean isRemoteHeld() { return remoteHeld; }
    public boolean isRecording() { return recording; }
    public boolean canRecord() { return callState == InvState.CONFIRMED; }
    public boolean mediaHasVideo() { return mediaHasVideo; }
    public boolean getHasZrtp() { return hasZrtp; }
    public boolean isZrtpSASVerified() { return zrtpSASVerified; }

    /**
     * True for states 1 to 4: the call is being set up but not yet answered.
     */
    public boolean isBeforeConfirmed() {
        return callState == InvState.CALLING || callState == InvState.INCOMING
                || callState == InvState.EARLY || callState == InvState.CONNECTING;
    }

    public boolean isAfterEnded() {
        return callState == InvState.DISCONNECTED;
    }

    /** Answered and not ended. */
    public boolean isOngoing() {
        return callState == InvState.CONFIRMED;
    }

    /**
     * True for states 1 to 5; NULL and DISCONNECTED are the inactive ones.
     */
    public boolean isActive() {
        return !isAfterEnded() && callState != InvState.NULL;
    }

    public void setCallState(int callState) {
        this.callState = callState;
        // The connectStart check keeps the first answer time when CONFIRMED is set again.
        if (callState == InvState.CONFIRMED && connectStart == 0) {
            connectStart = SystemClock.elapsedRealtime();
            mediaStatus = MediaState.ACTIVE;
        } else if (callState == InvState.DISCONNECTED) {
            // Other states leave mediaStatus as it was.
            mediaStatus = MediaState.NONE;
        }
    }

    public void setLastStatus(int statusCode, String comment, int reasonCode) {
        this.lastStatusCode = statusCode;
        this.lastStatusComment = comment;
        this.lastReasonCode = reasonCode;
    }

    public void setLocalHeld(boolean localHeld) {
        this.localHeld = localHeld;
        // Setting false writes ACTIVE without looking at remoteHeld.
        this.mediaStatus = localHeld ? MediaState.LOCAL_HOLD : MediaState.ACTIVE;
    }

    public void setRemoteHeld(boolean remoteHeld) {
        this.remoteHeld = remoteHeld;
        // Setting false writes ACTIVE without looking at localHeld.
        this.mediaStatus = remoteHeld ? MediaState.REMOTE_HOLD : MediaState.ACTIVE;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }
}
