/*
 * Hosts the main screen: a three-tab pager, the navigation drawer and a warning block, and it
 * drives the configuration request to the server. On a fresh start with no account it opens the
 * account wizard and requests configuration only after the wizard returns OK; with an account it
 * requests at once. Results come back as local broadcasts that the receiver routes to
 * onConfigResult, to the drawer badges, or to a refresh of tabs and warnings. Static flags let
 * other code see whether the screen is resumed, whether a configuration request is running and
 * whether the tabs should be rebuilt on the next refresh broadcast.
 */
package com.normetix.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.cydefen.BuildConfig;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.autoconfiguration.ConfigurationResponseHandler;
import com.cydefen.network.AsyncClient;
import com.cydefen.ui.NavigationDrawerUtils;
import com.cydefen.utils.IntentProvider;
import com.cydefen.ui.mobilepolicy.MobilePolicyFragment;
import com.google.android.material.snackbar.Snackbar;
import com.normetix.api.SipProfile;
import com.normetix.ui.calllog.CallLogListFragment;
import com.normetix.ui.calllog.CallLogTabHostFragment;
import com.normetix.ui.warnings.WarningTangoAutoConfiguration;
import com.normetix.ui.warnings.WarningUtils;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.wizards.BasePrefsWizard;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's main screen: the tabs, the warning block, and the configuration request to the
 * server, run on start and on sync/reload. A user with no account is sent to the account wizard
 * first.
 */
public class SipHome extends AppCompatActivity {

    /**
     * Local broadcast whose "msg" extra carries the outcome; "Success" counts as success, and any
     * other value, null included, as a failure.
     */
    public static final String ACTION_CONFIG_RESULT = "com.cydefen.ui.action.CONFIG_RESULT";
    /**
     * Any broadcast that is neither a config result nor a badge update takes this refresh path,
     * which rebuilds the tabs only when refreshTabs is set.
     */
    public static final String ACTION_REFRESH_TABS = "com.cydefen.ui.action.REFRESH_TABS";
    public static final String ACTION_PREFS_GLOBAL = "com.cydefen.ui.action.PREFS_GLOBAL";
    /** BadgeReceiver's broadcast after each count change. */
    public static final String ACTION_UPDATE_TAB_BADGES = "UPDATE_TAB_BADGES";
    /** Not 1: the drawer opens the settings with request code 1. */
    private static final int REQUEST_ACCOUNT = 2;
    /**
     * The only request code onRequestPermissionsResult reacts to.
     */
    private static final int REQUEST_PERMISSIONS = 3;
    /** Asked for as the main screen starts: the contacts list, cellular calls and the wizard's line number. */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    /** The snackbar anchor of the shown main screen. */
    public static View coordinatorLayout;
    /**
     * True between onResume and onPause; read through isActive.
     */
    private static boolean active = false;
    /**
     * Raised by tangoSyncReload and lowered only from outside through setConfigRequestInActive.
     */
    private static boolean configRequestActive = false;
    /**
     * Set from outside through setRefreshTabs and reset inside refreshTabs once the tabs are
     * rebuilt.
     */
    private static boolean refreshTabs = false;

    /** A tab told when it is shown or hidden. */
    public interface ViewPagerVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Parallel lists: index i of each describes page i, and the adapter, the titles and the
     * visibility check all rely on that order.
     */
    private final List<Class<? extends Fragment>> tabs = new ArrayList<>();
    private final List<String> tabTitles = new ArrayList<>();
    private ViewGroup warningContainer;
    private ViewPager pager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CONFIG_RESULT.equals(intent.getAction())) {
                onConfigResult(intent.getStringExtra("msg"));
            } else if (ACTION_UPDATE_TAB_BADGES.equals(intent.getAction())) {
                NavigationDrawerUtils.getInstance().updateNavigationDrawer(null);
            } else {
                // The warnings and drawer are updated on every refresh broadcast, with its
                // "message" extra passed to the drawer; the tabs only when a rebuild was
                // requested.
                if (refreshTabs) {
                    refreshTabs();
                }
                updateWarnings();
                NavigationDrawerUtils.getInstance().updateNavigationDrawer(intent.getStringExtra("message"));
            }
        }
    };

    public static boolean isActive() {
        return active;
    }

    /** The Free Range Telecom edition of the app. */
    public static boolean isFreeRange() {
        return "freerange".equals(BuildConfig.FLAVOR);
    }

    public static boolean getConfigRequestStatus() {
        return configRequestActive;
    }

    public static void setConfigRequestInActive() {
        configRequestActive = false;
    }

    public static void setRefreshTabs(boolean refresh) {
        refreshTabs = refresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_home);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        NavigationDrawerUtils.getInstance().initializeDrawer(toolbar, this);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        warningContainer = findViewById(R.id.warning_container);
        // The order of the adds fixes the page order: contacts 0, calls 1, policy 2.
        tabs.add(CallLogTabHostFragment.class);
        tabTitles.add("Contacts");
        tabs.add(CallLogListFragment.class);
        tabTitles.add("Calls");
        tabs.add(MobilePolicyFragment.class);
        tabTitles.add("Policy");
        pager = findViewById(R.id.viewpager);
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A tab is told it is visible when its class's index in tabs equals the selected
                // position; a tab whose class is not in tabs gets index -1 and is always told it
                // is hidden.
                for (Fragment tab : getSupportFragmentManager().getFragments()) {
                    if (tab instanceof ViewPagerVisibilityListener) {
                        ((ViewPagerVisibilityListener) tab).onVisibilityChanged(
                                tabs.indexOf(tab.getClass()) == position);
                    }
                }
            }
        });

        IntentFilter filter = new IntentFilter(ACTION_CONFIG_RESULT);
        filter.addAction(ACTION_REFRESH_TABS);
        filter.addAction(ACTION_UPDATE_TAB_BADGES);
        // Registered here and unregistered in onDestroy, so results also arrive while the screen
        // is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Only on a fresh start, so recreating the activity, for example on rotation, does not
        // reopen the wizard, resend the request or ask for permissions again.
        if (savedInstanceState == null) {
            if (SipProfile.getProfileFromDbId(this, TangoConfigManager.TANGO_ACCOUNT_ID, null) == null) {
                Intent wizard = new Intent(this, BasePrefsWizard.class);
                wizard.putExtra("wizard", CustomDistribution.getCustomDistributionWizard().id);
                startActivityForResult(wizard, REQUEST_ACCOUNT);
            } else {
                tangoSyncReload();
            }
            // One missing permission is enough to ask for all three at once; the break keeps it to
            // a single prompt.
            for (String permission : PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // Reset on each resume so the shared snackbar anchor points at this screen's view.
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        updateTitle();
        updateWarnings();
        NavigationDrawerUtils.getInstance().updateNavigationDrawer(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK from the wizard requests configuration; any other result closes the screen.
        if (requestCode == REQUEST_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                tangoSyncReload();
            } else {
                finish();
            }
        }
    }

    /** The contacts list loads once it may read the contacts. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted contacts permission rebuilds the tabs; results for the other permissions
        // alone change nothing.
        if (requestCode == REQUEST_PERMISSIONS
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            refreshTabs();
        }
    }

    /** Calls the company's voicemail (pref_enterpriseVoicemailNumber_key) as a business call. */
    public void callBusinessVoicemail() {
        String voicemail = new PreferencesWrapper(this).getPreferenceStringValue(TangoConfigManager.ENTERPRISE_VOICEMAIL_NUMBER);
        // An empty or missing number sends nothing.
        if (!TextUtils.isEmpty(voicemail)) {
            sendBroadcast(IntentProvider.getTangoOutgoingCallIntentProvider(voicemail).getIntent(this));
        }
    }

    /** Stops SIP and closes the app; with quit, the app stays off (has_been_quit) until started again. */
    public void disconnect(boolean quit) {
        // The quit flag is written before SIP is asked to stop; finishAffinity then closes this
        // task's activities without waiting for the service.
        if (quit) {
            new PreferencesWrapper(this).setPreferenceBooleanValue("has_been_quit", true);
        }
        // The service unregisters only when no call is live, so with a call in progress SIP stays
        // up.
        startService(new Intent("com.cydefen.service.SipService").setPackage(getPackageName()).putExtra("stopSIP", true));
        finishAffinity();
    }

    /** Asks the server for the account's configuration again. */
    public void tangoSyncReload() {
        // Raised before the request goes out and never lowered here; setConfigRequestInActive must
        // be called elsewhere to clear it.
        configRequestActive = true;
        AsyncClient.getInstance().getMobileAssistantService("/tangoClientConfig", AsyncClient.getDefaultParams(),
                new ConfigurationResponseHandler());
    }

    /** Raises the configuration warning when it failed and clears it when it came; a new configuration redraws the tabs. */
    private void onConfigResult(String msg) {
        updateTitle();
        Intent warn = new Intent("com.cydefen.ui.action.WARN").setPackage(getPackageName());
        // "Success" clears the warning and rebuilds the tabs; otherwise a null or empty msg
        // becomes a default text used for both the warning and a long snackbar.
        if ("Success".equals(msg)) {
            startService(warn.putExtra("Clear", msg));
            refreshTabs();
        } else {
            String failure = TextUtils.isEmpty(msg) ? "Failed to get configuration" : msg;
            startService(warn.putExtra("Warning", failure));
            Snackbar.make(coordinatorLayout, failure, Snackbar.LENGTH_LONG).show();
        }
    }

    /** Builds the tabs' views again, so that they show the current configuration and permissions. */
    private void refreshTabs() {
        // The flag is cleared first; a new adapter makes the pager rebuild its pages, and the page
        // the user was on is restored without animation.
        refreshTabs = false;
        int current = pager.getCurrentItem();
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(current, false);
    }

    private void updateTitle() {
        String name = new PreferencesWrapper(this).getPreferenceStringValue(TangoConfigManager.TANGO_DISPLAY_NAME);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(name);
        }
    }

    /** Shows the configuration warning while its key is set; Retry asks for the configuration, Settings opens them. */
    private void updateWarnings() {
        // Cleared first so repeated calls never stack a second warning.
        warningContainer.removeAllViews();
        if (new PreferencesWrapper(this).getPreferenceBooleanValue("pref_warning_tango_autoconfig_key")) {
            WarningTangoAutoConfiguration warning = new WarningTangoAutoConfiguration(this);
            warning.setOnWarningChangedListener(new WarningUtils.OnWarningChanged() {
                @Override
                public void onWarningRemoved(String warnKey) {
                    // RETRY asks for the configuration again; any other key opens the global
                    // settings.
                    if ("RETRY".equals(warnKey)) {
                        tangoSyncReload();
                    } else {
                        startActivity(new Intent(ACTION_PREFS_GLOBAL).setPackage(getPackageName()));
                    }
                }
            });
            warningContainer.addView(warning);
        }
    }

    private class TabsAdapter extends FragmentPagerAdapter {
        TabsAdapter(FragmentManager fm) {
            // Only the shown tab reaches the resumed state; the others stop at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // Each tab class needs a public no-argument constructor; a failure here becomes an
                // IllegalStateException.
                return tabs.get(position).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }
}
