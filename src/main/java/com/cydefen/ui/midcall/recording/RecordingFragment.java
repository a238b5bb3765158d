/*
 * Shows a one-button page that stops the recording of a business call. The click looks up the call
 * in ActiveCallsUtils by the corrId argument and asks MidCallFeatures for cancel_rec with that
 * call's service id.
 */
package com.cydefen.ui.midcall.recording;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cydefen.R;
import com.cydefen.ui.midcall.MidCallFeatures;
import com.cydefen.utils.ActiveCallsUtils;

/** Stops the recording of a business call (argument corrId): the cancel_rec mid-call service. */
public class RecordingFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.midcall_action, container, false);
        ((TextView) view.findViewById(R.id.midcall_action_text)).setText("This call is being recorded.");
        // Stopping a recording needs no target, so the shared layout's number field and directory
        // picker are hidden.
        view.findViewById(R.id.midcall_number).setVisibility(View.GONE);
        view.findViewById(R.id.midcall_pick).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.midcall_go)).setText("Stop recording");
        // Each click sends the request again; the third argument is empty because there is no
        // target number.
        view.findViewById(R.id.midcall_go).setOnClickListener(v -> MidCallFeatures.getInstance()
                .invokeMidCallService("cancel_rec", ActiveCallsUtils.getInstance()
                        .getCall(requireArguments().getString("corrId")).getSvcCorrId(), ""));
        return view;
    }
}
