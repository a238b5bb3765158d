/*
 * A warning panel view with a retry button and a settings button, whose description text is filled
 * from a string resource with the app name inserted. After the base class binds the layout,
 * bindView attaches this view as the click handler for both buttons. onClick lets the base class
 * act first, then reports removal to the listener, if one is set.
 */
package com.normetix.ui.warnings;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cydefen.R;

public class WarningTangoAutoConfiguration extends WarningUtils.WarningBlockView {
    private static final int CHANGE_PREFS = 1;


    public WarningTangoAutoConfiguration(Context context) {
        this(context, null);
    }

    public WarningTangoAutoConfiguration(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WarningTangoAutoConfiguration(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }




    @Override
    protected void bindView() {
        super.bindView();
        // Both buttons route their clicks to onClick below.
        this.findViewById(R.id.launch_settings).setOnClickListener(this);
        this.findViewById(R.id.retry).setOnClickListener(this);
        TextView warnDesc = (TextView) findViewById(R.id.warn_desc);
        Resources res = getResources();
        // The app name is the format argument of the description string.
        warnDesc.setText(res.getString(R.string.warn_tango_autoconfig_description, res.getString(R.string.app_name)));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int viewId = v.getId();
        if (viewId == R.id.retry) {
            if(onWarnChangedListener != null) {
                // Retry reports the fixed key "RETRY", not this warning's key, so the listener
                // receives a different key than for the settings button.
                onWarnChangedListener.onWarningRemoved("RETRY");
            }
        } else if (viewId == R.id.launch_settings) {
            if(onWarnChangedListener != null) {
                onWarnChangedListener.onWarningRemoved(getWarningKey());
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.warning_tango_autoconfig;
    }

    @Override
    protected String getWarningKey() {
        // This key is what the listener receives when the settings button is pressed.
        return "pref_warning_tango_autoconfig_key";
    }
}
