/*
 * Receives the exact alarm that MobilePolicyNew sets for the end of a timed do-not-disturb, and
 * removes the DND notification.
 */
package com.cydefen.ui.mobilepolicy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.cydefen.App;

public class PolicyReceiver extends BroadcastReceiver {
    private static final String THIS_FILE = "PolicyReceiver";

    private boolean debug = false;

    public void dummy() {
        if (debug) Log.d(THIS_FILE, "dummy");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (debug) Log.d(THIS_FILE, "onReceive");
        SipNotifications notifications = new SipNotifications(App.context);
        notifications.cancelDND();
    }

}
