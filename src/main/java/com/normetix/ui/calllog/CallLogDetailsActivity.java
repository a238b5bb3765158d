package com.normetix.ui.calllog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The details of the calls of one call-log row.
 */
public class CallLogDetailsActivity extends AppCompatActivity {

    /** True while the screen is shown. */
    public static boolean active = false;
}
