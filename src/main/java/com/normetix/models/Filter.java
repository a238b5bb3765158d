package com.normetix.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.normetix.db.DBProvider;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The call-filter rules of an account (PrefsFilters edits them): a rule's regular expression is
 * matched against a number, and the first matching rule's action applies.
 */
public class Filter {

    public static final Uri FILTERS_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/outgoing_filters");

    public static final int ACTION_CAN_CALL = 0;
    public static final int ACTION_CANT_CALL = 1;
    public static final int ACTION_REPLACE = 2;
    public static final int ACTION_DIRECTLY_CALL = 3;
    public static final int ACTION_AUTO_ANSWER = 4;

    /**
     * The SIP code an incoming call from this number is answered with automatically (the rule's
     * replace text, 200 when it holds none), or 0 when no auto-answer rule matches first.
     */
    public static int isAutoAnswerNumber(Context ctx, long accountId, String number, Bundle extraHdr) {
        if (number == null) {
            return 0;
        }
        // Rules run in ascending priority, and only the first whose pattern matches decides.
        Cursor c = ctx.getContentResolver().query(FILTERS_URI, new String[]{"matches", "replace", "action"},
                "account=?", new String[]{String.valueOf(accountId)}, "priority ASC");
        if (c == null) {
            return 0;
        }
        try {
            while (c.moveToNext()) {
                boolean matches;
                try {
                    // The whole number must match; a null or invalid pattern skips the row.
                    matches = Pattern.compile(c.getString(0)).matcher(number).matches();
                } catch (PatternSyntaxException | NullPointerException e) {
                    continue;
                }
                if (matches) {
                    if (c.getInt(2) != ACTION_AUTO_ANSWER) {
                        // A first match with any other action ends the search with 0, so an
                        // auto-answer rule below it never applies.
                        return 0;
                    }
                    try {
                        // Replace text " 486 " gives 486; null or non-numeric text gives 200.
                        return Integer.parseInt(c.getString(1).trim());
                    } catch (NullPointerException | NumberFormatException e) {
                        return 200;
                    }
                }
            }
        } finally {
            c.close();
        }
        return 0;
    }
}
