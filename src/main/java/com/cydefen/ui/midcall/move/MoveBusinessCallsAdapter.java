package com.cydefen.ui.midcall.move;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.normetix.utils.Compatibility;
import com.normetix.utils.PhoneCapabilityTester;
import com.normetix.utils.PreferencesProviderWrapper;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.network.UtilNetwork;
import com.cydefen.ui.midcall.MidCallDialog;
import com.cydefen.ui.midcall.MidCallObject;
import com.cydefen.utils.CallHandlingLogicResults;

public class MoveBusinessCallsAdapter extends BaseAdapter {
	private static final String THIS_FILE = "MoveBusinessCallsAdapter";
	String[] optionsList;
	Context context;
	private MidCallObject midCall;
	/**
	 * The inflater is static and replaced by every new adapter, so all instances share the one
	 * from the most recently built adapter.
	 */
	private static LayoutInflater inflater = null;

	public MoveBusinessCallsAdapter(Context context, String[] options, MidCallObject item) {
		optionsList = options;
		this.context = context;
		midCall = item;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return optionsList.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public class Holder {
		EditText name;
	}

	/**
	 * The holder is created fresh on each call and never attached to the row, so each bind looks
	 * the view up again.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		View rowView;
		rowView = convertView;
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.move_midcall, null);
		}

		String option = optionsList[position];
		// An empty option returns the recycled or newly inflated row unchanged, without new text
		// or a click listener.
		if (TextUtils.isEmpty(option)) {
			return rowView;
		}

		holder.name = (EditText) rowView.findViewById(R.id.name);
		holder.name.setText(option);
		holder.name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, optionsList[position], Toast.LENGTH_SHORT).show();

				Intent intent = new Intent("com.cydefen.service.SipService");
				intent.setPackage("com.cydefen");
				intent.putExtra("MidCall", true);
				intent.putExtra("svcCorrId", midCall.getSvcCorrId());
				// Row 0 is always the desk move. Every other row is a cellular handoff whose
				// direction is set by isVoip.
				if(position == 0) {
					//Move call to desk
					intent.putExtra("service", "move_to_desk");
				} else {
					CallHandlingLogicResults finalResults = new CallHandlingLogicResults();
					boolean isVoip = midCall.isVoip();
					// screen the power to perform in/out voip call handoff...
					screenVoipCallHandoff(finalResults, isVoip ? 7 : 8);
					boolean isAlertPopup = finalResults.isAlertVoipCallHandoff();
					// When screening raises an alert, the dialog closes without starting the
					// service.
					if (isAlertPopup) {
						String message = App.context.getResources().getString(finalResults.getAlertVoipCallHandoff_resourceId());
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						// The context must be a MidCallDialog, or this cast fails. From API 21 the
						// task is also removed from recents.
						if (Compatibility.isCompatible(21)) {
							((MidCallDialog)context).finishAndRemoveTask();
						} else {
							((MidCallDialog)context).finish();
						}
						return;
					}

					if (isVoip) {
						intent.putExtra("service", "move_to_cellular");
					} else {
						intent.putExtra("service", "move_from_cellular");
					}
				}
				context.startService(intent);
				
				if (Compatibility.isCompatible(21)) {
					((MidCallDialog)context).finishAndRemoveTask();
				} else {
					((MidCallDialog)context).finish();
				}
			}
		});

        return rowView;
    }
	
	/*
	 * This routine screens for a VoIP call hand-off. During either handoff InTovoip/outTo voip 
	 * there are some requirements for VoIP and cellular preference settings
	 * this routine will generate prompts if necessary.
	 * 
	 * For a VoIP --> cell transfer:
	 * there are situations where a Transfer to Cell will have no effect:
	 * 1) check if the device has data connectivity at all.
	 * 2) if there is no cellular data connectivity or if the device does not support 
	 *    transferring from VoIP to cell for other reasons, post a message.
	 * 3) if there is cellular data connectivity, but the mobile has not enabled VoIP, post another message.
	 * Cell --> VoIP must check for:
	 * 1) a current cellular call must be in progress.
	 * 2) enough of a wifi connection exists.
	 * 
	 * CallIdentity values 7 (VoIP to cell) and 8 (cell to VoIP) are used.
	 *   
	 */
	public CallHandlingLogicResults screenVoipCallHandoff(CallHandlingLogicResults finalResults, int CallIdentity) {
    	
    	// The outer context field is shadowed here, so preferences and network state are read from
    	// the application context.
    	Context context = App.context;
    	PreferencesProviderWrapper preferencesProviderWrapper = new PreferencesProviderWrapper(context);
    	
    	boolean wifiConnected = UtilNetwork.isWifiConnected(context);
		boolean cellularDataConnected = UtilNetwork.isMobileDataConnected(context);
		boolean cellActiveCall = PhoneCapabilityTester.isCellCallInProgress(context);
		
		int useCellularForTransfer = 0;
		int userAllowVoip = 0;
		
		// Both handoff flags stay 0 unless pref_tango_allowVoip_key is on, which makes the
		// disabled alert the result whenever that master switch is off.
		if (preferencesProviderWrapper.getPreferenceBooleanValue("pref_tango_allowVoip_key", false)) {
			if (preferencesProviderWrapper.getPreferenceBooleanValue("pref_tango_use_cellular_key", false)) {
				useCellularForTransfer = 1;
			}
			if (preferencesProviderWrapper.getPreferenceBooleanValue("pref_tango_userAllowVoip_key", false)) {
				userAllowVoip = 1;
			}
		}
		
		// The checks run in order and the first match wins. The no-network case is tested before
		// the per-mode checks.
		if (userAllowVoip != 0 && useCellularForTransfer != 0 && !wifiConnected && !cellularDataConnected) {
			finalResults.setAlertVoipCallHandoff(R.string.tango_VoipHandoffFailNoNetworkConnection);
			return finalResults;
		} else if (useCellularForTransfer == 0 && userAllowVoip == 0) {
			// either voip calls, cellular calls, or both specified off... no call hand-off
			finalResults.setAlertVoipCallHandoff(R.string.tango_VoipCellHandoffFailVoipDisabled);
			return finalResults;
		} else if (userAllowVoip != 0 && useCellularForTransfer == 0 && !wifiConnected) {
			// any voip call to use voip (before or after a hand-off), wifi must exist.
			finalResults.setAlertVoipCallHandoff(R.string.tango_VoipCellHandoffFailNoWifi);
			return finalResults;	
		} else if (useCellularForTransfer != 0 && userAllowVoip == 0 && !cellularDataConnected) {
			// cellular only, but no current cellular data connectivity
			finalResults.setAlertVoipCallHandoff(R.string.tango_VoipCellHandoffFailNoCellularData);
			return finalResults;
		} else if (CallIdentity == 8) {
			if (!cellActiveCall) {
				finalResults.setAlertVoipCallHandoff(R.string.tango_VoipCellHandoffFailNoActiveCellCall);
				return finalResults;
			}
		}
		
		return finalResults;
		
    }

}
