/*
 * Answers the compat sticky-broadcast check from the platform, ignoring the given intent.
 */
package com.normetix.service.receiver;

import android.content.Intent;

public class DynamicReceiver5 extends DynamicReceiver4 {

	@Override
	public boolean compatIsInitialStickyBroadcast(Intent it) {
		return isInitialStickyBroadcast();
	}

}
