package com.cydefen.messaging;

import android.os.Bundle;
import android.text.TextUtils;

import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cydefen.App;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.BaseHttpResponseHandler;
import com.cydefen.network.RequestParams;
import com.cydefen.utils.TangoPhoneNumberUtils;

/**
 * Sends one outgoing message and turns the server's reply into a stored state change; each
 * instance handles one message.
 */
public class HttpMessaging extends BaseHttpResponseHandler {


    private static final String THIS_FILE = "HttpMessaging";

    boolean debug = false;

    private HttpMessage mHttpMessage;

    public HttpMessaging(HttpMessage message){
        super();

        mHttpMessage = message;

    }
    /**
     * Stores the message as type 6 before posting, so it is listed even if the request never
     * returns.
     */
    public void sendMessage(){

        String tangoE164noPlusNumber = null;

        // An empty or null recipient skips normalization; "to" is then sent only if the raw value
        // is non-empty, and omitted otherwise.
        if(mHttpMessage.getTo() != null && !(mHttpMessage.getTo().isEmpty())) {

            tangoE164noPlusNumber = TangoPhoneNumberUtils.getInstance().tangoE164noPlus(mHttpMessage.getTo());
            if (debug) {
                Log.d(THIS_FILE, "tangoE164noPlus " + tangoE164noPlusNumber);
            }
            if (!(TextUtils.isEmpty(tangoE164noPlusNumber))) {
                // The normalized result may still contain "+", so every "+" is removed before it
                // goes into "to".
                tangoE164noPlusNumber = tangoE164noPlusNumber.replace("+", "");
            }
        }
        RequestParams params = AsyncClient.getCallpDefaultParams();
        params.put("text", mHttpMessage.getText());
        params.put("from", mHttpMessage.getFrom());
        if(!TextUtils.isEmpty(tangoE164noPlusNumber)){
            params.put("to", tangoE164noPlusNumber);
        }else if(!TextUtils.isEmpty(mHttpMessage.getTo())){
            params.put("to", mHttpMessage.getTo());
        }

        mHttpMessage.setType(6);
        HttpMessageUtils.storeMessage(mHttpMessage);

        if(debug){
            Log.d(THIS_FILE, params.toJsonString());
        }
        background = false;
        AsyncClient.getInstance().postCallpService("/v1/messages/send", params, this);
    }

    @Override
    public void onSuccess(int statusCode, Bundle headers) {
        if(debug){
            Log.e(THIS_FILE, "onSuccess..." + statusCode);
        }
        if(debug){
            Log.e(THIS_FILE, "onSuccess..." + headers);
        }

        try{

            Gson gson = new Gson();
            HttpMessagingResponse messagingResponse = null;
            try {
                messagingResponse = gson.fromJson(headers.getString("EXTRA_HTTP_RESULT"),
                        HttpMessagingResponse.class);
            } catch (JsonParseException e) {
                Log.e(THIS_FILE, "Error parsing data " + e.toString());
            }

            // Type 2 marks a send the server accepted; updateRemoteContact must run before
            // updateMessageStore so the normalized number and fullFrom are written to the rows.
            mHttpMessage.setType(2);
            mHttpMessage.setStatus(statusCode);

            // An empty or unparsable body leaves the remote contact as it was.
            if (messagingResponse != null) {
                HttpMessageUtils.updateRemoteContact(messagingResponse.getRemoteContact(), mHttpMessage);
            }

            HttpMessageUtils.updateMessageStore(mHttpMessage);

            if(debug){
                Log.d(THIS_FILE, "HttpMessaging : \n" + mHttpMessage);
            }
        }catch (Exception e) {
            Log.e(THIS_FILE, "Error parsing data " + e.toString());
        }

    }

    @Override
    public void onFailure(int statusCode, String content, Bundle headers) {
        Log.e(THIS_FILE, "Messaging Failure..., " + statusCode);

        if(debug){
            Log.e(THIS_FILE, "Messaging Failure..." + headers);
        }

        try {

            Gson gson = new Gson();
            HttpMessagingResponse messagingResponse = gson.fromJson(headers.getString("EXTRA_HTTP_RESULT"),
                    HttpMessagingResponse.class);

            if(messagingResponse != null){

                Log.d(THIS_FILE, "Messaging Failure : " + messagingResponse.toString());

            }else{
                Log.d(THIS_FILE, "Send message : Http response empty!");
            }

        }catch (Exception e) {
            Log.e(THIS_FILE, "Error parsing data " + e.toString());
        }

        // Change status and store message

        mHttpMessage.setStatus(statusCode);

        // Statuses 10 and 15 keep the row at type 6, as if unsent; any other failure marks it type
        // 5.
        if(statusCode == 10 || statusCode == 15){

            mHttpMessage.setType(6);

        }else {
            mHttpMessage.setType(5);
        }

        HttpMessageUtils.updateMessageStore(mHttpMessage);

        // If we have a denial then alert the user here
        if(statusCode == 403) {
            SipNotifications notifications = new SipNotifications(App.context);
            notifications.showNotificationForPolicyDeny(mHttpMessage.getTo(), "Message");
        }
    }
}
