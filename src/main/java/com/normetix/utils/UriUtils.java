package com.normetix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** Reads the number a call or message intent is for. */
public class UriUtils {

    /** The number of a tel:, sip:, sms/smsto: or in-app URI, else the phone number extra; null when there is none. */
    public static String extractNumberFromIntent(Intent it, Context ctx) {
        if (it == null) {
            return null;
        }
        Uri data = it.getData();
        if (data != null && data.getScheme() != null) {
            // Lower-cased so that "TEL:" or "Sip:" match as well.
            String scheme = data.getScheme().toLowerCase();
            // startsWith covers sms and smsto, and any other scheme that begins with "sms".
            if (scheme.equals("tel") || scheme.equals("sip") || scheme.equals("sips") || scheme.startsWith("sms")
                    || scheme.equals("tango communicator")) {
                // The decoded part after the scheme, so "tel:+123" gives "+123".
                String number = data.getSchemeSpecificPart();
                // An empty number, or one ending in "@messaging", falls through to the extra.
                if (!TextUtils.isEmpty(number) && !number.endsWith("@messaging")) {
                    return number;
                }
            }
        }
        String extra = it.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        return TextUtils.isEmpty(extra) ? null : extra;
    }
}
