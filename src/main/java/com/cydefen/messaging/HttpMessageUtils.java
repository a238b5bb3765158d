/*
 * Moves text messages between the HTTP messaging service and the local message provider.
 * processIncomingMessage turns one pushed JSON message into a stored row, acknowledges it as
 * delivered through HttpMessagingUpdate, shows a notification and logs an analytics event. For
 * outgoing messages, storeMessage writes a queued row when a send starts. After the server
 * answers, updateRemoteContact rewrites the message's normalized number and fullFrom, and
 * updateMessageStore copies the type, remote id, receiver and fullFrom onto the matching rows.
 * Screens learn of changes through the local UPDATE_MESSAGES broadcast, which carries sender and
 * full_sender extras.
 */
package com.cydefen.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.models.CallerInfo;
import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.cydefen.utils.TangoCallLogUtils;

public class HttpMessageUtils {

	private static final String THIS_FILE = "HttpMessageUtils";
    /**
     * Left false, so the debug logs in this class stay off unless the flag is changed.
     */
    private static boolean debug = false;


    /**
     * Parses one pushed message and stores, acknowledges and notifies only when
     * messageAlreadyStored is false; a duplicate is skipped apart from an optional debug log.
     * Every parse or storage failure is caught and logged, so the caller never sees an exception.
     */
    public static void processIncomingMessage(String json) {


        if(debug){
            Log.e(THIS_FILE, "processIncomingMessage..." + json);
        }

        try {
            ObjectMapper objectMapper = new ObjectMapper();

            // A lone JSON value is accepted where a list is expected, and unknown properties are
            // ignored, so extra server fields do not break parsing.
            objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);


            try {
                HttpMessage incomingHttpMessaging = objectMapper.readValue(json, HttpMessage.class);

                // The stored check stops a message that arrives twice from being inserted,
                // acknowledged and notified a second time.
                if (!incomingHttpMessaging.messageAlreadyStored()) {

                    // The type is set before getContentValues is built, so the inserted row
                    // carries type 8.
                    incomingHttpMessaging.setType(8);
                    String sender = incomingHttpMessaging.getFrom();


                    // Always uses the account with database id 1; with no such profile the sender
                    // is parsed as it stands.
                    SipProfile account = SipProfile.getProfileFromDbId(App.context, 1L, null);
                    // formatCalleeNumber formats the sender against that account; the parsed
                    // result then gets a display name and is rendered into fullFrom.
                    SipUri.ParsedSipContactInfos parsedInfos = account != null ? account.formatCalleeNumber(sender) : SipUri.parseSipContact(sender);
                    parsedInfos.displayName = incomingHttpMessaging.getFromName();

                    // A local contact with a non-empty name overrides the name the server sent;
                    // the server's fromName is kept only when no such contact exists.
                    CallerInfo callerInfo = TangoCallLogUtils.getInstance().getCallerInfo(sender);
                    if (callerInfo != null && callerInfo.contactExists && !TextUtils.isEmpty(callerInfo.name)) {
                        parsedInfos.displayName = callerInfo.name;
                    }

                    // toString(true) renders the parsed contact into the fullFrom string that is
                    // stored with the row.
                    incomingHttpMessaging.setFullFrom(parsedInfos.toString(true));

                    if(debug) {
                        Log.e(THIS_FILE, "processIncomingMessage store..." + incomingHttpMessaging);
                    }

                    // The row is inserted before the delivered update is built, so a failed insert
                    // throws into the inner catch and no acknowledgement, notification or
                    // analytics event follows.
                    App.context.getContentResolver().insert(SipMessage.MESSAGE_URI, incomingHttpMessaging.getContentValues());

                    // Update json
                    HttpMessageUpdate update = new HttpMessageUpdate();
                    // The acknowledgement carries only the server's message id and the state
                    // delivered; HttpMessagingUpdate wraps it as a one-element list.
                    update.setMessageId(incomingHttpMessaging.getMessageId());
                    update.setState("delivered");

                    HttpMessagingUpdate httpMessage = new HttpMessagingUpdate(update);

                    httpMessage.sendMessageUpdate();

                    // Add notification
                    SipNotifications notifications = new SipNotifications(App.context);
                    notifications.showNotificationForHttpMessage(incomingHttpMessaging, incomingHttpMessaging.getFrom());

                    Bundle bundle = new Bundle();
                    bundle.putString("domain", TangoConfigManager.getDomain());

                    FirebaseAnalytics.getInstance(App.context).logEvent("msgRcvd", bundle);
                }else{
                    if(debug){
                        Log.d(THIS_FILE, "processIncomingMessage : Message already stored " + incomingHttpMessaging.toString());
                    }
                }
            } catch (Exception e) {
                // The inner catch covers parsing, storing and sending; the outer catch covers
                // mapper setup.
                Log.e(THIS_FILE, "failed to get HttpMessaging, ", e);
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "Error parsing data " + e.toString());
        }
    }

    /**
     * Records an outgoing message locally as queued and refreshes the conversation view. A resend
     * only logs, because its row already exists and updateMessageStore will change it.
     */
    public static void storeMessage(HttpMessage httpMessage){

        if(httpMessage.isResending()){
            Log.d(THIS_FILE, "Resending to : " + httpMessage.getTo() + " , from : " + httpMessage.getFrom() + " , fullFrom : " + httpMessage.getFullFrom());
        }else{
            SipMessage newMsg = new SipMessage("SELF", httpMessage.getTo(), httpMessage.getFrom(), httpMessage.getText(), "text/plain",
                    System.currentTimeMillis(), SipMessage.MESSAGE_TYPE_QUEUED, httpMessage.getFullFrom());
            // Marked read because it is the user's own outgoing message, so it does not count as
            // unread.
            newMsg.setRead(true);

            Log.d(THIS_FILE, "Inserted to : " + httpMessage.getTo() + " , from : " + httpMessage.getFrom() + " , fullFrom : " + httpMessage.getFullFrom());

            App.context.getContentResolver().insert(SipMessage.MESSAGE_URI, newMsg.getContentValues());

            // The broadcast names the recipient as sender, so a listening screen can reload that
            // conversation.
            Intent i = new Intent("com.cydefen.phone.action.UPDATE_MESSAGES");
            i.putExtra("sender", httpMessage.getTo());
            i.putExtra("full_sender", httpMessage.getFullFrom());

           LocalBroadcastManager.getInstance(App.context).sendBroadcast(i);
        }
    }

    /**
     * Finds rows sent to the message's recipient with the same body and type 5, 6 or 7, oldest
     * first, and overwrites each with the message's current type, remote id, receiver and
     * fullFrom. Because matching uses recipient and body only, several outgoing messages with the
     * same text to the same number are all updated together.
     */
    public static void updateMessageStore(HttpMessage httpMessage){

        ContentResolver resolver = App.context.getContentResolver();

        Cursor c = resolver.query(SipMessage.MESSAGE_URI, null, "receiver=? AND body=? AND type IN (6, 7, 5)",
                new String[]{httpMessage.getTo(), httpMessage.getText()}, "date ASC");

        boolean isStillSending = false;

        if (c != null) {
            try {

                ContentValues cv = new ContentValues();
                cv.put("type", httpMessage.getType());
                cv.put("remote_msg_id", httpMessage.getMessageId());

                // The receiver switches to the normalized number only when that number is
                // non-empty and differs from getTo: to 5550100 with normalized 15550100 writes
                // 15550100, while an empty or equal normalized number keeps 5550100.
                if(httpMessage.getTo() != null && !httpMessage.getTo().equals(httpMessage.getNormalizedNumber())
                                && !TextUtils.isEmpty(httpMessage.getNormalizedNumber())){
                    cv.put("receiver", httpMessage.getNormalizedNumber());
                }else{
                    cv.put("receiver", httpMessage.getTo());
                }

                cv.put("full_sender", httpMessage.getFullFrom());


                while (c.moveToNext()) {
                    SipMessage oldMessage = new SipMessage(c);

                    // isStillSending is overwritten for each row, so after the loop it reflects
                    // only the last row in date order: true when that row had type 7 before this
                    // update.
                    if(oldMessage.getType() == 7){
                        isStillSending = true;
                    }else {
                        isStillSending = false;
                    }

                    // Update message
                    App.context.getContentResolver().update(
                            SipMessage.MESSAGE_URI,
                            cv,
                            "id=?",
                            new String[] {
                                    String.valueOf(oldMessage.getId())
                            });
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error trying to get unsent messages", e);
            } finally {
                c.close();
            }
        }

        // The refresh broadcast is skipped only when the newest match had type 7; with a null
        // cursor or no matches it is always sent.
        if(!isStillSending) {
            Intent i = new Intent("com.cydefen.phone.action.UPDATE_MESSAGES");
            // The normalized number is preferred, which agrees with the receiver just written to
            // the rows whenever getTo is non-null.
            i.putExtra("sender", TextUtils.isEmpty(httpMessage.getNormalizedNumber()) ? httpMessage.getTo() : httpMessage.getNormalizedNumber());
            i.putExtra("full_sender", httpMessage.getFullFrom());

            LocalBroadcastManager.getInstance(App.context).sendBroadcast(i);
        }
    }

    /**
     * Uses the server's remote contact to set the message's normalized number and rebuild its
     * fullFrom; a null contact leaves the message unchanged.
     */
    public static void updateRemoteContact(RemoteContact remoteContact, HttpMessage httpMessage){

        // Get RemoteContact details
        if(remoteContact == null) {
            return;
        }

        SipUri.ParsedSipContactInfos parsedSipContactInfos = SipUri.parseSipContact(httpMessage.getFullFrom());

        // Falls back to the recipient when the server gives no phone number, so the normalized
        // number is empty only if getTo is too.
        String phoneNumber = remoteContact.getPhoneNumber();
        if(TextUtils.isEmpty(phoneNumber)){
            phoneNumber = httpMessage.getTo();
        }

        httpMessage.setNormalizedNumber(phoneNumber);

        // The display name is chosen in this order: the name already in fullFrom, then a matching
        // local contact, then the server's display name.
        String fullName = parsedSipContactInfos.displayName;
        if(TextUtils.isEmpty(fullName)) {
            CallerInfo callerInfo = TangoCallLogUtils.getInstance().getCallerInfo(phoneNumber);
            if (callerInfo != null && callerInfo.contactExists && !TextUtils.isEmpty(callerInfo.name)) {
                fullName = callerInfo.name;
            }
        }

        parsedSipContactInfos.displayName = TextUtils.isEmpty(fullName) ? remoteContact.getDisplayName() : fullName;

        // The user part is replaced only when the normalized number differs from the recipient: to
        // 5550100 with phone number 15550100 gives a fullFrom whose user name is 15550100.
        if(httpMessage.getTo() != null && !httpMessage.getTo().equals(httpMessage.getNormalizedNumber())
                && !TextUtils.isEmpty(httpMessage.getNormalizedNumber())){
            parsedSipContactInfos.userName = phoneNumber;
        }

        // Plain toString is used here, where the incoming path uses toString(true).
        httpMessage.setFullFrom(parsedSipContactInfos.toString());

    }

}
