/*
 * Shows the product's FAQ, a page bundled in the app's assets, in a WebView inside an alert dialog
 * with a single OK button.
 */
package com.normetix.ui.help;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.normetix.utils.CustomDistribution;

/** The help: the product's FAQ page (CustomDistribution.getFaqLink), shipped with the app. */
public class Help extends DialogFragment {

    public static Help newInstance() {
        return new Help();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView faq = new WebView(requireContext());
        // The name from getFaqLink is resolved inside the app's asset folder.
        faq.loadUrl("file:///android_asset/" + CustomDistribution.getFaqLink(requireContext()));
        // A null listener on OK just dismisses the dialog.
        return new AlertDialog.Builder(requireContext()).setTitle("Help").setView(faq)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
