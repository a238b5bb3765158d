/*
 * Handles UI update intents off the main thread: it writes voicemail-waiting state and warning
 * flags to preferences, then sends a local REFRESH_TABS broadcast so that screens listening for it
 * redraw. An UPDATE_TABS intent with an MWI extra shows or cancels the voicemail notification only
 * when the indicator or count differs from what is stored. A WARN intent sets or clears two
 * warning preferences. The optional startForeground extra makes the service enter and leave the
 * foreground before any of this.
 */
package com.cydefen;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.normetix.service.SipNotifications;
import com.cydefen.R;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;

public class TangoNotification extends IntentService {
	
    private static final String THIS_FILE = "TangoNotification";
    
	public TangoNotification(){
		super("TangoNotification");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			
			if(intent.getBooleanExtra("startForeground", false)){
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		        	// On Android 8.0 and later, the service enters the foreground with a bare
		        	// notification on channel "Misc" and leaves at once, which removes that
		        	// notification again.
		        	NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "Misc")
		        			.setSmallIcon(R.drawable.ic_notification);
		        	startForeground(11113, builder.build());
		        	stopForeground(true);
		        }
			}
			
			Log.d(THIS_FILE, "onHandleIntent: "+intent.getAction());
			PreferencesProviderWrapper wrapper =  new PreferencesProviderWrapper(App.context, false);
			if(intent.getAction().equalsIgnoreCase("com.cydefen.ui.action.UPDATE_TABS")){
				if(intent.hasExtra("MWI")){
					boolean previousMWI = wrapper.getPreferenceBooleanValue("MWI", false);
					int voicemail = App.getBadgeCountInt("voicemail");
					boolean MWI = intent.getBooleanExtra("MWI", false);
					int count = intent.getIntExtra("count", 0);
					
					// Example: stored MWI false, badge 0, intent MWI true with count 3. This
					// counts as a change, so the notification shows 3 and MWI true is stored. If
					// the stored MWI and badge already match the intent, the method returns
					// without any broadcast.
					if(previousMWI != MWI || count != voicemail){
						SipNotifications sipNotifications = new SipNotifications(App.context);
						SipProfile sipProfile = SipProfile.getProfileFromDbId(App.context, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
						// MWI true with a count of 0 still shows the notification. Only MWI false
						// or a negative count cancels it.
						if (MWI && count >=0) {
							sipNotifications.showNotificationForVoiceMail(sipProfile, count);
			            } else {
			            	sipNotifications.cancelVoicemails();
			            }
						
						wrapper.setPreferenceBooleanValue("MWI", MWI);
					} else {
						// nothing changed, no refresh needed
						return;
					}
				}
				
				// An UPDATE_TABS intent without an MWI extra skips straight to the refresh.
				updateTabsIfAppActive();
			} else if(intent.getAction().equalsIgnoreCase("com.cydefen.ui.action.WARN")){
				String warning = intent.getStringExtra("Warning");
				if(warning != null){
					Log.d(THIS_FILE, "Warning: "+warning);
					wrapper.setPreferenceBooleanValue("pref_warning_tango_autoconfig_key", true);
					wrapper.setPreferenceBooleanValue("pref_warning_tango_sipstatus_key", false);
				}
				
				// Clear is handled after Warning, so an intent carrying both leaves both
				// preferences false.
				String clear = intent.getStringExtra("Clear");
				if(clear != null){
					Log.d(THIS_FILE, "Clear: "+clear);
					wrapper.setPreferenceBooleanValue("pref_warning_tango_sipstatus_key", false);
					wrapper.setPreferenceBooleanValue("pref_warning_tango_autoconfig_key", false);
				}
				
				updateTabsIfAppActive();
			}
		}
	}
    
    private void updateTabsIfAppActive(){
    	// Only receivers registered with LocalBroadcastManager in this process get this; if none
    	// are registered, nothing happens.
    	Intent localIntent = new Intent("com.cydefen.ui.action.REFRESH_TABS");
        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
