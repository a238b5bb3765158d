package com.cydefen.messaging;

/** The recipient of a sent message as the server knows it. */
public class RemoteContact {

    /**
     * Filled only from the JSON answer; there are no setters.
     */
    private String phoneNumber;
    private String displayName;

    public String getPhoneNumber() { return phoneNumber; }
    public String getDisplayName() { return displayName; }

    @Override
    public String toString() {
        return "RemoteContact{phoneNumber=" + phoneNumber + ", displayName=" + displayName + "}";
    }
}
