/*
 * Default HttpResponseListener that only logs. Successes are logged only when the private debug
 * flag is set, which stays false in the code shown. Failures are always logged with their status,
 * message and bundle.
 */
package com.cydefen.network;

import android.os.Bundle;

import com.normetix.utils.Log;

public class BaseHttpResponseHandler extends HttpResponseListener {
    private boolean debug = false;
    public static final String THIS_FILE = "BaseHttpResponseHandler";

    public BaseHttpResponseHandler() {
        super();
    }

    /**
     * The flag is set after super() has already set it to true, so the passed value decides where
     * the callbacks run.
     */
    public BaseHttpResponseHandler(boolean background) {
        super();
        this.background = background;
    }

    @Override
    public void onSuccess(int statusCode, Bundle response) {
        if (debug) Log.d(THIS_FILE, "onSuccess..." + statusCode);
        if (debug) Log.d(THIS_FILE, "onSuccess..." + response);
    }

    @Override
    public void onFailure(int statusCode, String errorMsg, Bundle response) {
        Log.e(THIS_FILE, "Failure..." + statusCode + ", " + errorMsg + ", " + response);
    }
}
