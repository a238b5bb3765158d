package com.cydefen.callcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.normetix.utils.Log;
import com.cydefen.App;

/**
 * receives broadcast intents for the normetix call event
 * to let us know whether we are ringing or not and change our sharedpreferences
 * also for when the call is done 
 */
public class CallCenterReceiver extends BroadcastReceiver {
    
	private static final String THIS_FILE = "CallCenterReceiver";
	
    private boolean debug = false;
    
    public void dummy() {
        if (debug) {
            Log.d(THIS_FILE, "dummy");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (debug) {
            Log.d(THIS_FILE, "onReceive");
        }
        
        Context appContext = App.context;
        SharedPreferences callCenterDb = appContext.getSharedPreferences("call_center_db", Context.MODE_PRIVATE);

        if ("com.cydefen.action.CALL_CENTER".equals(intent.getAction())) {
            if (intent.hasExtra("callstate")) {
            	// -1 marks a missing call state, matching the -1 used for an unknown state in
            	// CallCenterData.
            	int callState = intent.getIntExtra("callstate", -1);
            	Log.d("receiver", "Got message: " + callState);
            	
                // Written under "callstate", which is a separate key from callCenterJson in the
                // same preferences file.
                callCenterDb.edit().putInt("callstate", callState).commit();
                
                // On idle the acdCall flag is cleared, so each new call starts out as non-ACD
                // until the "acdcall" extra arrives.
                if (callState == TelephonyManager.CALL_STATE_IDLE) {
                	if(callCenterDb.getBoolean("acdCall", false)) {
                		// An agentState of "manualIn" after an ACD call switches the image to
                		// away.
                		if (callCenterDb.getString("agentState", "none").equals("manualIn")) {
                			// set the imagestate to be aux instead of what phone call handled would be
                			callCenterDb.edit().putInt("stateImage", android.R.drawable.presence_away).commit();
                		}
                	}
                	callCenterDb.edit().putBoolean("acdCall", false).commit();
                }
                
                
            }
            
            // Only the presence of "acdcall" is checked; its value is ignored.
            if (intent.hasExtra("acdcall")) {
            	callCenterDb.edit().putBoolean("acdCall", true).commit();
            }
        }

    }
    
}
