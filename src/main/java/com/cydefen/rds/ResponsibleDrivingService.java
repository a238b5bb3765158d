/*
 * Receives responsible-driving updates as JSON, persists the trip state they carry, and starts or
 * stops the location service depending on the event. processUpdate wraps the JSON in an intent
 * extra and starts this IntentService, whose onHandleIntent runs on a worker thread. It reads the
 * nested event content into a ResponsibleDrivingCache, copies the two sent-time fields from the
 * outer object, stores the result through storeData, and then dispatches on the event name.
 */
package com.cydefen.rds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.normetix.utils.Log;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydefen.App;
import com.cydefen.location.LocationUpdatesService;

import org.json.JSONObject;

public class ResponsibleDrivingService extends IntentService {

    public static final String THIS_FILE = "ResponsibleDrivingService";
    public static final String ACTION_VEHON = "VEHON";
    public static final String ACTION_VEHOFF = "VEHOFF";
    public static final String ACTION_PET = "com.cydefen.action.PET";
    public static final String ACTION_PDT = "com.cydefen.action.PDT";
    public static final String RDS_EVENT = "com.cydefen.action.RDS_EVENT";
    public static final String DATA = "data";
    public static final String TRIP_ID = "tripId";
    public static final String SENT_TIME = "sentTime";
    public static final String SENT_TIME_MILLI = "sentTimeMilli";
    public static final String EVENT = "event";
    public static final String EVENT_CONTENT = "safeDrivingContent";

    public ResponsibleDrivingService() {
        super("ResponsibleDrivingService");
    }

    public static void processUpdate(String jsonString) {
        Context cxt = App.context;
        Intent intent = new Intent(cxt, ResponsibleDrivingService.class);
        intent.setAction(RDS_EVENT);
        intent.putExtra(DATA, jsonString);
        // Callable from anywhere through App.context; the IntentService queues the intents and
        // handles them one at a time.
        cxt.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        if(intent == null) {
            return;
        }
        String action = intent.getAction();
        try {
            JSONObject jObject = null;
            // Expected input is an outer object with "safeDrivingContent" (the event JSON given to
            // Jackson), "sentTime" and "sentTimeMilli". A missing key or bad JSON throws; the
            // error is logged below, and nothing is stored or started.
            String data = intent.getStringExtra(DATA);
            jObject = new JSONObject(data);
            String rdsData = jObject.getString(EVENT_CONTENT);
            ResponsibleDrivingCache rds = mapper.readValue(rdsData, ResponsibleDrivingCache.class);
            rds.setSentTime(jObject.getString(SENT_TIME));
            rds.setSentTimeMilli(jObject.getString(SENT_TIME_MILLI));
            // The state is stored before dispatch, so it is kept for every event name, including
            // ones with no handling.
            rds.storeData();
            String event = rds.getEvent();         
            
            // Matching ignores case, so "vehon" also starts the location service, and VEHOFF
            // starts the same service with a "stop" extra set to true.
            if (event.equalsIgnoreCase(ACTION_VEHON)) {
                Intent i = new Intent(this, LocationUpdatesService.class);
                this.startService(i);
            }
            if (event.equalsIgnoreCase(ACTION_VEHOFF)) {
                Intent i = new Intent(this, LocationUpdatesService.class);
                i.putExtra("stop", true);
                this.startService(i);
            }
            if (event.equalsIgnoreCase(ACTION_PET)) {
                // No handling for this event
            }
            if (event.equalsIgnoreCase(ACTION_PDT)) {
                // No handling for this event
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "Failed to parse parameters", e);
        }
    }

}
