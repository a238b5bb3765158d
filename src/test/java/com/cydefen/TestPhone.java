package com.cydefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.cydefen.autoconfiguration.ConfigurationResponseHandler;
import com.cydefen.firebase.FCMListenerService;
import com.cydefen.network.AsyncClient;
import com.cydefen.utils.CallHandlingLogic;
import com.google.firebase.messaging.RemoteMessage;
import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.normetix.service.SipService;
import com.normetix.utils.PreferencesWrapper;

import org.robolectric.Robolectric;

import java.util.Map;

import stubs.AppServer;
import stubs.Host;

/** The phone the tests run the app on: signed in to the server stand-in as a user would be. */
public final class TestPhone {

    private TestPhone() {
    }

    /**
     * The state the account wizard leaves (login, password, server, VoIP wanted), then the server's
     * configuration and what follows it: the account update and the SIP registration.
     */
    public static void signIn(AppServer server, String login, String password) {
        // Each sign-in starts from a reset Host, so no state from an earlier test carries over.
        Host.reset();
        // Granted up front, so calls and audio are not stopped by permission checks.
        shadowOf((Application) App.context).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE);
        // The app counts as in the foreground.
        App.isInBackground = false;
        PreferencesWrapper prefs = new PreferencesWrapper(App.context);
        TangoConfigManager.initTangoPreferences(prefs);
        prefs.setPreferenceStringValue("pref_tango_configAddress_key", server.getAddress());
        prefs.setPreferenceStringValue("tango_ma_login_id", login);
        prefs.setPreferenceBooleanValue("has_already_setup", true);
        prefs.setPreferenceBooleanValue("pref_tango_userAllowVoip_key", true);
        SipProfile account = new SipProfile();
        // Id 1 is the one isRegistered checks.
        account.id = 1;
        // The password goes in the account's data field.
        account.data = password;
        App.context.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());

        // The same configuration request the app makes. Its handler applies the answer and updates
        // the account.
        AsyncClient.getInstance().getMobileAssistantService("/tangoClientConfig", AsyncClient.getDefaultParams(),
                new ConfigurationResponseHandler());
        // Returns only once the service is running and the account is registered.
        Host.waitFor(() -> SipService.getInstance() != null && isRegistered());
    }

    public static boolean isRegistered() {
        return new CallHandlingLogic(App.context).isAccountActive(1);
    }

    /** A push as Play services hands it to the app, and half a second for what it starts. */
    public static void push(Map<String, String> data) {
        // Each push uses a freshly created service and calls onMessageReceived directly.
        Robolectric.buildService(FCMListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com").setData(data).build());
        // A fixed wait, since a push may start work that gives nothing to wait on.
        Host.advance(500);
    }
}
