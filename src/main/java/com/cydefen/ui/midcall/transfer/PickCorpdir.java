package com.cydefen.ui.midcall.transfer;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydefen.R;
import com.cydefen.ui.corporatedirectory.CorpDirListFragment;

/**
 * The company directory in pick mode: the number picked (on a row, or on the contact's details)
 * goes back to the activity that asked, with the extras it was started with.
 */
public class PickCorpdir extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_message_activity);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("Pick from directory");
        setSupportActionBar(toolbar);
        // On recreation the fragment manager restores the list, so it is added only on the first
        // start.
        if (savedInstanceState == null) {
            CorpDirListFragment list = new CorpDirListFragment();
            Bundle args = new Bundle();
            // pickOnly puts the list in pick mode. svcCorrId is handed on from the starting
            // intent.
            args.putBoolean("pickOnly", true);
            args.putString("svcCorrId", getIntent().getStringExtra("svcCorrId"));
            list.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.framecontent, list).commit();
        }
    }

    /** Returns the picked name and number, in the form ContactDetailFragment returns a pick. */
    public void sendPositiveResult(String name, String number) {
        Intent result = new Intent();
        // The starting extras, such as svcCorrId, go back together with the pick.
        if (getIntent().getExtras() != null) {
            result.putExtras(getIntent().getExtras());
        }
        result.putExtra("name", name);
        // TransferCallFragment reads the number from this key.
        result.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick made on a screen started from here, such as a contact's details, is passed back
        // unchanged. A cancel there leaves the directory open.
        if (resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
