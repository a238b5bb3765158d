/*
 * Holds the current responsible-driving trip state (trip id, event name and two sent-time strings)
 * and converts it to and from JSON. It persists that state in a private SharedPreferences file and
 * posts events and location readings to two remote endpoints. storeData and getData share the
 * "rds_db" file and its "rdsCache" key: storeData writes this object's toJsonString output, and
 * getData reads it back as raw text, falling back to a new default object's JSON when nothing is
 * stored. The two send methods read only tripId from the instance; the event they send comes from
 * their argument, and their response callbacks only log.
 */
package com.cydefen.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.normetix.utils.Log;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;

import org.json.JSONObject;

/**
 * The NON_NULL rule affects Jackson serialization only; toJsonString builds its JSON with
 * JSONObject and does not go through it.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ResponsibleDrivingCache {

    private static final String THIS_FILE = "ResponsibleDrivingCache";
    private String sentTimeMilli = null;
    private String sentTime = null;
    /**
     * A new instance carries these defaults, so getData's fallback JSON and any request sent
     * before setTripId use this trip id and event.
     */
    private String tripId = "3434252";
    private String event = "test";

    public ResponsibleDrivingCache() {
    }

    /**
     * @return the sentTime
     */
    public String getSentTime() {
        return sentTime;
    }

    /**
     * @param sentTime the sentTime to set
     */
    public void setSentTime(String sentTime) {
        this.sentTime = sentTime;
    }

    /**
     * @return the event
     */
    public String getEvent() {
        return event;
    }

    /**
     * @param event the event to set
     */
    public void setEvent(String event) {
        this.event = event;
    }

    /**
     * @return the sentTimeMilli
     */
    public String getSentTimeMilli() {
        // TextUtils.isEmpty covers both null and "", so an unset value reads as "0" here, while
        // toJsonString still sees the raw field.
        if (TextUtils.isEmpty(sentTimeMilli)) {
            return "0";
        }
        return sentTimeMilli;
    }

    /**
     * @param sentTimeMilli the sentTimeMilli to set
     */
    public void setSentTimeMilli(String sentTimeMilli) {
        this.sentTimeMilli = sentTimeMilli;
    }

    /**
     * @return the tripId
     */
    public String getTripId() {
        return tripId;
    }

    /**
     * @param tripId the tripId to set
     */
    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String toJsonString() {
        String json = null;
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("tripId", tripId);
            // JSONObject.put with a null value removes the key, so for a default object only
            // tripId and event appear in the output.
            jObject.put("sentTimeMilli", sentTimeMilli);
            jObject.put("sentTime", sentTime);
            jObject.put("event", event);
            json = jObject.toString();
        } catch (Exception e) {
            Log.e(THIS_FILE, "Failed to convert object to JSON string", e);
        }

        // Returns null when building the JSON fails; storeData would then clear the cache key,
        // since putString with null removes the entry.
        return json;
    }

    public static ResponsibleDrivingCache fromJsonString(String data) {
        ResponsibleDrivingCache object = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Extra JSON keys are ignored and fields missing from the input keep their defaults;
            // any parse failure is logged and null is returned, so callers must check the result.
            mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            object = mapper.readValue(data, ResponsibleDrivingCache.class);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Couldn't parse RDS object data", e);
        }

        return object;
    }

    public void sendRDSEvent(final String event, final String optionalData, final String forwardList) {

        RequestParams params = AsyncClient.getCallpDefaultParams();
        params.put("event", event);
        // Only these two events carry an enabled flag, and the event argument must be non-null
        // because it is dereferenced here. Boolean.valueOf gives true only for "true" in any case,
        // so "yes", "1" or null all send "false".
        if (event.equalsIgnoreCase("handsfree") || event.equalsIgnoreCase("passenger")) {
            params.put("enabled", Boolean.valueOf(optionalData).toString());
        }
        params.put("tripId", tripId);
        params.put("forwardList", forwardList);
        // The request is asynchronous; the listener only logs success or the failure status, so
        // nothing here reports the outcome to the caller.
        AsyncClient.getInstance().postCallpService("/rds", params, new HttpResponseListener(false) {

            @Override
            public void onSuccess(int statusCode, Bundle data) {
                Log.e(THIS_FILE, "onSuccess..., " + data);
                try {
                    Log.i(THIS_FILE, "onServiceCallSuccess " + event + ", " + optionalData);
                } catch (Exception e) {
                    Log.e(THIS_FILE, "onServiceCallFailure , " + e);
                }
            }
            @Override
            public void onFailure(int statusCode, String responseErrorMessage, Bundle data) {
                Log.e(THIS_FILE, "Service Invoke Failure..., " + statusCode);
            }
        });

    }

    public void sendRDSData(final String event, final String lon, final String lat) {

        RequestParams params = AsyncClient.getCallpDefaultParams();
        params.put("event", event);
        params.put("mobileNumber", TangoConfigManager.getLoginName());
        params.put("tripId", tripId);
        // The reading is nested as a JSON object under "data"; a put failure is swallowed, leaving
        // the object with whatever keys were already added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lat", lat);
            jsonObject.put("lng", lon);
        } catch (Exception e) {
        }
        params.put("data", jsonObject);
        AsyncClient.getInstance().postMobileAssistantService("/rds/sensor", params, new HttpResponseListener(false) {

            @Override
            public void onSuccess(int statusCode, Bundle data) {
                Log.e(THIS_FILE, "onSuccess..., " + data);
                try {
                    Log.i(THIS_FILE, "onServiceCallSuccess " + event + ", " + lon);
                } catch (Exception e) {
                    Log.e(THIS_FILE, "onServiceCallFailure , " + e);
                }
            }
            @Override
            public void onFailure(int statusCode, String responseErrorMessage, Bundle data) {
                Log.e(THIS_FILE, "Service Invoke Failure..., " + statusCode);
            }
        });

    }

    public static String getData() {
        SharedPreferences prefs = App.context.getSharedPreferences("rds_db",
                Context.MODE_PRIVATE);
        // The empty-string default treats "no entry" and "empty entry" alike, and both take the
        // fallback below.
        String cacheObject =  prefs.getString("rdsCache", "");
        if(TextUtils.isEmpty(cacheObject)) {
            Log.e("Casey", "Empty json string");
            ResponsibleDrivingCache rds = new ResponsibleDrivingCache();
            cacheObject =  rds.toJsonString();
        }        
        return cacheObject;
    }

    public void storeData() {
        SharedPreferences prefs = App.context.getSharedPreferences("rds_db",
                Context.MODE_PRIVATE);
        // commit writes synchronously and its result is ignored; once it succeeds, getData returns
        // this JSON text.
        prefs.edit().putString("rdsCache", toJsonString()).commit();

    }
}
