package com.normetix.ui.outgoingcall;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.service.SipService;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.cydefen.R;
import com.cydefen.utils.CallHandlingLogic;
import com.cydefen.utils.CallHandlingLogicResults;
import com.cydefen.utils.TangoCallLogUtils;

public class OutgoingCallFragment extends Fragment {

	private static final String THIS_FILE = "OutgoingCallFragment";
	private PreferencesWrapper prefsWrapper;
	private SipService service = null;
	CallHandlingLogicResults results = null;
	private AlertDialog chooseRouteDialog = null;
	final long MOBILE_CALL_DELAY_MS = 600;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// this is used as placeholder for determining phone call status between business  + personal calls
		return inflater.inflate(R.layout.outgoing_call_empty_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The host activity must be an OutgoingCallChooser; any other activity throws a
		// ClassCastException here.
		OutgoingCallChooser oca = (OutgoingCallChooser) getActivity();
		
		if (oca.isCall()) {
			placeCall();
		}
		else {
			composeMessage();
		}
		

	}
	
	/**
	 * Initiate a call using configuration from the activity that created the fragment
	 * 
	 * @return - true if the call was handled, false if it could not be placed
	 */
	
	private boolean placeCall() {
		
		boolean bResult = false;
		OutgoingCallChooser oca = (OutgoingCallChooser) getActivity();
		
		// The wrapper is created lazily and shared by placeCall, composeMessage and the dialog
		// listeners. onDestroy releases it only if it was created.
		if (prefsWrapper == null) {
			prefsWrapper = new PreferencesWrapper(getActivity());
		}						

		// When the dialer is disabled, the call is reported as handled (true) so the caller does
		// nothing more, and the chooser is finished right away.
		if (!prefsWrapper.getPreferenceBooleanValue("pref_tango_enable_dialer_key")) {
			Resources res = getResources();
			String strUnavailable =
					res.getString(R.string.tango_dialing_unavailable, 
							prefsWrapper.getPreferenceStringValue("pref_tango_business_line_label"));

			Toast.makeText(getActivity(), strUnavailable, Toast.LENGTH_LONG).show();
			oca.finishServiceIfNeeded(true);
			Log.d(THIS_FILE, "placeCall - dialer not enabled");
			return true;
		}
		
		service = oca.getConnectedService();

		long accountId = oca.getAccountToCallTo();
		String outgoingNumber = oca.getPhoneNumber();

		Bundle bundle = null;
		// Only voicemail calls pass an extra bundle to the routing logic; all other calls pass
		// null.
		if(oca.isVoicemailCall()) {
			bundle = new Bundle();
			bundle.putInt(CallHandlingLogic.CALL_ID_KEY, CallHandlingLogic.ACTION_BUSINESS_VM);
		}


		Log.d( THIS_FILE, "placeCall : " + outgoingNumber);

		// Let the call handling logic decide how the number is routed
		CallHandlingLogic logic = new CallHandlingLogic(this.getActivity().getBaseContext());

		// An account id of -2 selects direction 0; every other id, including ones ignored later,
		// is passed as direction 1.
		int direction = 1;
		if (accountId == -2) {
			direction = 0;
		}

		// Only the user part of the parsed contact goes to the routing logic; any display name or
		// host in the number is dropped.
		SipUri.ParsedSipContactInfos parsedInfos = SipUri.parseSipContact(outgoingNumber);
		results = logic.processCall(parsedInfos.userName, direction, bundle);

		// The routing result overrides the account picked by the activity, so the check against -1
		// below uses the logic's choice, not the caller's.
		accountId = results.getAccountToUse();

		// When the logic routes the call, this branch always returns true unless the service
		// throws; only a RemoteException falls through to the personal-call path below.
		if (results.isCallRouted()) {
			try {
				Log.d(THIS_FILE, "updated digits : " + results.getDigits() );
				if (service != null) {
					service.ignoreNextOutgoingCallFor(results.getDigits());

					if (results.isBusinessCall()) {
						// remember business digits for when/if call goes international. unblock call restrictions
						service.setAllowDigits(results.getDigits());

						// catch when the call is performed as personal but originally intended as business
						// we want to remember the original outgoing (business) digits for logging purposes
						service.setOrigOutgoingDigits(results.getOrigDigits());
					}
				}

				// Finishing is done here only on true; on false, okToContinueCall,
				// completeCallAsPersonal or the dialog it shows has already finished, or will
				// finish, the chooser.
				if (okToContinueCall(results)) {
					completeCallAsPersonal(false);
					oca.overridePendingTransition(0, 0);
					oca.finishServiceIfNeeded(true);

				} // note if call is not good to continue - finishing is handled by okToContinueCall
				// or by the dialog it shows

				return true;
			}
			catch (RemoteException e) {
				Log.e(THIS_FILE, "Unable to make the call", e);
			}
		} 

		String digits = results.getDigits();
		Bundle callreceivedBundle = results.getBundle();

		//
		// proceed normally w/ personal call
		//

		// try to make the call
		if (accountId > -1) {
			// With a usable account but no connected service, nothing is finished here and false
			// is returned.
			if(service == null) {

				Log.e(THIS_FILE, "Tango placeCall Outgoing Call List 3 - it's NULL!!! " + accountId);
				return false;

			}

			try {

				// Confirmed calls that are not on hold yet (held locally or without media) are put
				// on hold before the new call is placed.
				for (SipCallSession c : service.getCalls()) {
					if (5 == c.getCallState() && !(c.isLocalHeld() || c.getMediaStatus() == 0)) {
						service.hold(c.getCallId());
					}
				}
				
				// format the outgoing number (dig. plan)


				SipProfile account = SipProfile.getProfileFromDbId(getActivity(),	accountId, null);
				SipUri.ParsedSipContactInfos finalParsedInfos = account.formatCalleeNumber(digits);
				// With no display name, the last name seen in the call log for this number is
				// used, so the call shows a name.
				if(TextUtils.isEmpty(finalParsedInfos.displayName)) {
					finalParsedInfos.displayName = TangoCallLogUtils.getInstance().getLastNameForNumber(finalParsedInfos.userName);
				}
				// The formatted contact, not the raw digits, is what the service dials.
				outgoingNumber = finalParsedInfos.toString(true);

				service.makeCallWithOptions(outgoingNumber, (int) accountId, callreceivedBundle);
				oca.overridePendingTransition(0, 0);
				oca.finishServiceIfNeeded(true);
				bResult = true;

			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Unable to make the call", e);
				bResult = false;
			}
		}
		
		return bResult;
	}
	
	/**
	 * This clears all three service-side values set for the routed call, so a cancelled business
	 * call leaves no digits to skip, allow or log on the next outgoing call.
	 */
	private void cancelCallFromDialog() {
		if(service != null) {
			try {
				service.ignoreNextOutgoingCallFor("");
				service.setAllowDigits("");
				service.setOrigOutgoingDigits("");
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Not possible to ignore next");
			}
		}
	}
	
	/**
	 * The normal flag only decides which original digits are kept for logging. True stores an
	 * empty string. False keeps the business digits from the results, for when a business call
	 * ends up placed as personal.
	 */
	private void completeCallAsPersonal(boolean normal) {
		if (service != null) {
			try {
				// this is for local business calls: inform jni layer to ignore next outgoing call if its
				// digits match
				service.ignoreNextOutgoingCallFor(results.getDigits());
				if (results.isBusinessCall()) {
					// remember business digits for when/if call goes
					// international. unblock call restrictions
					service.setAllowDigits(results.getDigits());

					// catch exception where the call is performed as personal
					// but originally intended as business we want to
					// remember the original (business) digits for logging
					// purposes
					if (normal) {
						service.setOrigOutgoingDigits("");
					} else {
						service.setOrigOutgoingDigits(results.getOrigDigits());
					}
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Not possible to ignore next");
			}
		}

		OutgoingCallChooser oca =  (OutgoingCallChooser) getActivity();
		oca.finishServiceIfNeeded(true);
		// The intent is started after finishing the service, and the zero-length transition keeps
		// the chooser from animating out.
		startActivity(results.getOutgoingIntent());
		oca.overridePendingTransition(0, 0);
	}

	/**
	 * Used before continuing a call to determine we have business conditions
	 * to proceed on the call
	 * @param results - result of CallHandler processing
	 * @return true if call should continue false if not
	 */
	private boolean okToContinueCall(CallHandlingLogicResults results) {
		
		//IF returns TRUE, just goes on with the call
		//      returns FALSE here, the call has been completed, cancelled or left to the dialog
		
		if (!results.isAlertPersonal() && !results.isBusinessFailed())  {
			//not expected to show dialog
			return true;
		}

		// user chose to always continue as personal call
		if (prefsWrapper.getPreferenceBooleanValue("pref_tango_ok_route_personal_key")) {
			// A stored "always personal" choice skips the dialog. Returning false stops placeCall
			// from completing the call a second time.
			completeCallAsPersonal(true);
			return false;
		}
		
		// A stored "never personal" choice logs the original business digits as an outgoing
		// attempt and cancels, without asking.
		if (prefsWrapper.getPreferenceBooleanValue("pref_tango_dont_route_personal_key")) {

			String msg = "Business Identity currently not available";		
			
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			TangoCallLogUtils.getInstance().tangoLogOutgoingCall(results.getOrigDigits());
			cancelCallFromDialog();
			return false;
		}		
		
		//popup dialog to alert the user whether to continue or not as personal

		
		LayoutInflater factory = LayoutInflater.from(getActivity());

		final View alertDialogView = factory.inflate(R.layout.alertdialog, null, false);

		TextView tv = (TextView) alertDialogView.findViewById(R.id.textView1);		

		tv.setText(R.string.tango_business_identity_not_available);

		chooseRouteDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.tango_business_identity)
		.setView(alertDialogView)

		.setPositiveButton("Continue as Personal", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				// The checkbox lives in the inflated custom view, so it is looked up through the
				// created dialog rather than the builder.
				CheckBox cb = (CheckBox) chooseRouteDialog.findViewById(R.id.check_box1);

				if (cb.isChecked()) { 
					prefsWrapper.setPreferenceBooleanValue("pref_tango_ok_route_personal_key",	true);
				}

				completeCallAsPersonal(true);
				chooseRouteDialog.dismiss();

			}
		})

		.setNegativeButton("Try later (end call)", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				CheckBox cb = (CheckBox) chooseRouteDialog
						.findViewById(R.id.check_box1);
				if (cb.isChecked()) {
					prefsWrapper.setPreferenceBooleanValue("pref_tango_dont_route_personal_key", true); 
				}

				// user cancel call
				cancelCallFromDialog();
				chooseRouteDialog.dismiss();
				
				OutgoingCallChooser oca = (OutgoingCallChooser) getActivity();
				oca.finishServiceIfNeeded(true);
			}
		}).create();

		// Outside touches are blocked so that the user must pick a button. Back still cancels, and
		// that path is handled below.
		chooseRouteDialog.setCanceledOnTouchOutside(false);

		// Back-cancel clears the service state and finishes exactly as the negative button does,
		// so no routed digits are left behind.
		chooseRouteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				Log.e(THIS_FILE, "onCancel");
				cancelCallFromDialog();
				chooseRouteDialog.dismiss();
				OutgoingCallChooser oca = (OutgoingCallChooser) getActivity();
				oca.finishServiceIfNeeded(true);

			}

		});

		//
		//	Color the dialog buttons once shown
	
		DialogInterface.OnShowListener mOnShowListener =  new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				Button btnPos = chooseRouteDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				Button btnNeg =  chooseRouteDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnPos.setTextColor(getResources().getColor(R.color.tango_primary_light));
				btnNeg.setTextColor(getResources().getColor(R.color.tango_primary_light));
			}
		};

		chooseRouteDialog.setOnShowListener(mOnShowListener);

		chooseRouteDialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);	

		chooseRouteDialog.show();

		
		// Returning false tells placeCall not to finish anything. The buttons or the cancel
		// listener do it once the user responds.
		return false;
	}
	
	private boolean composeMessage() {

		boolean bResult = true;

		OutgoingCallChooser oca =  (OutgoingCallChooser) getActivity();
	
		if (prefsWrapper == null) {
			prefsWrapper = new PreferencesWrapper(getActivity());
		}	

		if (!prefsWrapper.getPreferenceBooleanValue("pref_tango_enable_messaging_key")) {
			Resources res = getResources();

			String strUnavailable = res.getString(R.string.tango_messaging_unavailable,
					prefsWrapper.getPreferenceStringValue("pref_tango_business_line_label"));
			Toast.makeText(getActivity(), strUnavailable, Toast.LENGTH_LONG).show();
			oca.finishServiceIfNeeded(true);
			return true;
		}
		service = oca.getConnectedService();

		String outgoingNumber = oca.getPhoneNumber();	

		Intent intent = new Intent("com.cydefen.phone.action.MESSAGES");
		
		intent.putExtra("sender", outgoingNumber);
		intent.putExtra("full_sender", outgoingNumber);

		// The messages screen is started as a new task because the chooser is finished right
		// after.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		
		startActivity(intent);
		oca.finishServiceIfNeeded(true);
		
		return bResult;		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The wrapper is null when neither placeCall nor composeMessage ran.
		if(prefsWrapper != null) {
			prefsWrapper.finalize();
		}
	}

}
