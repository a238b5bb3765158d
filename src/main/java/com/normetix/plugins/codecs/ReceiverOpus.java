/*
 * Broadcast receiver whose onReceive is empty, so every broadcast delivered to it is ignored.
 */
package com.normetix.plugins.codecs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverOpus extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
