package com.normetix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.normetix.ui.SipHome;
import com.normetix.wizards.WizardUtils;
import com.normetix.wizards.impl.TangoCommunicator;
import com.cydefen.R;

import java.util.Locale;

/**
 * A holder of static per-distribution switches only; the private constructor prevents instances.
 */
public final class CustomDistribution {

    private CustomDistribution() {
    }

    /**
     * @return the static URL for nightly builds update
     */
    public static String getNightlyUpdaterURL() {
        // Null means no nightly update URL is configured, so callers must handle a null result.
        return null;
    }
    
    /**
     * Check of the contact favorite feature should be displayed
     * @return true if the favorite feature is supported
     */
    public static boolean supportFavorites() {
        return false;
    }

    /**
     * Check of the call record feature should be displayed
     * @return true if the call record feature is supported
     */
    public static boolean supportCallRecord() {
        return false;
    }

    /**
     * Check if multi call is supported
     * @return true if multi call should be disabled
     */
    public static boolean forceNoMultipleCalls() {
        return false;
    }

    /**
     * Check if the setting activity should open directly the first setting screen
     * @return true if the first setting screen should be opened directly
     */
    public static boolean showFirstSettingScreen() {
        return false;
    }
    
    /**
     * Check if the other provider wizards should be displayed
     * @param wizardTag wizard tag id
     * @return true if the wizard should be displayed
     */
    public static boolean distributionWantsGeneric(String wizardTag) {
        return false;
    }
    
    /**
     * Check of the other accounts providers feature should be displayed
     * @return true if the other providers should be displayed
     */
    public static boolean distributionWantsOtherProviders() {
        return false;
    }

    /**
     * Check of the other accounts feature should be displayed
     * @return true if the other accounts should be displayed
     */
    public static boolean distributionWantsOtherAccounts() {
        return false;
    }
    
    /**
     * Should display the log option
     * @return true if the logs option should be displayed
     */
    public static boolean showIssueList() {
        return true;
    }
    
    /**
     * Return the folder in the sd card for the app
     * @return sdcard folder
     */
    public static String getSDCardFolder() {
        // This name is the app's folder on the SD card, so changing it changes that folder.
        return "TangoCommunicator";
    }

    /**
     * Check whether IM is/should be displayed
     * @return true if the instant messaging feature should be displayed
     */
    public static boolean supportMessaging() {
        return true;
    }
    
    /**
     * Gets the user-agent string to report to the SIP service provider as a SIP header
     * @param ctx 	Context used to get name information about this package's app
     * @return 		User agent string to report to the SIP provider
     */
    public static String getUserAgent(Context ctx) {
		PackageInfo pinfos = PreferencesProviderWrapper.getCurrentPackageInfos(ctx);
        // A null package info still yields a header, ending in "?" instead of the version name, so
        // the SIP provider always receives a user agent.
        String userAgent = "Tango Communicator Android " + (pinfos!= null ? pinfos.versionName : "?");
        // The suffix goes after the version, so a version name of 2.0 gives "... Android 2.0
        // (FreeRange)".
        return SipHome.isFreeRange() ? userAgent + " (FreeRange)" : userAgent;
    }

    /**
     * Get email address for support
     * @return support email address
     */
    public static String getSupportEmail() {
    	// The support address depends on the variant reported by SipHome.
    	return SipHome.isFreeRange() ? "appsupport@carrier-one.example" : "appsupport@vendor-two.example";
    }

    /**
     * Gets this app's icon id
     * @return 	The icon id
     */
    public static int getAppIconId() {
        return SipHome.isFreeRange() ? R.drawable.ic_wizard_tango_free_range_telecom : R.drawable.ic_wizard_tango_communicator;
    }

    /**
     * Return application's wizard info descriptor for the product configuration
     * 
     * @return WizardInfo suitable for main product
     */
    public static WizardUtils.WizardInfo getCustomDistributionWizard() {
        // Built fresh on each call; the icon follows the current variant through getAppIconId, and
        // the locale list is empty.
        return new WizardUtils.WizardInfo("Tango Communicator", "Tango Communicator", getAppIconId(), 9, new Locale[]{},
          false, false, TangoCommunicator.class);
    }

    /**
     * Gets the FAQ file name for the current product variant
     * @param ctx	Context used to read the string resources
     * @return		FAQ file name
     */
    public static String getFaqLink(Context ctx) {
    	// ctx must be non-null because the file name comes from string resources, chosen per
    	// variant.
    	return SipHome.isFreeRange() ? ctx.getResources().getString(R.string.tango_freerange_faq_filename) :
    		ctx.getResources().getString(R.string.tango_communicator_faq_filename);
    }
}
