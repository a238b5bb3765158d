/*
 * Shows the stored CRM call list by adding a SalesforceFragment, tagged "manage", to the
 * midcall_dialog layout. The toolbar is titled "Salesforce Calls" or "Dynamics Calls" according to
 * the TangoConfigManager flag. The options menu offers Skip All, whose confirmation wipes the
 * whole salesforce_db store and broadcasts REFRESH_SALESFORCE so open lists reload. Back and the
 * toolbar's up arrow both look up the "manage" fragment: when it is showing the activity closes,
 * and otherwise a list fragment is put back in root_layout with the title reset.
 */
package com.cydefen.notes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.utils.Compatibility;
import com.normetix.utils.Log;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;

/**
 * Salesforce Call Log Activity
 * 
 */

public class SalesforceCallLogActivity extends AppCompatActivity {

	private static final String TAG = "SalesforceCallLogActivity";

	/**
	 * Menu item ids; they share the switch in onOptionsItemSelected with android.R.id.home, and
	 * onPrepareOptionsMenu adds only SKIP_ALL.
	 */
	private static final int SKIP_ALL = 2;
	private static final int DELETE_ALL = 1;
	/**
	 * Used in every toolbar title this activity sets; onCreate changes it when Dynamics is
	 * enabled.
	 */
	private String crmTypeName = "Salesforce";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locks the screen to portrait, following the sensor between normal and reversed portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		if (TangoConfigManager.isDynamicsSupported()) {
		    crmTypeName = "Dynamics";
		}
		SalesforceFragment fragment = new SalesforceFragment();

		setContentView(R.layout.midcall_dialog);

		// The transaction comes after setContentView so that root_layout exists when it runs; the
		// "manage" tag is how back and up find this fragment later.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
				.add(R.id.root_layout, fragment, "manage");
		// onBackPressed never calls super, so pressing back does not pop this back-stack entry.
		ft.addToBackStack("manage");
		ft.commit();

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		toolbar.setTitle(crmTypeName + " Calls");
		toolbar.setBackgroundColor(getResources().getColor(R.color.tango_primary_dark));
		setSupportActionBar(toolbar);
		// The up arrow shown here arrives in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case DELETE_ALL:
				new AlertDialog.Builder(SalesforceCallLogActivity.this)
				.setTitle("Delete Call List")
				.setMessage("Are you sure you want to delete all calls in the list from Salesforce?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the same salesforce_db store that SalesforceCall writes; clear
						// plus a synchronous commit empties it before the refresh broadcast goes
						// out.
						SharedPreferences dbCall = App.context.getSharedPreferences("salesforce_db", Context.MODE_MULTI_PROCESS);
						dbCall.edit().clear().commit();
		                Intent intent = new Intent("com.cydefen.action.REFRESH_SALESFORCE");
		                LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent);
					}
				})
				.setNegativeButton("No", null)
				.show();
				
			case SKIP_ALL:
				new AlertDialog.Builder(SalesforceCallLogActivity.this)
				.setTitle("Skip Call List")
				.setMessage("Are you sure you want to skip all calls? This will only remove the local copy.")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					// Same as the delete dialog: clears every stored call locally, then broadcasts
					// REFRESH_SALESFORCE.
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences dbCall = App.context.getSharedPreferences("salesforce_db", Context.MODE_MULTI_PROCESS);
						dbCall.edit().clear().commit();
		                Intent intent = new Intent("com.cydefen.action.REFRESH_SALESFORCE");
		                LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent);
					}
				})
				.setNegativeButton("No", null)
				.show();
				// show() returns at once, so this returns before the user answers; the clearing
				// happens later in the click handler.
				return super.onOptionsItemSelected(item);

			case android.R.id.home:
				SalesforceFragment fragment = (SalesforceFragment)
						getSupportFragmentManager().findFragmentByTag("manage");
				// isVisible is true only while the fragment is added, not hidden, and attached to
				// a shown view.
				if (fragment != null && fragment.isVisible()) {
					finish();
				} else {
					if (fragment != null) {
						getSupportActionBar().setTitle(crmTypeName + " Calls");
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.root_layout, fragment, "manage").commit();
					} else {
						getSupportActionBar().setTitle(crmTypeName + " Calls");
						SalesforceFragment mmFragment = new SalesforceFragment();
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.root_layout, mmFragment, "manage").commit();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Android calls this each time the menu is about to show, so clearing first stops Skip All
		// from being added twice.
		menu.clear();
		// SHOW_AS_ACTION_NEVER keeps the item in the overflow menu instead of the toolbar.
		menu.add(0, SKIP_ALL, 0, "Skip All").setIcon(R.drawable.ic_delete_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "On back pressed");
		SalesforceFragment fragment = (SalesforceFragment) 
				getSupportFragmentManager().findFragmentByTag("manage");
		// Uses getUserVisibleHint here, unlike the isVisible check in the up-arrow branch.
		if (fragment != null && fragment.getUserVisibleHint()) {
			if (Compatibility.isCompatible(21)) {
				// finishAndRemoveTask also drops the task from recents; earlier platforms only
				// finish.
				finishAndRemoveTask();
			} else {
				finish();
			}
		} else {
			if (fragment != null) {
				getSupportActionBar().setTitle(crmTypeName + " Calls");
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.root_layout, fragment, "manage").commit();
			} else {
				getSupportActionBar().setTitle(crmTypeName + " Calls");
				SalesforceFragment mmFragment = new SalesforceFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.root_layout, mmFragment, "manage").commit();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
