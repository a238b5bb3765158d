/*
 * An IntentService, named for its worker thread, that receives intents and does no work on them.
 */
package com.cydefen.notes;

import android.app.IntentService;
import android.content.Intent;

/**
 * Salesforce Call Log Service
 * 
 */

public class SalesforceCallLogService extends IntentService {

	public SalesforceCallLogService() {
		super("SalesforceCallLogService");
	}

	@Override
	protected void onHandleIntent(Intent salesforceCall) {
	}
}
