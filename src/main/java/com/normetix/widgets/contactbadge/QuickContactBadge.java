package com.normetix.widgets.contactbadge;

import android.content.Context;
import android.util.AttributeSet;

/** A contact badge drawn on one side of a message bubble. */
public class QuickContactBadge extends android.widget.QuickContactBadge {

    /** The side of the bubble the badge points to. */
    public enum ArrowPosition {
        LEFT, RIGHT
    }

    /**
     * The constructor the layout inflater calls, so the badge can be declared in XML.
     */
    public QuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
