/*
 * Handles a mark-read action for one conversation. When the intent carries a non-empty sender, it
 * sets read on every stored message whose sender column matches that extra. It then cancels the
 * notification whose id comes from the caller's number, which is looked up from the full_sender
 * extra.
 */
package com.cydefen.messaging;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.normetix.api.SipMessage;
import com.normetix.models.CallerInfo;
import com.normetix.service.SipNotifications;
import com.cydefen.App;
import com.cydefen.utils.TangoCallLogUtils;

public class MarkReadReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context,  Intent intent) {

        if( intent != null) {
            String sender = intent.getStringExtra("sender");

            if (!TextUtils.isEmpty(sender)){
                ContentValues cv = new ContentValues();
                cv.put("read", true);
                App.context.getContentResolver().update(SipMessage.MESSAGE_URI, cv, "sender=?", new String[] { sender });

                // The id is the last four digits of the caller's number: 5550123 gives 0123, which
                // parses to 123. A number shorter than four characters leaves 0, and so does a
                // suffix of 0000; both fall back below.
                int notifId = 0;
                CallerInfo calInfo = TangoCallLogUtils.getInstance().getCallerInfo(intent.getStringExtra("full_sender"));

                if (calInfo.phoneNumber != null && calInfo.phoneNumber.length() >= 4) {
                    notifId = Integer.valueOf(calInfo.phoneNumber.substring(calInfo.phoneNumber.length() - 4));
                }
                // Fall back to the default message notification id
                if (notifId == 0) {
                    notifId = SipNotifications.MESSAGE_NOTIF_ID;
                }

                NotificationManager mNM = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNM.cancel(notifId);
            }
        }
    }
}
