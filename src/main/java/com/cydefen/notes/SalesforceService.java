/*
 * Handles Salesforce call messages on the IntentService worker thread, for two actions. A delete
 * intent cancels the call's notification, then either drops the call locally or sends a delete for
 * it. An update intent arrives through processUpdate, which wraps a Bundle holding a JSON string.
 * The JSON is unpacked into a SalesforceCall, and its function field selects one outcome: remove
 * it from the stored list, show a failure notification, add it, or replace the stored entry. After
 * any handled intent a local refresh broadcast tells listeners to redraw. Any exception while
 * parsing or acting is logged, and then no broadcast is sent.
 */
package com.cydefen.notes;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydefen.App;

import org.json.JSONObject;

/**
 * An {@link IntentService} that processes Salesforce call updates and deletions
 * on a separate handler thread.
 */
public class SalesforceService extends IntentService {
    /**
     * Used as the log tag.
     */
    public static final String THIS_FILE = "SalesforceService";

    /**
     * Action set by processUpdate; its intent carries the payload Bundle under DATA.
     */
    public static final String ACTION_SALESFORCE = "com.cydefen.action.ACTION_SALESFORCE";

    /**
     * Delete intents carry CALL (a SalesforceCall as JSON), NOTIFICATION_ID and SKIP extras.
     */
    public static final String ACTION_DELETE_SALESFORCE = "com.cydefen.action.DELETE_SALESFORCE";
    /**
     * Broadcast locally after each handled intent so views can reload the call list.
     */
    public static final String ACTION_REFRESH_SALESFORCE = "com.cydefen.action.REFRESH_SALESFORCE";

    /**
     * DATA is used twice: as the intent extra holding the Bundle, and as the key inside that
     * Bundle for the JSON string; the keys below name fields of that JSON wrapper.
     */
    public static final String DATA = "data";
    public static final String SALESFORCE_DATA = "salesforceData";
    public static final String SALESFORCE_CONTACT = "salesforceContact";
    public static final String SENT_TIME = "sentTime";
    public static final String SENT_TIME_MILLI = "sentTimeMilli";
    public static final String CALL = "call";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String SKIP = "skip";

    /**
     * Key inside the salesforceData JSON whose string value is merged onto the call.
     */
    public static final String TASK_ATTRIBUTES = "taskAttributes";

    /**
     * The function values are compared with equalsIgnoreCase, so "Update" and "update" take the
     * same branch.
     */
    public static final String FUNCTION = "function";
    public static final String FUNCTION_TASK = "task";
    public static final String FUNCTION_CREATE = "created";
    public static final String FUNCTION_DELETE = "delete";
    public static final String FUNCTION_UPDATE = "update";
    public static final String FUNCTION_TASK_COMPLETE = "taskComplete";
    public static final String FUNCTION_COMPLETE = "complete";
    public static final String FUNCTION_FAILED = "failed";
    public static final String FUNCTION_PENDING = "pending";


    /**
     * The name passed to super names the worker thread.
     */
    public SalesforceService() {
        super("SalesforceService");
    }

    /**
     * Uses App.context so it can be called without a Context; data must hold the JSON wrapper
     * string under DATA.
     */
    public static void processUpdate(Bundle data) {
        Intent update = new Intent(App.context, SalesforceService.class);
        update.setAction(SalesforceService.ACTION_SALESFORCE);
        update.putExtra(DATA, data);
        App.context.startService(update);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A new mapper per intent: a lone value may fill a list field, and fields the model lacks
        // are ignored instead of failing the parse.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        if (intent != null) {
            final String action = intent.getAction();
            try {
                if (ACTION_DELETE_SALESFORCE.equals(action)) {
                    // The notification is cancelled before the call is parsed, so it goes even if
                    // the CALL JSON is bad; a missing id cancels id 0.
                    new SipNotifications(App.context).cancelSalesforce(intent.getIntExtra(SalesforceService.NOTIFICATION_ID, 0));
                    SalesforceCall currentCall = mapper.readValue(intent.getStringExtra(SalesforceService.CALL), SalesforceCall.class);
                    // SKIP true only removes the call locally; otherwise sendDelete is used.
                    if(intent.getBooleanExtra(SKIP, false)) {
                        currentCall.removeCallFromList();
                    } else {
                        currentCall.sendDelete();
                    }
                }

                if (ACTION_SALESFORCE.equals(action)) {
                    // Nesting: intent Bundle under DATA, then a string under DATA, then a JSON
                    // object with salesforceData (itself a JSON string), salesforceContact,
                    // sentTime and sentTimeMilli; a missing key throws JSONException into the
                    // catch below.
                    JSONObject wrapper = new JSONObject(intent.getBundleExtra(SalesforceService.DATA).getString(SalesforceService.DATA));

                    SalesforceCall salesforceCall = mapper.readValue(wrapper.getString(SalesforceService.SALESFORCE_DATA), SalesforceCall.class);

                    String function = salesforceCall.getFunction();
                    if(function.equalsIgnoreCase(FUNCTION_TASK_COMPLETE) || function.equalsIgnoreCase(FUNCTION_COMPLETE)) {
                        salesforceCall.removeCallFromList();
                    } else if(function.equalsIgnoreCase(FUNCTION_FAILED) || function.equalsIgnoreCase(FUNCTION_PENDING)) {
                        // With a taskId, the error and function are copied onto the stored call,
                        // so the failure notification is raised for the stored entry rather than
                        // for the bare incoming one.
                        if(!TextUtils.isEmpty(salesforceCall.getTaskId())) {
                            SalesforceCall call = SalesforceCall.lookupWithTaskId(salesforceCall.getTaskId());
                            call.setErrorMessage(salesforceCall.getErrorMessage());
                            call.setFunction(salesforceCall.getFunction());
                            call.failureNotification();
                        } else {
                            salesforceCall.failureNotification();
                        }
                    } else {
                        // salesforceData is read again as a JSONObject only to pull out its
                        // taskAttributes string; those fields and then the contact fields are
                        // merged onto the same call, each later merge overwriting matching fields.
                        JSONObject taskAttributesObject = new JSONObject(wrapper.getString(SalesforceService.SALESFORCE_DATA));
                        mapper.readerForUpdating(salesforceCall).readValue(taskAttributesObject.getString(SalesforceService.TASK_ATTRIBUTES));

                        mapper.readerForUpdating(salesforceCall).readValue(wrapper.getString(SalesforceService.SALESFORCE_CONTACT));

                        // Send times come from the wrapper, not from salesforceData.
                        salesforceCall.setSentTime(wrapper.getString(SENT_TIME));
                        salesforceCall.setSentTimeMilli(wrapper.getString(SENT_TIME_MILLI));

                        // Task or created adds to the list; update overwrites the stored call with
                        // the same taskId, under its row's key and with its notification.
                        if(function.equalsIgnoreCase(FUNCTION_TASK) || function.equalsIgnoreCase(FUNCTION_CREATE)) {
                            salesforceCall.addCallToList();
                        } else if (function.equalsIgnoreCase(FUNCTION_UPDATE)) {
                            // An update whose taskId matches no stored call is dropped; a function
                            // matching no branch likewise changes nothing.
                            SalesforceCall storedCall = SalesforceCall.lookupWithTaskId(salesforceCall.getTaskId());
                            if (storedCall != null) {
                                salesforceCall.setSentTimeMilli(storedCall.getSentTimeMilli());
                                salesforceCall.setNotificationId(storedCall.getNotificationId());
                                salesforceCall.updateCallInList();
                            }
                        }
                    }
                }
                // Reached for every non-null intent, including unknown actions, unless an
                // exception was thrown first.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_REFRESH_SALESFORCE));
            } catch (Exception e) {
                Log.e(THIS_FILE, "Failed to parse parameters", e);
            }
        }
    }
}
