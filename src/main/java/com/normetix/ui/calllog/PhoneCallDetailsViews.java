/*
 * Holds the four text views of a call-log row, looked up once by fromView so that binding does not
 * search the view tree each time.
 */
package com.normetix.ui.calllog;

import android.view.View;
import android.widget.TextView;

import com.cydefen.R;

/** The text views of a call-log row. */
public class PhoneCallDetailsViews {

    public final TextView nameView;
    public final TextView callTypeView;
    public final TextView numberView;
    public final TextView dateView;

    private PhoneCallDetailsViews(TextView nameView, TextView callTypeView, TextView numberView, TextView dateView) {
        this.nameView = nameView;
        this.callTypeView = callTypeView;
        this.numberView = numberView;
        this.dateView = dateView;
    }

    public static PhoneCallDetailsViews fromView(View view) {
        // Expects the row layout to contain the name, call_type, number and call_date ids.
        return new PhoneCallDetailsViews((TextView) view.findViewById(R.id.name),
                (TextView) view.findViewById(R.id.call_type), (TextView) view.findViewById(R.id.number),
                (TextView) view.findViewById(R.id.call_date));
    }
}
