/*
 * Connects CreateNoteActivity's annotated view fields to the views in its layout by id, and clears
 * them again on unbind. The one-argument constructor searches the activity window's decor view.
 * Each lookup throws an exception naming the field if the id is missing or the view has the wrong
 * type.
 */
package com.cydefen.notes;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cydefen.R;

public class CreateNoteActivity_ViewBinding implements Unbinder {
  private CreateNoteActivity target;

  public CreateNoteActivity_ViewBinding(CreateNoteActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CreateNoteActivity_ViewBinding(CreateNoteActivity target, View source) {
    this.target = target;

    // The quoted field names are used only in the error raised when a required view cannot be
    // bound.
    target.note = Utils.findRequiredViewAsType(source, R.id.create_body, "field 'note'", TextView.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok, "field 'okBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancelBtn'", Button.class);
    target.phone = Utils.findRequiredViewAsType(source, R.id.phoneNumber, "field 'phone'", TextView.class);
    target.firstName = Utils.findRequiredViewAsType(source, R.id.firstName, "field 'firstName'", TextView.class);
    target.lastName = Utils.findRequiredViewAsType(source, R.id.lastName, "field 'lastName'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progress'", ProgressBar.class);
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinatorLayout, "field 'coordinatorLayout'", CoordinatorLayout.class);
  }

  /**
   * Nulls every bound field so the activity no longer holds its views. The target is checked and
   * then cleared, so a second unbind throws IllegalStateException.
   */
  @Override
  public void unbind() {
    CreateNoteActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.note = null;
    target.okBtn = null;
    target.cancelBtn = null;
    target.phone = null;
    target.firstName = null;
    target.lastName = null;
    target.progress = null;
    target.coordinatorLayout = null;
  }
}
