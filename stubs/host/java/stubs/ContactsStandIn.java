/*
 * Stand-in for the phone's contacts (the ContactsContract provider, authority com.android.contacts),
 * for runs and tests: it answers the queries the app makes (the phone numbers, the phone numbers
 * matching a search text, and the lookup of a number) from the contacts a run puts in with add().
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsStandIn extends ContentProvider {

    private static final List<Object[]> contacts = new ArrayList<>();

    /** Puts the stand-in in place of the phone's contacts, empty. */
    public static void install() {
        contacts.clear();
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    /** A contact with one phone number (type: a CommonDataKinds.Phone TYPE_ value). */
    public static void add(String name, String number, int type) {
        long id = contacts.size() + 1;
        contacts.add(new Object[]{id, name, number, type});
    }

    private static Object column(Object[] contact, String name) {
        switch (name) {
            case "_id":
            case "contact_id":
                return contact[0];
            case "lookup":
                return "lookup" + contact[0];
            case "display_name":
            case "sort_key":
                return contact[1];
            case "data1":
            case "number":
                return contact[2];
            case "data4":
            case "normalized_number":
                // This stub only strips separators, whereas the provider's normalized number is in
                // E.164 form.
                return PhoneNumberUtils.normalizeNumber((String) contact[2]);
            case "data2":
            case "type":
                return contact[3];
            default:
                return null;
        }
    }

    /**
     * This stub ignores selection, its arguments and sortOrder, and always sorts rows by name,
     * unlike the contacts provider, which applies them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String filter = null;
        boolean lookup = false;
        if (path.size() >= 3 && "filter".equals(path.get(2))) {
            filter = path.get(3).toLowerCase(Locale.US);
        } else if (!path.isEmpty() && "phone_lookup".equals(path.get(0))) {
            filter = path.get(1);
            lookup = true;
        }
        if (projection == null) {
            projection = new String[]{"_id", "display_name", "data1", "data2"};
        }
        MatrixCursor rows = new MatrixCursor(projection);
        List<Object[]> sorted = new ArrayList<>(contacts);
        sorted.sort((a, b) -> ((String) a[1]).compareToIgnoreCase((String) b[1]));
        for (Object[] contact : sorted) {
            if (lookup ? !PhoneNumberUtils.compare((String) contact[2], filter)
                    : filter != null && !((String) contact[1]).toLowerCase(Locale.US).contains(filter)
                    && !((String) contact[2]).contains(filter)) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = column(contact, projection[i]);
            }
            rows.addRow(row);
        }
        return rows;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
