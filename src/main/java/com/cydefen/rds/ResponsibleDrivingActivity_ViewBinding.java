/*
 * Binds ResponsibleDrivingActivity's annotated fields to views found under a root view. It also
 * attaches listeners that forward the two switch changes and the exit click to the activity's
 * handler methods. unbind reverses all of this. The one-argument constructor uses the activity
 * window's decor view as the root.
 */
package com.cydefen.rds;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cydefen.R;

public class ResponsibleDrivingActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a second unbind then throws.
   */
  private ResponsibleDrivingActivity target;

  /**
   * Views that hold listeners are kept so unbind can detach them.
   */
  private View handsfreeSwitchView;
  private View passengerSwitchView;
  private View exitView;

  public ResponsibleDrivingActivity_ViewBinding(ResponsibleDrivingActivity target) {
    // The decor view root means every id must be inside the activity's window.
    this(target, target.getWindow().getDecorView());
  }

  public ResponsibleDrivingActivity_ViewBinding(final ResponsibleDrivingActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // text names the field in that error.
    target.rdsTitle = Utils.findRequiredViewAsType(source, R.id.rdsTitle, "field 'rdsTitle'", TextView.class);
    target.rdsStatusImg = Utils.findRequiredViewAsType(source, R.id.rdsStatusImage, "field 'rdsStatusImg'", ImageView.class);
    target.rdsStatusView = Utils.findRequiredViewAsType(source, R.id.rdsStatusText, "field 'rdsStatusView'", TextView.class);
    target.carOn = Utils.findRequiredViewAsType(source, R.id.carOnBtn, "field 'carOn'", Button.class);
    target.carOff = Utils.findRequiredViewAsType(source, R.id.carOffBtn, "field 'carOff'", Button.class);
    target.petBtn = Utils.findRequiredViewAsType(source, R.id.petBtn, "field 'petBtn'", Button.class);
    target.pdtBtn = Utils.findRequiredViewAsType(source, R.id.pdtBtn, "field 'pdtBtn'", Button.class);
    // Found once, then cast, because the same view serves both the field and the listener.
    view = Utils.findRequiredView(source, R.id.handsfreeSwitch, "field 'handsfree' and method 'handsfreeChanged'");
    target.handsfree = Utils.castView(view, R.id.handsfreeSwitch, "field 'handsfree'", Switch.class);
    handsfreeSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.handsfreeChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.passengerSwitch, "field 'passenger' and method 'passengerChanged'");
    target.passenger = Utils.castView(view, R.id.passengerSwitch, "field 'passenger'", Switch.class);
    passengerSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.passengerChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.exit, "field 'fabExit' and method 'fabOnClicked'");
    target.fabExit = Utils.castView(view, R.id.exit, "field 'fabExit'", FloatingActionButton.class);
    exitView = view;
    // The debouncing listener drops rapid repeat taps, so a double tap opens one confirmation
    // dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fabOnClicked();
      }
    });
    target.progress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progress'", ProgressBar.class);
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinatorLayout, "field 'coordinatorLayout'", CoordinatorLayout.class);
  }

  @Override
  public void unbind() {
    // The field is cleared before the views are released, so a repeated call fails at the check
    // above.
    ResponsibleDrivingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The activity's view fields are nulled so it keeps no references to the released views.
    target.rdsTitle = null;
    target.rdsStatusImg = null;
    target.rdsStatusView = null;
    target.carOn = null;
    target.carOff = null;
    target.petBtn = null;
    target.pdtBtn = null;
    target.handsfree = null;
    target.passenger = null;
    target.fabExit = null;
    target.progress = null;
    target.coordinatorLayout = null;

    ((CompoundButton) handsfreeSwitchView).setOnCheckedChangeListener(null);
    handsfreeSwitchView = null;
    ((CompoundButton) passengerSwitchView).setOnCheckedChangeListener(null);
    passengerSwitchView = null;
    exitView.setOnClickListener(null);
    exitView = null;
  }
}
