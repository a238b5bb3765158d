/*
 * Builds the intents for the system contacts app: view a contact by id, insert a new one prefilled
 * from the fields given, and edit an existing one with a number or e-mail added. Each intent
 * carries NEW_TASK, so it can be started from a context that is not an activity. One shared
 * instance is made lazily.
 */
package com.normetix.utils.contacts;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;
import android.text.TextUtils;

/** The intents that show, add and edit the phone's contacts. */
public class ContactsWrapper {

    private static ContactsWrapper instance;

    public static synchronized ContactsWrapper getInstance() {
        if (instance == null) {
            instance = new ContactsWrapper();
        }
        return instance;
    }

    public Intent getViewContactIntent(long contactId) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** A new contact with the name, mobile and desk numbers and e-mail given (any may be null). */
    public Intent getTangoAddContactIntent(String name, String mobile, String desk, String email) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Empty or null fields are left out, so the editor shows them blank rather than with an
        // empty value.
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(Insert.NAME, name);
        }
        if (!TextUtils.isEmpty(mobile)) {
            intent.putExtra(Insert.PHONE, mobile);
            // The first number is typed as mobile and the second (desk) as work, so the editor
            // files them under those labels.
            intent.putExtra(Insert.PHONE_TYPE, Phone.TYPE_MOBILE);
        }
        if (!TextUtils.isEmpty(desk)) {
            intent.putExtra(Insert.SECONDARY_PHONE, desk);
            intent.putExtra(Insert.SECONDARY_PHONE_TYPE, Phone.TYPE_WORK);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(Insert.EMAIL, email);
        }
        return intent;
    }

    /** The contact behind this lookup URI, opened for editing with the number added. */
    public Intent getTangoEditContactIntent(Uri lookupUri, String number) {
        return getTangoEditContactIntent(lookupUri, number, null);
    }

    public Intent getTangoEditContactIntent(Uri lookupUri, String number, String email) {
        // ACTION_EDIT on the lookup URI opens that contact; the Insert extras prefill the number
        // and e-mail to be added.
        Intent intent = new Intent(Intent.ACTION_EDIT, lookupUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(number)) {
            intent.putExtra(Insert.PHONE, number);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(Insert.EMAIL, email);
        }
        return intent;
    }
}
