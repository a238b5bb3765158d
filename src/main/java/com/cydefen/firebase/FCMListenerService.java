/*
 * Receives Firebase push-token refreshes and data messages for the app. A new token is always
 * saved to preferences; only once setup has finished is it also sent to the mobile assistant
 * server, with the topic subscription refreshed. Each data message is sent down one path by its
 * pushType string. SYSTEM and ALERT messages are handled whether or not the user has quit. The
 * other types run only while "has_been_quit" is false, and they either write preferences or
 * stores, start SipService, insert into the message provider, or send local broadcasts. Any
 * exception while reading or handling a message is logged and the message is dropped.
 */
package com.cydefen.firebase;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.api.SipMessage;
import com.normetix.service.SipNotifications;
import com.normetix.service.SipService;
import com.normetix.ui.SipHome;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.cydefen.autoconfiguration.ConfigurationResponseHandler;
import com.cydefen.callcenter.CallCenterData;
import com.cydefen.callcenter.CallCenterStatus;
import com.cydefen.callcenter.FeatureStatus;
import com.cydefen.messaging.HttpMessageUtils;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.BaseHttpResponseHandler;
import com.cydefen.network.RequestParams;
import com.cydefen.notes.SalesforceService;
import com.cydefen.rds.ResponsibleDrivingService;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class FCMListenerService extends FirebaseMessagingService {
  /**
   * Recreated for each received message, just before any pushType is examined.
   */
  private SipNotifications notificationManager;
  private static final String THIS_FILE = "FCMListenerService";
  /**
   * Gates the verbose debug logging in message handling and voicemail parsing.
   */
  private boolean debug = false;

  /**
   * Called when the push token is refreshed.
   */
  @Override 
  public void onNewToken(String token) {
    Log.d(THIS_FILE, "Refreshed token: " + token);

    /**
     * Store initial push token
     */
    PreferencesProviderWrapper preferencesProvider = new PreferencesProviderWrapper(App.context);
    // Saved before the setup check, so the token is stored even if it cannot be registered yet.
    preferencesProvider.setPreferenceStringValue("tango_push_token",token);
    
    /**
     * Check if the device has already been set-up.
     */
    boolean hasAlreadySetup = preferencesProvider.getPreferenceBooleanValue("has_already_setup", false);

    // Before setup, the token is only stored; after setup, it is registered with the server and
    // topics are refreshed.
    if (hasAlreadySetup) {
      /**
       * Re-register the current token if already set-up.
       */
      sendRegistrationToServer(token);
      
      subscribeTopics(token);
    }
  }

  /**
   * Register the push token with the server.
   * 
   * @param token The new token.
   */
  public void sendRegistrationToServer(String token) {

    // Adds the token, the user-agent string and the fixed app id to the client's default
    // parameters; the reply goes to a plain BaseHttpResponseHandler.
    RequestParams params = AsyncClient.getDefaultParams();
    params.put("token", token);
    params.put("platform", CustomDistribution.getUserAgent(App.context));
    params.put("appid", "com.cydefen");
    AsyncClient.getInstance().getMobileAssistantService("/tangoClientPush", params, new BaseHttpResponseHandler());

  }
  
  /**
   * Subscribe to push topics
   */
  private void subscribeTopics(String token) {

    PreferencesWrapper preferencesWrapper = new PreferencesWrapper(App.context);
    String topic = preferencesWrapper.getPreferenceStringValue("tango_push_system_topic");
    String lastTopic = preferencesWrapper.getPreferenceStringValue("tango_push_system_topic_last");
    
    // Leaves the previously recorded topic before joining the current one; an empty value on
    // either side skips that step.
    if (!TextUtils.isEmpty(lastTopic)) {
      FirebaseMessaging.getInstance().unsubscribeFromTopic(lastTopic);
    }

    if (!TextUtils.isEmpty(topic)) {
      FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

  }

  /**
   * Called when message is received.
   *
   * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> msgMap = remoteMessage.getData();
    JSONObject jsonData;
    try {
      // The data map holds only strings, so every field below is read with getString.
      jsonData = new JSONObject(msgMap);
      notificationManager = new SipNotifications(this);
      PreferencesWrapper prefsWrapper = new PreferencesWrapper(this, false);
      Log.d(THIS_FILE, "FCM  onMessageReceived, msgMap: " + msgMap);
      // getString throws if the key is absent, which sends control to the outer catch; the isEmpty
      // check covers a key that is present but empty.
      String pushType = jsonData.getString("pushType");
      if (TextUtils.isEmpty(pushType)) {
        Log.e(THIS_FILE, "GCM  onMessageReceived no pushType, data: " + jsonData);
        return;
      }

      if (pushType.equals("SYSTEM")) {
        Log.e(THIS_FILE, "GCM  onMessageReceived SYSTEM, update and re-reg: ");
        // These reads discard their values, but they still make fromField, sentTimeMilli and
        // sentTime required: if one is missing, getString throws and nothing is saved.
        jsonData.getString("fromField");
        String sipServerAddress = jsonData.getString("sipAddress");
        String mobileAssistantURI = jsonData.getString("mobileAssistantServer");
        String corpDirURI = jsonData.getString("corpDirServer");
        jsonData.getString("sentTimeMilli");
        jsonData.getString("sentTime");

        // The SIP server address is always overwritten, while the mobile assistant and directory
        // URIs are written only when non-empty, so an empty field keeps the old value.
        prefsWrapper.setPreferenceStringValue("pref_sipServerAddress_key", sipServerAddress);
        if ( !TextUtils.isEmpty(mobileAssistantURI))
          prefsWrapper.setPreferenceStringValue("pref_tango_mobileAssistant_key", mobileAssistantURI);
        if ( !TextUtils.isEmpty(corpDirURI))
          prefsWrapper.setPreferenceStringValue("pref_tango_corpDir_key", corpDirURI);

        Intent intentResetRegistration = new Intent(getApplicationContext(), SipService.class);
        intentResetRegistration.putExtra("sipAddress", sipServerAddress);
        intentResetRegistration.putExtra("send_reregister", true);
        intentResetRegistration.putExtra("startForeground", true);
        // From API 26, a background start must go through startForegroundService; the
        // "startForeground" extra is passed to SipService in that request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(intentResetRegistration);
        } else {
          startService(intentResetRegistration);
        }
        return;
      }

      if (pushType.equals("ALERT")) {
        String fromField = jsonData.getString("fromField");
        String sentTimeMilli = jsonData.getString("sentTimeMilli");
        if (debug) {  Log.d(THIS_FILE, "GCM  onMessageReceived, sentTimeMilli: " + sentTimeMilli);}
        // A non-numeric sentTimeMilli throws NumberFormatException, and the outer catch then drops
        // the alert before it is stored or shown.
        long sentTime = Long.parseLong(sentTimeMilli);
        String subject = fromField;
        String body = jsonData.getString("alertBody");
        // fromField serves as sender, contact and subject; the message is saved as an inbox item
        // addressed to "SELF".
        SipMessage textMessage =
            new SipMessage(fromField, "SELF", fromField, body, "text/plain", sentTime, SipMessage.MESSAGE_TYPE_INBOX, subject);

        // Add non message event
        getContentResolver().insert(SipMessage.MESSAGE_URI, textMessage.getContentValues());
        // The notification is shown after the row has been inserted into the message provider.
        notificationManager.showNotificationForMessage(textMessage);

      }
      
      /** 
       * Nothing else is processed once the user has quit.
       */
      boolean hasBeenQuit = prefsWrapper.getPreferenceBooleanValue("has_been_quit");
      if (hasBeenQuit) {
        return;
      }

      /** 
       * Safe Driving Assistant messages
       */
      if (pushType.equals("SAFE_DRIVING")) {
        /** Process incoming message */
        ResponsibleDrivingService.processUpdate(jsonData.toString());
        return;
      } 

      if (pushType.equals("NOTIFY")) {
        Intent intentResetRegistration = new Intent(getApplicationContext(), SipService.class);
        intentResetRegistration.putExtra("notify_data", jsonData.toString());
        intentResetRegistration.putExtra("send_reregister", false);
        intentResetRegistration.putExtra("startForeground", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(intentResetRegistration);
        } else {
          startService(intentResetRegistration);
        }
        return;
      }

      if (pushType.equals("CONFIG")) {
        try {
          Bundle bundle = new Bundle();
          // configData is wrapped the way an HTTP result would be and handed to the configuration
          // handler as a 200 response.
          bundle.putString(AsyncHttpTask.EXTRA_HTTP_RESULT, jsonData.getString("configData"));
          ConfigurationResponseHandler handler = new ConfigurationResponseHandler();
          handler.onSuccess(HttpStatus.SC_OK, bundle);
        } catch (Exception e) {
          Log.e(THIS_FILE, "failed to get Configuration, ", e);
        }

        // The tab refresh runs even if applying the configuration failed, since that failure is
        // caught and only logged.
        Log.e(THIS_FILE, "Need to update Tabs...");
        SipHome.setRefreshTabs(true);
        Intent intent = new Intent("com.cydefen.ui.action.REFRESH_TABS");
        LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent);        
        return;
      }

      if (pushType.equals("AVAYA_CALL_CENTER")) {
        try {

          String callcenterStr = jsonData.getString("contactCenter");
          // The contactCenter field is a ";"-separated "key=value" string; it is turned into a
          // JSON object before Gson maps it onto CallCenterStatus.
          String data = convertHeaderParmsToJSON(callcenterStr);
          Gson gson = new GsonBuilder().create();          
          CallCenterStatus rtStatus = gson.fromJson(data,  CallCenterStatus.class);
          rtStatus.setSentTimeMilli(jsonData.getString("sentTimeMilli"));
          rtStatus.setSentTime(jsonData.getString("sentTime"));
          rtStatus.store();
          
          Intent callCenterIntent = new Intent("com.cydefen.action.CALL_CENTER");
          callCenterIntent.putExtra("statusUpdate", true);
          
          Intent rtCallCenter = new Intent("com.cydefen.callcenter.refresh");
          // Listeners on "com.cydefen.callcenter.refresh" are told to reload once the status has
          // been stored.
          LocalBroadcastManager.getInstance(this).sendBroadcast(rtCallCenter);
        } catch (Exception e) {
          Log.e(THIS_FILE, "Failed to parse parameters", e);
        }
      }
      
      // Handled like the call-center branch, but it also queries fresh call-center status
      // afterwards.
      if (pushType.equals("AVAYA_FEATURE_STATUS")) {      
        try {
          String featureStatusStr = jsonData.getString("featureStatus");        
          String data = convertHeaderParmsToJSON(featureStatusStr);
          Gson gson = new GsonBuilder().create();          
          FeatureStatus rtStatus = gson.fromJson(data,  FeatureStatus.class);
          rtStatus.setSentTimeMilli(jsonData.getString("sentTimeMilli"));
          rtStatus.setSentTime(jsonData.getString("sentTime"));
          rtStatus.store();

          Intent callCenterIntent = new Intent("com.cydefen.action.CALL_CENTER");
          callCenterIntent.putExtra("statusUpdate", true);

          Intent rtCallCenter = new Intent("com.cydefen.callcenter.refresh");
          LocalBroadcastManager.getInstance(this).sendBroadcast(rtCallCenter);

          CallCenterData.queryCallCenterStatus(false); // Update the call center status and agent status
          
        } catch (Exception e) {
          Log.e(THIS_FILE, "Failed to parse parameters", e); 
        }
      }
        
      if (pushType.equals("SERVICE_STATUS")) {
        // Targets SipService by action name, with the package pinned so the implicit intent
        // resolves only inside this app.
        Intent serviceIntent = new Intent("com.cydefen.service.SipService");
        serviceIntent.setPackage("com.cydefen");
        serviceIntent.putExtra("MidCall", false);
        serviceIntent.putExtra("service", "service_status");
        serviceIntent.putExtra("serviceType", jsonData.getString("service"));
        serviceIntent.putExtra("status", jsonData.getString("status"));
        serviceIntent.putExtra("svcCorrId", jsonData.getString("svcCorrId"));
        serviceIntent.putExtra("reasonText", jsonData.getString("reasonText"));
        serviceIntent.putExtra("startForeground", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(serviceIntent);
        } else {
          startService(serviceIntent);
        }
        return;
      }
      
      if (pushType.equals("SALESFORCE")) {      
        Bundle bodyBundle = new Bundle();
        bodyBundle.putString("data", jsonData.toString());
        SalesforceService.processUpdate(bodyBundle);
        return;
      }

      if (pushType.equals("MSG_MWI")) {
        // With the HTTP messaging server, the message text is processed directly; otherwise
        // SipService re-registers, starts its deregistration timer and receives the raw push.
        if (TangoConfigManager.isMessagingHttpServerVersion()) {
          String message = jsonData.getString("message");
          HttpMessageUtils.processIncomingMessage(message);
        } else {
          Intent intentResetRegistration = new Intent(getApplicationContext(), SipService.class);

          intentResetRegistration.putExtra("send_reregister", true);
          intentResetRegistration.putExtra("startDeRegTimer", true);
          intentResetRegistration.putExtra("pushTextMWI", jsonData.toString());
          intentResetRegistration.putExtra("startForeground", true);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intentResetRegistration);
          } else {
            startService(intentResetRegistration);
          }
          return;
        }
      }
      
      if (pushType.equals("VMAIL_MWI")) {
        String notifyData = jsonData.getString("notifyData");
        if (debug) { Log.d(THIS_FILE, "notifyData: " + notifyData); }
        // Returns -1 when no "Messages-Waiting: yes" line was found, and otherwise the count of
        // new messages.
        int count = parseVoicemailMWI(notifyData);

        Intent intent = new Intent();
        // Both branches start the same UPDATE_TABS action; they differ only in the MWI flag, with
        // -1 passed as the count when nothing is waiting.
        if (count >= 0) {
          /**
           * count is populated
           */
          intent.setPackage("com.cydefen");
          intent.setAction("com.cydefen.ui.action.UPDATE_TABS");
          intent.putExtra("MWI", true);
          intent.putExtra("count", count);
          intent.putExtra("startForeground", true);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
          } else {
            startService(intent);
          }
        } else {
          intent.setPackage("com.cydefen");
          intent.setAction("com.cydefen.ui.action.UPDATE_TABS");
          intent.putExtra("MWI", false);
          intent.putExtra("count", count);
          intent.putExtra("startForeground", true);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
          } else {
            startService(intent);
          }
        }

        return;
      }

    } catch (Exception e) {
      // Any missing field or parse failure drops the message.
      Log.e(THIS_FILE, "Failed to handle the push", e);
      return;
    }

  }


  /**
   * Helper method to parse data string into JSON object to parse
   *
   * @param data data to parse
   */
  public String convertHeaderParmsToJSON(String data) {
    // Turns "a=1;b=x" into {"a":"1","b":"x"}. Segments without "=" are skipped, "a=b=c" keeps only
    // "b", and a repeated key keeps its last value. Null or empty input, or any failure, returns
    // null.
    try {
      if ( !TextUtils.isEmpty(data) ) {
        JSONObject json = new JSONObject();

        String[] headerParmList = data.split(";");
        for (int i = 0; i < headerParmList.length; i++) {

          String[] keyandval = headerParmList[i].split("=");
          if (keyandval.length > 1) {
            json.put(keyandval[0], keyandval[1]);
          }
        }
        return json.toString();
      }
      return null;
    } catch (Exception e) {
      Log.e(THIS_FILE, "Failed setParamValues", e);
    }
    return null;

  }

  /**
   * Returns 0 for null input. Otherwise it returns -1 unless some line says "Messages-Waiting:
   * yes"; in that case it returns the first number of the last "Voice-Message: n/m" line, or 0 if
   * there is none. For example, "Messages-Waiting: yes\r\nVoice-Message: 3/7" gives 3.
   */
  private int parseVoicemailMWI(String notifyData) {
    int ret = 0;
    int count;

    if (notifyData != null) {

      // header can specified with spaces so lets support
      String[] notifyLines = notifyData.split("\\r?\\n");

      // PLEASE NOTE : regex use () to identify matched parts
      Pattern re_waitings = Pattern.compile(".*Messages-Waiting[ \t]?:[ \t]?(yes|no).*", Pattern.CASE_INSENSITIVE);

      Pattern re_voicemessage = Pattern.compile(".*Voice-Message[ \t]?:[ \t]?([0-9]*)/[0-9]*.*", Pattern.CASE_INSENSITIVE);
      boolean hasMWI = false;
      count = 0;
      for (String line : notifyLines) {
        Matcher m_waitings = re_waitings.matcher(line);
        if (m_waitings.matches()) {
          if (debug) { Log.w(THIS_FILE, "Matches : " + m_waitings.group(1)); }
          if ("yes".equalsIgnoreCase(m_waitings.group(1))) {
            if (debug) { Log.d(THIS_FILE, "Hey there is messages !!! "); }
            hasMWI = true;
          }
        } else {
          // A line is checked for Voice-Message only if it is not a Messages-Waiting line.
          Matcher m_voicemessage = re_voicemessage.matcher(line);
          if (m_voicemessage.matches()) {
            String str_count = m_voicemessage.group(1);
            try {
              // "Voice-Message: /7" matches with an empty group, so parseInt fails; the warning is
              // logged and the previous count is kept.
              count = Integer.parseInt(str_count);
            } catch (NumberFormatException e) {
              Log.w(THIS_FILE, "Not well formated number " + m_voicemessage.group(1));
            }
            if (debug) { Log.d(THIS_FILE, "Nbr : " + count); }
          }
        }
      }
      // A non-negative count without a "yes" line is still reported as -1.
      if (!hasMWI) {
        ret = -1;
      } else {
        ret = count;
      }
    }
    return ret;
  }

}
