/*
 * Handles the HTTP reply to a configuration request. The JSON body is parsed with Gson into a
 * CommunicatorConfiguration. On a "Success" status it stores the settings, derives the call type
 * preference, starts an account update and, depending on the server version, syncs voicemail and
 * messages. Both onSuccess and onFailure clear the active-request flag in SipHome and then send a
 * local CONFIG_RESULT broadcast with success and msg extras, so listeners hear about every
 * outcome. The voicemail check is a second, nested HTTP call whose reply becomes an UPDATE_TABS
 * service intent carrying a message-waiting flag and a count.
 */
package com.cydefen.autoconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.api.SipConfigManager;
import com.normetix.ui.SipHome;
import com.normetix.utils.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.cydefen.messaging.SyncHttpMessages;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConfigurationResponseHandler extends HttpResponseListener {

    public static final String ACCOUNT_DISABLED = "ACCOUNT_DISABLED";
    /**
     * Gates the verbose traces in this class; as initialised, they are not written.
     */
    private boolean debug = false;
    public static final String THIS_FILE = "ConfigurationResponseHandler";

    @Override
    public void onSuccess(int statusCode, Bundle response) {

        if(debug){
            Log.d(THIS_FILE, "onSuccess..." + statusCode);
        }
        if(debug){
            Log.d(THIS_FILE, "onSuccess..." + response);
        }
        // Default text for the broadcast; it is replaced by the server status message once parsing
        // gets that far, and set back by the catch block.
        String msg = "Failed to get Configuration";
        try {

            Gson gson = new GsonBuilder().create();
            // A missing or malformed body, or JSON that Gson cannot map, throws here and lands in
            // the catch below, so the broadcast then carries the failure text.
            final CommunicatorConfiguration myConfig =
                    gson.fromJson(response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT), CommunicatorConfiguration.class);

            if(debug){
                Log.d(THIS_FILE, "myConfig..." + myConfig.getStatusMsg());
            }

            msg = myConfig.getStatusMsg();
            // Only the exact status "Success" applies the configuration; any other status is
            // passed on unchanged as the broadcast message, and a null status throws and is
            // handled as a failure.
            if(msg.equals("Success")){
                TangoConfigManager.updateTangoPreferences(myConfig);
                if(debug){
                    Log.e(THIS_FILE, "Success Config parsed!");
                }

                // Read after updateTangoPreferences has run: VoIP must be allowed and either the
                // user allows VoIP or cellular use is on. For example allowVoip true,
                // userAllowVoip false and use_cellular true store 1, while allowVoip false stores
                // 0 whatever the other two are.
                boolean isVoipCall = SipConfigManager.getPreferenceBooleanValue(App.context, "pref_tango_allowVoip_key")
                        && ( SipConfigManager.getPreferenceBooleanValue(App.context, "pref_tango_userAllowVoip_key")
                        || SipConfigManager.getPreferenceBooleanValue(App.context, "pref_tango_use_cellular_key"));
                if(!isVoipCall){
                    SipConfigManager.setPreferenceIntegerValue(App.context, "pref_tango_call_type_key", 0);
                }else{
                    SipConfigManager.setPreferenceIntegerValue(App.context, "pref_tango_call_type_key", 1);
                }

                // Only queues an intent for UpdateAccountService, so this returns at once and the
                // account work runs on that service's worker thread.
                UpdateAccountService.updateAccount();

                // These checks come after updateTangoPreferences, so any value it stores for them
                // is already in place.
                if(TangoConfigManager.isSyncVmailHttpServerVersion()){
                    checkForVoicemail();
                }
                if(TangoConfigManager.isMessagingHttpServerVersion()){
                    new SyncHttpMessages().syncMessages();
                }
            }

        } catch (Exception xcp) {
            Log.e(THIS_FILE, "failed to get Configuration, ", xcp);
            msg = "Failed to get Configuration";
        }

        //mark the config request as finished
        SipHome.setConfigRequestInActive();

        //broadcast the config result
        Intent configResultIntent = new Intent("com.cydefen.ui.action.CONFIG_RESULT");
        configResultIntent.putExtra("success", true);
        configResultIntent.putExtra("msg",msg);
        LocalBroadcastManager.getInstance(App.context).sendBroadcast(configResultIntent);

    }

    /**
     * Posts a messageSummary request to /client/syncReload with the default call-service
     * parameters and turns the reply into an UPDATE_TABS service intent; a failed call or
     * unreadable reply is only logged and sends no intent.
     */
    private void checkForVoicemail(){
        RequestParams params = AsyncClient.getCallpDefaultParams();
        params.put("function", "messageSummary");

        AsyncClient.getInstance().postCallpService("/client/syncReload", params,
                new HttpResponseListener(false) {
                    @Override
                    public void onSuccess(int statusCode, Bundle response) {

                        Log.e("VoicemailSync","onSuccess..., "+response);
                        try {

                            JSONObject summary = new JSONObject(
                                    response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT));
                            boolean mwiYes = false;
                            int count = -1;
                            // getString throws when messageWaiting is absent, which skips both
                            // intents through the catch below.
                            String messageWaiting = summary.getString("messageWaiting");
                            // Only the exact lowercase "yes" counts as waiting; with no
                            // voiceMessage field the count is 0, otherwise it comes from the n/x
                            // summary, so "3/7" gives 3.
                            if(messageWaiting.equals("yes")){
                                mwiYes = true;
                                if (summary.has("voiceMessage")){
                                    count = parseVoicemailMWI(summary.getString("voiceMessage"));
                                }else{
                                    count = 0;
                                }

                            }

                            if(mwiYes){
                                // parseVoicemailMWI falls back to 0 on text it cannot read, so a
                                // waiting flag still produces an intent.
                                if(count >= 0){

                                    Intent mwiIntent = new Intent();
                                    mwiIntent.setPackage("com.cydefen");
                                    mwiIntent.setAction("com.cydefen.ui.action.UPDATE_TABS");
                                    mwiIntent.putExtra("MWI", true);
                                    mwiIntent.putExtra("count", count);
                                    App.context.startService(mwiIntent);
                                }
                            }else{
                                // No waiting messages is reported as MWI false with count -1.
                                count = -1;
                                Intent mwiIntent = new Intent();
                                mwiIntent.setPackage("com.cydefen");
                                mwiIntent.setAction("com.cydefen.ui.action.UPDATE_TABS");
                                mwiIntent.putExtra("MWI", false);
                                mwiIntent.putExtra("count", count);
                                App.context.startService(mwiIntent);
                            }

                        } catch (Exception xcp) {
                            Log.e("VoicemailSync","onServiceCallFailure , " +  xcp);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String content,
                                          Bundle response) {
                        Log.e("VoicemailSync","Service Invoke Failure... , " + statusCode);
                        Log.e("VoicemailSync","Service Invoke Failure...errorMsg.... , " + content);
                    }
                });
    }
    /**
     * Returns the leading number of an n/x summary, or 0 when the text is empty, contains no
     * slash, or its leading part is not a parsable int.
     */
    private int parseVoicemailMWI(String messageSummary) {
        // The expression should be in the form n/x where n is the number of
        // new messages and x
        // is the number of old message
        // Sometimes, the voicemail can't give us the count. So check the
        // String to know
        // if there is some messages
        if (TextUtils.isEmpty(messageSummary)) {
            return 0;
        } else {
            // The whole string must match and the first group may be empty: "12/4 new" gives 12,
            // while "/5" matches with an empty group, throws NumberFormatException below and ends
            // with 0.
            Pattern p = Pattern.compile("([0-9]*)/[0-9]*.*", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(messageSummary);
            if (m.matches()) {
                try {
                    int res = Integer.parseInt(m.group(1));
                    if (debug)
                        Log.d(THIS_FILE, "Nbr : " + res);
                    return res;
                } catch (NumberFormatException e) {
                    Log.w(THIS_FILE, "Not well formated number " + m.group(1));
                }
            }
        }
        return 0;
    }

    /**
     * Called when the configuration request fails; clears the active flag and broadcasts success
     * false with the most specific message available.
     */
    @Override
    public void onFailure(int statusCode, String content, Bundle errorResponse) {

        Log.e(THIS_FILE, "Configuration Failure..." + statusCode);

        //mark the config request as finished
        SipHome.setConfigRequestInActive();

        //broadcast the config result
        Intent configResultIntent = new Intent("com.cydefen.ui.action.CONFIG_RESULT");
        configResultIntent.putExtra("success",false);
        // The message is chosen in order: the content string when the error body is empty, else
        // the body's status field, else a fixed failure text when there is no bundle or the body
        // is not JSON with a status field.
        if(errorResponse != null){
            try {
                if(TextUtils.isEmpty(errorResponse.getString(AsyncHttpTask.EXTRA_HTTP_RESULT))){
                    configResultIntent.putExtra("msg",content);
                }else{
                    JSONObject error = new JSONObject(errorResponse.getString(AsyncHttpTask.EXTRA_HTTP_RESULT));
                    String errorMessage = error.getString("status");
                    configResultIntent.putExtra("msg",errorMessage);
                }
            }catch (Exception xcp){
                Log.e(THIS_FILE, "Configuration Failure...", xcp);
                configResultIntent.putExtra("msg", "Failed to get configuration");
            }
        }else{
            configResultIntent.putExtra("msg", "Failed to get configuration");
        }
        LocalBroadcastManager.getInstance(App.context).sendBroadcast(configResultIntent);
    }

}
