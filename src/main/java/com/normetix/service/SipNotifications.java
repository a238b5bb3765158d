package com.normetix.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.cydefen.R;
import com.cydefen.messaging.HttpMessage;
import com.cydefen.messaging.InlineReplyReceiver;
import com.cydefen.messaging.MarkReadReceiver;
import com.cydefen.utils.TangoCallLogUtils;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipMessage;
import com.normetix.api.SipUri;
import com.normetix.models.CallerInfo;
import com.normetix.ui.SipHome;
import com.normetix.ui.incall.InCallActivity;
import com.normetix.ui.messages.MessageActivity;
import com.normetix.utils.CallsUtils;

/**
 * The app's notifications, on the channels "Calls", "Messages", "Permissions" and "Misc".
 */
public class SipNotifications {

    public static final String CHANNEL_CALLS = "Calls";
    public static final String CHANNEL_MESSAGES = "Messages";
    public static final String CHANNEL_PERMISSIONS = "Permissions";
    public static final String CHANNEL_MISC = "Misc";

    public static final int CALL_NOTIF_ID = 2;
    public static final int CALLLOG_NOTIF_ID = 3;
    public static final int PERMISSION_NOTIF_ID = 20;
    public static final int POLICY_DENY_NOTIF_ID = 21;
    /** Messages from a number without four final digits; others use those digits. */
    public static final int MESSAGE_NOTIF_ID = 4;

    private final Context context;
    private final NotificationManager notificationManager;

    public SipNotifications(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(CHANNEL_CALLS, NotificationManager.IMPORTANCE_HIGH);
            createChannel(CHANNEL_MESSAGES, NotificationManager.IMPORTANCE_HIGH);
            createChannel(CHANNEL_PERMISSIONS, NotificationManager.IMPORTANCE_DEFAULT);
            createChannel(CHANNEL_MISC, NotificationManager.IMPORTANCE_LOW);
        }
    }

    private void createChannel(String id, int importance) {
        if (notificationManager.getNotificationChannel(id) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(id, id, importance));
        }
    }

    private NotificationCompat.Builder builder(String channel, String title, String text) {
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
    }

    private PendingIntent activity(int requestCode, Intent intent) {
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A permission the app needs ("Microphone", "Phone") is not granted; a tap opens the app's settings. */
    public void showNotificationPermissionFailure(String permission) {
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        notificationManager.notify(PERMISSION_NOTIF_ID, builder(CHANNEL_PERMISSIONS,
                permission + " permission needed",
                "Allow the " + permission + " permission to make business calls")
                .setContentIntent(activity(PERMISSION_NOTIF_ID, settings)).build());
    }

    /** The company's policy refused a call or message ("Call", "Message") to this number. */
    public void showNotificationForPolicyDeny(String number, String kind) {
        notificationManager.notify(POLICY_DENY_NOTIF_ID, builder(CHANNEL_MISC, kind + " not allowed",
                kind + " to " + number + " is not allowed by your company's policy").build());
    }

    /** The id of a conversation's notification: the number's last four digits, else MESSAGE_NOTIF_ID. */
    private int messageNotificationId(String fullSender) {
        CallerInfo info = TangoCallLogUtils.getInstance().getCallerInfo(fullSender);
        String number = info.phoneNumber;
        if (number != null && number.length() >= 4 && number.substring(number.length() - 4).matches("[0-9]{4}")) {
            int id = Integer.parseInt(number.substring(number.length() - 4));
            if (id != 0) {
                return id;
            }
        }
        return MESSAGE_NOTIF_ID;
    }

    private void showMessage(String sender, String fullSender, String contact, String text) {
        int id = messageNotificationId(fullSender);
        Intent open = new Intent(context, MessageActivity.class);
        open.putExtra("sender", sender);
        open.putExtra("full_sender", fullSender);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent reply = new Intent(context, InlineReplyReceiver.class);
        reply.putExtra("sender", sender);
        reply.putExtra("full_sender", fullSender);
        reply.putExtra("contact", contact);
        PendingIntent replyIntent = PendingIntent.getBroadcast(context, id, reply,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_notification,
                "Reply", replyIntent).addRemoteInput(new RemoteInput.Builder("notification_reply")
                .setLabel("Reply").build()).build();

        Intent markRead = new Intent(context, MarkReadReceiver.class);
        markRead.putExtra("sender", sender);
        markRead.putExtra("full_sender", fullSender);
        PendingIntent markReadIntent = PendingIntent.getBroadcast(context, id, markRead,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationManager.notify(id, builder(CHANNEL_MESSAGES, contact, text)
                .setContentIntent(activity(id, open))
                .addAction(replyAction)
                .addAction(R.drawable.ic_notification, "Mark read", markReadIntent)
                .build());
    }

    /** A text message that arrived (an alert from the server among them). */
    public void showNotificationForMessage(SipMessage msg) {
        CallerInfo info = TangoCallLogUtils.getInstance().getCallerInfo(msg.getFullFrom());
        showMessage(msg.getFrom(), msg.getFullFrom(), info.displayName, msg.getBodyContent());
    }

    /** A business message of this conversation, with reply and mark-read actions. */
    public void showNotificationForHttpMessage(HttpMessage msg, String sender) {
        String contact = msg.getFromName();
        if (contact == null || contact.isEmpty()) {
            contact = TangoCallLogUtils.getInstance().getCallerInfo(msg.getFullFrom()).displayName;
        }
        showMessage(sender, msg.getFullFrom(), contact, msg.getText());
    }

    /** The notification SipService runs in the foreground with. */
    public android.app.Notification buildServiceNotification() {
        return builder(CHANNEL_MISC, context.getString(R.string.app_name), "Business calls are available")
                .setOngoing(true).setAutoCancel(false).build();
    }

    /** The ongoing call, which a tap brings back to; null clears it. */
    public void showNotificationForCall(SipCallSession call) {
        if (call == null) {
            notificationManager.cancel(CALL_NOTIF_ID);
            return;
        }
        Intent inCall = new Intent(context, InCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationManager.notify(CALL_NOTIF_ID, builder(CHANNEL_CALLS,
                SipUri.getDisplayedSimpleContact(call.getRemoteContact()), CallsUtils.getStringCallState(call, context))
                .setOngoing(true).setAutoCancel(false)
                .setContentIntent(activity(CALL_NOTIF_ID, inCall)).build());
    }

    /** A missed call (a call-log row's values: number, account_id); a tap opens the main screen. */
    public void showNotificationForMissedCall(ContentValues callLog) {
        Intent home = new Intent(context, SipHome.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationManager.notify(CALLLOG_NOTIF_ID, builder(CHANNEL_CALLS, "Missed call",
                SipUri.getDisplayedSimpleContact(callLog.getAsString("number")))
                .setContentIntent(activity(CALLLOG_NOTIF_ID, home)).build());
    }
}
