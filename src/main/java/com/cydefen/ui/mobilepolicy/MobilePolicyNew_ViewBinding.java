/*
 * Connects MobilePolicyNew's annotated switches, text view and progress bar to views in the
 * inflated layout, and routes their events to its handlers. The constructor looks up each id,
 * failing with a message naming the field or method if a view is missing. It also stores the event
 * views so that unbind can detach their listeners later and clear the target's fields.
 */
package com.cydefen.ui.mobilepolicy;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cydefen.R;

public class MobilePolicyNew_ViewBinding implements Unbinder
{
   private MobilePolicyNew target;

   private View manualView;
   private View durationView;
   private View scheduleView;
   private View saveButtonView;

   public MobilePolicyNew_ViewBinding(final MobilePolicyNew target, View source)
   {
      this.target = target;

      View view;
      view = Utils.findRequiredView(source, R.id.dnd_manual, "field 'manual' and method 'dndManualChanged'");
      target.manual = Utils.castView(view, R.id.dnd_manual, "field 'manual'", Switch.class);
      manualView = view;
      ((CompoundButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton p0, boolean p1)
         {
            target.dndManualChanged();
         }
      });

      target.manualText = Utils.findRequiredViewAsType(source, R.id.dnd_manual_textview, "field 'manualText'", TextView.class);

      view = Utils.findRequiredView(source, R.id.dnd_duration, "field 'duration' and method 'dndDurationChanged'");
      target.duration = Utils.castView(view, R.id.dnd_duration, "field 'duration'", Switch.class);
      durationView = view;
      ((CompoundButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton p0, boolean p1)
         {
            target.dndDurationChanged();
         }
      });

      view = Utils.findRequiredView(source, R.id.dnd_schedule, "field 'schedule' and method 'dndScheduleChanged'");
      target.schedule = Utils.castView(view, R.id.dnd_schedule, "field 'schedule'", Switch.class);
      scheduleView = view;
      ((CompoundButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton p0, boolean p1)
         {
            target.dndScheduleChanged();
         }
      });

      target.progress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progress'", ProgressBar.class);

      view = Utils.findRequiredView(source, R.id.saveButton, "method 'onSave'");
      saveButtonView = view;
      // DebouncingOnClickListener drops a repeat click that arrives before the previous click's
      // handling is done, so one tap triggers a single onSave.
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View p0)
         {
            target.onSave();
         }
      });
   }

   @Override
   public void unbind()
   {
      final MobilePolicyNew target = this.target;
      // A second unbind throws, because the target is cleared on the first unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      this.target = null;

      target.manual = null;
      target.manualText = null;
      target.duration = null;
      target.schedule = null;
      target.progress = null;

      ((CompoundButton)manualView).setOnCheckedChangeListener(null);
      manualView = null;
      ((CompoundButton)durationView).setOnCheckedChangeListener(null);
      durationView = null;
      ((CompoundButton)scheduleView).setOnCheckedChangeListener(null);
      scheduleView = null;
      saveButtonView.setOnClickListener(null);
      saveButtonView = null;
   }
}
