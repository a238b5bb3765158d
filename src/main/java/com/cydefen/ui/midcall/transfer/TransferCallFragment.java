/*
 * Transfers a business call to a number. The pick button opens PickCorpdir for a result, passing
 * the call's svcCorrId; the chosen number comes back to onActivityResult and fills the number
 * field, where it can still be edited. The transfer button sends blind_xfer with the svcCorrId
 * argument and the trimmed field text.
 */
package com.cydefen.ui.midcall.transfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cydefen.R;
import com.cydefen.ui.midcall.MidCallFeatures;

/**
 * Transfers a business call (argument svcCorrId) to a number typed or picked from the company
 * directory: the blind_xfer mid-call service.
 */
public class TransferCallFragment extends Fragment {

    /**
     * Request code that tells the directory pick's result apart in onActivityResult.
     */
    private static final int PICK = 1;
    private EditText number;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.midcall_action, container, false);
        ((TextView) view.findViewById(R.id.midcall_action_text)).setText("Transfer the call to");
        number = view.findViewById(R.id.midcall_number);
        view.findViewById(R.id.midcall_pick).setOnClickListener(v -> startActivityForResult(
                new Intent(requireContext(), PickCorpdir.class).putExtra("svcCorrId", svcCorrId()), PICK));
        ((TextView) view.findViewById(R.id.midcall_go)).setText("Transfer");
        view.findViewById(R.id.midcall_go).setOnClickListener(v -> {
            String digits = number.getText().toString().trim();
            // Blank or spaces-only input sends nothing; "  5551234 " is sent as "5551234".
            if (!TextUtils.isEmpty(digits)) {
                MidCallFeatures.getInstance().invokeMidCallService("blind_xfer", svcCorrId(), digits);
            }
        });
        return view;
    }

    private String svcCorrId() {
        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments.
        return requireArguments().getString("svcCorrId");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without data, leaves the typed number as it was.
        if (requestCode == PICK && resultCode == Activity.RESULT_OK && data != null) {
            number.setText(data.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        }
    }
}
