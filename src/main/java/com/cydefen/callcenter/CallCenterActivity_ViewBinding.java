/*
 * Connects CallCenterActivity's annotated fields to the views of its inflated layout and routes
 * FAB clicks to fabOnClicked; ButterKnife.bind creates it, and unbind clears every field it set.
 * The one-argument constructor searches the window's decor view, so the content view must already
 * be set. Each lookup throws at once if a required view is absent or of the wrong type.
 */
package com.cydefen.callcenter;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cydefen.R;

public class CallCenterActivity_ViewBinding implements Unbinder {
    /**
     * Null after unbind, so a second unbind throws.
     */
    private CallCenterActivity target;

    /**
     * Kept so unbind can detach the click listener.
     */
    private View fabLoginView;

    public CallCenterActivity_ViewBinding(CallCenterActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public CallCenterActivity_ViewBinding(final CallCenterActivity target, View source) {
        this.target = target;

        View view;
        target._emailText = Utils.findRequiredViewAsType(source, R.id.input_email, "field '_emailText'", EditText.class);
        target._passwordText = Utils.findRequiredViewAsType(source, R.id.input_password, "field '_passwordText'", EditText.class);
        target.login = Utils.findRequiredViewAsType(source, R.id.login_layout, "field 'login'", LinearLayout.class);
        target.logged_in = Utils.findRequiredViewAsType(source, R.id.logged_in_layout, "field 'logged_in'", LinearLayout.class);
        target.agentText = Utils.findRequiredViewAsType(source, R.id.ccTitle, "field 'agentText'", TextView.class);
        target.agentStateImg = Utils.findRequiredViewAsType(source, R.id.ccStatusImage, "field 'agentStateImg'", ImageView.class);
        // Looked up once as a plain View so it serves both the field cast and the click listener;
        // the description names both for error messages.
        view = Utils.findRequiredView(source, R.id.fab, "field 'fabLogin' and method 'fabOnClicked'");
        target.fabLogin = Utils.castView(view, R.id.fab, "field 'fabLogin'", FloatingActionButton.class);
        fabLoginView = view;
        // The debouncing listener drops a repeat click that arrives before the previous click has
        // been handled, so a double tap runs fabOnClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.fabOnClicked();
            }
        });
        target.autoIn = Utils.findRequiredViewAsType(source, R.id.autoInBtn, "field 'autoIn'", Button.class);
        target.manualIn = Utils.findRequiredViewAsType(source, R.id.manualInBtn, "field 'manualIn'", Button.class);
        target.auxWork = Utils.findRequiredViewAsType(source, R.id.auxBtn, "field 'auxWork'", Button.class);
        target.progress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progress'", ProgressBar.class);
        target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinatorLayout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    }

    @Override
    public void unbind() {
        CallCenterActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._emailText = null;
        target._passwordText = null;
        target.login = null;
        target.logged_in = null;
        target.agentText = null;
        target.agentStateImg = null;
        target.fabLogin = null;
        target.autoIn = null;
        target.manualIn = null;
        target.auxWork = null;
        target.progress = null;
        target.coordinatorLayout = null;

        // Removing the listener drops the view's reference back to the activity.
        fabLoginView.setOnClickListener(null);
        fabLoginView = null;
    }
}
