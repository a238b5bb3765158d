/*
 * Builds a two-choice alert dialog that lets the user mark a number as personal or business, and
 * shows it as an overlay window. Callers set the name, number, title and current classification
 * through the chained setters, then call create(). Picking an item dismisses the dialog, passes
 * the new value to the registered ChangeListener, and sends a "set" request with the name, the
 * digits-only number and that value. Stored values are the reverse of the list positions, so
 * setOldClassification and the item click handler each swap 0 and 1.
 */
package com.cydefen.classification;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.utils.CallIdentityUpdateResults;

import java.util.ArrayList;
import java.util.List;

public class ClassificationDialog extends AlertDialog.Builder {  
  private final List<String> classifications = new ArrayList<>();
  /**
   * The default wraps a no-op listener, so create() and item clicks work even if
   * setClassificationListener is never called.
   */
  private InternalListener listener = new InternalListener((new ChangeListener.Impl()));
  private AlertDialog dialog;
  private String number;
  private String name;
  /**
   * Holds a string resource id that is only turned into text when create() runs.
   */
  private int title = R.string.classificationPrompt;
  private int oldClassification;

  public ClassificationDialog(Context context) {
    super(context, R.style.DialogTheme);
  }

  public ClassificationDialog setClassificationListener(ChangeListener listener) {
    this.listener = new InternalListener(listener);
    return this;
  }
  
  @Override
  public AlertDialog create() {
    setTitle(getContext().getText(title));
    // The two choices are built anew on every create().
    classifications.clear();
    classifications.add("Personal");
    classifications.add(TangoConfigManager.getBusinessLineLabel());
    final String[] choices = new String[classifications.size()];
    classifications.toArray(choices);
    // The preselected row is oldClassification, which setOldClassification has already flipped
    // into list-index form.
    setSingleChoiceItems(choices, oldClassification, new AlertDialog.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // setNumber must have been called before an item is clicked; every run of non-digits is
        // removed, so "(555) 123-4567" becomes "5551234567".
        number = number.replaceAll("\\D+","");
    	int newClassification = oldClassification;
    	// Maps the list index back to the stored scheme: "Personal" at index 0 gives 1, and the
    	// business label at index 1 gives 0.
    	newClassification = (which==1) ? 0 : 1; // pick a mutually exclusive value
    	dialog.dismiss();
    	// The listener hears the change before the server request is built and sent.
    	listener.onClassificationChanged(newClassification);
        String newClassificationField = String.valueOf(newClassification);
        CallIdentityUpdateResults callIdentityUpdateResults = new CallIdentityUpdateResults("set", name, number, newClassificationField);
        callIdentityUpdateResults.sendRequestToServer();
      }
    });
    setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });
    dialog = super.create();
    // Touching outside does not close the dialog; only Cancel, a back-press cancel or picking an
    // item closes it.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
    	dialog.dismiss();
      }
    });
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    // The window type is chosen by SDK level, with the split at API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // An application overlay window lets the dialog appear without an activity window behind it.
      dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
    } else {
      dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }
    return dialog;
  }
  
  public ClassificationDialog setName(String name) {
    this.name = name;
    return this;
  }  
  
  public ClassificationDialog setNumber(String number) {
    this.number = number;
    return this;
  }

  @Override
  public ClassificationDialog setTitle(int id) {
    // Only records the id instead of setting the title text, so the title set last before create()
    // wins.
    this.title = id;
    return this;
  }

  public ClassificationDialog setOldClassification(int classification) {
    // Swaps 1 and 0 so a stored value becomes a list index; for example, a stored 1 preselects
    // "Personal". Any other value is kept as given.
    if(classification == 1) {
      classification = 0; // "personal" has reversed values
    } else if(classification == 0)
      classification = 1;
    this.oldClassification = classification;
    return this;
  }

  public interface ChangeListener {
    void onClassificationChanged(int count);

    static class Impl implements ChangeListener {
      public void onClassificationChanged(int count) {}
    }
  }

  /**
   * Adapts a ChangeListener and throws NullPointerException for null, so
   * setClassificationListener(null) fails at once rather than at click time.
   */
  private class InternalListener implements DialogInterface.OnClickListener, View.OnKeyListener {
    final ChangeListener listener;

    private InternalListener(ChangeListener listener) {
      if (listener == null) {
        throw new NullPointerException("Listener can't be null");
      }
      this.listener = listener;
    }

    public void onClassificationChanged(int change) {
      listener.onClassificationChanged(change);
    }

    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
    }

    /**
     * Enter is treated as the positive button, which only dismisses the dialog; returning true
     * consumes the key, and any other key is passed on.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_ENTER) {
        onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        return true;
      }
      return false;
    }
  }
}
