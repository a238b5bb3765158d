/*
 * Wraps intent construction in small objects, so an intent is built only when getIntent is called.
 * Each static factory captures its arguments in an anonymous subclass; the caller later passes a
 * Context and gets back the intent. The factories cover placing a call through this app, viewing,
 * adding or editing a contact, opening the business message screen, sending an SMS and opening
 * call log details.
 */
package com.cydefen.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.normetix.api.SipUri;
import com.normetix.ui.calllog.CallLogDetailsActivity;
import com.normetix.ui.messages.MessageActivity;
import com.normetix.utils.contacts.ContactsWrapper;
import com.cydefen.App;

/**
 * Intent provider are lazy loaded intent wrappers that allow
 * to provide intent anywhere under different circumstances.
 */
public abstract class IntentProvider {

	private static final String TAG = "IntentProvider";

	/**
	 * Implementations that build their own intent create it on each call and set
	 * FLAG_ACTIVITY_NEW_TASK; the contact ones return whatever ContactsWrapper gives.
	 */
	public abstract Intent getIntent(Context context);
	
	public static IntentProvider getTangoOutgoingCallIntentProvider(final String number) {
		return new IntentProvider() {
			
			@Override
			public Intent getIntent(Context context) {
				// The call action is limited to this package, and account id 1 is passed as a long
				// under "acc_id".
				Intent intent = new Intent("com.cydefen.phone.action.CALL");
                intent.setPackage("com.cydefen");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(SipUri.forgeSipUri("tango communicator", number));
				intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
				intent.putExtra("acc_id", 1l);
				return intent;
			}
		};
	}	
	
	public static IntentProvider getViewContactIntentProvider(final long contactID) {
		return new IntentProvider() {
			
			@Override
			public Intent getIntent(Context context) {
				return ContactsWrapper.getInstance().getViewContactIntent(contactID);
			}
		};
	}
	
	public static IntentProvider getBusinessMessageIntentProvider(final String number, final String fullFrom) {
		return new IntentProvider() {
			
			@Override
			public Intent getIntent(Context context) {
				// Built on the application context, not the passed one; the sender extra is the
				// number normalized without "+", while full_sender keeps the value as given.
				Intent intent = new Intent(App.context, MessageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("sender", TangoPhoneNumberUtils.getInstance().tangoE164noPlus(number));
				intent.putExtra("full_sender", fullFrom);
				return intent;
			}
		};
	}
	
	private static final String SMS_URI_PREFIX = "sms:";

	public static IntentProvider getSendSmsIntentProvider(final String smsNumber) {
		return new IntentProvider() {
			
			@Override
			public Intent getIntent(Context context) {
				// For a number 5551234 the data URI is "sms:5551234", opened with the send-to
				// action.
				Intent intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse(SMS_URI_PREFIX + smsNumber));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return intent;
			}
		};
	}
	
	public static IntentProvider getCallDetailIntentProvider(final long id, final long[] ids, final String voiceMailUri) {
		return new IntentProvider() {
			
			@Override
			public Intent getIntent(Context context) {
				Intent intent = new Intent(context, CallLogDetailsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("EXTRA_CALL_LOG_IDS", ids);
				return intent;
			}
		};
	}
	
	public static IntentProvider getContactIntentProvider(final Uri lookUp, final CharSequence name, final CharSequence number, final int numberType, final boolean isNew) {
		return new IntentProvider() {
			
			@Override
			public Intent getIntent(Context context) {
				// number is cast to String, so it must be a String or null. When adding, a null
				// name becomes an empty string; otherwise the existing contact is edited through
				// its lookup URI.
				if(isNew) {
					return ContactsWrapper.getInstance().getTangoAddContactIntent(name != null?name.toString(): "", (String) number, null, null);
				}else {
					return ContactsWrapper.getInstance().getTangoEditContactIntent(lookUp, (String)number);
				}
			}
		};
	}

}
