/*
 * Hosts the mid-call management screens, starting with MidCallManageFragment in root_layout; the
 * adapter's buttons later replace it with the move, transfer or recording fragments. The back
 * button and the toolbar up arrow follow one rule. On the manage screen they start the SIP service
 * with a MidCall extra and close the activity. On any other screen they put the manage fragment
 * back and reset the title. A menu item clears the cached call list after the user confirms, and a
 * local MIDCALL_UPDATE broadcast whose status is "disconnect" closes the activity.
 */
package com.cydefen.ui.midcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.utils.Compatibility;
import com.normetix.utils.Log;
import com.normetix.utils.keyguard.KeyguardWrapper;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.utils.ActiveCallsUtils;

public class MidCallDialog extends AppCompatActivity {

	private static final String THIS_FILE = "MidCallDialog";
	

	
	// Menu item id for clearing the call list and closing
	private static final int           CLEAR_AND_CLOSE         = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.cydefen.ui.action.MIDCALL_UPDATE");
		// The receiver is registered here and removed in onDestroy, so it closes the activity on
		// disconnect even while the activity is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);


		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		KeyguardWrapper.getKeyguardManager(this).unlock();

		Fragment fragment = null;
		fragment = new MidCallManageFragment();
		// The content view must be set before the fragment add and the findViewById call, so that
		// root_layout and my_toolbar exist.
		this.setContentView(R.layout.midcall_dialog);

		// Only this first add goes on the back stack. Later screens use replace without it, and
		// onBackPressed never calls super, so back navigation is fully handled by hand.
		getSupportFragmentManager().beginTransaction().add(R.id.root_layout,fragment,"manage").addToBackStack("manage").commit();

		// Setup toolbar
		Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
		// The title is set before setSupportActionBar hands the toolbar to the action bar.
		toolbar.setTitle("Manage Business Calls");

		toolbar.setBackgroundColor(getResources().getColor(R.color.tango_primary_dark));
		setSupportActionBar(toolbar);

		// Display menu control arrow
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);




	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Shows a confirmation dialog. Yes clears every cached call and closes the activity,
			// and No only dismisses the dialog.
			case CLEAR_AND_CLOSE:	
			// Clear the calls cache


					new AlertDialog.Builder(MidCallDialog.this)
							.setTitle("Clear Business Call List")
							.setMessage("Are you sure you want clear the business call list? You will not be able to manage business calls until the next new call.")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									ActiveCallsUtils.getInstance().clearAllCalls();
									// When the level 21 check passes, finishAndRemoveTask also
									// drops the task from recents. Otherwise plain finish is used.
									if (Compatibility.isCompatible(21)) {
										finishAndRemoveTask();
									}else{
										finish();
									}

								}
							})
							.setNegativeButton("No",null).show();
               // Breaking here sends control to the super call at the end of the method.
               break;


			case android.R.id.home:

				MidCallManageFragment manageFragment = (MidCallManageFragment)getSupportFragmentManager().findFragmentByTag("manage");

				// On the visible manage screen, the up arrow leaves the activity. It first starts
				// the SIP service by action, with its package set explicitly and a MidCall flag.
				if(manageFragment != null && manageFragment.isVisible()) {
					Intent serviceIntent = new Intent("com.cydefen.service.SipService");
					serviceIntent.setPackage("com.cydefen");
					serviceIntent.putExtra("MidCall",true);
					this.startService(serviceIntent);
                    if(Compatibility.isCompatible(21)) {
                        finishAndRemoveTask();
                    }
                    else
                    {
                        finish();
                    }

				}
				else if(manageFragment != null)
				{
					// Go back to managefragment
					getSupportActionBar().setTitle("Manage Business Calls");
					// The tagged manage fragment is reused when the fragment manager still has it.
					getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, manageFragment,"manage").commit();
				}
				else {
					getSupportActionBar().setTitle("Manage Business Calls");
					Fragment fragment = new MidCallManageFragment();
					// If no fragment is tagged "manage", a new one is built.
					getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, fragment,"manage").commit();
				}
				return true;


			default :
			return super.onOptionsItemSelected(item);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Prepare runs each time the menu is shown; the item is added once.
		if (menu.findItem(CLEAR_AND_CLOSE) == null) {
			// The item is the delete icon and always shows in the toolbar.
			menu.add(0, CLEAR_AND_CLOSE, 0, R.string.menu_stop_corpdir)
			.setIcon(R.drawable.ic_delete_white_24dp)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		Log.d(THIS_FILE, "On back pressed");
		MidCallManageFragment manageFragment = (MidCallManageFragment)getSupportFragmentManager().findFragmentByTag("manage");
		// This branch tests getUserVisibleHint, while the up arrow branch tests isVisible.
		if(manageFragment!= null  &&  manageFragment.getUserVisibleHint())
		{
			Intent serviceIntent = new Intent("com.cydefen.service.SipService");
			serviceIntent.setPackage("com.cydefen");
            serviceIntent.putExtra("MidCall",true);
			this.startService(serviceIntent);
            if(Compatibility.isCompatible(21)) {
                finishAndRemoveTask();
            }
            else
            {
                finish();
            }

		}
		else if(manageFragment != null)
		{
			// Go back to managefragment

			getSupportActionBar().setTitle("Manage Business Calls");
			getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, manageFragment,"manage").commit();
		}
		else
		{
			getSupportActionBar().setTitle("Manage Business Calls");
			Fragment fragment = new MidCallManageFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.root_layout,fragment,"manage").commit();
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
		// Unregister the mid-call update receiver
		LocalBroadcastManager.getInstance(App.context).unregisterReceiver(this.mMessageReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent
			String action = intent.getAction();

			// The action is matched without regard to case. Other actions are ignored.
			if(action.equalsIgnoreCase("com.cydefen.ui.action.MIDCALL_UPDATE"))
			{

				String message = intent.getStringExtra("status");


				// Only the "disconnect" status closes the activity. Any other status is ignored.
				if(message.equals("disconnect"))
				{
                    if(Compatibility.isCompatible(21)) {
                        finishAndRemoveTask();
                    }
                    else
                    {
                        finish();
                    }
				}

			}
		}
	};

	



}
