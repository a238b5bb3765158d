package com.normetix.api;

/** What the audio route of a call can do and is doing. */
public class MediaState {

    /**
     * Defaults: nothing is on; mute and speaker can be used, Bluetooth SCO cannot. This is not
     * SipCallSession.MediaState.
     */
    public boolean isMicrophoneMute = false;
    public boolean isSpeakerphoneOn = false;
    public boolean isBluetoothScoOn = false;
    public boolean canMicrophoneMute = true;
    public boolean canSpeakerphoneOn = true;
    public boolean canBluetoothSco = false;

    @Override
    public String toString() {
        return "Mic mute " + isMicrophoneMute + ", speaker " + isSpeakerphoneOn + ", bluetooth " + isBluetoothScoOn;
    }
}
