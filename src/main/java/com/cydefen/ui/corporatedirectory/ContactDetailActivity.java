/*
 * Hosts a ContactDetailFragment for a corporate-directory contact on a portrait-locked screen with
 * a toolbar whose home button closes it. The contact bundle and the svcCorrId extra come from the
 * launching intent and are handed to the fragment, which finishes this activity through onQuit.
 * The static active flag is true only between onResume and onPause.
 */
package com.cydefen.ui.corporatedirectory;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.normetix.utils.Compatibility;
import com.cydefen.R;

public class ContactDetailActivity extends AppCompatActivity implements ContactDetailFragment.OnQuitListener {

	/**
	 * Shared by all instances, so it reflects whichever instance last resumed or paused.
	 */
	public static boolean active = false;
	
    private static final String TAG = "ContactDetailActivity";
	private boolean backPressed = false;
    
    
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // On recreation the fragment manager restores the fragment into the layout, so adding it
        // again would duplicate it.
        setContentView(R.layout.compose_message_activity);
        if(savedInstanceState == null) {
            // Create fragment
        	ContactDetailFragment fragment = ContactDetailFragment.newInstance(getIntent().getBundleExtra("Contact"));
        	fragment.setSvcCorrId(getIntent().getStringExtra("svcCorrId"));
        	fragment.setOnQuitListener(this);
        	// The bundle passed must itself hold the CorpDirContact under "Contact", since the
        	// fragment reads that key from its arguments.
        	getSupportFragmentManager().beginTransaction().add(R.id.framecontent, fragment).commit();
        } else {
        	((ContactDetailFragment) getSupportFragmentManager().findFragmentById(R.id.framecontent))
        			.setSvcCorrId(getIntent().getStringExtra("svcCorrId"));
        }        
    }
    
    @Override
    protected void onStart(){
    	// Action bar global settings
    	
    	Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
    	// The toolbar is configured only when the layout contains one, and this setup runs before
    	// super.onStart.
    	if(toolbar != null) {
    		toolbar.setTitle("CorpDir Contact Details");
    		toolbar.setBackgroundColor(getResources().getColor(R.color.tango_primary_dark));
    		setSupportActionBar(toolbar);
    		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    	super.onStart();
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow maps to the home id from Compatibility; choosing it simply
        // finishes the activity rather than navigating to a parent.
        if(item.getItemId() == Compatibility.getHomeMenuId()){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public void onShowCallLog(long[] callsId) {
    };
    
    public void onBackPressed() {
    	backPressed = true;
    	super.onBackPressed();
    }
    
	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		active = true;
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		active = false;
	}

    @Override
    public void onQuit() {
        finish();
    }
}
