package com.normetix.api;

import android.database.Cursor;

/**
 * The registration state of a SIP account, one row of DBProvider's accounts_status table, which
 * SipService writes.
 */
public class SipProfileState {

    public long id;
    public boolean active;
    public int statusCode;
    public String statusText;
    public int expires;

    /**
     * Columns are found by name, so the cursor's projection must hold all five;
     * getColumnIndexOrThrow throws IllegalArgumentException when one is missing.
     */
    public SipProfileState(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("id"));
        // Any nonzero integer reads as true.
        active = c.getInt(c.getColumnIndexOrThrow("active")) != 0;
        statusCode = c.getInt(c.getColumnIndexOrThrow("status_code"));
        statusText = c.getString(c.getColumnIndexOrThrow("status_text"));
        expires = c.getInt(c.getColumnIndexOrThrow("expires"));
    }

    /** Enabled and registered: the registrar answered 200 and the registration has not lapsed. */
    public boolean isActive() {
        return active && statusCode == 200 && expires > 0;
    }
}
