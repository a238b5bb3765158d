/*
 * An immutable holder of what one call-log row shows, built per row and read by the helpers that
 * fill the row's views.
 */
package com.normetix.ui.calllog;

import android.net.Uri;

/** What a call-log row shows: the number, the calls' types, when, how long, who and the identity. */
public class PhoneCallDetails {

    public final String number;
    public final String formattedNumber;
    /**
     * One entry per call the row stands for: the array's length is the count getCallTypeText
     * shows, and its first entry decides the label.
     */
    public final int[] callTypes;
    public final long date;
    public final long duration;
    public final String name;
    public final int numberType;
    public final String numberLabel;
    public final Uri contactUri;
    public final Uri photoUri;
    /**
     * 0 business, 1 personal, anything else unknown, as CallLogListItemHelper reads it.
     */
    public final int identity;

    public PhoneCallDetails(String number, String formattedNumber, int[] callTypes, long date, long duration,
                            int identity) {
        // Without contact data, name, numberLabel and both URIs are null and numberType is 0, so
        // the helper shows the formatted number in the name line.
        this(number, formattedNumber, callTypes, date, duration, null, 0, null, null, null, identity);
    }

    public PhoneCallDetails(String number, String formattedNumber, int[] callTypes, long date, long duration,
                            String name, int numberType, String numberLabel, Uri contactUri, Uri photoUri,
                            int identity) {
        this.number = number;
        this.formattedNumber = formattedNumber;
        this.callTypes = callTypes;
        this.date = date;
        this.duration = duration;
        this.name = name;
        this.numberType = numberType;
        this.numberLabel = numberLabel;
        this.contactUri = contactUri;
        this.photoUri = photoUri;
        this.identity = identity;
    }
}
