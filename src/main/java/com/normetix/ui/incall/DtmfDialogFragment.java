/*
 * Builds a dial pad dialog for one call and reports each key press, with that call's id, to the
 * hosting activity, which must implement OnDtmfListener.
 */
package com.normetix.ui.incall;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** The dial pad shown during a call: each key pressed is sent to the call as DTMF. */
public class DtmfDialogFragment extends DialogFragment {

    /**
     * Read in order into a three-column grid, so the twelve keys form four rows: 1 2 3, 4 5 6, 7 8
     * 9, * 0 #.
     */
    private static final String KEYS = "123456789*0#";

    /** Told of each key pressed. */
    public interface OnDtmfListener {
        void onDtmf(int callId, String digit);
    }

    /**
     * The call id lives in the fragment arguments, so a pad rebuilt after a configuration change
     * still targets the same call.
     */
    public static DtmfDialogFragment newInstance(int callId) {
        DtmfDialogFragment dialpad = new DtmfDialogFragment();
        Bundle args = new Bundle();
        args.putInt("callId", callId);
        dialpad.setArguments(args);
        return dialpad;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int callId = requireArguments().getInt("callId");
        GridLayout pad = new GridLayout(requireContext());
        pad.setColumnCount(3);
        for (int i = 0; i < KEYS.length(); i++) {
            final String digit = String.valueOf(KEYS.charAt(i));
            Button key = new Button(requireContext());
            key.setText(digit);
            // The host is cast at click time, so a host lacking OnDtmfListener fails on the first
            // key press, not on creation.
            key.setOnClickListener(v -> ((OnDtmfListener) requireActivity()).onDtmf(callId, digit));
            pad.addView(key);
        }
        return new AlertDialog.Builder(requireContext()).setView(pad).create();
    }
}
