/*
 * Sends one outgoing message over HTTP and brings its stored copy in line with the server's
 * answer. sendMessage converts the recipient's number, stores the message as queued through
 * HttpMessageUtils.storeMessage, and posts it to /v1/messages/send with this object as the
 * response handler. onSuccess marks the message sent and applies the server's remote contact
 * before updating the stored rows. onFailure marks it queued or failed depending on the status
 * code and raises a policy-denial notification on 403. Each instance wraps one HttpMessage, and
 * the callbacks change its type and status in place.
 */
package com.cydefen.messaging;

import android.os.Bundle;
import android.text.TextUtils;

import com.normetix.api.SipMessage;
import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cydefen.App;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.BaseHttpResponseHandler;
import com.cydefen.network.RequestParams;
import com.cydefen.utils.TangoPhoneNumberUtils;

import org.apache.http.HttpStatus;

public class HttpMessaging extends BaseHttpResponseHandler {


    private static final String THIS_FILE = "HttpMessaging";

    boolean debug = false;

    /**
     * The message being sent; the callbacks change its type, status, normalized number and
     * fullFrom before the rows are rewritten.
     */
    private HttpMessage mHttpMessage;

    public HttpMessaging(HttpMessage message){
        super();

        mHttpMessage = message;

    }
    /**
     * Stores the message as queued before posting, so it is listed even if the request never
     * returns.
     */
    public void sendMessage(){

        // Stays null when the recipient is null or empty, which leaves the raw recipient as the
        // only candidate for the to parameter.
        String tangoE164noPlusNumber = null;

        if(mHttpMessage.getTo() != null && !(mHttpMessage.getTo().isEmpty())) {

            tangoE164noPlusNumber = TangoPhoneNumberUtils.getInstance().tangoE164noPlus(mHttpMessage.getTo());
            if (debug) {
                Log.d(THIS_FILE, "tangoE164noPlus " + tangoE164noPlusNumber);
            }
            if (!(TextUtils.isEmpty(tangoE164noPlusNumber))) {
                // Any plus sign is stripped from the converted number, so a converted value of
                // +4420 is posted as 4420.
                tangoE164noPlusNumber = tangoE164noPlusNumber.replace("+", "");
            }
        }
        RequestParams params = AsyncClient.getCallpDefaultParams();
        params.put("text", mHttpMessage.getText());
        params.put("from", mHttpMessage.getFrom());
        // The converted number is preferred over the raw recipient; when both are empty, no to
        // parameter is posted.
        if(!TextUtils.isEmpty(tangoE164noPlusNumber)){
            params.put("to", tangoE164noPlusNumber);
        }else if(!TextUtils.isEmpty(mHttpMessage.getTo())){
            params.put("to", mHttpMessage.getTo());
        }

        mHttpMessage.setType(SipMessage.MESSAGE_TYPE_QUEUED);
        // The row is stored before the post, so the later updateMessageStore has a row with the
        // same recipient and body to match.
        HttpMessageUtils.storeMessage(mHttpMessage);

        if(debug){
            Log.d(THIS_FILE, params.toJsonString());
        }
        background = false;
        AsyncClient.getInstance().postCallpService("/v1/messages/send", params, this);
    }

    /**
     * A body that fails to parse is only logged; the message is still marked sent and its rows are
     * still updated.
     */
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
            HttpMessagingResponse messagingResponse = null;
            try {
                messagingResponse = gson.fromJson(response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT),
                        HttpMessagingResponse.class);
            } catch (JsonParseException e) {
                Log.e(THIS_FILE, "Error parsing data " + e.toString());
            }

            // Sent marks a send the server accepted; updateRemoteContact must run before
            // updateMessageStore so the normalized number and fullFrom are written to the rows.
            mHttpMessage.setType(SipMessage.MESSAGE_TYPE_SENT);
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

    /**
     * The response body is parsed only for logging; the stored rows are updated whatever it holds,
     * and a parse error is caught before the status is applied.
     */
    @Override
    public void onFailure(int statusCode, String content, Bundle response) {
        Log.e(THIS_FILE, "Messaging Failure..., " + statusCode);

        if(debug){
            Log.e(THIS_FILE, "Messaging Failure..." + response);
        }

        try {

            Gson gson = new Gson();
            HttpMessagingResponse messagingResponse = gson.fromJson(response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT),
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

        // No network and no results keep the row queued, as if unsent; any other failure marks it
        // failed.
        if(statusCode == AsyncHttpTask.ERR_CODE_NO_NETWORK || statusCode == AsyncHttpTask.ERR_CODE_NO_RESULTS){

            mHttpMessage.setType(SipMessage.MESSAGE_TYPE_QUEUED);

        }else {
            mHttpMessage.setType(SipMessage.MESSAGE_TYPE_FAILED);
        }

        // Writes the new type to the matching rows and refreshes the conversation unless the
        // newest match had type 7.
        HttpMessageUtils.updateMessageStore(mHttpMessage);

        // If we have a denial then alert the user here
        if(statusCode == HttpStatus.SC_FORBIDDEN) {
            // This runs after the store, so by the time the notification shows, a 403 send is
            // already recorded as failed.
            SipNotifications notifications = new SipNotifications(App.context);
            notifications.showNotificationForPolicyDeny(mHttpMessage.getTo(), "Message");
        }
    }
}
