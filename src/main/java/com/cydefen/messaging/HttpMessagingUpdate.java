/*
 * Reports message states back to the server and applies its acknowledgement locally. Each
 * constructor fills messageList: one from a single HttpMessageUpdate serialised with Jackson and
 * re-read as a Gson element, the other by copying every element of an org.json array.
 * sendMessageUpdate posts the list as the messages parameter to /v1/messages/update. onSuccess
 * sets every stored row whose remote_msg_id appears in the reply to MESSAGE_TYPE_INBOX; a failure
 * is only logged.
 */
package com.cydefen.messaging;

import android.content.ContentValues;
import android.os.Bundle;

import com.normetix.api.SipMessage;
import com.normetix.utils.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.cydefen.App;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.BaseHttpResponseHandler;
import com.cydefen.network.RequestParams;

import java.util.List;

import org.json.JSONArray;

public class HttpMessagingUpdate extends BaseHttpResponseHandler {


    private static final String THIS_FILE = "HttpMessagingUpdate";

    boolean debug = false;

    HttpMessageUpdate update = null;
    /**
     * The payload posted as messages; it starts empty, so if serialisation fails in the first
     * constructor an empty list is posted.
     */
    JsonArray messageList = new JsonArray();

    public HttpMessagingUpdate(HttpMessageUpdate messageUpdate){

        update = messageUpdate;

        try {
            ObjectMapper mapper = new ObjectMapper();

            // Jackson writes the update with its own field mapping and Gson re-reads that text, so
            // the element holds exactly the JSON Jackson produced.
            String json = mapper.writeValueAsString(update);

            Gson gson = new Gson();

            JsonElement element = gson.fromJson(json, JsonElement.class);

            messageList.add(element);

        }catch (Exception e){
            Log.e(THIS_FILE, "Error add to list ", e);
        }


    }

    public HttpMessagingUpdate(JSONArray json){

        // Conversion goes through the array's string form because the org.json and Gson types are
        // unrelated.
        JsonArray jarray = new JsonParser().parse(json.toString()).getAsJsonArray();

       messageList.addAll(jarray);
    }

    public void sendMessageUpdate(){

        RequestParams params = AsyncClient.getCallpDefaultParams();
        params.put("messages", messageList);
        background = false;

        if(debug){
            Log.d(THIS_FILE, params.toJsonString());
        }
        AsyncClient.getInstance().postCallpService("/v1/messages/update", params, this);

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
            // Only ids listed in the reply change local rows; a null reply or a null message list
            // leaves every row untouched.
            HttpMessagingUpdateResponse updateResponse = gson.fromJson(response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT),
                    HttpMessagingUpdateResponse.class);

            if(updateResponse != null){
                List<HttpMessageUpdate> list = updateResponse.getMessages();
                if(list != null) {

                    // Each message the server acknowledges has its stored row(s), matched by
                    // remote_msg_id, set to inbox.
                    for (int i = 0; i < updateResponse.getMessages().size(); i++) {

                        HttpMessageUpdate messageUpdate = updateResponse.getMessages().get(i);

                        ContentValues values = new ContentValues();
                        values.put("type", SipMessage.MESSAGE_TYPE_INBOX);
                        App.context.getContentResolver().update(SipMessage.MESSAGE_URI,
                                values,
                                "remote_msg_id = ? ",
                                new String[]{messageUpdate.getMessageId()});
                        if(debug){
                            Log.d(THIS_FILE, "HttpMessagingUpdate : \n" + updateResponse);
                        }
                    }

                }

            }

        }catch (Exception e) {
            Log.e(THIS_FILE, "Error parsing data " + e.toString());
        }


    }

    @Override
    public void onFailure(int statusCode, String content, Bundle response) {
        // A failed update leaves local rows as they are; nothing here retries it.
        Log.e(THIS_FILE, "Messaging Failure..., " + statusCode);

    }
}
