package com.cydefen.messaging;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.cydefen.App;
import com.normetix.api.SipMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business text message as the server's /v1/messages API carries it (read by Gson and Jackson,
 * so the field names are the JSON keys), with how it is stored as a SipMessage row. Until the
 * server has the delivery acknowledged, an incoming message is type 8.
 */
public class HttpMessage {

    private String messageId;
    private String from;
    private String fromName;
    private String to;
    private String text;
    private String state;
    private String fullFrom;
    private String normalizedNumber;
    /**
     * getContentValues stores this type, so a message taken from the server is stored as 8 unless
     * the type is set otherwise.
     */
    private int type = 8;
    private int status;

    public HttpMessage() {
    }

    /** A message to send; messageId is the server's id of a stored message that is sent again. */
    public HttpMessage(String to, String from, String text, String messageId, String fullFrom) {
        this.to = to;
        this.from = from;
        this.text = text;
        this.messageId = messageId;
        this.fullFrom = fullFrom;
    }

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getFromName() { return fromName; }
    public void setFromName(String fromName) { this.fromName = fromName; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getFullFrom() { return fullFrom; }
    public void setFullFrom(String fullFrom) { this.fullFrom = fullFrom; }
    public String getNormalizedNumber() { return normalizedNumber; }
    public void setNormalizedNumber(String normalizedNumber) { this.normalizedNumber = normalizedNumber; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    /** A message sent again carries the id the server gave it. */
    public boolean isResending() {
        // A null and an empty id both mean a new message.
        return !TextUtils.isEmpty(messageId);
    }

    /** Whether a row with this server id is stored already. */
    public boolean messageAlreadyStored() {
        // Without a server id there is nothing to match, so the message counts as not stored.
        if (TextUtils.isEmpty(messageId)) {
            return false;
        }
        // Matches the remote_msg_id column, where getContentValues writes the server id.
        Cursor c = App.context.getContentResolver().query(SipMessage.MESSAGE_URI, new String[]{"id"},
                "remote_msg_id=?", new String[]{messageId}, null);
        // A failed query counts as not stored.
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /** The incoming message as a row of the messages table. */
    public ContentValues getContentValues() {
        // from is passed as both sender and contact. The date is the time of storing, not the
        // server's time.
        SipMessage row = new SipMessage(from, to, from, text, "text/plain", System.currentTimeMillis(), type, fullFrom);
        ContentValues cv = row.getContentValues();
        // Kept so messageAlreadyStored and checkPendingDelete can find this row by server id.
        cv.put("remote_msg_id", messageId);
        return cv;
    }

    /** The acknowledgement of this message for /v1/messages/update. */
    public JSONObject getUpdateJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null messageId or state is
            // left out of the JSON.
            json.put("messageId", messageId);
            json.put("state", state);
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }

    /** A message the server reports deleted leaves the phone too. */
    public void checkPendingDelete() {
        // Calling equalsIgnoreCase on the literal lets a null state count as not deleted.
        if ("deleted".equalsIgnoreCase(state) && !TextUtils.isEmpty(messageId)) {
            App.context.getContentResolver().delete(SipMessage.MESSAGE_URI, "remote_msg_id=?", new String[]{messageId});
        }
    }

    @Override
    public String toString() {
        return "HttpMessage{messageId=" + messageId + ", from=" + from + ", fromName=" + fromName + ", to=" + to
                + ", text=" + text + ", state=" + state + ", type=" + type + ", status=" + status + "}";
    }
}
