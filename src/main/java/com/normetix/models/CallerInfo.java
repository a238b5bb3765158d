/*
 * Finds the phone contact behind the remote party of a SIP address. getCallerInfoFromSipUri
 * reduces the address to its user part, or its domain when the user part is empty, and returns a
 * cached result when one exists. Otherwise it queries the contacts PhoneLookup filter; when no
 * contact matches, the display name carried in the address replaces the bare number. The cache
 * belongs to the instance these methods are called on, and they synchronize on that instance.
 * getCallerInfoForSelf instead builds the user's own entry from preferences.
 */
package com.normetix.models;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.normetix.api.SipUri;
import com.normetix.utils.PreferencesWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Who a number is in the phone's contacts: name, number type and label, contact and photo URIs.
 * Looked-up numbers are cached until clearCallerInfoCache.
 */
public class CallerInfo {

    public String name;
    public String displayName;
    public String phoneNumber;
    public int numberType;
    public String numberLabel;
    public String phoneLabel;
    public Uri contactContentUri;
    public Uri photoUri;
    public boolean contactExists = false;

    /**
     * Keyed by number and cleared only by clearCallerInfoCache. Cached objects are returned as
     * they are, so a caller that changes one changes what later lookups of that number get.
     */
    private final Map<String, CallerInfo> cache = new HashMap<>();

    /** The info for the remote party of a SIP address or number; never null. */
    public synchronized CallerInfo getCallerInfoFromSipUri(Context ctx, String sipUri) {
        SipUri.ParsedSipContactInfos parsed = SipUri.parseSipContact(sipUri);
        // "\"Ann\" <sip:555@pbx>" gives the key "555"; "sip:@pbx" has an empty user and gives
        // "pbx".
        String number = TextUtils.isEmpty(parsed.userName) ? parsed.domain : parsed.userName;
        CallerInfo info = cache.get(number);
        if (info == null) {
            info = getCallerInfoFromNumber(ctx, number);
            // Only the first address seen for a number supplies its name; later addresses with
            // another name for the same number get the cached one.
            if (!info.contactExists && !TextUtils.isEmpty(parsed.displayName)) {
                info.displayName = parsed.displayName;
            }
            cache.put(number, info);
        }
        return info;
    }

    public synchronized void clearCallerInfoCache(Context ctx) {
        cache.clear();
    }

    private static CallerInfo getCallerInfoFromNumber(Context ctx, String number) {
        CallerInfo info = new CallerInfo();
        info.phoneNumber = number;
        // An unmatched or empty number therefore shows as the number itself.
        info.displayName = number;
        if (TextUtils.isEmpty(number)) {
            return info;
        }
        Cursor c = null;
        try {
            // The number is encoded as one path segment, so characters such as '+' or '/' cannot
            // change the lookup path.
            c = ctx.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL,
                            PhoneLookup.PHOTO_URI}, null, null, null);
            // Only the first matching contact is used.
            if (c != null && c.moveToFirst()) {
                info.contactExists = true;
                // Column indexes follow the projection order: 0 id, 1 name, 2 type, 3 label, 4
                // photo.
                info.name = c.getString(1);
                info.displayName = info.name;
                info.numberType = c.getInt(2);
                info.numberLabel = c.getString(3);
                info.phoneLabel = info.numberLabel;
                info.contactContentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
                String photo = c.getString(4);
                info.photoUri = photo == null ? null : Uri.parse(photo);
            }
        } catch (RuntimeException e) {
            // no contacts to look in
        } finally {
            // The cursor is closed on every path, including after a caught exception.
            if (c != null) {
                c.close();
            }
        }
        return info;
    }

    /** The user of this phone, from the account's configuration. */
    public static CallerInfo getCallerInfoForSelf(Context ctx) {
        PreferencesWrapper prefs = new PreferencesWrapper(ctx);
        CallerInfo info = new CallerInfo();
        info.name = prefs.getPreferenceStringValue("tango_display_name");
        info.phoneNumber = prefs.getPreferenceStringValue("tango_mobile_number");
        // When no display name is configured, the mobile number is shown instead.
        info.displayName = TextUtils.isEmpty(info.name) ? info.phoneNumber : info.name;
        return info;
    }
}
