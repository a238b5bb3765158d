/*
 * Handles a reply typed into a message notification. It reads the text under the key
 * notification_reply and builds an HttpMessage to the intent's sender, from the login name and
 * with the contact extra as fromName. It sends the message through HttpMessaging, which stores it
 * as queued before posting, and then shows the notification for that sender again. Intents without
 * remote-input results are ignored.
 */
package com.cydefen.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.normetix.service.SipNotifications;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;

public class InlineReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence replyText = remoteInput.getCharSequence("notification_reply");

        /*
        Here we will create and send a Message object...
         */
            HttpMessage httpMessage = new HttpMessage(intent.getStringExtra("sender"),
                    TangoConfigManager.getLoginName(),
                    replyText.toString(),
                    null,
                    intent.getStringExtra("full_sender"));

            httpMessage.setFromName(intent.getStringExtra("contact"));

            HttpMessaging httpMessaging = new HttpMessaging(httpMessage);
            httpMessaging.sendMessage();

            // Update notification
            SipNotifications notifications = new SipNotifications(App.context);
            notifications.showNotificationForHttpMessage(httpMessage, intent.getStringExtra("sender"));
        }
    }
}
