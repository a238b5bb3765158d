/*
 * Turns a call session's numeric state from getCallState into a localized label: states 0 through
 * 6 each map to one string resource, for example 5 gives call_state_confirmed, and any other
 * value, such as 7, gives an empty string.
 */
package com.normetix.utils;

import android.content.Context;

import com.normetix.api.SipCallSession;
import com.cydefen.R;

public class CallsUtils {

	public static final String getStringCallState(SipCallSession call, Context ctxt) {
		switch (call.getCallState()) {
		case 0:
			return ctxt.getString(R.string.call_state_null);
		case 1:
			return ctxt.getString(R.string.call_state_calling);
		case 2:
			return ctxt.getString(R.string.call_state_incoming);
		case 3:
			return ctxt.getString(R.string.call_state_early);
		case 4:
			return ctxt.getString(R.string.call_state_connecting);
		case 5:
			return ctxt.getString(R.string.call_state_confirmed);
		case 6:
			return ctxt.getString(R.string.call_state_disconnected);
		}
		return "";

	}
}
