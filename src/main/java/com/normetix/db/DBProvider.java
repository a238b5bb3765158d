/*
 * Serves six SQLite tables through one content provider. Each table is described by a row of
 * TABLES holding its name, its key column and its column definitions. The helper creates every
 * table from that array. Every CRUD call finds the table from the URI's first path segment; when a
 * further segment is present, selection and args put a key-column match on the last segment in
 * front of the caller's selection. Writes that change something notify observers, so cursors given
 * a notification URI by query can refresh.
 */
package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own data, on SQLite: SIP accounts and their registration status, the call log, text
 * messages, the business/personal identity of numbers and the call filters. A path is a table;
 * a path with an id at the end is that row.
 */
public class DBProvider extends ContentProvider {

    public static final String AUTHORITY = "com.cydefen.db";
    private static final String DATABASE_NAME = "com.cydefen.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Every column of the accounts table, in the order TABLES declares them.
     */
    public static final String[] ACCOUNT_FULL_PROJECTION = {
            "id", "wizard", "active", "display_name", "acc_id", "reg_uri", "proxy", "realm", "scheme",
            "username", "datatype", "data", "transport", "mwi_enabled", "vm_nbr", "publish_enabled",
            "reg_timeout", "reg_delay_before_refresh", "allow_contact_rewrite", "contact_rewrite_method",
            "use_rfc5626", "try_clean_registers", "conn_type", "tango"
    };

    /**
     * Each entry is {table name, key column, column definitions}. tableOf, selection and onCreate
     * read indexes 0, 1 and 2. The accounts_status key has no AUTOINCREMENT, so its rows take the
     * id that insert reads from a row URI. identitylist.number is UNIQUE, so with insert's
     * CONFLICT_REPLACE a second row for the same number replaces the first.
     */
    private static final String[][] TABLES = {
            {"accounts", "id", "id INTEGER PRIMARY KEY AUTOINCREMENT, wizard TEXT, active INTEGER DEFAULT 1, "
                    + "display_name TEXT, acc_id TEXT, reg_uri TEXT, proxy TEXT, realm TEXT, scheme TEXT, "
                    + "username TEXT, datatype INTEGER, data TEXT, transport INTEGER, mwi_enabled INTEGER, "
                    + "vm_nbr TEXT, publish_enabled INTEGER, reg_timeout INTEGER, reg_delay_before_refresh INTEGER, "
                    + "allow_contact_rewrite INTEGER, contact_rewrite_method INTEGER, use_rfc5626 INTEGER, "
                    + "try_clean_registers INTEGER, conn_type TEXT, tango INTEGER"},
            {"accounts_status", "id", "id INTEGER PRIMARY KEY, active INTEGER, status_code INTEGER, "
                    + "status_text TEXT, expires INTEGER"},
            {"calllogs", "_id", "_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
                    + "duration INTEGER, type INTEGER, new INTEGER, account_id INTEGER, name TEXT, "
                    + "numberlabel TEXT, numbertype INTEGER, status_code INTEGER, status_text TEXT, "
                    + "identity INTEGER DEFAULT 0"},
            {"messages", "id", "id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, receiver TEXT, contact TEXT, "
                    + "body TEXT, mime_type TEXT, date INTEGER, type INTEGER, status INTEGER DEFAULT 0, "
                    + "read INTEGER DEFAULT 0, full_sender TEXT, remote_msg_id TEXT"},
            {"identitylist", "_id", "_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT UNIQUE, identity INTEGER"},
            {"outgoing_filters", "_id", "_id INTEGER PRIMARY KEY AUTOINCREMENT, account INTEGER, priority INTEGER, "
                    + "matches TEXT, replace TEXT, action INTEGER"},
    };

    /**
     * Set in onCreate; the database file itself is opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String[] table : TABLES) {
                // Runs only when the database file does not exist yet, and creates each table in
                // array order.
                db.execSQL("CREATE TABLE " + table[0] + " (" + table[2] + ")");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /** The table of the URI, and the id column it is keyed on. */
    private static String[] tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (!segments.isEmpty()) {
            for (String[] table : TABLES) {
                if (table[0].equals(segments.get(0))) {
                    return table;
                }
            }
        }
        // An empty path or a name not listed in TABLES fails here, before any database access.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static boolean isRow(Uri uri) {
        // Any path with two or more segments is treated as a single row, and the id always comes
        // from the last segment.
        return uri.getPathSegments().size() > 1;
    }

    private static String selection(Uri uri, String idColumn, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        String byId = idColumn + "=?";
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the id
        // match: "a=1 OR b=2" becomes "id=? AND (a=1 OR b=2)".
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[]{id};
        }
        // copyOf pads the array with nulls to one more than the caller's count, and the caller's
        // args then fill slots 1 onward. This keeps the id at index 0, matching the leading "?"
        // from selection: id "7" with {"x"} gives {"7","x"}.
        String[] all = Arrays.copyOf(new String[]{id}, selectionArgs.length + 1);
        System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] table = tableOf(uri);
        Cursor c = helper.getReadableDatabase().query(table[0], projection, selection(uri, table[1], selection),
                args(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the exact URI it was queried with.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] table = tableOf(uri);
        // The values are copied, so putting the key below leaves the caller's ContentValues
        // unchanged.
        ContentValues row = new ContentValues(values);
        if (isRow(uri)) {
            // "accounts_status/3" writes id 3. A non-numeric last segment throws
            // NumberFormatException.
            row.put(table[1], Long.parseLong(uri.getLastPathSegment()));
        }
        // With CONFLICT_REPLACE, a row clashing on the key or a UNIQUE column is removed and the
        // new one inserted, so insert also works as an update by id.
        long id = helper.getWritableDatabase().insertWithOnConflict(table[0], null, row,
                SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 when the row could not be written.
        if (id < 0) {
            return null;
        }
        // The returned and notified URI is always the table URI plus the id SQLite reports,
        // whatever path the caller used.
        Uri rowUri = ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + table[0]), id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] table = tableOf(uri);
        int count = helper.getWritableDatabase().update(table[0], values, selection(uri, table[1], selection),
                args(uri, selectionArgs));
        // Observers are told only when at least one row matched.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] table = tableOf(uri);
        int count = helper.getWritableDatabase().delete(table[0], selection(uri, table[1], selection),
                args(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String[] table = tableOf(uri);
        // "…/messages/4" gives "vnd.android.cursor.item/vnd.cydefen.messages"; "…/messages" gives
        // the dir form.
        return (isRow(uri) ? "vnd.android.cursor.item/vnd.cydefen." : "vnd.android.cursor.dir/vnd.cydefen.") + table[0];
    }
}
