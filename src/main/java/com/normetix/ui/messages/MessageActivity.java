package com.normetix.ui.messages;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The conversation with one number.
 */
public class MessageActivity extends AppCompatActivity {

    /** True while the screen is shown. */
    public static boolean active = false;
}
