/*
 * Defines the identity classification codes and a few helpers around them. isBusinessCall decides
 * whether a call is routed as business, going through TangoCallLogUtils' identity list. Other
 * helpers read the business line label and look up a device contact's display name for a number.
 */
package com.cydefen.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.normetix.api.SipUri;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;
import com.cydefen.App;

public class TangoIdentityUtils {

    /**
     * These are the values stored in the identity list. 0 and 1 are the ones TangoCallLogUtils
     * writes and compares.
     */
    public static final int BUSINESS_CLASSIFICATION = 0;
    public static final int PERSONAL_CLASSIFICATION = 1;
    public static final int BUSINESS_RESTRICTION = 2;
    public static final int CALL_CENTER_CLASSIFICATION = 3;
    public static final int PROMPT_FOR_CLASSIFICATION = 4;


    /**
     * The context is ignored; preferences are read through App.context.
     */
    public TangoIdentityUtils(Context ctx) {
    }

    /**
     * True when any one of the three feature flags is set, each defaulting to false.
     */
    public boolean isMobileUCEnabled() {
        PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(App.context);
        return prefWrapper.getPreferenceBooleanValue("pref_hasMobileUC_key", false) || prefWrapper.getPreferenceBooleanValue("pref_hasForcedTrunking_key", false) || prefWrapper.getPreferenceBooleanValue("pref_hasOfficeDirect_key", false);
    }

    /**
     * Checks if call should be routed as business or personal call.
     *
     * @param remoteContact possibly a sip uri, parsed to its user name
     * @param extraData     when non-empty, the identity list is checked even if mobile UC is disabled
     * @return true if the number is classified as business
     */
    public boolean isBusinessCall(String remoteContact, String extraData) {

        // With empty extraData and no feature flag set, the call is treated as personal without
        // reading the identity list.
        if (TextUtils.isEmpty(extraData) && !isMobileUCEnabled()) {
            return false;
        }
        SipUri.ParsedSipContactInfos parsedContact = SipUri.parseSipContact(remoteContact);
        String sipLogNumber = parsedContact.userName;

        int identity = TangoCallLogUtils.getInstance().getIdentityListIdentity(sipLogNumber);


        // Only an exact business value (0) counts. Every other code, such as the call-center code,
        // yields false.
        if (identity == TangoIdentityUtils.BUSINESS_CLASSIFICATION) {
            return true;
        }
        return false;
    }

    public static String getLineLabel(Context context) {
        PreferencesWrapper prefsWrapper = new PreferencesWrapper(context);
        return prefsWrapper.getPreferenceStringValue("pref_tango_business_line_label");
    }

    /**
     * Returns the display name of the first phone-lookup match. It returns null when nothing
     * matches or the cursor is null, and the input number itself when the query throws.
     */
    public static String getContactName(Context context, String phoneNumber) {
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };

            String contactName = null;
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            } else {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return contactName;
            }

        } catch (Exception e) {
            Log.d("main", " Functions " + "getContactName: " + e.getMessage());
            return phoneNumber;
        }
    }
}
