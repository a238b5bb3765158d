/*
 * Keeps the local SIP account and push registration in step with the stored configuration, as work
 * done on an IntentService worker thread. Callers use the static helpers, which start the service
 * with one of two actions. For the update action onHandleIntent gets or fetches the FCM token and
 * sends it to the server. For either action it rewrites account row 1 from preferences, syncs
 * messages for the proxy action when allowed, and then may start the SIP service, often asking it
 * to re-register. The account rewrite resolves the configured proxy host to an IPv4 address and
 * compares it with the resolved internal server address to label the connection internal or
 * external.
 */
package com.cydefen.autoconfiguration;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.DBProvider;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.cydefen.messaging.SyncHttpMessages;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.BaseHttpResponseHandler;
import com.cydefen.network.RequestParams;
import com.cydefen.utils.TangoRegistrationUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateAccountService extends IntentService {
    /**
     * Both actions lead to the account rewrite; only the update action handles the push token, and
     * only the proxy action adds a message sync.
     */
    private static final String ACTION_UPDATE_ACCOUNT = "com.cydefen.action.UPDATE_ACCOUNT";
    private static final String ACTION_UPDATE_ACCOUNT_PROXY = "com.cydefen.action.UPDATE_ACCOUNT_PROXY";

    public static final String THIS_FILE = "UpdateAccountService";

    public UpdateAccountService() {
        super("UpdateAccountService");
    }

    /**
     * Queues the full update; an IntentService handles queued intents one at a time, so repeated
     * calls run back to back, not in parallel.
     */
    public static void updateAccount(){
        Intent intent = new Intent(App.context, UpdateAccountService.class);
        intent.setAction(ACTION_UPDATE_ACCOUNT);
        App.context.startService(intent);
    }

    public static void updateAccountProxy(){
        Intent intent = new Intent(App.context, UpdateAccountService.class);
        intent.setAction(ACTION_UPDATE_ACCOUNT_PROXY);
        App.context.startService(intent);
    }

    /**
     * Runs on the IntentService worker thread, which is what allows the blocking DNS lookups in
     * updateSipAccount; a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Log.d(THIS_FILE, "action : "+action);
            if (ACTION_UPDATE_ACCOUNT.equals(action)) {
                final PreferencesWrapper prefWrapper = new PreferencesWrapper(App.context);
                // Held in an AtomicReference because the completion lambda writes the fetched
                // token, and a local captured by a lambda must be effectively final.
                final AtomicReference<String> refreshedToken = new AtomicReference<>(prefWrapper.getPreferenceStringValue("tango_push_token"));
                if (TextUtils.isEmpty(refreshedToken.get())) {

                    Log.d(THIS_FILE, "Fetching FCM registration token");

                    // The listener completes asynchronously: a token it fetches is saved for later
                    // runs and sent to the server then.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(task -> {
                                // On a failed fetch nothing is stored or sent, so the next
                                // update-account run tries again because the stored token is still
                                // empty.
                                if (!task.isSuccessful()) {
                                    Log.w(THIS_FILE, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                refreshedToken.set(task.getResult());
                                prefWrapper.setPreferenceStringValue("tango_push_token", refreshedToken.get());
                                sendRegistrationToServer(refreshedToken.get());
                                subscribeTopics(refreshedToken.get());
                            });
                } else {
                    Log.d(THIS_FILE, "refreshedToken present : true");
                    sendRegistrationToServer(refreshedToken.get());
                    subscribeTopics(refreshedToken.get());
                }
            }
            // Runs for both actions and before the SIP service is started, so the account row is
            // already rewritten when that service is asked to start.
            updateSipAccount();

            if(ACTION_UPDATE_ACCOUNT_PROXY.equals(action)){
                // Skipped while the app is in the background.
                if(!App.isInBackground && TangoConfigManager.isMessagingHttpServerVersion()){
                    new SyncHttpMessages().syncMessages();
                }
            }

            // With VoIP-term push support the SIP service is started only in the foreground, and
            // asked to re-register only when VoIP is enabled or HTTP messaging is unsupported;
            // without that support it is always started with re-register set.
            if (TangoConfigManager.isVoIPTermPushSupported()) {
                if (!App.isInBackground) {
                    TangoRegistrationUtils registrationUtils = new TangoRegistrationUtils(App.context);
                    // Compared case-insensitively, so "Enabled" also counts.
                    final boolean enableVoIP = registrationUtils.getVoIPEnabled().equalsIgnoreCase("enabled");
                    Log.d(THIS_FILE, "start service event");
                    Intent serviceIntent = new Intent("com.cydefen.service.SipService");
                    serviceIntent.setPackage(App.context.getPackageName());
                    //re-register if VoIP is enabled or HTTP messaging is not supported
                    if(enableVoIP || !TangoConfigManager.isMessagingHttpServerVersion())
                        serviceIntent.putExtra("send_reregister", true);

                    App.context.startService(serviceIntent);
                }
            }else {
                Log.d(THIS_FILE, "start service event");
                Intent serviceIntent = new Intent("com.cydefen.service.SipService");
                serviceIntent.setPackage(App.context.getPackageName());
                serviceIntent.putExtra("send_reregister", true);
                App.context.startService(serviceIntent);
            }
        }
    }

    /**
     * Sends the FCM registration token to the mobile assistant service.
     *
     * @param token The new token.
     */
    public void sendRegistrationToServer(String token) {
        // Builds on the default mobile-assistant parameters; the reply goes to a
        // BaseHttpResponseHandler, so this method neither waits for nor checks it.
        RequestParams params = AsyncClient.getDefaultParams();
        params.put("token", token);
        params.put("platform", CustomDistribution.getUserAgent(App.context));
        params.put("appid", "com.cydefen");
        AsyncClient.getInstance().getMobileAssistantService("/tangoClientPush", params, new BaseHttpResponseHandler());
    }

    private void subscribeTopics(String token) {
        final PreferencesWrapper prefWrapper = new PreferencesWrapper(App.context);
        final String sTopic = prefWrapper.getPreferenceStringValue("tango_push_system_topic");
        final String sLastTopic = prefWrapper.getPreferenceStringValue("tango_push_system_topic_last");

        // Unsubscribes from the last stored system topic and then subscribes to the current one,
        // each only when its preference is non-empty.
        if (!TextUtils.isEmpty(sLastTopic)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(sLastTopic);
        }
        if (!TextUtils.isEmpty(sTopic)) {
            FirebaseMessaging.getInstance().subscribeToTopic(sTopic);
        }
    }

     /**
      * Rewrites the account with database id 1 from preferences through the content provider,
      * sending only the columns placed in args; without that profile it returns and changes
      * nothing.
      */
     public void updateSipAccount(){
         ContentValues args = new ContentValues();
         final PreferencesWrapper prefWrapper = new PreferencesWrapper(App.context);
         SipProfile account = SipProfile.getProfileFromDbId(prefWrapper.getContext(), 1L, DBProvider.ACCOUNT_FULL_PROJECTION);
         if (account == null) {//check for account profile
             return;
         }
         // Message-waiting on the account is switched off, and the voicemail number is set from
         // the enterprise voicemail preference.
         args.put("mwi_enabled", false);

         String ent_vm = prefWrapper.getPreferenceStringValue("pref_enterpriseVoicemailNumber_key");
         args.put("vm_nbr", ent_vm);

         String tango_domain = prefWrapper.getPreferenceStringValue("pref_tango_domain_key");
         String tango_user_name = prefWrapper.getPreferenceStringValue("tango_mobile_number");
         // Update username if empty or changed
         if (account.username.isEmpty() || account.username.compareTo(tango_user_name) != 0) {
             args.put("username", tango_user_name);
             account.username = tango_user_name;
         }
         // For username 5551234 the registration URI is the scheme prefix followed by 5551234@ and
         // the domain, and acc_id is the same text in angle brackets; the user part is trimmed and
         // passed through SipUri.encodeUser.
         if (!account.username.isEmpty() && !tango_domain.isEmpty()) {
             StringBuilder acc_id = new StringBuilder();
             acc_id.append(TangoConfigManager.getSchemeType()).append(SipUri.encodeUser(account.username.trim())).append("@").append(prefWrapper.getPreferenceStringValue("pref_tango_domain_key"));
             account.acc_id = "<" + acc_id.toString() + ">";
             account.reg_uri = acc_id.toString();
             args.put("acc_id", account.acc_id);
             args.put("reg_uri", account.reg_uri);
         }

         String sipServerAddress= prefWrapper.getPreferenceStringValue("pref_sipServerAddress_key");
         if(!(sipServerAddress == null || sipServerAddress.isEmpty())) {
             String sPort = null;
             // The port is the text after the first colon, so "pbx.example.com:5070" gives 5070;
             // with TLS it is replaced by the stored TLS port, and transport is put as 3 for TLS,
             // otherwise 2.
             String[] proxy = sipServerAddress.split(":");
             if (proxy.length > 1) {
                 sPort = proxy[1];
             }
             boolean useTLS = prefWrapper.getPreferenceBooleanValue("tango_use_tls");
             if (useTLS) {
                 args.put("transport", 3);
                 sPort = prefWrapper.getPreferenceStringValue("tango_tls_port");
             } else
                 args.put("transport", 2);

             String resolvedProxyAddress = getResolvedAddress(sipServerAddress);
             StringBuffer sb = new StringBuffer();
             sb.append(TangoConfigManager.getSchemeType());
             if (resolvedProxyAddress != null) {
                 sb.append(resolvedProxyAddress);
                 if(sPort != null){
                     sb.append(":").append(sPort);
                 }
             }else{
                 sb.append(sipServerAddress);
             }
             String proxyAddress = sb.toString();

             // The proxy column holds the entries joined with "|"; here the array is just built,
             // so it holds one entry.
             account.proxies = new String[]{proxyAddress};
                if (account.proxies != null) {
                    args.put("proxy", TextUtils.join("|", account.proxies));
                } else {
                    args.put("proxy", "");
                }
             String abrazoInternalIp = prefWrapper.getPreferenceStringValue("pref_AbrazoServerInternalAddress_key");
             String resolvedAbrazoServer = null;

             // The connection type is worked out only when both the resolved proxy and the
             // internal server preference are non-empty; otherwise it is stored as empty text.
             if (!(resolvedProxyAddress == null || resolvedProxyAddress.isEmpty() || abrazoInternalIp == null || abrazoInternalIp.isEmpty())) {
                 resolvedAbrazoServer = UpdateAccountService.getResolvedAddress(abrazoInternalIp);
                 account.connectionType = getConnectionType(resolvedProxyAddress, resolvedAbrazoServer);
             }else {
                 account.connectionType = "";
             }
             args.put("conn_type", account.getConnectionType());
         }
         args.put("tango", true);

         // Updates by the loaded profile's own id with no selection, so only that row changes.
         Uri uriData = ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id);
         prefWrapper.getContext().getContentResolver().update(uriData, args, null, null);
     }

    /**
     * Returns "internal" when both addresses are equal strings, "external" when they differ, and
     * empty text when either is null, as when the internal server did not resolve.
     */
    public String getConnectionType(String resolvedProxyAddress, String resolvedInternalServerAddr) {
            String connection;
            if (resolvedProxyAddress == null || resolvedInternalServerAddr == null) {
                connection = "";
            } else if (resolvedProxyAddress.equals(resolvedInternalServerAddr)) {
                connection = "internal";
            } else {
                connection = "external";
            }
        return connection;
    }

    /**
     * Resolves the host before the first colon and returns its first IPv4 address in dotted form.
     * It returns null when the host is empty or any step throws, which covers unresolvable names
     * and hosts without an IPv4 address, where getIPv4Addresses gives null and the call on it
     * throws. getAllByName can block on DNS, so callers stay off the main thread.
     */
    public static String getResolvedAddress(String address){
        try {
            String[] addressSplit = address.split(":");
            if (addressSplit[0] == null || addressSplit[0].equals("")){
                return null;
            }
            InetAddress[] addresses = InetAddress.getAllByName(addressSplit[0]);
            return UpdateAccountService.getIPv4Addresses(addresses).getHostAddress();
        }catch ( Exception xcp){
            Log.d(THIS_FILE, "getResolvedAddress(): = " + address);
            Log.e(THIS_FILE, "getResolvedAddress(): Exception caught = " + xcp);
            return null;
        }
    }

    /**
     * Returns the first IPv4 entry in array order, or null when there is none or the array is
     * empty.
     */
    public static Inet4Address getIPv4Addresses(InetAddress[] addresses) {
        for (InetAddress addr: addresses){
            if (addr instanceof Inet4Address){
                return (Inet4Address)addr;
            }
        }
        return null;
    }

}
