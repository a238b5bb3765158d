package com.cydefen.ui.mobilepolicy;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydefen.R;

/** Do not disturb: the MobilePolicyNew page, shown (so that it asks the server for the state) on its own screen. */
public class DoNotDisturbActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_message_activity);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("Do Not Disturb");
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            // commitNow adds the fragment before onCreate returns, so onResume finds it in
            // framecontent on the first start. On recreation the manager restores it.
            getSupportFragmentManager().beginTransaction().add(R.id.framecontent, new MobilePolicyNew()).commitNow();
        }
    }

    /** Shown, the page asks the server for the current state. */
    @Override
    protected void onResume() {
        super.onResume();
        // The page is looked up by its container, so it must be the fragment in framecontent.
        getSupportFragmentManager().findFragmentById(R.id.framecontent).setMenuVisibility(true);
    }
}
