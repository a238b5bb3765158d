package com.normetix.wizards;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The account wizard's screen.
 */
public class BasePrefsWizard extends AppCompatActivity {

    /** True while the screen is shown. */
    public static boolean active = false;
}
