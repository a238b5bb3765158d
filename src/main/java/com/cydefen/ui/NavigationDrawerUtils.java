/*
 * Builds the app's side navigation drawer with the MaterialDrawer library and keeps it in step
 * with the app's state, through a lazily created singleton. initializeDrawer must run first with
 * the toolbar and host activity. It creates the account header, the fixed Help and Settings items
 * and the sticky Exit footer, then calls updateNavigationDrawer. The rest of the app can call
 * updateNavigationDrawer again at any time; it re-reads preferences and configuration and adds,
 * refreshes or removes each optional item. Optional items form a main block and a features block,
 * whose sizes are tracked so that inserts land in order. One click listener routes each item's
 * integer tag to a preference toggle, a dialog or a new activity.
 */
package com.cydefen.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.service.SipNotifications;
import com.normetix.ui.SipHome;
import com.normetix.ui.help.Help;
import com.normetix.ui.prefs.SettingsActivity;
import com.normetix.utils.CollectLogs;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.wizards.WizardUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.cydefen.App;
import com.cydefen.BuildConfig;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.callcenter.CallCenterActivity;
import com.cydefen.callcenter.CallCenterData;
import com.cydefen.notes.SalesforceCallLogActivity;
import com.cydefen.notes.UserSalesforceActivity;
import com.cydefen.rds.ResponsibleDrivingActivity;
import com.cydefen.ui.midcall.MidCallDialog;
import com.cydefen.ui.mobilepolicy.DoNotDisturbActivity;
import com.cydefen.utils.ActiveCallsUtils;
import com.cydefen.utils.CallIdentityUpdateResults;
import com.cydefen.utils.TangoPhoneNumberUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The main navigation drawer for the Tango application
 */

public class NavigationDrawerUtils {
    /**
     * Each constant is both the identifier or tag of one drawer item and its preferred insertion
     * position. Main items use 1 to 4, the features divider and header use 5 and 6, and feature
     * items use 7 to 12. Later values tag or identify fixed items such as the help divider, the
     * help sub-items, Settings and Exit. The click listener switches on the tag, while the update
     * methods look items up by identifier, so both are set to the same constant.
     */
    public static final int IDENTITY_MENU = 1;
    public static final int DIALER_INTEGRATION_MENU = 2;
    public static final int VOIP_MENU = 3;
    public static final int DO_NOT_DISTURB_MENU = 4;
    public static final int FEATURES_DIVIDER = 5;
    public static final int FEATURES_HEADER = 6;
    public static final int VOICEMAIL_MENU = 7;
    public static final int SALESFORCE_MENU = 8;
    public static final int CALLCENTER_MENU = 9;
    public static final int RDS_MENU = 10;
    public static final int SALESFORCE_USER_MENU = 11;
    public static final int SERVICES_MENU = 12;
    public static final int HELP_DIVIDER = 13;
    public static final int HELP_HEADER = 14;
    public static final int SYNC_MENU = 15;
    public static final int REPORT_MENU = 16;
    public static final int CLEARLOGS_MENU = 17;
    public static final int HELP_MENU = 18;
    public static final int SETTINGS_MENU = 19;
    public static final int CLOSE_MENU = 20;
    public static final int OFFICEDIRECT_MENU = 21;


    private static final String THIS_FILE = "NavigationDrawerUtils";
    /**
     * Request code passed with every preferences activity started from here, so the host activity
     * can tell these results apart in its result handling.
     */
    private static final int CHANGE_PREFS = 1;

    /**
     * Stays null until initializeDrawer has built the drawer; updateNavigationDrawer returns early
     * while it is null, so calling it before initialization does nothing.
     */
    public Drawer myDrawer;
    private AccountHeader accountHeader;
    /**
     * Static, and overwritten with App.context on every getInstance call; SipConfigManager reads
     * and writes go through it.
     */
    private static Context mContext;
    /**
     * Host activity from the most recent initializeDrawer call. Dialogs are built on it, and
     * several click actions cast it to SipHome, so the host activity has to be a SipHome for those
     * actions.
     */
    private static AppCompatActivity mainActivity;
    /**
     * Next free position at the end of the main block. It starts at 1 and moves up or down by one
     * as the identity, dialer, VoIP and Do Not Disturb items are added or removed. The features
     * divider is inserted at this position and the features header right after it.
     */
    private int mainItemCount = 1;
    /**
     * Offset from mainItemCount to the end of the features block. It starts at 2 to cover the
     * divider and header, then counts each feature item present. mainItemCount plus featureCount
     * is therefore where a feature item goes when its own constant lies past the current end.
     */
    private int featureCount = 2;
    /**
     * Single shared object. Its drawer, item objects and counters persist across activities for as
     * long as the process lives.
     */
    private static NavigationDrawerUtils instance;
    private boolean debug = false;
    /**
     * Created once in the constructor from App.context and used for most preference reads and
     * writes in this class.
     */
    private PreferencesProviderWrapper prefProviderWrapper;
    /**
     * Both dividers are rebuilt on every initializeDrawer call, so the features divider always
     * belongs to the current drawer.
     */
    private DividerDrawerItem helpDivider;
    private DividerDrawerItem featuresDivider;
    /**
     * These item objects are built once, on the first update that needs them, and reused by every
     * later drawer. A fresh drawer from initializeDrawer does not contain them, so getDrawerItem
     * returns null and the update methods add them again and increment the counters.
     */
    private PrimaryDrawerItem dialerMenu;
    private PrimaryDrawerItem features;
    private SecondaryDrawerItem voicemail;
    private SecondaryDrawerItem salesforce;
    private SecondaryDrawerItem salesforce_user;
    private SecondaryDrawerItem rds;
    private SecondaryDrawerItem callCenter;
    private SecondaryDrawerItem services_menu;
    private PrimaryDrawerItem voipMenu;
    private PrimaryDrawerItem dndMenu;
    private PrimaryDrawerItem identityMenu;
    private ExpandableDrawerItem helpExpand;
    /**
     * Holds the most recently created dialog. The single-choice listeners dismiss whatever this
     * field refers to when they fire, so each caller assigns it right before showing its own
     * dialog.
     */
    private AlertDialog popupDialog;


    /**
     * Reachable only through getInstance, so exactly one preferences wrapper is created.
     */
    private NavigationDrawerUtils(Context ctx) {
        prefProviderWrapper = new PreferencesProviderWrapper(ctx);
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances. Every call refreshes the
     * static context, but the constructor runs only on the first call.
     */
    public static synchronized NavigationDrawerUtils getInstance() {
        mContext = App.context;
        if (instance == null) {
            instance = new NavigationDrawerUtils(mContext);
        }
        return instance;
    }

    /**
     * Builds the compact account header that sits above the drawer list. A tap on the profile
     * image opens the account settings for the distribution's default wizard. A long press or a
     * profile change opens the global preferences screen by action string. Each of these paths
     * closes the drawer. The header's profile contents come from updateAccountHeader, which runs
     * at the end.
     */
    private void createAccountHeader(final AppCompatActivity main) {

        accountHeader = new AccountHeaderBuilder()
                .withActivity(main)
                .withSelectionListEnabledForSingleProfile(false)
                .withHeaderBackground(R.color.tango_primary_dark)
                .withProfileImagesVisible(true)
                .withProfileImagesClickable(true)
                .withTextColor(Color.WHITE)
                .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                    @Override
                    public boolean onProfileImageClick(View view, IProfile profile, boolean current) {
                        // Looks up the stored account created by the custom distribution wizard,
                        // so the settings screen opens on that existing account when one is found.
                        final WizardUtils.WizardInfo defaultAccountInfo = CustomDistribution.getCustomDistributionWizard();

                        String[] selectionArgs = new String[]{
                                defaultAccountInfo.id
                        };

                        Context ctx = main;
                        // Only the first matching row is read. With no row, or if reading the
                        // cursor throws, accountId stays null, and the cursor is closed in every
                        // case.
                        Cursor c = ctx.getContentResolver().query(SipProfile.ACCOUNT_URI,
                                new String[]{"id"}, "wizard=?", selectionArgs, null);
                        Long accountId = null;
                        if (c != null) {
                            try {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    accountId = c.getLong(c.getColumnIndex("id"));
                                }
                            } catch (Exception e) {
                                accountId = null;
                            } finally {
                                c.close();
                            }
                        }

                        // The id extra is added only when an account was found, so with no match
                        // the settings screen receives just the wizard id and the Initial flag.
                        Intent nextIntent = new Intent(main, SettingsActivity.class);
                        nextIntent.putExtra("wizard", defaultAccountInfo.id);
                        if (accountId != null) {
                            nextIntent.putExtra("id", (long) accountId);
                        }
                        nextIntent.putExtra("Initial", true);
                        // The returned true marks the click as handled.
                        main.startActivityForResult(nextIntent, CHANGE_PREFS);
                        myDrawer.closeDrawer();
                        return true;
                    }

                    @Override
                    public boolean onProfileImageLongClick(View view, IProfile profile, boolean current) {
                        // Started by implicit action rather than by class, with the same request
                        // code as the other preference screens.
                        main.startActivityForResult(new Intent("com.cydefen.ui.action.PREFS_GLOBAL"), CHANGE_PREFS);
                        myDrawer.closeDrawer();
                        return true;
                    }
                })
                .withCompactStyle(true)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // Tapping the profile entry also leads to the global preferences screen;
                        // this listener returns false while the other header listeners return
                        // true.
                        main.startActivityForResult(new Intent("com.cydefen.ui.action.PREFS_GLOBAL"), CHANGE_PREFS);
                        myDrawer.closeDrawer();
                        return false;
                    }
                })
                .build();
        // Fills in the profile right away, so the header is never shown empty.
        updateAccountHeader();
    }

    /**
     * Rebuilds the header's single profile from the stored display name and enterprise number.
     * clear runs first, so repeated calls replace the profile instead of stacking profiles. Only a
     * null value falls back to Unknown: an empty stored name is shown empty, and an empty number
     * skips display normalization.
     */
    private void updateAccountHeader() {
        String accountName = prefProviderWrapper.getPreferenceStringValue("tango_display_name");
        String accountNumber = prefProviderWrapper.getPreferenceStringValue("tango_enterprise_number");
        if(!TextUtils.isEmpty(accountNumber)) accountNumber = TangoPhoneNumberUtils.getInstance().tangoNormalizeNumberForDisplay(accountNumber, false);

        // Guards calls from updateNavigationDrawer that might arrive before createAccountHeader
        // has run.
        if(accountHeader!=null) {
            accountHeader.clear();

            accountHeader.addProfiles(
                    new ProfileDrawerItem()
                            .withName(accountName==null?"Unknown":accountName)
                            .withEmail(accountNumber==null?"Unknown":accountNumber)
                        .withIcon(R.mipmap.ic_launcher)
            );
        }
    }

    /**
     * Creates a new drawer for the given activity and toolbar; call this before
     * updateNavigationDrawer does any work. Resetting both counters here matters because the new
     * drawer starts without any optional items. The cached item objects are then re-added from
     * scratch by updateNavigationDrawer. The base list holds only the help divider, the Help group
     * and Settings, with Exit pinned in the sticky footer.
     */
    public void initializeDrawer(Toolbar toolbar, final AppCompatActivity main) {
        // reset the menu counts before creating the drawer
        mainItemCount = 1;
        featureCount = 2;
        // Stored statically so the click listener and determineVoip can build dialogs on, and
        // cast, the current host.
        mainActivity = main;

        // Shows as "?" in the Help description when the package info cannot be read.
        String version = "?";
        PackageInfo pInfos = PreferencesProviderWrapper.getCurrentPackageInfos(mContext);
        if (pInfos != null) {
            version = pInfos.versionName;
        }

        /** CLOSE AND SETTINGS **/
        PrimaryDrawerItem closeBtn = new PrimaryDrawerItem().withTag(CLOSE_MENU).withSelectable(false).withName("Exit").withIcon(R.drawable.ic_clear_black_24dp);

        // Settings and Exit have no identifier, only a tag, so the click listener can route them
        // but the update methods never look them up.
        PrimaryDrawerItem settings = new PrimaryDrawerItem().withTag(SETTINGS_MENU).withSelectable(false).withName("Settings").withDescriptionTextColorRes(R.color.tango_primary_dark)
            .withIcon(R.drawable.ic_settings_black_24dp);

        // The help sub-items are unselectable level-2 rows; the click listener recognises them
        // only by their tags.
        List<IDrawerItem> helpItems = new ArrayList<>();
        helpItems.add(new SecondaryDrawerItem().withSelectable(false).withName("Sync/Reload").withIcon(R.drawable.ic_refresh_black_24dp).withTag(SYNC_MENU).withLevel(2));
        helpItems.add(new SecondaryDrawerItem().withSelectable(false).withName("Clear Logs").withIcon(R.drawable.ic_clear_black_24dp).withTag(CLEARLOGS_MENU).withLevel(2));
        helpItems.add(new SecondaryDrawerItem().withSelectable(false).withName("Report an Issue").withIcon(R.drawable.ic_send_black_24dp).withTag(REPORT_MENU).withLevel(2));
        helpItems.add(new SecondaryDrawerItem().withSelectable(false).withName("Help").withIcon(R.drawable.ic_help_outline_black_24dp).withTag(HELP_MENU).withLevel(2));

        // The identifiers let updateFeaturesHeader remove the features divider by id later; the
        // help divider stays permanently.
        featuresDivider = new DividerDrawerItem().withIdentifier(FEATURES_DIVIDER);
        helpDivider = new DividerDrawerItem().withIdentifier(HELP_DIVIDER);

        // The app version appears as the Help group's description, so it can be read without
        // opening any screen.
        helpExpand = new ExpandableDrawerItem().withName("Help")
                .withIcon(R.drawable.ic_help_outline_black_24dp).withSelectable(false).withDescription("Version " + version).withSubItems(helpItems);

        // The sticky footer keeps Exit visible at the bottom regardless of how many optional items
        // the list holds.
        List<IDrawerItem> footerItems = new ArrayList<>();
        footerItems.add(closeBtn);

        /** ACCOUNT HEADER **/
        createAccountHeader(main);

        /** DRAWER CREATION **/
        myDrawer = new DrawerBuilder()
                .withActivity(main)
                .withFullscreen(false)
                .withAccountHeader(accountHeader)
                .withToolbar(toolbar)
                .withStickyFooterDivider(true)
                .withStickyDrawerItems(footerItems)
                .addDrawerItems(helpDivider, helpExpand, settings)
                .withOnDrawerItemClickListener(drawerClickListener())
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {

                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // Collapses the Help group every time the drawer closes, so the next
                        // opening starts with the group folded.
                        if(helpExpand!=null) myDrawer.getExpandableExtension().collapse();
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }
                })
                .build();
        
        // Inserts every optional item at low positions, ahead of the help divider, Help and
        // Settings. The first row is then set as selected.
        updateNavigationDrawer(null);
        myDrawer.setSelectionAtPosition(0, false);
    }


    /**
     * Applies one choice from the VoIP network dialog, whose indexes match these cases. 0 clears
     * both flags, 1 sets only the Wi-Fi flag, 2 sets only the cellular flag, and 3 sets both. The
     * menu text is updated to match. Any other value leaves the flags and text unchanged but still
     * runs the steps that follow. Finally the method recomputes the stored call type from the
     * flags and closes the drawer.
     */
    private void determineVoip(int type) {
        switch (type) {
            case 0:
                SipConfigManager.setPreferenceBooleanValue(mContext, "pref_tango_userAllowVoip_key", false);
                SipConfigManager.setPreferenceBooleanValue(mContext, "pref_tango_use_cellular_key", false);
                voipMenu.withDescription("Not Enabled").withDescriptionTextColorRes(R.color.dark_gray);
                break;
            case 1:
                SipConfigManager.setPreferenceBooleanValue(mContext, "pref_tango_userAllowVoip_key", true);
                SipConfigManager.setPreferenceBooleanValue(mContext, "pref_tango_use_cellular_key", false);
                voipMenu.withDescription("Wifi Only").withDescriptionTextColorRes(R.color.tango_primary_light);
                break;
            case 2:
                SipConfigManager.setPreferenceBooleanValue(mContext, "pref_tango_userAllowVoip_key", false);
                SipConfigManager.setPreferenceBooleanValue(mContext, "pref_tango_use_cellular_key", true);
                voipMenu.withDescription("Cellular Only").withDescriptionTextColorRes(R.color.tango_primary_light);
                break;
            case 3:
                SipConfigManager.setPreferenceBooleanValue(mContext, "pref_tango_userAllowVoip_key", true);
                SipConfigManager.setPreferenceBooleanValue(mContext, "pref_tango_use_cellular_key", true);
                voipMenu.withDescription("All Networks").withDescriptionTextColorRes(R.color.tango_primary_light);
                break;
        }

        // Any choice that can carry VoIP audio checks the microphone permission. If it is missing,
        // a dialog is shown whose OK button requests the permission from the host activity with
        // request code 134.
        if(type>0) {
            if(ContextCompat.checkSelfPermission(App.context, Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle("Enable VoIP Audio");
                builder.setMessage("Please ensure the record audio/microphone permission is allowed for VoIP audio to access the microphone.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        ActivityCompat.requestPermissions(mainActivity,  new String[]{Manifest.permission.RECORD_AUDIO}, 134);
                    }
                });
                popupDialog = builder.create();

                // From Android O onward TYPE_APPLICATION_OVERLAY is the window type apps use for
                // overlay windows; older releases use TYPE_SYSTEM_ALERT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    popupDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    popupDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }

                popupDialog.show();
            }
        }

        // Pushes the new description to the visible row; changing the item object alone does not
        // redraw it.
        myDrawer.updateItem(voipMenu);

        // VoIP counts as on only when the administrative allow flag is set and at least one
        // network flag is set. For example, choice 2 with the admin flag true gives false OR true,
        // so the call type becomes 1. With the admin flag false the call type is 0 whatever was
        // chosen.
        boolean enableVoip = SipConfigManager.getPreferenceBooleanValue(mContext, "pref_tango_allowVoip_key") &&
                (SipConfigManager.getPreferenceBooleanValue(mContext, "pref_tango_userAllowVoip_key") ||
                        SipConfigManager.getPreferenceBooleanValue(mContext, "pref_tango_use_cellular_key"));

        if (!enableVoip)
            SipConfigManager.setPreferenceIntegerValue(mContext, "pref_tango_call_type_key", 0);
        else
            SipConfigManager.setPreferenceIntegerValue(mContext, "pref_tango_call_type_key", 1);

        myDrawer.closeDrawer();
    }


    /**
     * Re-reads all state and refreshes the drawer. A non-empty msg is first shown as a long
     * Snackbar. The header and main items are refreshed before the features header and feature
     * items, because the latter compute their positions from mainItemCount. The Salesforce user
     * item is handled only in builds where BuildConfig.SALESFORCE is true.
     */
    public void updateNavigationDrawer(String msg) {
        if(myDrawer==null) return;

        if (!TextUtils.isEmpty(msg)) {
            // Attached to the drawer layout, so the message shows even while the drawer is open;
            // the background uses the app's dark primary color.
            Snackbar sBar = Snackbar.make(myDrawer.getDrawerLayout(), msg, Snackbar.LENGTH_LONG);
            sBar.getView().setBackgroundColor(App.context.getResources().getColor(R.color.tango_primary_dark));

            sBar.show();
        }

        // order is important here because other functions rely on having the main item count up to date.
        updateAccountHeader();
        updateIdentityMenu();                       // 1
        updateDialerMenu();                         // 2
        updateVoIPMenu();                           // 3
        updateDNDMenu();                            // 4
        updateFeaturesHeader();
        updateVoicemailMenu();
        updateSalesforceMenu();
        updateServicesMenu();
        if(BuildConfig.SALESFORCE) updateSalesforceUserMenu();
        updateCallCenterMenu();
        updateRDSMenu();

    }

    private void updateIdentityMenu() {
        // Shown only when the dialer is enabled and the account is not corporate-only
        if(prefProviderWrapper.getPreferenceBooleanValue("pref_tango_enable_dialer_key", false)) {
            // Built only once the dialer preference is on; before that, any identity row left over
            // in the drawer is removed by the outer else branch.
            if(identityMenu==null) {
                identityMenu = (PrimaryDrawerItem) new PrimaryDrawerItem().withIdentifier(IDENTITY_MENU).withTag(IDENTITY_MENU).withSelectable(false)
                        .withName("Default Identity").withDescriptionTextColorRes(R.color.tango_primary_light);
            }

            // Corporate-only accounts never show the identity row, even with the dialer enabled.
            if(!TangoConfigManager.isAccountCorpOnly()) {
                // An empty stored value is treated as "0". Stored "0" means Business and any other
                // value means Personal, but an active calling prompt overrides both.
                String identitySetting = prefProviderWrapper.getPreferenceStringValue("tango_identity_setting", "0");
                if(TextUtils.isEmpty(identitySetting)) identitySetting = "0";

                if(TangoConfigManager.showCallingPrompt()) {
                    identityMenu.withIcon(R.drawable.ic_account_question_black_24dp).withDescription("Prompt");
                } else if(identitySetting.equals("0"))  {
                    identityMenu.withIcon(R.drawable.ic_business_black_24dp).withDescription("Business");
                }  else  {
                    identityMenu.withIcon(R.drawable.ic_personal_black_24dp).withDescription("Personal");
                }

                // The identity row always goes straight to position 1, the start of the main
                // block. Incrementing mainItemCount moves the insertion point for the items that
                // follow past it.
                if (myDrawer.getDrawerItem(IDENTITY_MENU) == null) {
                    myDrawer.addItemAtPosition(identityMenu, IDENTITY_MENU);
                    mainItemCount++;
                } else {
                    myDrawer.updateItem(identityMenu);
                }
            } else if(myDrawer.getDrawerItem(IDENTITY_MENU)!=null) {
                myDrawer.removeItem(IDENTITY_MENU);
                mainItemCount--;
            }
        } else {
            if (myDrawer.getDrawerItem(IDENTITY_MENU) != null) {
                myDrawer.removeItem(IDENTITY_MENU);
                mainItemCount--;
            }
        }
    }


    private void updateDialerMenu() {
        // Shown only when the dialer is enabled and the account is not corporate-only
        if (prefProviderWrapper.getPreferenceBooleanValue("pref_tango_enable_dialer_key", false)) {
            // Built once with a Not enabled description; the real state is written further down
            // each time the row is shown.
            if (dialerMenu == null) {
                dialerMenu = (PrimaryDrawerItem) ((PrimaryDrawerItem) ((PrimaryDrawerItem) new PrimaryDrawerItem()
                        .withIdentifier(DIALER_INTEGRATION_MENU).withTag(DIALER_INTEGRATION_MENU).withSelectable(false)
                        .withName("Dialer Integration").withDescription("Not enabled")).withDescriptionTextColorRes(R.color.dark_gray))
                        .withIcon(R.drawable.ic_call_black_24dp);
            }

            if (TangoConfigManager.isAccountCorpOnly()) {
                if (myDrawer.getDrawerItem(DIALER_INTEGRATION_MENU) != null) {
                    myDrawer.removeItem(DIALER_INTEGRATION_MENU);
                    mainItemCount--;
                }
            } else {
                if (myDrawer.getDrawerItem(DIALER_INTEGRATION_MENU) == null) {
                    // Uses its own slot only when enough main rows sit before it. For example,
                    // with no identity row mainItemCount is 1, so 1 > 2 fails and the dialer goes
                    // to position 1. With the identity row present the count is 2, which still
                    // fails the test, so the dialer goes to position 2.
                    if(mainItemCount>DIALER_INTEGRATION_MENU) {
                        myDrawer.addItemAtPosition(dialerMenu, DIALER_INTEGRATION_MENU);
                    } else {
                        myDrawer.addItemAtPosition(dialerMenu, mainItemCount);
                    }
                    mainItemCount++;
                }

                // The description mirrors the native dialer integration preference, which the
                // click listener toggles.
                if (prefProviderWrapper.getPreferenceBooleanValue("integrate_with_native_dialer")) {
                    dialerMenu.withDescription("Enabled").withDescriptionTextColorRes(R.color.tango_primary_light);

                } else {
                    dialerMenu.withDescription("Not enabled").withDescriptionTextColorRes(R.color.dark_gray);
                }

                myDrawer.updateItem(dialerMenu);
            }
        } else {
            if (myDrawer.getDrawerItem(DIALER_INTEGRATION_MENU) != null) {
                myDrawer.removeItem(DIALER_INTEGRATION_MENU);
                mainItemCount--;
            }
        }
    }

    private void updateVoIPMenu() {
        // Built once; the admin preference then decides on every call whether the row is shown at
        // all.
        if (voipMenu == null) {
            voipMenu = (PrimaryDrawerItem) ((PrimaryDrawerItem) ((PrimaryDrawerItem) new PrimaryDrawerItem().withIdentifier(VOIP_MENU).withTag(VOIP_MENU).withSelectable(false).withName("Voice over IP")
                    .withDescription("Not enabled")).withDescriptionTextColorRes(R.color.dark_gray)).withIcon(R.drawable.ic_wb_cloudy_black_24dp);
        }

        if (prefProviderWrapper.getPreferenceBooleanValue("pref_tango_allowVoip_key")) {
            boolean allowVoip = SipConfigManager.getPreferenceBooleanValue(mContext, "pref_tango_userAllowVoip_key");
            boolean useCellular = SipConfigManager.getPreferenceBooleanValue(mContext, "pref_tango_use_cellular_key");

            // The two user flags map onto four labels. Both set gives All Networks, only the Wi-Fi
            // flag gives Wifi Only, only the cellular flag gives Cellular Only, and neither gives
            // Not Enabled. This is the same mapping determineVoip writes.
            if (allowVoip && useCellular) {
                voipMenu.withDescription("All Networks").withDescriptionTextColorRes(R.color.tango_primary_light);
            } else if (allowVoip) {
                voipMenu.withDescription("Wifi Only").withDescriptionTextColorRes(R.color.tango_primary_light);
            } else if (useCellular) {
                voipMenu.withDescription("Cellular Only").withDescriptionTextColorRes(R.color.tango_primary_light);
            } else {
                voipMenu.withDescription("Not Enabled").withDescriptionTextColorRes(R.color.dark_gray);
            }

            if (myDrawer.getDrawerItem(VOIP_MENU) == null) {
                // Same placement rule as the dialer. For example, with identity and dialer present
                // mainItemCount is 3, so 3 > 3 fails and VoIP goes to position 3.
                if(mainItemCount>VOIP_MENU) {
                    myDrawer.addItemAtPosition(voipMenu, VOIP_MENU);
                } else {
                    myDrawer.addItemAtPosition(voipMenu, mainItemCount);
                }
                mainItemCount++;
            } else {
                myDrawer.updateItem(voipMenu);
            }
        } else {
            if(myDrawer.getDrawerItem(VOIP_MENU)!=null) {
                myDrawer.removeItem(VOIP_MENU);
                mainItemCount--;
            }

        }
    }

    private void updateDNDMenu() {
        if(dndMenu==null) {
            dndMenu = (PrimaryDrawerItem) ((PrimaryDrawerItem) ((PrimaryDrawerItem) new PrimaryDrawerItem().withIdentifier(DO_NOT_DISTURB_MENU).withTag(DO_NOT_DISTURB_MENU).withSelectable(false)
                    .withName("Do Not Disturb").withDescription("Not enabled")).withDescriptionTextColorRes(R.color.dark_gray))
                .withIcon(R.drawable.ic_do_not_disturb_black_24dp);
        }

        // Stays null when the account is not compliant with the newer mobile assistant, so the row
        // is then shown with a null description.
        String dndDescription = null;
        if(prefProviderWrapper.getPreferenceBooleanValue("pref_tango_enable_mobileAssistant_key", false)) {
            if(TangoConfigManager.isNewMobileAssistantCompliant()) {
                dndMenu.withDescriptionTextColorRes(R.color.dark_gray);

                // The Do Not Disturb state comes from the private policy_db preferences. The
                // expiry defaults to 0, the state to off and the type to 1.
                SharedPreferences sp = App.context.getSharedPreferences("policy_db", Context.MODE_PRIVATE);
                long dndExpireTimeMilli = sp.getLong("expireDurationTimeMilli", 0);
                boolean dndState = sp.getBoolean("dndState", false);
                if (dndState) {
                    dndMenu.withDescriptionTextColorRes(R.color.tango_primary_light);
                    SipNotifications sipNotification = new SipNotifications(App.context);

                    int dndType = sp.getInt("dndType", 1);

                    // Type 1 is shown as lasting until cleared. Type 2 is timed and checks its
                    // expiry against the current clock. Any other type, or the state being off,
                    // reads Not Enabled.
                    if (dndType == 1) {
                        sipNotification.showNotificationForDND("DND enabled for business calls");
                        dndDescription = "Enabled until cleared";
                    } else if (dndType == 2) {
                        // An expiry in the future is shown as weekday and time, and the
                        // notification is refreshed. A past expiry cancels the Do Not Disturb
                        // notification but leaves the stored state untouched.
                        if (dndExpireTimeMilli > System.currentTimeMillis()) {
                            dndDescription = "Enabled until " + getDate(dndExpireTimeMilli, "EEEE h:mm aa");
                            sipNotification.showNotificationForDND("DND for business calls ends " + getDate(dndExpireTimeMilli, "EEEE h:mm a"));
                        } else {
                            sipNotification.cancelDND();
                            dndDescription = "Not Enabled";
                        }
                    } else {
                        dndDescription = "Not Enabled";
                    }
                } else {
                    dndDescription = "Not Enabled";
                }
            }
            dndMenu.withDescription(dndDescription);
            if(myDrawer.getDrawerItem(DO_NOT_DISTURB_MENU)==null) {
                // For example, with identity, dialer and VoIP present mainItemCount is 4, so 4 > 4
                // fails and the row goes to position 4.
                if(mainItemCount>DO_NOT_DISTURB_MENU) {
                    myDrawer.addItemAtPosition(dndMenu, DO_NOT_DISTURB_MENU);
                } else {
                    myDrawer.addItemAtPosition(dndMenu, mainItemCount);
                }
                mainItemCount++;
            } else {
                myDrawer.updateItem(dndMenu);
            }
        } else {
            if(myDrawer.getDrawerItem(DO_NOT_DISTURB_MENU)!=null) {
                myDrawer.removeItem(DO_NOT_DISTURB_MENU);
                mainItemCount--;
            }
        }
    }

    /**
     * True exactly when at least one feature item would be shown. It is the union of the
     * conditions used by the voicemail, Salesforce, Salesforce user, services, call center and
     * responsible driving updates, so the header is never shown over an empty block.
     */
    private boolean isFeaturesActive() {
        return (TangoConfigManager.isSalesforceSupported() || TangoConfigManager.isDynamicsSupported() ||
                TangoConfigManager.isCallCenterSupported() || TangoConfigManager.isRDSSupported() ||
                ActiveCallsUtils.getInstance().haveAnyActiveCall() ||
                prefProviderWrapper.getPreferenceBooleanValue("pref_allowEntVoicemail_key") || prefProviderWrapper.isAdvancedUser());
    }

    /**
     * Inserts the divider at mainItemCount and the header right after it. For example, with all
     * four main rows present the count is 5, so they land at 5 and 6. featureCount is not changed
     * here, because its starting value of 2 already counts these two rows.
     */
    private void updateFeaturesHeader() {
        if(features==null) {
            features = (PrimaryDrawerItem) new PrimaryDrawerItem().withIdentifier(FEATURES_HEADER).withName("Features").withSelectable(false)
                    .withDescriptionTextColorRes(R.color.dark_gray).withIcon(R.drawable.ic_apps_black_24dp);
        }

        if(isFeaturesActive()) {
            // The presence check uses the header's identifier only; the divider is assumed to come
            // and go together with it.
            if(myDrawer.getDrawerItem(FEATURES_HEADER)==null) {
                myDrawer.addItemAtPosition(featuresDivider, mainItemCount);
                myDrawer.addItemAtPosition(features, mainItemCount+1);
            }
        } else if(myDrawer.getDrawerItem(FEATURES_HEADER)!=null){
            // The divider is removed first, by its own identifier, and then the header.
            myDrawer.removeItem(FEATURES_DIVIDER);
            myDrawer.removeItem(FEATURES_HEADER);
        }
    }

    private void updateVoicemailMenu() {
        // An empty badge from App falls back to the MWI preference. With MWI set, the badge
        // becomes "*" and the description stays Message(s) waiting. Otherwise the description is
        // No messages and the badge stays empty.
        String badgeCount = App.getBadgeCount("voicemail");
        String statusDescription = "Message(s) waiting";

        if(TextUtils.isEmpty(badgeCount)) {
            if(prefProviderWrapper.getPreferenceBooleanValue("MWI", false)) {
                badgeCount = "*";
            } else {
                statusDescription = "No messages";
            }
        }

        // The first build already carries the current badge and description; later calls overwrite
        // both before the row is refreshed or added.
        if(voicemail==null) {
            voicemail = (SecondaryDrawerItem) ((SecondaryDrawerItem)((SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) new SecondaryDrawerItem().withIdentifier(VOICEMAIL_MENU).withTag(VOICEMAIL_MENU).withSelectable(false)
                    .withName("Business Voicemail").withDescription(statusDescription)).withTextColor(Color.BLACK))
                    .withDescriptionTextColorRes(R.color.dark_gray)).withIcon(R.drawable.ic_voicemail_black_24dp))
                    .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(android.R.color.holo_red_light))).withBadge(badgeCount)).withLevel(2);
        }

        if (prefProviderWrapper.getPreferenceBooleanValue("pref_allowEntVoicemail_key") || prefProviderWrapper.isAdvancedUser()) {
            voicemail.withDescription(statusDescription);
            voicemail.withBadge(badgeCount);
            if(myDrawer.getDrawerItem(VOICEMAIL_MENU)==null) {
                // Feature rows go to their own constant when the combined count exceeds it, and
                // otherwise to the end of the block. For example, with two main rows (count 3) and
                // featureCount 2, 5 > 7 fails and voicemail goes to position 5.
                if((mainItemCount+featureCount)>VOICEMAIL_MENU) {
                    myDrawer.addItemAtPosition(voicemail, VOICEMAIL_MENU);
                } else {
                    myDrawer.addItemAtPosition(voicemail, mainItemCount+featureCount);
                }
                featureCount++;
            } else {
                myDrawer.updateItem(voicemail);
            }
        } else {
            if(myDrawer.getDrawerItem(VOICEMAIL_MENU)!=null) {
                myDrawer.removeItem(VOICEMAIL_MENU);
                featureCount--;
            }
        }

    }

    private void updateSalesforceMenu() {
        if(salesforce==null) {
            salesforce = (SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) new SecondaryDrawerItem().withSelectable(false).withName("Microsoft Dynamics")
                    .withIdentifier(SALESFORCE_MENU).withTag(SALESFORCE_MENU).withTextColor(Color.BLACK)).withIcon(R.drawable.dynamics_black)).withBadge(App.getBadgeCount("salesforce")))
                    .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.tango_primary_dark))).withLevel(2);
        }

        if (TangoConfigManager.isSalesforceSupported() || TangoConfigManager.isDynamicsSupported() || prefProviderWrapper.isAdvancedUser()) {
            SharedPreferences sp = App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE);
            String count = null;
            // Dynamics support takes priority over Salesforce for the row's name and icon. The
            // same identifier is used either way, so only the look changes.
            if(TangoConfigManager.isDynamicsSupported()) {
                salesforce.withName("Microsoft Dynamics").withIcon(R.drawable.dynamics_black).withBadge(App.getBadgeCount("salesforce"));
            } else {
                salesforce.withName("Salesforce").withIcon(R.drawable.ic_salesforce_black_24dp).withBadge(App.getBadgeCount("salesforce"));
            }

            // The badge set just above is then replaced by the number of entries in the
            // salesforce_db preferences, for example "3" for three stored entries. It is cleared
            // to null when that store is empty.
            if(sp!=null && sp.getAll().size() > 0) {
                count = (String.valueOf(sp.getAll().size()));
            }

            salesforce.withBadge(count);

            if(myDrawer.getDrawerItem(SALESFORCE_MENU)==null) {
                if((mainItemCount+featureCount)>SALESFORCE_MENU) {
                    myDrawer.addItemAtPosition(salesforce, SALESFORCE_MENU);
                } else {
                    myDrawer.addItemAtPosition(salesforce, mainItemCount+featureCount);
                }
                featureCount++;
            } else {
                myDrawer.updateItem(salesforce);
            }
        } else {
            if(myDrawer.getDrawerItem(SALESFORCE_MENU)!=null) {
                myDrawer.removeItem(SALESFORCE_MENU);
                featureCount--;
            }
        }
    }

    private void updateServicesMenu() {
        if(services_menu==null) {
            services_menu = (SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) new SecondaryDrawerItem().withSelectable(false).withName("Services")
                    .withIdentifier(SERVICES_MENU).withTag(SERVICES_MENU).withTextColor(Color.BLACK)).withIcon(R.drawable.ic_settings_phone_black_24dp))
                    .withBadge(ActiveCallsUtils.getInstance().getAnyActiveCallBadgeCount()))
                    .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.tango_primary_dark))).withLevel(2);
        }

        // The badge is refreshed from the active-call count even when the row is hidden, so it is
        // current the moment the row is shown again.
        services_menu.withBadge(ActiveCallsUtils.getInstance().getAnyActiveCallBadgeCount());
        // Shown while any call is active or for advanced users; hiding it decrements featureCount
        // so later feature rows close the gap.
        if (ActiveCallsUtils.getInstance().haveAnyActiveCall() || prefProviderWrapper.isAdvancedUser()) {
            if(myDrawer.getDrawerItem(SERVICES_MENU)==null) {
                if((mainItemCount+featureCount)>SERVICES_MENU) {
                    myDrawer.addItemAtPosition(services_menu, SERVICES_MENU);
                } else {
                    myDrawer.addItemAtPosition(services_menu, mainItemCount+featureCount);
                }
                featureCount++;
            } else {
                myDrawer.updateItem(services_menu);
            }
        } else {
            if(myDrawer.getDrawerItem(SERVICES_MENU)!=null) {
                myDrawer.removeItem(SERVICES_MENU);
                featureCount--;
            }
        }
    }

    private void updateSalesforceUserMenu() {
        if(salesforce_user==null) {
            salesforce_user = (SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) new SecondaryDrawerItem().withSelectable(false).withName("Salesforce User")
                    .withIdentifier(SALESFORCE_USER_MENU).withTag(SALESFORCE_USER_MENU).withTextColor(Color.BLACK)).withIcon(R.drawable.ic_salesforce_black_24dp)).withBadge(App.getBadgeCount("salesforce")))
                    .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.tango_primary_dark))).withLevel(2);
        }

        // Uses the same visibility condition and the same badge source, the salesforce_db entry
        // count, as the Salesforce or Dynamics row.
        if (TangoConfigManager.isSalesforceSupported() || TangoConfigManager.isDynamicsSupported() || prefProviderWrapper.isAdvancedUser()) {
            SharedPreferences sp = App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE);
            String count = null;
            if(sp!=null && sp.getAll().size() > 0) {
                count = (String.valueOf(sp.getAll().size()));
            }
            salesforce_user.withBadge(count);

            if(myDrawer.getDrawerItem(SALESFORCE_USER_MENU)==null) {
                if((mainItemCount+featureCount)>SALESFORCE_USER_MENU) {
                    myDrawer.addItemAtPosition(salesforce_user, SALESFORCE_USER_MENU);
                } else {
                    myDrawer.addItemAtPosition(salesforce_user, mainItemCount+featureCount);
                }
                featureCount++;
            } else {
                myDrawer.updateItem(salesforce_user);
            }
        } else {
            if(myDrawer.getDrawerItem(SALESFORCE_USER_MENU)!=null) {
                myDrawer.removeItem(SALESFORCE_USER_MENU);
                featureCount--;
            }
        }
    }


    private void updateCallCenterMenu() {
        if(callCenter==null) {
            callCenter = (SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) new SecondaryDrawerItem().withSelectable(false)
                    .withName("Contact Center").withTextColor(Color.BLACK).withTag(CALLCENTER_MENU).withIdentifier(CALLCENTER_MENU)).withDescription("Logged Out"))
                    .withIcon(R.drawable.ic_callcenter_black_24dp)).withLevel(2);
        }

        if(TangoConfigManager.isCallCenterSupported() || prefProviderWrapper.isAdvancedUser()) {
            // Reset to Logged Out on every call. It is replaced by the stored agent state only
            // when the stored feature status exists and reports the agent status flag as true,
            // which also switches the description to the highlight color.
            callCenter.withDescription("Logged Out");
            CallCenterData callCenterData = CallCenterData.getFromStorage();
            if(callCenterData.getFeatureStatus()!=null && callCenterData.getFeatureStatus().getEasAgentStatus()) {
                callCenter.withDescription(callCenterData.getAgentState());
                callCenter.withDescriptionTextColorRes(R.color.tango_primary_light);
            } else {
                callCenter.withDescriptionTextColorRes(R.color.dark_gray);
            }

            if (myDrawer.getDrawerItem(CALLCENTER_MENU) == null) {
                if((mainItemCount+featureCount)>CALLCENTER_MENU) {
                    myDrawer.addItemAtPosition(callCenter, CALLCENTER_MENU);
                } else {
                    myDrawer.addItemAtPosition(callCenter, mainItemCount+featureCount);
                }
                featureCount++;
            } else {
                myDrawer.updateItem(callCenter);
            }
        } else {
            if(myDrawer.getDrawerItem(CALLCENTER_MENU)!=null) {
                myDrawer.removeItem(CALLCENTER_MENU);
                featureCount--;
            }
        }
    }


    private void updateRDSMenu() {
        if(rds==null) {
            rds = (SecondaryDrawerItem) ((SecondaryDrawerItem) ((SecondaryDrawerItem) new SecondaryDrawerItem().withSelectable(false)
                    .withName("Responsible Driving").withTextColor(Color.BLACK).withTag(RDS_MENU).withIdentifier(RDS_MENU)).withIcon(R.drawable.ic_car_connected_black_24dp)).withLevel(2);
        }

        // A row without state: only the presence decision is made here, and the same end-of-block
        // placement applies as for the other feature rows.
        if(TangoConfigManager.isRDSSupported() || prefProviderWrapper.isAdvancedUser()) {
            if (myDrawer.getDrawerItem(RDS_MENU) == null) {
                if((mainItemCount+featureCount)>RDS_MENU) {
                    myDrawer.addItemAtPosition(rds, RDS_MENU);
                } else {
                    myDrawer.addItemAtPosition(rds, mainItemCount+featureCount);
                }
                featureCount++;
            } else {
                myDrawer.updateItem(rds);
            }
        } else {
            if(myDrawer.getDrawerItem(RDS_MENU)!=null) {
                myDrawer.removeItem(RDS_MENU);
                featureCount--;
            }
        }
    }

    /**
     * Applies an identity choice. position is -1 for a plain toggle, or 0, 1 or 2 for Personal,
     * Business or Prompt from the dialog. The intermediate value is the opposite of the result,
     * and the branch below inverts it. Dialog item 0 sets "0", which shows Personal and stores
     * "1". Item 1 sets "1", which shows Business and stores "0". With -1 the stored value itself
     * is flipped. Item 2 only shows Prompt and sets the prompt flag, storing no identity.
     */
    private void updateClassificationSetting(IDrawerItem drawerItem, int position) {
        // This local wrapper shadows the field for the reads and the prompt flag; the final
        // identity write goes through the field explicitly.
        PreferencesProviderWrapper prefProviderWrapper = new PreferencesProviderWrapper(App.context);

        String identitySetting = prefProviderWrapper.getPreferenceStringValue("tango_identity_setting", "0");
        switch (position) {
            case 0:
                identitySetting = "0";
                break;
            case 1:
                identitySetting = "1";
                break;
            case 2:
                identitySetting = "4"; // prompt
                break;
        }

        // Guards an empty stored value when no dialog index overrides it, so the toggle then
        // treats it as "0".
        if(TextUtils.isEmpty(identitySetting)) identitySetting = "0";

        if(identitySetting.equals("4")) {
            ((PrimaryDrawerItem) drawerItem).withIcon(R.drawable.ic_account_question_black_24dp).withDescription("Prompt");
            myDrawer.updateItem(drawerItem);

            // Choosing Prompt only sets the prompt flag; the stored identity and the server are
            // left unchanged.
            prefProviderWrapper.setPreferenceBooleanValue("tango_identity_prompt_setting", true);
        } else {
            prefProviderWrapper.setPreferenceBooleanValue("tango_identity_prompt_setting", false);

            if(identitySetting.equals("0"))  {
                ((PrimaryDrawerItem) drawerItem).withIcon(R.drawable.ic_personal_black_24dp).withDescription("Personal");
                myDrawer.updateItem(drawerItem);
                identitySetting = "1";
            } else {
                ((PrimaryDrawerItem) drawerItem).withIcon(R.drawable.ic_business_black_24dp).withDescription("Business");
                myDrawer.updateItem(drawerItem);
                identitySetting = "0";
            }
            // Stored "1" is Personal and "0" is Business, the same encoding updateIdentityMenu
            // reads back.
            this.prefProviderWrapper.setPreferenceStringValue("tango_identity_setting", identitySetting);
            // The resulting identity is also sent to the server as an override.
            new CallIdentityUpdateResults("override", "", "", identitySetting).sendRequestToServer();
        }
    }

    /**
     * Routes each click by the item's tag. A missing tag becomes -1, which matches no case and
     * falls to default. Every path returns true.
     */
    private Drawer.OnDrawerItemClickListener drawerClickListener() {
        return new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, final int position, final IDrawerItem drawerItem) {
                int nonNullTag = (drawerItem.getTag()!=null)?(int)drawerItem.getTag():-1;

                switch (nonNullTag) {
                    case IDENTITY_MENU:
                        // With the calling prompt enabled, a three-way choice without preselection
                        // is offered; otherwise the click toggles straight between Business and
                        // Personal.
                        if(TangoConfigManager.useCallingPrompt()) {
                            final CharSequence[] identity = {"Personal", "Business", "Prompt"};

                            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                            builder.setTitle("Choose default identity for outbound calls.");
                            builder.setSingleChoiceItems(identity, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    updateClassificationSetting(drawerItem, item);
                                    popupDialog.dismiss();
                                }
                            });
                            popupDialog = builder.create();
                            popupDialog.show();
                        } else {
                            updateClassificationSetting(drawerItem, -1);
                        }
                        break;
                    case DIALER_INTEGRATION_MENU:
                        // Flips the stored integration flag and writes the new value first; the
                        // dialog and row text then follow that new value.
                        boolean isIntegrationEnabled = !prefProviderWrapper.getPreferenceBooleanValue("integrate_with_native_dialer");
                        prefProviderWrapper.setPreferenceBooleanValue("integrate_with_native_dialer", isIntegrationEnabled);
                        if (isIntegrationEnabled) {
                            // The builder uses the application context rather than the activity,
                            // and the window type is set explicitly before the dialog is shown.
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(App.context, R.style.DialogTheme));
                            builder.setTitle("Dialer Integration");
                            builder.setMessage("Calls from dialer will be evaluated by business routing logic before calling.  Ensure that your numbers/contacts have the preferred classification before calling.");
                            builder.setPositiveButton("OK", null);
                            popupDialog = builder.create();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                popupDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                            } else {
                                popupDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            }

                            popupDialog.show();
                            ((PrimaryDrawerItem) drawerItem).withDescription("Enabled").withDescriptionTextColorRes(R.color.tango_primary_light);
                        } else {
                            ((PrimaryDrawerItem) drawerItem).withDescription("Not enabled").withDescriptionTextColorRes(R.color.dark_gray);
                        }

                        myDrawer.updateItem(drawerItem);
                        break;
                    case VOIP_MENU:
                        // The item order is the index that determineVoip expects: 0 none, 1 Wi-Fi,
                        // 2 cellular, 3 all.
                        final CharSequence[] networkChoice = {"None", "Wifi Only", " Cellular Only", "All Networks"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        boolean allowVoip = SipConfigManager.getPreferenceBooleanValue(mContext, "pref_tango_userAllowVoip_key");
                        boolean useCellular = SipConfigManager.getPreferenceBooleanValue(mContext, "pref_tango_use_cellular_key");
                        int choice = -1;

                        // Preselects the current state with the same flag-to-index mapping that
                        // determineVoip writes, so reopening the dialog shows the active choice.
                        if (allowVoip && useCellular)
                            choice = 3;
                        else if (allowVoip)
                            choice = 1;
                        else if (useCellular)
                            choice = 2;
                        else
                            choice = 0;

                        builder.setTitle("Choose network type to use for Voice over IP calling.");
                        builder.setSingleChoiceItems(networkChoice, choice, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // The dialog is dismissed before the choice is applied, and the
                                // host then performs a sync reload so the new VoIP settings take
                                // effect.
                                popupDialog.dismiss();
                                determineVoip(item);
                                ((SipHome) mainActivity).tangoSyncReload();
                            }
                        });
                        popupDialog = builder.create();
                        popupDialog.show();
                        break;
                    case DO_NOT_DISTURB_MENU:
                        // The navigation items close the drawer before leaving, so it is not left
                        // open behind the new screen.
                        myDrawer.closeDrawer();
                        mainActivity.startActivity(new Intent(App.context, DoNotDisturbActivity.class));
                        break;
                    case VOICEMAIL_MENU:
                        myDrawer.closeDrawer();
                        ((SipHome) mainActivity).callBusinessVoicemail();
                        break;
                    case SALESFORCE_MENU:
                        myDrawer.closeDrawer();
                        mainActivity.startActivity(new Intent(App.context, SalesforceCallLogActivity.class));
                        break;
                    case CALLCENTER_MENU:
                        myDrawer.closeDrawer();
                        mainActivity.startActivity(new Intent(App.context, CallCenterActivity.class));
                        break;
                    case RDS_MENU:
                        myDrawer.closeDrawer();
                        mainActivity.startActivity(new Intent(App.context, ResponsibleDrivingActivity.class));
                        break;
                    case SALESFORCE_USER_MENU:
                        myDrawer.closeDrawer();
                        mainActivity.startActivity(new Intent(App.context, UserSalesforceActivity.class));
                        break;
                    case SERVICES_MENU:
                        myDrawer.closeDrawer();
                        // Started from the application context rather than the activity, so the
                        // intent carries FLAG_ACTIVITY_NEW_TASK, with CLEAR_TOP, as required for
                        // starts outside an activity.
                        Intent intent = new Intent(App.context, MidCallDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        App.context.startActivity(intent);
                        break;
                    case SYNC_MENU:
                        myDrawer.closeDrawer();
                        // The token fetch is asynchronous. The sync reload below starts at once
                        // without waiting for it, and a failed fetch is only logged, keeping the
                        // previously stored token.
                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(task -> {
                                    if (!task.isSuccessful()) {
                                        Log.w(THIS_FILE, "Fetching FCM registration token failed", task.getException());
                                        return;
                                    } else {
                                        String token = task.getResult();
                                        // Save the FCM token
                                        PreferencesWrapper pw = new PreferencesWrapper(App.context);
                                        pw.setPreferenceStringValue("tango_push_token", token);
                                        Log.d(THIS_FILE, "refreshedToken received");
                                    }
                                });
                        ((SipHome) mainActivity).tangoSyncReload();
                        break;
                    case REPORT_MENU:
                        myDrawer.closeDrawer();
                        // Prefilled text for the report; any exception while building or starting
                        // the report intent is reported as a missing email application.
                        String subject = "Please provide information about the issue. For example: \n\n I was doing... \n I expected app to ..., but instead... \n\n\n";
                        Intent i;
                        try {
                            i = CollectLogs.getLogReportIntent(subject, App.context);
                            mainActivity.startActivityForResult(i, 0);
                        } catch (Exception e) {
                            Toast.makeText(App.context, "No Email Application", Toast.LENGTH_LONG).show();
                            Log.e(THIS_FILE, "Impossible to send logs...", e);
                        }
                        break;
                    // Runs with the drawer left open, and reports success or failure with a toast.
                    case CLEARLOGS_MENU:
                        try {
                            CollectLogs.clearLogs(App.context);
                            Toast.makeText(App.context, "Logfiles cleared", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(App.context, "Couldn't clear files", Toast.LENGTH_LONG).show();
                            Log.e(THIS_FILE, "Couldn't clear files...", e);
                        }
                        break;
                    case HELP_MENU:
                        // Shown as a dialog fragment on the host's fragment manager, so this
                        // action also leaves the drawer open.
                        Help.newInstance().show(mainActivity.getSupportFragmentManager(), "dialog");
                        break;
                    case SETTINGS_MENU:
                        myDrawer.closeDrawer();
                        mainActivity.startActivityForResult(new Intent("com.cydefen.ui.action.PREFS_GLOBAL"), CHANGE_PREFS);
                        return true;
                    case CLOSE_MENU: {
                        Log.d(THIS_FILE, "CLOSE");
                        // Marks the configuration request inactive and, when quitting is allowed,
                        // records that the app has been quit before the disconnect starts.
                        SipHome.setConfigRequestInActive();

                        if(TangoConfigManager.allowQuit()) prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);

                        // A single-tick timer with a 500 ms duration and interval, so onFinish
                        // calls the host's disconnect about half a second after the tap.
                        CountDownTimer closeTimer = new CountDownTimer(500, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                ((SipHome) mainActivity).disconnect(TangoConfigManager.allowQuit());
                            }
                        };
                        closeTimer.start();
                    }
                    default:
                        break;
                }
                return true;
            }
        };
    }

    /**
     * Formats an epoch-millisecond time with the given pattern in the default locale and time
     * zone. The DND row, for example, uses "EEEE h:mm aa" to show the weekday followed by the
     * time.
     */
    private String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);

        return formatter.format(calendar.getTime());

    }


}
