/*
 * Builds one call-log row for a finished SIP call and writes it through the content resolver.
 * logValuesForCall parses the remote contact, fills a missing display name from the shared
 * TangoCallLogUtils instance and a missing domain from preferences, classifies the call, and
 * copies caller info into the row. It returns null, meaning no row, when the contact cannot be
 * parsed or is the configured feature code. addCallLog inserts the row it is given.
 */
package com.normetix.utils;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.normetix.api.SipCallSession;
import com.normetix.api.SipManager;
import com.normetix.api.SipUri;
import com.normetix.models.CallerInfo;
import com.normetix.models.Filter;
import com.cydefen.utils.TangoCallLogUtils;

public class CallLogHelper {

    private static final String THIS_FILE = "CallLogHelper";

    private final static String ACTION_ANNOUNCE_SIP_CALLLOG = "de.ub0r.android.callmeter.SAVE_SIPCALL";
    private final static String EXTRA_CALL_LOG_URI = "uri";

    public static final String EXTRA_SIP_PROVIDER = "provider";
    
    public static ContentValues logValuesForCall(final Context context, final SipCallSession call, final long inCallTime) {
        ContentValues cv = new ContentValues();
        
        final SipUri.ParsedSipContactInfos recipient = SipUri.parseSipContact(call.getRemoteContact());
        

	 	// An unparsed contact yields null, so callers must check the result before logging.
	 	if(recipient  != null) {

		 	PreferencesWrapper prefWrapper = new PreferencesWrapper(context);
            
            // Calls to the feature code stored in preferences are skipped by returning null.
            if(recipient.userName != null &&
                recipient.userName.equals(prefWrapper.getPreferenceStringValue("pref_tango_callmove_feature_code_key"))){
                return null;
            }
            if(TextUtils.isEmpty(recipient.displayName )){
                recipient.displayName = TangoCallLogUtils.getInstance().getLastNameForNumber(recipient.userName);
            }

            if(TextUtils.isEmpty(recipient.domain )){
                recipient.domain = prefWrapper.getPreferenceStringValue("pref_tango_domain_key");
            }
            
            String number = recipient.toString(true);
            
            
            int identity = TangoCallLogUtils.getInstance().getIdentityListIdentity(recipient.userName );
	
            // Fill the values
            cv.put("number", number);
            // An inCallTime of zero or less means the call never connected, so the current time
            // becomes the date.
            cv.put("date", (inCallTime > 0) ? inCallTime : System.currentTimeMillis());
            int filterCode = Filter.isAutoAnswerNumber(context, call.getAccId(), recipient.userName, null);
            // Call log types: 1 incoming, 2 outgoing, 3 missed
            int callType = 2;
            boolean missed = false;
            if (call.isIncoming()) {
                callType = 1;
                // An incoming call is missed only if it never connected, its last status is
                // neither 603 Decline nor 486 Busy Here, and its reason code is not 200. An
                // unanswered call ending with 487 becomes type 3.
                if (inCallTime <= 0 
                	&& call.getLastStatusCode() != 603 
                	&& call.getLastStatusCode() != 486
                	&& call.getLastReasonCode() != 200) {
                    callType = 3;
                    missed = true;
                } 
            }
            
            // A missed call is flagged new unless its last status code equals the auto-answer
            // filter code.
            cv.put("new", (missed && filterCode != call.getLastStatusCode()) ? 1 : 0);
            
            cv.put("type", callType);
            // Whole seconds since connection; a call connected 65,400 ms ago stores 65.
            cv.put("duration", (inCallTime > 0) ? (System.currentTimeMillis() - inCallTime)/1000 : 0);
    
    
            cv.put("account_id", call.getAccId());
            cv.put("status_code", call.getLastStatusCode());
            cv.put("status_text", call.getLastStatusComment());
            CallerInfo callerInfo = TangoCallLogUtils.getInstance().getCallerInfo(number );
        	if (callerInfo != null ) {
        		if (TextUtils.isEmpty(callerInfo.name)) {
        			// When the caller info has an empty name, the parsed display name is kept.
        			cv.put("name", recipient.displayName );
        		} else {
        			cv.put("name", callerInfo.name );
        		}
        		cv.put("numberlabel", callerInfo.numberLabel );
        		cv.put("numbertype", callerInfo.numberType );
        	}
			TangoCallLogUtils.getInstance().updateIdentityForNumber(recipient.userName, identity, true);
			// When no caller info was found, no name was stored, so this caches null as the name.
			TangoCallLogUtils.getInstance().updateNameForNumber(recipient.userName, cv.getAsString("name"));
			return cv;
        }
        return null;
    }

    
    public static void addCallLog(final Context context, ContentValues cv, ContentValues extras) {
        // Only cv is written, as a single row at SipManager.CALLLOG_URI.
        context.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
    }
}
