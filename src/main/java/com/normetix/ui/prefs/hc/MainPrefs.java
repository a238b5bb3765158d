/*
 * Shows the app's settings as preference headers, the full or the basic set depending on
 * pref_tango_enable_dialer_key. Headers are matched by icon and given intents: fast settings, call
 * filters, or account settings. The account intent opens SettingsActivity for the custom
 * distribution's wizard, with the id of its first matching account when one exists. Rotation
 * follows prevent_screen_rotation, and only PrefsLoaderFragment and CodecsFragment may load as
 * header fragments.
 */
package com.normetix.ui.prefs.hc;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.normetix.api.SipProfile;
import com.normetix.ui.prefs.CodecsFragment;
import com.normetix.ui.prefs.PrefsFilters;
import com.normetix.ui.prefs.SettingsActivity;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.wizards.WizardUtils;
import com.cydefen.R;

import java.util.List;

public class MainPrefs extends PreferenceActivity {
	/** True while the screen is shown. */
	public static boolean active = false;
	/**
	 * Headers from the last onBuildHeaders, kept for onGetInitialHeader.
	 */
	private List<Header> mFragments;
	private PreferencesProviderWrapper prefsWrapper;

	@Override
	public void onBuildHeaders(List<Header> target) {
		prefsWrapper = new PreferencesProviderWrapper(this, false);
		// Defaults to false, so without the setting the basic set is shown.
		if(prefsWrapper.getPreferenceBooleanValue("pref_tango_enable_dialer_key", false)) {
			loadHeadersFromResource(R.xml.prefs_headers_tango, target);
		}else {
			loadHeadersFromResource(R.xml.prefs_headers_tango_basic, target);
		}
		
		// Headers are recognized by their icon and routed to an intent; icons are then hidden
		for (Header header : target) {
			if (header.iconRes == R.drawable.ic_prefs_fast) {
				header.intent = new Intent("com.cydefen.ui.action.PREFS_FAST");
			} else if(header.iconRes == R.drawable.ic_prefs_filter) {
				header.intent = new Intent(this, PrefsFilters.class);
			} else if (header.iconRes == R.drawable.ic_action_settings) {
				header.intent = getAccountIntent();
			} 
			header.iconRes =0;
		}
		mFragments = target;
	}
	
	private Intent getAccountIntent() {
		// Link to edit tango account default
		WizardUtils.WizardInfo customDistributionWizard = CustomDistribution.getCustomDistributionWizard();
		// Only the first account row for this wizard is used; an error reading it leaves the
		// intent without an "id".
		Cursor accounts = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {"id"}, "wizard=?", new String[] {customDistributionWizard.id}, null);
		
		Intent i = new Intent(this, SettingsActivity.class);
		i.putExtra("wizard", customDistributionWizard.id);
		Long accountId = null;
		if(accounts != null) {
			try {
				if(accounts.getCount() > 0) {
					accounts.moveToFirst();
					accountId = accounts.getLong(accounts.getColumnIndex("id"));
				}
			} catch (Exception e) {
				accountId = null;
			}finally {
				accounts.close();
			}
		}
		
		if(accountId != null) {
			i.putExtra("id", accountId);
		}

		return i;
	}
	
	
	@Override
	public Header onGetInitialHeader() {
		// Picks the first header backed by a fragment, so a header that only launches an intent is
		// never the initial pane.
		for (Header header : mFragments) {
			if (!TextUtils.isEmpty(header.fragment)) {
				return header;
			}
		}
		return super.onGetInitialHeader();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onBuildHeaders runs during super.onCreate, so this replaces the wrapper made there; this
		// one is what onDestroy finalizes.
		prefsWrapper = new PreferencesProviderWrapper(this);
		// Free sensor rotation unless prevent_screen_rotation is set, which limits the screen to
		// the portrait orientations.
		if (!prefsWrapper.getPreferenceBooleanValue("prevent_screen_rotation")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Static, so other code can tell whether this screen is in front; true only between
		// onResume and onPause.
		active = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(prefsWrapper != null) {
			prefsWrapper.finalize();
		}
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Any other fragment class a header names is refused by PreferenceActivity.
		if (PrefsLoaderFragment.class.getName().equals(fragmentName)) {
			return true;
		}
		if (CodecsFragment.class.getName().equals(fragmentName)) {
			return true;
		}
		return false;
	}
	
	
}
