package com.normetix.api;

import android.net.Uri;

import com.normetix.db.DBProvider;

/** The content URIs of the app's call log and identity list. */
public class SipManager {

    public static final Uri CALLLOG_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/calllogs");
    /**
     * Ends in a slash so a row id can be appended, for example 12 gives .../calllogs/12.
     */
    public static final Uri CALLLOG_ID_URI_BASE = Uri.parse("content://" + DBProvider.AUTHORITY + "/calllogs/");
    public static final Uri IDENTITYLIST_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/identitylist");
}
