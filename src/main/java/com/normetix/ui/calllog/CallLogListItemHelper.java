/*
 * Fills one call-log row: it hands the texts to PhoneCallDetailsHelper, then picks the row's icons
 * and its accessibility text.
 */
package com.normetix.ui.calllog;

import android.content.Context;

import com.cydefen.R;

/** Fills a call-log row: its texts, and the identity toggle's icon (business, personal or unknown). */
public class CallLogListItemHelper {

    private final PhoneCallDetailsHelper phoneCallDetailsHelper;
    private final Context context;
    private final boolean showActions;

    public CallLogListItemHelper(PhoneCallDetailsHelper phoneCallDetailsHelper, Context context, boolean showActions) {
        this.phoneCallDetailsHelper = phoneCallDetailsHelper;
        this.context = context;
        this.showActions = showActions;
    }

    public void setPhoneCallDetails(CallLogAdapter.CallRowInfos views, PhoneCallDetails details) {
        phoneCallDetailsHelper.setPhoneCallDetails(views.phoneCallDetailsViews, details);
        // Identity 0 shows the business icon, 1 the personal icon, and any other value the
        // question-mark icon.
        views.secondaryActionView.setImageResource(details.identity == 0
                ? R.drawable.ic_action_communication_business_holo_dark
                : details.identity == 1 ? R.drawable.ic_action_communication_personal_holo_dark
                : R.drawable.ic_account_question_grey600_24dp);
        views.callActionView.setImageResource(R.drawable.ic_action_communication_phone);
        // Joins the call-type text and the formatted number; for a row of two missed calls this
        // reads "Missed (2)" followed by the number.
        views.primaryActionView.setContentDescription(PhoneCallDetailsHelper.getCallTypeText(details.callTypes)
                + " " + details.formattedNumber);
    }
}
