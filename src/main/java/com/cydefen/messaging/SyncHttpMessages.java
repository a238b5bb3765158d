/*
 * Pulls waiting messages from the server and acknowledges them in one batch. syncMessages posts to
 * /v1/messages/get with this object as the handler. onSuccess stores and notifies each message not
 * already stored and marks stored duplicates delivered. It collects an update entry for every
 * received message in messageList and sends them all through one HttpMessagingUpdate. Field errors
 * in the reply are only logged, and so is a failed request.
 */
package com.cydefen.messaging;

import android.os.Bundle;
import android.text.TextUtils;

import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.models.CallerInfo;
import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.BaseHttpResponseHandler;
import com.cydefen.network.RequestParams;
import com.cydefen.utils.TangoCallLogUtils;

import org.json.JSONArray;

public class SyncHttpMessages extends BaseHttpResponseHandler {


    private static final String THIS_FILE = "SyncHttpMessages";

    boolean debug = false;


    /**
     * Holds one update entry per received message, so that all of them go out in a single request
     * after the loop.
     */
    JSONArray messageList = new JSONArray();

    public SyncHttpMessages(){
        super();

    }
    /**
     * Only the default parameters are posted; the result arrives in onSuccess or onFailure.
     */
    public void syncMessages(){

        RequestParams params = AsyncClient.getCallpDefaultParams();
        background = false;

        AsyncClient.getInstance().postCallpService("/v1/messages/get", params, this);

    }

    @Override
    public void onSuccess(int statusCode, Bundle response) {
        if(debug){
            Log.e(THIS_FILE, "onSuccess..." + statusCode);
        }
        if(debug){
            Log.e(THIS_FILE, "onSuccess..." + response);
        }

        try{

            Gson gson = new Gson();
            HttpMessagingResponse messagingResponse = gson.fromJson(response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT),
                    HttpMessagingResponse.class);

            if(messagingResponse != null){

                if(messagingResponse.getMessages() != null){

                    // Process messages

                    for(int i=0; i< messagingResponse.getMessages().size(); i++) {

                        HttpMessage newMsg = messagingResponse.getMessages().get(i);

                        // New messages are stored without changing their state, and only
                        // duplicates are set to delivered, so a new message's update entry carries
                        // the state it arrived with.
                        if (!newMsg.messageAlreadyStored()) {
                            // processIncomingMessage logs the "msgRcvd" event.
                            processIncomingMessage(newMsg);
                        }else{
                            if(debug){
                                Log.d(THIS_FILE, "SyncHttpMessages : Message already stored " + newMsg.toString());
                            }
                            newMsg.setState("delivered");
                        }

                        messageList.put(newMsg.getUpdateJson());

                        // Runs for every message, new or duplicate, after its update entry has
                        // been built.
                        newMsg.checkPendingDelete();

                    }

                    // An empty message list posts no update request.
                    if(messageList.length() > 0){
                        HttpMessagingUpdate update = new HttpMessagingUpdate(messageList);
                        update.sendMessageUpdate();
                    }
                }else{
                     if(debug){
                         Log.d(THIS_FILE, "SyncHttpMessages : no messages");
                     }

                }

                // Field errors (policy)
                if(messagingResponse.getFieldErrors() != null) {
                    for (int i = 0; i < messagingResponse.getFieldErrors().size(); i++) {
                        MessagingErrors errors = messagingResponse.getFieldErrors().get(i);

                        // Errors are only logged; they do not change any stored message.
                        Log.d(THIS_FILE, errors.toString());
                    }
                }else{
                    if(debug){
                        Log.d(THIS_FILE, "SyncHttpMessages : no errors");
                    }
                }

            }else{
                Log.d(THIS_FILE, "SyncHttpMessages : Http response empty!");
            }

        }catch (Exception e) {
            Log.e(THIS_FILE, "failed to SyncHttpMessages, ", e);
        }

    }



    @Override
    public void onFailure(int statusCode, String content, Bundle response) {
        Log.e(THIS_FILE, "Messaging Failure..., " + statusCode);

    }

    /**
     * Unlike HttpMessageUtils.processIncomingMessage, this path keeps the server's fromName when
     * present and checks local contacts only when it is empty. It also leaves the message type as
     * received and sends no delivered update of its own, because onSuccess batches the updates.
     */
    public void processIncomingMessage(HttpMessage incomingHttpMessaging) {


        String from = incomingHttpMessaging.getFrom();

        // Always uses profile id 1; with no such profile the sender is parsed as it stands.
        SipProfile account = SipProfile.getProfileFromDbId(App.context, 1L, null);
        SipUri.ParsedSipContactInfos parsedInfos = account != null ? account.formatCalleeNumber(from) : SipUri.parseSipContact(from);

        if(TextUtils.isEmpty(incomingHttpMessaging.getFromName())){
            CallerInfo callerInfo =  TangoCallLogUtils.getInstance().getCallerInfo(from);
            if(callerInfo != null && callerInfo.contactExists && !TextUtils.isEmpty(callerInfo.name)) {
                parsedInfos.displayName = callerInfo.name;
            }
        }else{
            parsedInfos.displayName = incomingHttpMessaging.getFromName();
        }

        // toString(true) renders the parsed contact into the fullFrom that getContentValues stores
        // with the row.
        incomingHttpMessaging.setFullFrom(parsedInfos.toString(true));

        /// Store message
        App.context.getContentResolver().insert(SipMessage.MESSAGE_URI, incomingHttpMessaging.getContentValues());

        /// Set notification
        SipNotifications notifications = new SipNotifications(App.context);
        notifications.showNotificationForHttpMessage(incomingHttpMessaging, incomingHttpMessaging.getFrom());

        // Log an event
        Bundle bundle = new Bundle();
        bundle.putString("domain", TangoConfigManager.getDomain());

        FirebaseAnalytics.getInstance(App.context).logEvent("msgRcvd", bundle);
    }


    public void sendQueuedMessages(){

    }
}
