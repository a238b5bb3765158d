package com.normetix.utils.keyguard;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

/** Lets a screen that must show during a call (the mid-call dialog) come over the lock screen. */
public class KeyguardWrapper {

    private final Context context;

    private KeyguardWrapper(Context context) {
        this.context = context;
    }

    public static KeyguardWrapper getKeyguardManager(Context context) {
        return new KeyguardWrapper(context);
    }

    /** Asks the system to dismiss the lock screen for this activity (the user may still have to unlock). */
    public void unlock() {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // requestDismissKeyguard only accepts an Activity. From any other context, or with no lock
        // shown, nothing happens.
        if (context instanceof Activity && keyguard != null && keyguard.isKeyguardLocked()) {
            keyguard.requestDismissKeyguard((Activity) context, null);
        }
    }
}
