/*
 * Holds one feature's name, status and two sent-time strings as a mutable bean and renders them as
 * a JSON string through org.json. The Jackson annotation makes Jackson serialization skip null
 * fields. All four fields start null and change only through their setters.
 */
package com.cydefen.avaya;

import com.normetix.utils.Log;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.json.JSONObject;

/**
 * With NON_NULL, Jackson writes only the fields that are non-null, so an untouched instance
 * serializes to an empty object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AvayaFeatureStatus {

    private static final String TAG =  "AvayaFeatureStatus";

    private String feature = null;
    private String status = null;
    private String sentTime = null;
    private String sentTimeMilli = null;

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSentTime() {
        return sentTime;
    }

    public void setSentTime(String sentTime) {
        this.sentTime = sentTime;
    }

    public String getSentTimeMilli() {
        return sentTimeMilli;
    }

    public void setSentTimeMilli(String sentTimeMilli) {
        this.sentTimeMilli = sentTimeMilli;
    }

    /**
     * Builds the JSON by hand instead of through Jackson. org.json's put drops a key whose value
     * is null, so unset fields are left out, as with the class annotation. On any exception the
     * error is logged and null is returned, so callers must handle a null result.
     */
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("feature", feature);
            json.put("status", status);
            json.put("sentTime", sentTime);
            json.put("sentTimeMilli", sentTimeMilli);
            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to convert object to JSON string", e);
        }
        return null;
    }

    @Override
    public String toString() {
        return this.toString(0);
    }

    public String toString(int indentFactor) {
        String result = new StringBuilder(128).toString();
        return result;
    }
}
