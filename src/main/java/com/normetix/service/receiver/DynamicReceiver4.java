package com.normetix.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydefen.App;
import com.cydefen.network.AsyncClient;
import com.normetix.service.SipService;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;

/**
 * The network receiver SipService registers while it runs (manifest receivers no longer get
 * CONNECTIVITY_ACTION): when the network changes and is up, SIP registers again on it, unless
 * the user quit the app.
 */
public class DynamicReceiver4 extends BroadcastReceiver {

    private static final String THIS_FILE = "DynamicReceiver";
    private String lastNetworkType = "";
    private boolean lastConnected;
    private boolean seenFirst = false;

    /** Whether this is the broadcast that replays the network state when the receiver is registered. */
    public boolean compatIsInitialStickyBroadcast(Intent it) {
        boolean first = !seenFirst;
        seenFirst = true;
        return first;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        boolean connected = active != null && active.isConnected();
        String type = active == null || active.getTypeName() == null ? "" : active.getTypeName();
        NetworkChangeInfo change = new NetworkChangeInfo(type, lastNetworkType, null, null, null, null, connected, lastConnected);
        lastNetworkType = type;
        lastConnected = connected;
        if (compatIsInitialStickyBroadcast(intent)) {
            return;
        }
        Log.d(THIS_FILE, "Network change " + change);
        if (connected && (change.isConnStateChanged() || change.isNetworkTypeChanged())
                && !new PreferencesProviderWrapper(App.context).getPreferenceBooleanValue("has_been_quit", false)) {
            AsyncClient.reset();
            context.startService(new Intent(context, SipService.class).putExtra("Network", true));
        }
    }
}
