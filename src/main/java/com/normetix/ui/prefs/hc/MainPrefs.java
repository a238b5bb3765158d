package com.normetix.ui.prefs.hc;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's settings.
 */
public class MainPrefs extends AppCompatActivity {

    /** True while the screen is shown. */
    public static boolean active = false;
}
