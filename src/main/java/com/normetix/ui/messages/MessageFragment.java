/*
 * Composes and sends a business message. The recipient comes from the launching intent's sender
 * extra, which fixes it and hides its bar, or is typed or picked from contacts, the call log or
 * the directory. Send builds an HttpMessage from recipient, login name, text and full sender
 * address and hands it to HttpMessaging, then clears the text and switches the hosting
 * MessageActivity to the recipient's conversation. Contact and directory picks return through
 * onActivityResult; call log picks through a dialog.
 */
package com.normetix.ui.messages;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.messaging.HttpMessage;
import com.cydefen.messaging.HttpMessaging;
import com.cydefen.ui.midcall.transfer.PickCorpdir;
import com.normetix.api.SipManager;
import com.normetix.api.SipUri;

import java.util.LinkedHashSet;
import java.util.Set;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The compose area of a conversation: the recipient (typed, or picked from the contacts, the call
 * log or the company directory), the text, and Send, which sends it through HttpMessaging.
 */
public class MessageFragment extends Fragment {

    /**
     * Request codes telling onActivityResult which picker returned.
     */
    private static final int PICK_CONTACT = 1;
    private static final int PICK_CORPDIR = 2;

    private Unbinder unbinder;
    private EditText recipient;
    private EditText text;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_fragment, container, false);
        // The ButterKnife binding is kept in unbinder and released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        recipient = view.findViewById(R.id.recipient);
        text = view.findViewById(R.id.embedded_text_editor);
        String sender = requireActivity().getIntent().getStringExtra("sender");
        if (!TextUtils.isEmpty(sender)) {
            recipient.setText(sender);
            view.findViewById(R.id.recipient_bar).setVisibility(View.GONE);
        }
        view.findViewById(R.id.send_button).setOnClickListener(v -> send());
        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    private void send() {
        String to = recipient.getText().toString().trim();
        String body = text.getText().toString().trim();
        // Both fields are trimmed first, so whitespace alone counts as empty and nothing is sent.
        if (TextUtils.isEmpty(to) || TextUtils.isEmpty(body)) {
            return;
        }
        // A full sender address from the intent is used as is; otherwise one is built by parsing
        // the recipient as a SIP contact.
        String fullFrom = requireActivity().getIntent().getStringExtra("full_sender");
        HttpMessage message = new HttpMessage(to, TangoConfigManager.getLoginName(), body, null,
                TextUtils.isEmpty(fullFrom) ? SipUri.parseSipContact(to).toString(true) : fullFrom);
        new HttpMessaging(message).sendMessage();
        // The host activity then shows the conversation for the recipient; the cast requires the
        // host to be MessageActivity.
        text.setText("");
        ((MessageActivity) requireActivity()).showConversation(to);
    }

    /**
     * Opens the system phone-number picker; the chosen row's URI returns under PICK_CONTACT.
     */
    void pickContact() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                PICK_CONTACT);
    }

    /** The numbers of the call log, newest first, to choose from. */
    void pickCallLog() {
        // LinkedHashSet keeps the query's newest-first order while dropping repeats, so a number
        // called three times is listed once, at its latest call.
        Set<String> numbers = new LinkedHashSet<>();
        Cursor c = requireContext().getContentResolver().query(SipManager.CALLLOG_URI,
                new String[]{CallLog.Calls.NUMBER}, null, null, "date DESC");
        if (c != null) {
            while (c.moveToNext()) {
                // Only the parsed userName is listed, so entries that share it collapse into one.
                numbers.add(SipUri.parseSipContact(c.getString(0)).userName);
            }
            c.close();
        }
        final String[] choices = numbers.toArray(new String[0]);
        new AlertDialog.Builder(requireContext()).setTitle("Calls")
                .setItems(choices, (dialog, which) -> recipient.setText(choices[which])).show();
    }

    void pickCorpDir() {
        startActivityForResult(new Intent(requireContext(), PickCorpdir.class), PICK_CORPDIR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves the recipient unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_CORPDIR) {
            recipient.setText(data.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        } else if (requestCode == PICK_CONTACT && data.getData() != null) {
            Uri picked = data.getData();
            // The picked URI names one phone row; its NUMBER column is read, and an empty cursor
            // leaves the field unchanged.
            Cursor c = requireContext().getContentResolver().query(picked,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    recipient.setText(c.getString(0));
                }
                c.close();
            }
        }
    }
}
