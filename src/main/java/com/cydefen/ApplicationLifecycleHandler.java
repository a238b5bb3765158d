/*
 * Tracks whether the app is in the foreground by writing App.isInBackground from activity and
 * memory callbacks, and acts on each transition. A resume that finds the flag set marks the app
 * foreground and may refresh the account proxy. A stop while none of the listed screens is active,
 * or a TRIM_MEMORY_UI_HIDDEN signal, marks it background and, with VoIP term push support, asks
 * the SIP service to stop SIP. Activities whose short class name contains "MidCallDialog" are
 * ignored in both directions.
 */
package com.cydefen;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.normetix.ui.SipHome;
import com.normetix.ui.calllog.CallLogDetailsActivity;
import com.normetix.ui.messages.MessageActivity;
import com.normetix.ui.prefs.hc.MainPrefs;
import com.normetix.utils.Log;
import com.normetix.wizards.BasePrefsWizard;
import com.cydefen.autoconfiguration.UpdateAccountService;
import com.cydefen.floatingButton.FloatingButtonConstants;
import com.cydefen.ui.corporatedirectory.ContactDetailActivity;
import com.cydefen.utils.ActiveCallsUtils;

/**
 * This is a helper class to keep track if application is in foreground or background
 */

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static final String TAG = "ApplicationLifecycleHandler";
    /**
     * Gates only the per-callback trace logs; transition logs are written regardless.
     */
    private boolean debug = true;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (debug) Log.d(TAG,"onActivityCreated "+activity.getComponentName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
		if (debug) Log.d(TAG,"onActivityStarted "+activity.getComponentName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
		if (debug) Log.d(TAG,"onActivityResumed "+activity.getComponentName());

        // don't send to foreground if currently showing Mid Call dialog
		if (activity.getComponentName().getShortClassName().contains("MidCallDialog")) {
			if (debug) Log.d(TAG, "Ignore Activity");
			return;
		}

        // Only the first resume after a background transition acts; later resumes in the
        // foreground just log.
        if (App.isInBackground) {
            Log.d(TAG,"App to Foreground");
            App.isInBackground = false;

            // The proxy update is skipped while the in-call screen is the one resuming, or while
            // SipHome reports a configuration request still in progress; otherwise
            // UpdateAccountService refreshes it.
            if (TangoConfigManager.isVoIPTermPushSupported()) {
                if (activity.getComponentName().getShortClassName().contains("InCallActivity")) {
                    // no account update while in call
                } else if (SipHome.getConfigRequestStatus()) {
                    Log.d(TAG, "Wait for config to complete");
                } else {
                    UpdateAccountService.updateAccountProxy();
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    	if (debug) Log.d(TAG,"onActivityPaused "+activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (debug) Log.d(TAG,"onActivityStopped "+activity.getLocalClassName());

		// Same exclusion as on resume, so stopping the mid-call dialog never marks the app as
		// backgrounded.
		if (activity.getComponentName().getShortClassName().contains("MidCallDialog")) {
			if (debug) Log.d(TAG, "Ignore Activity");
			return;
		}

		// The app counts as backgrounded only when none of these screens reports itself active; a
		// stop while any of them is active leaves the flag unchanged.
		if (!SipHome.isActive() && !MessageActivity.active && !MainPrefs.active
                && !ContactDetailActivity.active && !CallLogDetailsActivity.active
                && !BasePrefsWizard.active) {
			App.isInBackground = true;

			Log.d(TAG,"App to Background - onStopped");
			if (TangoConfigManager.isVoIPTermPushSupported()) {
				// The explicit package keeps this action intent inside the app; the extras ask the
				// service to run in the foreground and to stop SIP.
				Intent stopSipIntent = new Intent("com.cydefen.service.SipService");
				stopSipIntent.setPackage(App.context.getPackageName());
				stopSipIntent.putExtra("startForeground", true);
				stopSipIntent.putExtra("stopSIP", true);
				App.context.startService(stopSipIntent);
			}
		}
	}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
		if (debug)Log.d(TAG,"onActivityDestroyed "+activity.getLocalClassName());

	}

    @Override
    public void onTrimMemory(int level) {
        if (debug) Log.d(TAG,"onTrimMemory "+level);

        // This level is delivered when the app's UI is no longer visible, so it acts as a second
        // background signal next to onActivityStopped.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // During an active cellular feature call the floating button is shown; this step runs
            // whatever the current flag value is.
            if (ActiveCallsUtils.getInstance().hasActiveCellularFeatureCall()) {
                Intent intent = new Intent(FloatingButtonConstants.ACTION_SHOW);
                intent.setPackage(App.APP_PKG);
                // From API 26 a background app must use startForegroundService; older versions use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    App.context.startForegroundService(intent);
                } else {
                    App.context.startService(intent);
                }
            }

            Log.d(TAG,"App to Background");
            // Guarded by the flag so that, once onActivityStopped has already marked the
            // background, the stop request is not sent again.
            if (!App.isInBackground) {
                App.isInBackground = true;
                if (TangoConfigManager.isVoIPTermPushSupported()) {
                    Intent stopSipIntent = new Intent("com.cydefen.service.SipService");
                    stopSipIntent.setPackage(App.context.getPackageName());
                    stopSipIntent.putExtra("startForeground", true);
                    stopSipIntent.putExtra("stopSIP", true);
                    App.context.startService(stopSipIntent);
                }
            }
        }
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

}
