/*
 * Translates system and app broadcasts into SipService starts or resets of cached state. A hook
 * event is checked first in its own if and forwarded to the service with an offHook flag. A single
 * if/else chain then handles the rest: boot may start the service, a connectivity change resets
 * the network client and notifies the service, and account activation updates the provider and
 * then starts the service. Package changes clear the plugin caches, and the last two branches
 * apply a nightly update or ask the service to restart.
 */
package com.normetix.service;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.normetix.api.SipProfile;
import com.normetix.utils.CallHandlerPlugin;
import com.normetix.utils.ExtraPlugins;
import com.normetix.utils.Log;
import com.normetix.utils.NightlyUpdater;
import com.normetix.utils.PhoneCapabilityTester;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.RewriterPlugin;
import com.cydefen.App;
import com.cydefen.BuildConfig;
import com.cydefen.network.AsyncClient;
import com.cydefen.utils.TangoRegistrationUtils;

public class DeviceStateReceiver extends BroadcastReceiver {

    /**
     * The action that sends the intent on to NightlyUpdater.applyUpdate.
     */
    public static final String APPLY_NIGHTLY_UPLOAD = "com.normetix.action.APPLY_NIGHTLY";
    private final static String THIS_FILE = "DeviceStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // handle Grandstream hook event
        if (BuildConfig.GRANDSTREAM && !TextUtils.isEmpty(action) && action.equals("com.base.module.phone.HOOKEVENT")) {

            boolean bHookOff = intent.getBooleanExtra("hookoff", false); // false: on-hook, true: off-hook

            Log.e(THIS_FILE, "onReceive - " + action + " , offhook ? " + bHookOff);

            Intent serviceIntent = new Intent(App.context, SipService.class);
            serviceIntent.putExtra("offHook", bHookOff);
            App.context.startService(serviceIntent);

        }

        // Reboot and shutdown are only logged. The next statement starts a new if, so these
        // actions then fall through the remaining checks without a match.
        if ((action.equals(Intent.ACTION_REBOOT)) || (action.equals(Intent.ACTION_SHUTDOWN))) {
            Log.e(THIS_FILE, "Tango SHUTTING DOWN");
        }

        // QUICKBOOT_POWERON is handled the same way as a normal boot completion.
        if ((action.equals(Intent.ACTION_BOOT_COMPLETED)) || (action.equals("android.intent.action.QUICKBOOT_POWERON"))) {
            Log.e(THIS_FILE, "ACTION_BOOT_COMPLETED");

            TangoRegistrationUtils registrationUtils = new TangoRegistrationUtils(App.context);
            // The proxy address check runs on every boot, whether or not start_on_boot is set.
            registrationUtils.checkNeedToUpdateProxyAddress();
            

            // Start service on boot if enabled
            final PreferencesProviderWrapper prefsWrapper = new PreferencesProviderWrapper(App.context, false);
            
            if (prefsWrapper.getPreferenceBooleanValue("start_on_boot")) {
                // Clearing has_been_quit also lets later connectivity broadcasts wake the service.
                prefsWrapper.setPreferenceBooleanValue("has_been_quit", false);
                Intent serviceIntent = new Intent(App.context, SipService.class);
                serviceIntent.putExtra("startForeground", true);
                Log.d(THIS_FILE, "START_ON_BOOT");

                // From API 26 a service started from the background must use
                // startForegroundService, which requires the service to call startForeground soon
                // after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    App.context.startForegroundService(serviceIntent);
                } else {
                    App.context.startService(serviceIntent);
                }
            }
        } 
        else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d(THIS_FILE, "CONNECTIVITY_ACTION");

            // Reset the network client
            AsyncClient.reset();

            final PreferencesProviderWrapper prefsWrapper = new PreferencesProviderWrapper(App.context, false);
            // Only pokes the service when the user has not quit; if has_been_quit is missing, it
            // counts as false.
            if (!prefsWrapper.getPreferenceBooleanValue("has_been_quit", false)) {
                Intent serviceIntent = new Intent(App.context, SipService.class);
                serviceIntent.putExtra("Network", true);
                App.context.startService(serviceIntent);
            }
        } else if (action.equals("com.cydefen.accounts.activate")) {
            // The id may have been put as a long or as an int. A getter with the wrong type
            // returns its default, so a -1 long result triggers the int read: an int extra of 5
            // ends up as 5L.
            long accountId = intent.getLongExtra("id", -1L);
            if (accountId == -1L) {
                accountId = intent.getIntExtra("id", -1);
            }

            // Skip invalid account
            if (accountId != -1L) {
                boolean active = intent.getBooleanExtra("active", true);
                Uri accountUri = ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId);
                ContentValues cv = new ContentValues();
                cv.put("active", active);

                // Returns the number of rows changed, so 0 means no account with this id and
                // nothing is started.
                int updated = context.getContentResolver().update(accountUri, cv, null, null);

                // Post update operations
                if (updated > 0) {
                    final PreferencesProviderWrapper prefsWrapper = new PreferencesProviderWrapper(App.context, false);
                    // Starts the service only when the current connection is allowed to take
                    // incoming calls.
                    if (prefsWrapper.isValidConnectionForIncoming()) {
                        Intent serviceIntent = new Intent(context, SipService.class);
                        context.startService(serviceIntent);
                    }
                }
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)
                || Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {
            // Reset plugin states for redetection
            CallHandlerPlugin.clearAvailableCallHandlers();
            RewriterPlugin.clearAvailableRewriters();
            ExtraPlugins.clearDynPlugins();
            PhoneCapabilityTester.deinit();

        } else if (APPLY_NIGHTLY_UPLOAD.equals(action)) {
            new NightlyUpdater(context).applyUpdate(intent);
        } else if ("com.cydefen.service.ACTION_SIP_REQUEST_RESTART".equals(action)) {
            // The restart extra tells SipService to restart rather than just start.
            Intent svcIntent = new Intent(context, SipService.class);
            svcIntent.putExtra("restart", true);
            context.startService(svcIntent);
        }
    }
}
