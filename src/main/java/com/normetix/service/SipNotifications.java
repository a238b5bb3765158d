/*
 * Posts and cancels the app's notifications for calls, messages, voicemail, permissions, policy
 * refusals, status modes and CRM notes. The constructor creates the four channels on Android 8 and
 * later. Every notification is built through builder, which sets the icon, title, expandable text
 * and auto-cancel; ongoing ones switch auto-cancel off. Most kinds use one fixed id, so posting
 * again replaces what is shown and cancel removes it. Messages take their id from the sender's
 * number, and CRM notes get an id per call. Counted kinds also broadcast to BadgeReceiver so a
 * counter keeps pace with what is shown.
 */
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
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.messaging.HttpMessage;
import com.cydefen.messaging.InlineReplyReceiver;
import com.cydefen.messaging.MarkReadReceiver;
import com.cydefen.notes.SalesforceCall;
import com.cydefen.notes.SalesforceService;
import com.normetix.api.SipProfile;
import com.normetix.service.receiver.BadgeReceiver;
import com.cydefen.ui.midcall.MidCallObject;
import com.cydefen.utils.ActiveCallsUtils;
import com.cydefen.utils.IntentProvider;
import com.cydefen.utils.TangoCallLogUtils;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipMessage;
import com.normetix.api.SipUri;
import com.normetix.models.CallerInfo;
import com.normetix.ui.SipHome;
import com.normetix.ui.incall.InCallActivity;
import com.normetix.ui.messages.MessageActivity;
import com.normetix.utils.CallsUtils;
import com.normetix.utils.PreferencesWrapper;

/**
 * The app's notifications, on the channels "Calls", "Messages", "Permissions" and "Misc".
 */
public class SipNotifications {

    /**
     * createChannel passes the id as the channel name too, so these strings are what users see in
     * system settings.
     */
    public static final String CHANNEL_CALLS = "Calls";
    public static final String CHANNEL_MESSAGES = "Messages";
    public static final String CHANNEL_PERMISSIONS = "Permissions";
    public static final String CHANNEL_MISC = "Misc";

    /**
     * With a fixed id, a second post replaces the notification on screen rather than adding
     * another.
     */
    public static final int CALL_NOTIF_ID = 2;
    public static final int CALLLOG_NOTIF_ID = 3;
    public static final int VOICEMAIL_NOTIF_ID = 5;
    public static final int PREVIEW_NOTIF_ID = 6;
    public static final int CALLCENTER_NOTIF_ID = 7;
    public static final int RDS_NOTIF_ID = 8;
    public static final int DND_NOTIF_ID = 9;
    /** CRM calls use ids from this one up, one per call. */
    public static final int SALESFORCE_NOTIF_ID_BASE = 1000000;
    public static final int PERMISSION_NOTIF_ID = 20;
    public static final int POLICY_DENY_NOTIF_ID = 21;
    /** Messages from a number without four final digits; others use those digits. */
    public static final int MESSAGE_NOTIF_ID = 4;

    private final Context context;
    private final NotificationManager notificationManager;

    public SipNotifications(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. On earlier versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(CHANNEL_CALLS, NotificationManager.IMPORTANCE_HIGH);
            createChannel(CHANNEL_MESSAGES, NotificationManager.IMPORTANCE_HIGH);
            createChannel(CHANNEL_PERMISSIONS, NotificationManager.IMPORTANCE_DEFAULT);
            createChannel(CHANNEL_MISC, NotificationManager.IMPORTANCE_LOW);
        }
    }

    private void createChannel(String id, int importance) {
        // An existing channel, whose settings the user may have changed, is left as it is.
        if (notificationManager.getNotificationChannel(id) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(id, id, importance));
        }
    }

    /**
     * BigTextStyle lets long text expand, and auto-cancel removes the notification when it is
     * tapped.
     */
    private NotificationCompat.Builder builder(String channel, String title, String text) {
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
    }

    private PendingIntent activity(int requestCode, Intent intent) {
        // The request code is the notification id, so each kind keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT makes a repost's extras replace the older ones.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A permission the app needs ("Microphone", "Phone") is not granted; a tap opens the app's settings. */
    public void showNotificationPermissionFailure(String permission) {
        // A package: URI opens this app's own page in system settings.
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // All permissions share one id, so a second missing permission replaces the first one's
        // notification.
        notificationManager.notify(PERMISSION_NOTIF_ID, builder(CHANNEL_PERMISSIONS,
                permission + " permission needed",
                "Allow the " + permission + " permission to make business calls")
                .setContentIntent(activity(PERMISSION_NOTIF_ID, settings)).build());
    }

    /** The company's policy refused a call or message ("Call", "Message") to this number. */
    public void showNotificationForPolicyDeny(String number, String kind) {
        // There is no content intent; a tap only dismisses the notification.
        notificationManager.notify(POLICY_DENY_NOTIF_ID, builder(CHANNEL_MISC, kind + " not allowed",
                kind + " to " + number + " is not allowed by your company's policy").build());
    }

    /** The id of a conversation's notification: the number's last four digits, else MESSAGE_NOTIF_ID. */
    private int messageNotificationId(String fullSender) {
        CallerInfo info = TangoCallLogUtils.getInstance().getCallerInfo(fullSender);
        String number = info.phoneNumber;
        // Only four trailing digits count. "+15551234567" gives 4567. A number ending "0000", a
        // number shorter than four characters or a non-digit ending falls back to 4. Numbers that
        // share their last four digits share one notification.
        if (number != null && number.length() >= 4 && number.substring(number.length() - 4).matches("[0-9]{4}")) {
            int id = Integer.parseInt(number.substring(number.length() - 4));
            if (id != 0) {
                return id;
            }
        }
        return MESSAGE_NOTIF_ID;
    }

    private void showMessage(String sender, String fullSender, String contact, String text) {
        // The same id is the request code of the content, reply and mark-read PendingIntents, so
        // each conversation keeps its own. The content intent is an activity and the other two are
        // broadcasts to different receivers, so they do not replace one another.
        int id = messageNotificationId(fullSender);
        Intent open = new Intent(context, MessageActivity.class);
        open.putExtra("sender", sender);
        open.putExtra("full_sender", fullSender);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent reply = new Intent(context, InlineReplyReceiver.class);
        reply.putExtra("sender", sender);
        reply.putExtra("full_sender", fullSender);
        reply.putExtra("contact", contact);
        // FLAG_MUTABLE is needed so the system can add the typed reply to this intent when it is
        // sent.
        PendingIntent replyIntent = PendingIntent.getBroadcast(context, id, reply,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // InlineReplyReceiver must read the typed text under the key "notification_reply".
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
        // Each message adds one to the counter, even when its notification replaces an earlier one
        // from the same conversation.
        badge("messages", "add", 1);
    }

    /** A text message that arrived (an alert from the server among them). */
    public void showNotificationForMessage(SipMessage msg) {
        // The title is the looked-up display name: the contact's name, else the SIP display name
        // or the number.
        CallerInfo info = TangoCallLogUtils.getInstance().getCallerInfo(msg.getFullFrom());
        showMessage(msg.getFrom(), msg.getFullFrom(), info.displayName, msg.getBodyContent());
    }

    /** A business message of this conversation, with reply and mark-read actions. */
    public void showNotificationForHttpMessage(HttpMessage msg, String sender) {
        // The message's own sender name wins; the contact lookup runs only when it is missing.
        String contact = msg.getFromName();
        if (contact == null || contact.isEmpty()) {
            contact = TangoCallLogUtils.getInstance().getCallerInfo(msg.getFullFrom()).displayName;
        }
        showMessage(sender, msg.getFullFrom(), contact, msg.getText());
    }

    /** The notification SipService runs in the foreground with. */
    public android.app.Notification buildServiceNotification() {
        // Ongoing and not auto-cancelled, on the low-importance Misc channel.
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
        // The title is the remote party as getDisplayedSimpleContact shows it, and the text is the
        // call's state. Being ongoing, it cannot be swiped away while the call lasts.
        notificationManager.notify(CALL_NOTIF_ID, builder(CHANNEL_CALLS,
                SipUri.getDisplayedSimpleContact(call.getRemoteContact()), CallsUtils.getStringCallState(call, context))
                .setOngoing(true).setAutoCancel(false)
                .setContentIntent(activity(CALL_NOTIF_ID, inCall)).build());
    }

    /** A missed call (a call-log row's values: number, account_id); a tap opens the main screen. */
    public void showNotificationForMissedCall(ContentValues callLog) {
        // All missed calls share one id, so only the latest is shown, while the badge below counts
        // every one.
        Intent home = new Intent(context, SipHome.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationManager.notify(CALLLOG_NOTIF_ID, builder(CHANNEL_CALLS, "Missed call",
                SipUri.getDisplayedSimpleContact(callLog.getAsString("number")))
                .setContentIntent(activity(CALLLOG_NOTIF_ID, home)).build());
        badge("missedCalls", "add", 1);
    }

    /** The missed calls were seen: their notification goes and their count starts again. */
    public void cancelMissedCalls() {
        // Cancelling also resets the counter to zero.
        notificationManager.cancel(CALLLOG_NOTIF_ID);
        badge("missedCalls", "reset", 0);
    }

    /** An intent for one of the app's screens, by class name. */
    private Intent screen(String className) {
        // An explicit intent for a class in this app's package, named by string.
        return new Intent().setClassName(context, className);
    }

    /** Tells BadgeReceiver of a counted notification: counter, "add", "sub" or "reset", and the count. */
    private void badge(String counter, String action, int count) {
        // An explicit broadcast, delivered only to BadgeReceiver.
        Intent badge = new Intent(context, BadgeReceiver.class);
        badge.putExtra("counter", counter);
        badge.putExtra("action", action);
        badge.putExtra("count", count);
        context.sendBroadcast(badge);
    }

    private void ongoing(int id, String title, String text, Intent open) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from a notification rather
        // than from an activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationManager.notify(id, builder(CHANNEL_MISC, title, text).setOngoing(true).setAutoCancel(false)
                .setContentIntent(activity(id, open)).build());
    }

    /** Voicemail waiting: the new messages' count, which a tap calls the business voicemail for. */
    public void showNotificationForVoiceMail(SipProfile account, int count) {
        // The voicemail number comes from preferences and is turned into an outgoing-call intent.
        Intent voicemail = IntentProvider.getTangoOutgoingCallIntentProvider(new PreferencesWrapper(context)
                .getPreferenceStringValue(TangoConfigManager.ENTERPRISE_VOICEMAIL_NUMBER)).getIntent(context);
        notificationManager.notify(VOICEMAIL_NOTIF_ID, builder(CHANNEL_MISC, "Business voicemail",
                count + " new voicemail" + (count == 1 ? "" : "s")).setNumber(count)
                .setContentIntent(PendingIntent.getBroadcast(context, VOICEMAIL_NOTIF_ID, voicemail,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        // A reset, then an add, makes the counter equal to count rather than the old value plus
        // count: with 3 shown before, a report of 5 leaves 5.
        badge("voicemail", "reset", 0);
        badge("voicemail", "add", count);
    }

    public void cancelVoicemails() {
        notificationManager.cancel(VOICEMAIL_NOTIF_ID);
        badge("voicemail", "reset", 0);
    }

    /**
     * A business call the server reports ringing on the cellular line (classification 0
     * business, 1 personal, 3 contact centre); a tap opens Manage Business Calls.
     */
    public void showNotificationForCallPreview(int classification, int accountId, String from, Object unused,
                                               String svcCorrId, String corrId) {
        // Classification 2 and any other unlisted value fall into "Business".
        String kind = classification == 1 ? "Personal" : classification == 3 ? "Contact center" : "Business";
        String caller = SipUri.getDisplayedSimpleContact(from);
        // a NOTIFY push has no From header: the caller is in the active call just added
        MidCallObject call = from == null ? ActiveCallsUtils.getInstance().getCall(corrId) : null;
        if (call != null) {
            // Gives "Ann 5551234", or the digits alone when the call has no name.
            caller = TextUtils.isEmpty(call.getName()) ? call.getDigits() : call.getName() + " " + call.getDigits();
        }
        // svcCorrId goes to the dialog so it can act on this call.
        Intent manage = screen("com.cydefen.ui.midcall.MidCallDialog").putExtra("svcCorrId", svcCorrId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One preview id, so a newer ringing call replaces the older one.
        notificationManager.notify(PREVIEW_NOTIF_ID, builder(CHANNEL_CALLS, kind + " call",
                caller).setContentIntent(activity(PREVIEW_NOTIF_ID, manage)).build());
    }

    public void cancelPreviewCalls() {
        notificationManager.cancel(PREVIEW_NOTIF_ID);
    }

    /** The contact-centre agent's state, which a tap opens the agent screen for. */
    public void showNotificationForCallCenter(String agentId, String agentState) {
        ongoing(CALLCENTER_NOTIF_ID, "Agent " + agentId, agentState, screen("com.cydefen.callcenter.CallCenterActivity"));
    }

    public void cancelCallCenter() {
        notificationManager.cancel(CALLCENTER_NOTIF_ID);
    }

    /** The responsible-driving state while a trip is on. */
    public void showNotificationForRDS(String status) {
        ongoing(RDS_NOTIF_ID, "Responsible driving", status, screen("com.cydefen.rds.ResponsibleDrivingActivity"));
    }

    public void cancelRDS() {
        notificationManager.cancel(RDS_NOTIF_ID);
    }

    /** Do-not-disturb is on for business calls. */
    public void showNotificationForDND(String text) {
        ongoing(DND_NOTIF_ID, "Do not disturb", text, screen("com.cydefen.ui.mobilepolicy.DoNotDisturbActivity"));
    }

    public void cancelDND() {
        notificationManager.cancel(DND_NOTIF_ID);
    }

    /**
     * A call waiting for its CRM note: a tap opens the note editor, Delete and Skip remove it
     * (SalesforceService DELETE_SALESFORCE). The notification id goes back into the stored call.
     */
    public void showNotificationForSalesforce(String callJson) {
        SalesforceCall call = SalesforceCall.fromJsonString(callJson);
        // A call already holding an id keeps it, so a repost replaces its notification. A new call
        // gets the base plus the clock's milliseconds modulo the base, in the range 1000000 to
        // 1999999: a clock value ending in 123456 gives 1123456.
        int id = call.getNotificationId() > 0 ? call.getNotificationId()
                : SALESFORCE_NOTIF_ID_BASE + (int) (System.currentTimeMillis() % SALESFORCE_NOTIF_ID_BASE);
        // Worked out before setNotificationId overwrites the stored id.
        boolean isNew = call.getNotificationId() <= 0;
        call.setNotificationId(id);
        call.updateCallInList();
        // Serialised after the id is set, so the editor and both actions receive the id inside the
        // call as well.
        String json = call.toJsonString();
        Intent edit = screen("com.cydefen.notes.CreateNoteActivity").putExtra("call", json).putExtra("notificationId", id);
        notificationManager.notify(id, builder(CHANNEL_MISC, "Add a note to your call", describe(call))
                .setContentIntent(activity(id, edit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
                .addAction(R.drawable.ic_notification, "Delete", salesforceAction(json, id, false))
                .addAction(R.drawable.ic_notification, "Skip", salesforceAction(json, id, true))
                .build());
        // Only the first post of a call is counted; reposts are not counted again.
        if (isNew) {
            badge("salesforce", "add", 1);
        }
    }

    private PendingIntent salesforceAction(String json, int id, boolean skip) {
        Intent delete = new Intent(context, SalesforceService.class).setAction("com.cydefen.action.DELETE_SALESFORCE")
                .putExtra("call", json).putExtra("notificationId", id).putExtra("skip", skip);
        // Delete and Skip differ only in extras, which PendingIntent matching ignores. The
        // distinct request codes 2·id and 2·id+1 keep them apart: id 1000005 gives 2000010 and
        // 2000011.
        return PendingIntent.getService(context, id * 2 + (skip ? 1 : 0), delete,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The CRM system refused a call's task. */
    public void showNotificationSalesforceFailure(String callJson) {
        SalesforceCall call = SalesforceCall.fromJsonString(callJson);
        // A call without an id uses 999999, just below the CRM range, so such failures replace one
        // another.
        int id = call.getNotificationId() > 0 ? call.getNotificationId() : SALESFORCE_NOTIF_ID_BASE - 1;
        notificationManager.notify(id, builder(CHANNEL_MISC, "The CRM note failed", describe(call)).build());
    }

    private static String describe(SalesforceCall call) {
        // Null parts become empty and trim removes the joining space: first "Ann" with a null last
        // name gives "Ann".
        String name = ((call.getFirstName() == null ? "" : call.getFirstName()) + " "
                + (call.getLastName() == null ? "" : call.getLastName())).trim();
        // With neither name present, the phone number is shown.
        return name.isEmpty() ? call.getPhone() : name;
    }

    public void cancelSalesforce(int notificationId) {
        notificationManager.cancel(notificationId);
        // Each cancel takes one off the counter.
        badge("salesforce", "sub", 1);
    }
}
