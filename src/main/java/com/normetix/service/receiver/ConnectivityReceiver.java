/*
 * On each connectivity-change broadcast, resets the shared AsyncClient and restarts SipService
 * with the Network and startForeground extras, unless the has_been_quit preference is true.
 */
package com.normetix.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.normetix.service.SipService;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.cydefen.App;
import com.cydefen.network.AsyncClient;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String THIS_FILE = "ConnectivityReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    		Log.d(THIS_FILE, "CONNECTIVITY_ACTION");
            AsyncClient.reset();
            // start the service unless the user has quit the app
			if(!(new PreferencesProviderWrapper(App.context, false).getPreferenceBooleanValue("has_been_quit", false)))
			{
				Intent i =new Intent(App.context, SipService.class);
				i.putExtra("Network", true);
				i.putExtra("startForeground", true);
				// Android O (API 26) and later restrict background service starts, so
				// startForegroundService is used there, and the started service must then promote
				// itself to the foreground.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					App.context.startForegroundService(i);
				} else {
					App.context.startService(i);
				}
			}
		}
    }

}
