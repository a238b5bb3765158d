/*
 * Maps one message between the messages table and Java. The field constructor builds a new message
 * to insert through getContentValues. The cursor constructor reads a stored row for the getters.
 * isOutgoing derives the direction from the type, and getRemoteNumber uses it to pick the other
 * party.
 */
package com.normetix.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.normetix.db.DBProvider;

/**
 * A text message, one row of DBProvider's messages table. Types: 1 received, 2 sent, 5 failed,
 * 6 queued for sending, 7 still sending, 8 received and not yet acknowledged to the server.
 */
public class SipMessage {

    public static final Uri MESSAGE_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/messages");

    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_QUEUED = 6;

    /**
     * Stays -1 until read from a row; getContentValues leaves it out, so an insert gets its id
     * from the table.
     */
    private long id = -1;
    private String from;
    private String to;
    private String contact;
    private String body;
    private String mimeType;
    private long date;
    private int type;
    private int status;
    private boolean read;
    private String fullFrom;

    /**
     * A message built here starts unread, with status 0 and id -1.
     */
    public SipMessage(String from, String to, String contact, String body, String mimeType, long date,
                      int type, String fullFrom) {
        this.from = from;
        this.to = to;
        this.contact = contact;
        this.body = body;
        this.mimeType = mimeType;
        this.date = date;
        this.type = type;
        this.fullFrom = fullFrom;
    }

    /**
     * Reads the cursor's current row, so the cursor must be positioned on one; every column must
     * be in its projection, as getColumnIndexOrThrow throws IllegalArgumentException for a missing
     * one.
     */
    public SipMessage(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("id"));
        from = c.getString(c.getColumnIndexOrThrow("sender"));
        to = c.getString(c.getColumnIndexOrThrow("receiver"));
        contact = c.getString(c.getColumnIndexOrThrow("contact"));
        body = c.getString(c.getColumnIndexOrThrow("body"));
        mimeType = c.getString(c.getColumnIndexOrThrow("mime_type"));
        date = c.getLong(c.getColumnIndexOrThrow("date"));
        type = c.getInt(c.getColumnIndexOrThrow("type"));
        status = c.getInt(c.getColumnIndexOrThrow("status"));
        // read is stored as an integer; any nonzero value counts as read.
        read = c.getInt(c.getColumnIndexOrThrow("read")) != 0;
        fullFrom = c.getString(c.getColumnIndexOrThrow("full_sender"));
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("sender", from);
        cv.put("receiver", to);
        cv.put("contact", contact);
        cv.put("body", body);
        cv.put("mime_type", mimeType);
        cv.put("date", date);
        cv.put("type", type);
        cv.put("status", status);
        cv.put("read", read);
        cv.put("full_sender", fullFrom);
        return cv;
    }

    public long getId() { return id; }
    public String getFrom() { return from; }
    public String getTo() { return to; }
    public String getContact() { return contact; }
    public String getBodyContent() { return body; }
    public String getMimeType() { return mimeType; }
    public long getDate() { return date; }
    public int getType() { return type; }
    public String getFullFrom() { return fullFrom; }
    public boolean isRead() { return read; }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isOutgoing() {
        // Only types 1 and 8 are incoming, so 2, 5, 6, 7 and any other type count as outgoing.
        return type != MESSAGE_TYPE_INBOX && type != 8;
    }

    /** The other party: the receiver of an outgoing message, the sender of an incoming one. */
    public String getRemoteNumber() {
        return isOutgoing() ? to : from;
    }

    /** The text shown under a message that could not be sent. */
    public String getErrorContent() {
        // Status 0 gives "Not delivered"; status 404 gives "Not delivered (404)".
        return status != 0 ? "Not delivered (" + status + ")" : "Not delivered";
    }
}
