/*
 * Shows one corporate-directory contact as a name plus a row per available number or email, each
 * row carrying call, chat or email actions, and offers a menu item to add or edit the matching
 * device contact. The contact arrives as a Serializable in the fragment arguments and is read in
 * onCreate; onCreateView then finds the views and calls setContact, which builds rows through
 * buildAddressLayout. A non-null svcCorrId switches to picking mode: the call action returns the
 * stripped number to the caller as an activity result, and chat and email do nothing. Call and
 * chat first register the callee through buildURIandAddToContactList.
 */
package com.cydefen.ui.corporatedirectory;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.contacts.ContactsWrapper;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.utils.IntentProvider;
import com.cydefen.utils.TangoCallLogUtils;

public class ContactDetailFragment extends Fragment {

    /**
     * Implemented by the hosting activity; onQuit lets the fragment close its parent UI.
     */
    public interface OnQuitListener {
        /**
         * Callback to remove from parent UI
         */
        public void onQuit();

        public void onShowCallLog(long[] callsId);
    }

    /* Private members */
    private static final String TAG = "ContactDetailFragment";
    private LinearLayout mDetailsLayout;
    private TextView mEmptyView;
    private TextView mContactName;

    private ImageView mImageView;
    private MenuItem mEditContactMenuItem;
    private OnQuitListener quitListener;
    private String svcCorrId = null;
    private CorpDirContact mContact = null;

    private final Handler handler = new Handler();
    /**
     * Posted 3 seconds after an email or call action to finish the host; the null check covers the
     * fragment having been detached in the meantime.
     */
    private final Runnable delayQuit = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            getActivity().finish();
        }
    };

    public void setSvcCorrId(String svcCorrId) {
        this.svcCorrId = svcCorrId;
    }

    public void setOnQuitListener(OnQuitListener l) {
        quitListener = l;
    }

    /**
     * The given bundle becomes the arguments as is, so it must contain the CorpDirContact under
     * "Contact" for onCreate to find it.
     */
    public static ContactDetailFragment newInstance(Bundle contact) {
        final ContactDetailFragment frag = new ContactDetailFragment();
        frag.setArguments(contact);
        return frag;
    }

    /**
     * Fill the details section with one line per available contact address.
     */
    public void setContact() {
        // Requires mContact and the views from onCreateView. The menu item may still be null if
        // the options menu has not been created yet, hence the check.
        mEmptyView.setVisibility(View.GONE);

        if (mEditContactMenuItem != null) {
            mEditContactMenuItem.setVisible(true);
        }


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Clearing first keeps repeated calls from stacking duplicate rows.
        mDetailsLayout.removeAllViews();
        LinearLayout addressLayout = null;

        mContactName.setText(mContact.getContactName());

        // Rows appear in a fixed order (desk, DID, mobile, email), each only when its value is
        // non-null. Phone rows show SipUri's display form but keep the raw number for their
        // actions.
        if (mContact.getDeskNumber() != null) {
            addressLayout = buildAddressLayout(mContact.getDeskDisplay(),
                    SipUri.getDisplayedSimpleContact(mContact.getDeskNumber()), mContact.getDeskNumber());
            mDetailsLayout.addView(addressLayout, layoutParams);
        }
        if (mContact.getDidNumber() != null) {
            addressLayout = buildAddressLayout(mContact.getDidDisplay(),
                    SipUri.getDisplayedSimpleContact(mContact.getDidNumber()), mContact.getDidNumber());
            mDetailsLayout.addView(addressLayout, layoutParams);
        }
        if (mContact.getMobileNumber() != null) {
            addressLayout = buildAddressLayout(mContact.getMobileDisplay(),
                    SipUri.getDisplayedSimpleContact(mContact.getMobileNumber()), mContact.getMobileNumber());
            mDetailsLayout.addView(addressLayout, layoutParams);
        }
        if (mContact.getEmailAddress() != null) {
            addressLayout = buildAddressLayout(mContact.getEmailDisplay(),
                    mContact.getEmailAddress(), mContact.getEmailAddress());
            mDetailsLayout.addView(addressLayout, layoutParams);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Loads the contact that setContact, the menu and every row action use; it is read again
        // from the arguments each time the fragment is recreated.
        mContact = (CorpDirContact) getArguments().getSerializable("Contact");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewToReturn = inflater.inflate(R.layout.contact_detail_fragment, container, false);

        mDetailsLayout = (LinearLayout) viewToReturn.findViewById(R.id.contact_details_layout);

        mEmptyView = (TextView) viewToReturn.findViewById(android.R.id.empty);
        mContactName = (TextView) viewToReturn.findViewById(R.id.contact_name);

        setContact();
        return viewToReturn;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        PreferencesProviderWrapper preferencesProviderWrapper = new PreferencesProviderWrapper(getActivity());
        // This orientation lock depends on a user preference, in addition to the lock the hosting
        // activity applies.
        if (preferencesProviderWrapper.getPreferenceBooleanValue("prevent_screen_rotation")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        preferencesProviderWrapper.finalize();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * @param number
     * @return contactkey or null if the number is not a contact.
     */
    private String isContact(String number) {

        Cursor cur = null;
        String contactKey = null;
        try {
            ContentResolver cr = getActivity().getContentResolver();
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.LOOKUP_KEY
            };

            String selection = null;
            String[] selectionArgs = null;

            // The filter URI takes the number as its last path segment, so the number is
            // URL-encoded; only the first matching row's lookup key is returned.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            cur = cr.query(contactUri, projection, selection, selectionArgs, null);

            if (cur != null && cur.moveToFirst()) {
                contactKey = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
            }
        } finally {
            // The cursor is closed even when the query or the read throws.
            if (cur != null) {
                cur.close();
            }
        }
        return contactKey;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_edit_contact) {

            // Check if the contact is a local contact.
            Intent intent;
            // The lookup uses the unformatted mobile number. A device match opens the edit screen
            // for that contact; otherwise an add screen is prefilled with name, mobile, desk
            // number and email.
            String key = isContact(mContact.getMobileNumberNoFormat());
            if (key == null) {
                intent = ContactsWrapper.getInstance().getTangoAddContactIntent(mContact.getContactName(),
                                                                                mContact.getMobileNumberNoFormat(),
                                                                                mContact.getDeskNumber(),
                                                                                mContact.getEmailAddress());
            } else {
                Uri uri = Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" + key);
                intent = ContactsWrapper.getInstance()
                        .getTangoEditContactIntent(uri, mContact.getMobileNumberNoFormat(), mContact.getEmailAddress());
            }

            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_detail_menu, menu);

        // Kept so that setContact can show the item when it runs after the menu is built.
        mEditContactMenuItem = menu.findItem(R.id.menu_edit_contact);
        mEditContactMenuItem.setVisible(true);

    }

    private LinearLayout buildEmptyAddressLayout() {
        return buildAddressLayout(null, null, null);
    }

    /**
     * Inflate a data item for address details for a contact
     *
     * @param data        The label of the kind of address
     * @param sub         The address as displayed
     * @param constructed The raw address used for the call, chat and email actions
     * @return The layout to insert
     */
    private LinearLayout buildAddressLayout(String data, final String sub, final String constructed) {
        // Inflated against mDetailsLayout without attaching, so the row's layout params resolve
        // against that parent; setContact adds it.
        LinearLayout line = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.contact_detail_item, mDetailsLayout, false);

        TextView labelView = (TextView) line.findViewById(R.id.contact_detail_header);
        TextView detailView = (TextView) line.findViewById(R.id.contact_detail_item);
        ImageButton primaryActionIcon = (ImageButton) line.findViewById(R.id.call_action_icon);
        ImageButton secondaryActionIcon = (ImageButton) line.findViewById(R.id.secondary_action_icon);
        ImageButton emailContact = (ImageButton) line.findViewById(R.id.email_action_icon);
        View divider = (View) line.findViewById(R.id.divider);

        primaryActionIcon.setImageResource(R.drawable.ic_action_communication_phone);
        secondaryActionIcon.setImageResource(R.drawable.ic_chat_gray_24dp);
        emailContact.setImageResource(R.drawable.ic_action_communication_email);

        // The chat icon and its divider follow messaging support, but the email branch below hides
        // them again regardless.
        if (TangoConfigManager.isMessagingSupported()) {
            secondaryActionIcon.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            secondaryActionIcon.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        labelView.setText(data);
        detailView.setText(sub);

        // The row kind is chosen by the label text: only a label equal to "Email" in any case gets
        // the email action, and every other label gets call and chat.
        if (data.equalsIgnoreCase("Email")) {
            primaryActionIcon.setVisibility(View.GONE);
            secondaryActionIcon.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            emailContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if we come from outside, we don't want the user jump to the dialer
                    if (svcCorrId != null) {
                        return;
                    }

                    // Opens a chooser for an email to the raw address, then schedules the delayed
                    // quit so the detail screen closes behind the mail app.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{constructed});
                    i = Intent.createChooser(i, "EMAIL");
                    startActivity(i);
                    handler.postDelayed(delayQuit, 3000);
                }
            });
        } else {
            emailContact.setVisibility(View.GONE);

            primaryActionIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Separators are stripped before any use, so "+1 (555) 010-2000" becomes
                    // "+15550102000" for both the returned result and the dial.
                    final String stripped = PhoneNumberUtils.stripSeparators(constructed);

                    // The callee is registered for recents before either branch runs, even in
                    // picking mode.
                    buildURIandAddToContactList(stripped, mContact);

                    if (svcCorrId != null) {
                        // Return the number to the caller instead of dialing it
                        final Intent intent = new Intent();
                        // Copy the extras of the launching intent into the result.
                        Intent i = getActivity().getIntent();
                        if (i != null) {
                            Bundle extras = i.getExtras();
                            if (extras != null) {
                                // The launching intent's extras are carried over, so the caller
                                // gets back whatever context it sent, plus the picked number.
                                intent.putExtras(extras);
                            }
                        }
                        intent.putExtra("android.intent.extra.PHONE_NUMBER", stripped);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        // Dialing is a broadcast to this package with a SIP URI and account id 1,
                        // the same id buildURIandAddToContactList loads to format the number.
                        final Intent dial = new Intent("com.cydefen.phone.action.CALL");
                        dial.setPackage("com.cydefen");
                        dial.setData(SipUri.forgeSipUri("tango communicator", stripped));
                        dial.putExtra("android.intent.extra.PHONE_NUMBER", stripped);
                        dial.putExtra("acc_id", 1L);
                        getActivity().sendBroadcast(dial);
                    }

                    // Scheduled in both branches, including after the picking branch has already
                    // called finish.
                    handler.postDelayed(delayQuit, 3000);
                }
            });
            secondaryActionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // if we come from outside, we don't want the user jump to the dialer
                    if (svcCorrId != null) {
                        return;
                    }
                    final String stripped = PhoneNumberUtils.stripSeparators(constructed);
                    // The formatted address from registration is passed with the stripped number
                    // to build the business message intent.
                    final String parsedAddress = buildURIandAddToContactList(stripped, mContact);
                    final Intent intent = IntentProvider.getBusinessMessageIntentProvider(stripped,
                                                                                          parsedAddress)
                            .getIntent(App.context);
                    startActivity(intent);
                }
            });
        }
        return line;
    }

    /**
     * Register the callee for the call logs and the recents cache, and return its formatted address.
     */
    private String buildURIandAddToContactList(final String stripped, CorpDirContact contact) {
        // The account is loaded by database id 1, and it formats the stripped number into a parsed
        // SIP contact.
        SipProfile account = SipProfile.getProfileFromDbId(getActivity(), 1L, null);

        SipUri.ParsedSipContactInfos parsedInfo = account.formatCalleeNumber(stripped);
        // Force displayname and add a name for the recent list
        parsedInfo.displayName = contact.getContactName();

        // updateRecents
        TangoCallLogUtils.getInstance().getCallerInfo(parsedInfo.toString());

        // The same string form, built after the display name was overridden, goes to the call log
        // lookup, the SipService cache request and the return value.
        Intent intent = new Intent("com.cydefen.service.SipService");
        // Restricting the intent to this package makes the service start explicit.
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("add cache", true);
        intent.putExtra("cacheUser", parsedInfo.toString());
        getActivity().startService(intent);
        return parsedInfo.toString();
    }

}
