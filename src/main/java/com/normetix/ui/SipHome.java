package com.normetix.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cydefen.BuildConfig;

/**
 * The app's main screen.
 */
public class SipHome extends AppCompatActivity {

    /** The snackbar anchor of the shown main screen. */
    public static View coordinatorLayout;
    private static boolean active = false;
    private static boolean configRequestActive = false;
    private static boolean refreshTabs = false;

    public static boolean isActive() {
        return active;
    }

    /** The Free Range Telecom edition of the app. */
    public static boolean isFreeRange() {
        return "freerange".equals(BuildConfig.FLAVOR);
    }

    public static boolean getConfigRequestStatus() {
        return configRequestActive;
    }

    public static void setConfigRequestInActive() {
        configRequestActive = false;
    }

    public static void setRefreshTabs(boolean refresh) {
        refreshTabs = refresh;
    }
}
