/*
 * Writes a row's name, number, call type and relative date, and builds the call-type label that
 * the details screen and row descriptions also use.
 */
package com.normetix.ui.calllog;

import android.content.res.Resources;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;

/** Fills a call-log row's texts from its details. */
public class PhoneCallDetailsHelper {

    private final Resources resources;

    public PhoneCallDetailsHelper(Resources resources) {
        this.resources = resources;
    }

    /** "Outgoing", "Incoming" or "Missed", with the count when the row stands for several calls. */
    public static String getCallTypeText(int[] callTypes) {
        String text;
        // callTypes needs at least one entry; every type other than incoming and missed is
        // labelled Outgoing.
        switch (callTypes[0]) {
            case CallLog.Calls.INCOMING_TYPE:
                text = "Incoming";
                break;
            case CallLog.Calls.MISSED_TYPE:
                text = "Missed";
                break;
            default:
                text = "Outgoing";
                break;
        }
        // Example: three missed calls give "Missed (3)"; a single call gets no count.
        return callTypes.length > 1 ? text + " (" + callTypes.length + ")" : text;
    }

    public void setPhoneCallDetails(PhoneCallDetailsViews views, PhoneCallDetails details) {
        boolean named = !TextUtils.isEmpty(details.name);
        views.nameView.setText(named ? details.name : details.formattedNumber);
        String number = details.formattedNumber;
        // A type label goes before the number only for a named contact with a number type or
        // custom label; a mobile number, for example, becomes "Mobile " plus the number.
        if (named && (details.numberType != 0 || !TextUtils.isEmpty(details.numberLabel))) {
            number = ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, details.numberType,
                    details.numberLabel) + " " + number;
        }
        // Without a name the number already fills the name line, so the number line is left blank.
        views.numberView.setText(named ? number : "");
        views.callTypeView.setText(getCallTypeText(details.callTypes));
        // Relative to now at minute resolution, for example "5 minutes ago".
        views.dateView.setText(DateUtils.getRelativeTimeSpanString(details.date, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS));
    }
}
