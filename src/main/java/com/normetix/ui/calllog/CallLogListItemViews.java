/*
 * Holds references to the child views of one call log row, so each view is looked up only once.
 * fromView finds each child by id under the given root, builds the call-details views through
 * PhoneCallDetailsViews, keeps the root itself, and leaves actionsView null. The other non-final
 * fields, such as rowId, callIds and the button views, are not set here and stay at their defaults
 * until assigned elsewhere.
 */
package com.normetix.ui.calllog;

import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

import com.cydefen.R;

/**
 * Holds references to the views within a call log list item.
 */
public final class CallLogListItemViews {
    public final QuickContactBadge quickContactView;
    public final View primaryActionView;
    public final ImageView secondaryActionView;
    public final ImageView callActionView;
    public final View dividerView;

    public final PhoneCallDetailsViews phoneCallDetailsViews;
    /**
     * Not final, unlike the views above: fromView passes null for it, so it can be assigned after
     * construction.
     */
    public View actionsView;

    public final View rootView;

    public long rowId;

    /**
     * Ids of the calls grouped into this item
     */
    long callIds[];
    public View addToExistingContactButtonView;
    public View createNewContactButtonView;
    public View detailsButtonView;
    public View sendMessageView;

    public View sendBusinessMessageView;
    int identity;
    String number;
    Long accId;
    int position;
    String name;

    private CallLogListItemViews(QuickContactBadge quickContactView, View primaryActionView,
            ImageView secondaryActionView, ImageView callActionView, View dividerView,
            PhoneCallDetailsViews phoneCallDetailsViews, View rootView, View actionsView) {
        this.quickContactView = quickContactView;
        this.primaryActionView = primaryActionView;
        this.secondaryActionView = secondaryActionView;
        this.callActionView = callActionView;
        this.dividerView = dividerView;
        this.phoneCallDetailsViews = phoneCallDetailsViews;
        this.rootView = rootView;
        this.actionsView = actionsView;
    }

    /**
     * Creates an instance using views from the given root view.
     */
    public static CallLogListItemViews fromView(View view) {
        // findViewById searches the root's whole subtree and returns null for an id that is not
        // there, and a cast of null is allowed, so a missing child shows up later as a null field
        // rather than failing here.
        return new CallLogListItemViews(
                (QuickContactBadge) view.findViewById(R.id.quick_contact_photo),
                view.findViewById(R.id.primary_action_view),
                (ImageView) view.findViewById(R.id.secondary_action_icon),
                (ImageView) view.findViewById(R.id.call_action_icon),
                view.findViewById(R.id.divider),
                PhoneCallDetailsViews.fromView(view), view, null);
    }
}
