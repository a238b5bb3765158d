/*
 * Holds the preference keys and defaults for a Tango account and turns a server-supplied
 * CommunicatorConfiguration into stored preferences. The stored values then answer feature and
 * capability questions. initTangoPreferences writes a baseline of defaults, updateTangoPreferences
 * overwrites them inside one startEditing/endEditing batch, and dumpConfigSettings renders the
 * stored values as text. Most of the static query methods read back through PreferencesWrapper or
 * PreferencesProviderWrapper on App.context, so their answers reflect only what the last update
 * stored. Many capability checks compare the stored TANGO_SERVER_VERSION with a release threshold
 * through GeneralUtils.compareRelease, and return false when no version is stored.
 */
package com.cydefen;

import android.content.Context;
import android.text.TextUtils;

import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.normetix.utils.Compatibility;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;
import com.cydefen.autoconfiguration.CommunicatorConfiguration;
import com.cydefen.utils.GeneralUtils;
import com.cydefen.utils.TangoPhoneNumberUtils;

/**
 * Every field here is a static final constant, so the class holds no state of its own. Each value
 * lives in the shared preferences that the wrappers read and write, and any method can be called
 * from anywhere that has the application context available.
 */
public class TangoConfigManager {

	public static final int TANGO_REG_LIFETIME = 600;
	/**
	 * Database id of the SipProfile that getLoginPassword loads. The data field of the account row
	 * with this id is what that method returns as the login password.
	 */
	public static final long TANGO_ACCOUNT_ID = 1;

	/**
	 * Each String constant below is a preference key, not a value. The methods here pass these
	 * keys to the wrappers' get and set calls. Renaming one changes where the value is stored and
	 * leaves anything already saved under the old key unread.
	 */
	public static final String SIP_SERVER_ADDRESS = "pref_sipServerAddress_key";
	public static final String ABRAZO_SERVER_INTERNAL_ADDRESS = "pref_AbrazoServerInternalAddress_key"; 
	public static final String CONFIG_SERVER_ADDRESS = "pref_tango_configAddress_key";
	public static final String RESOLVED_CONFIG_SERVER_ADDRESS = "pref_tango_resolved_configAddress_key";
	public static final String RESOLVED_MOBILE_ASSISTANT_ADDRESS = "pref_tango_resolved_mobileAssistant_key";
	public static final String ENABLE_CORPORATE_DIRECTORY = "pref_tango_enable_corpdir_key";
	public static final String CORPORATE_DIRECTORY_ADDRESS = "pref_tango_corpDir_key";
	public static final String RESOLVED_CORPDIR_ADDRESS = "pref_tango_resolved_corpDir_key";
	public static final String ENABLE_MOBILE_ASSISTANT = "pref_tango_enable_mobileAssistant_key";
	public static final String MOBILE_ASSISTANT_ADDRESS = "pref_tango_mobileAssistant_key";
	/**
	 * Server-granted capability flags, rewritten from the configuration on every
	 * updateTangoPreferences run. The matching user choice keys, USE_DATA_DIAL and USE_TWO_STAGE,
	 * behave differently: they are only forced off when the server withdraws the permission.
	 */
	public static final String MOBILEUC_ALLOWED = "pref_hasMobileUC_key";
	public static final String OFFICEDIRECT_ALLOWED = "pref_hasOfficeDirect_key";
	public static final String HAS_FORCED_TRUNKING = "pref_hasForcedTrunking_key";
	public static final String ALLOW_VOIP = "pref_tango_allowVoip_key";
	public static final String ALLOW_TWO_STAGE = "pref_tango_twoStage_key";
	public static final String TWO_STAGE_NUMBER = "pref_tango_twoStageNumber_key";
	public static final String PERSONAL_OVERRIDE_CODE = "pref_personal_override_code_key";
	public static final String BUSINESS_OVERRIDE_CODE = "pref_business_override_code_key";
	public static final String CALLMOVE_CODE = "pref_tango_callmove_feature_code_key";
	public static final String CALL_HANDOFF_NUMBER = "pref_callHandoffNumber_key";	
	public static final String ADVANCED_SETTINGS_KEY = "pref_tango_advanced_settings_key";
	public static final String LICENSE_DOMAIN_KEY = "pref_tango_license_domain_key";
	public static final String SUPPORT_EMAIL_KEY = "pref_tango_support_email_key";
	public static final String ACCOUNT_TYPE_KEY = "pref_tango_account_type_key";
	public static final String USE_LOCATION = "pref_tango_use_location_key";
	public static final String WEB_TIMEOUT = "pref_tango_web_timeout_key";
	public static final String ALLOW_LOCATION = "pref_tango_allow_location_key";
	public static final String ALLOW_DATA_DIAL = "pref_tango_dataDial_key";
	public static final String ALLOW_VM_NOTIFICATION = "pref_tango_allow_vm_notification_key";
	public static final String VOICEMAIL_MODE = "voicemail_mode";
	/**
	 * User choice keys. updateTangoPreferences seeds them once, on the first configuration, and
	 * afterwards only clears them when ALLOW_DATA_DIAL or ALLOW_TWO_STAGE turns false.
	 */
	public static final String USE_TWO_STAGE = "pref_tango_use_twoStage_key";
	public static final String USE_DATA_DIAL = "pref_tango_use_dataDial_key";
	public static final String ENABLE_MESSAGING = "pref_tango_enable_messaging_key";
	public static final String ENABLE_DIALER = "pref_tango_enable_dialer_key";
	public static final String TWO_STAGE_PROMPT = "pref_tango_twoStage_prompt_key";
	public static final String TANGO_DISPLAY_NAME = "tango_display_name";
	public static final String TANGO_ENTERPRISE_NUMBER = "tango_enterprise_number";
	public static final String DONT_ROUTE_PERSONAL = "pref_tango_dont_route_personal_key";
	public static final String OK_ROUTE_PERSONAL = "pref_tango_ok_route_personal_key";
	public static final String TANGO_PUSH_TOKEN = "tango_push_token";
	/**
	 * The system topic is derived from the license domain. The previous topic is copied into
	 * TANGO_PUSH_SYSTEM_TOPIC_LAST before it is replaced, so both the old and the new topic are
	 * available after an update.
	 */
	public static final String TANGO_PUSH_SYSTEM_TOPIC = "tango_push_system_topic";
	public static final String TANGO_PUSH_SYSTEM_TOPIC_LAST = "tango_push_system_topic_last";
	/**
	 * Stored as a release string and compared with compareRelease by the version gate methods. An
	 * empty stored value makes each of those gates return false.
	 */
	public static final String TANGO_SERVER_VERSION = "tango_server_version";
	/**
	 * Fallback login id. It is copied into TANGO_MOBILE_NUMBER when the configuration has no
	 * mobile number, and getLoginName returns it when the mobile number is empty.
	 */
	public static final String TANGO_MA_LOGINID = "tango_ma_login_id";
	public static final String TANGO_MOBILE_NUMBER = "tango_mobile_number";
	/**
	 * Max calls is stored as a string. TangoDefaultMaxCalls supplies the value whenever the
	 * configuration leaves it empty.
	 */
	public static final String TANGO_MAX_CALLS = "tango_max_calls";
	public static final String TANGO_ENABLE_OPUS = "pref_tango_enable_opus_codec";
	public static final String TANGO_INTERNATIONAL_PREFIX = "pref_tango_international_prefix";
	public static final String TANGO_ALWAYS_REPLACE_PLUS = "pref_tango_always_replace_plus";
	public static final String VOICEMAIL_PWD = "pref_tango_voicemail_pwd_key";
	public static final String BUSINESS_LINE_LABEL = "pref_tango_business_line_label";
	public static final String TANGO_USER_ALLOW_VOIP_WIFI = "pref_tango_userAllowVoip_key";
	public static final String TANGO_USER_ALLOW_VOIP_CELLULAR = "pref_tango_use_cellular_key";
	public static final String TANGO_USER_ALLOW_MIDCALL = "pref_tango_user_allow_midcall_key";
	public static final String TANGO_WIFI = "pref_tango_use_wifi_key";
	public static final String TANGO_SHOW_BUSINESS_CALLS_ONLY = "pref_tango_show_business_calls_only_key";
	public static final String TANGO_ALLOW_QUIT = "pref_allow_quit_key";
	
	/**
	 * These two flags are the only booleans that initTangoPreferences starts as true. Every
	 * configuration update then overwrites both with the server's values.
	 */
	public static final String TANGO_ALLOW_DIALER_INTEGRATION = "pref_tango_allow_dialer_integration_key";
	public static final String TANGO_ALLOW_CLASSIFICATION = "pref_tango_allow_classification_key";
	
	/**
	 * Holds the number in the form returned by tangoE164. It is emptied on each update in which
	 * enterprise voicemail is not allowed.
	 */
	public static final String ENTERPRISE_VOICEMAIL_NUMBER = "pref_enterpriseVoicemailNumber_key";
	public static final String ENTERPRISE_VOICEMAIL_ALLOWED = "pref_allowEntVoicemail_key";
	/**
	 * The pause count is written with setPreferenceIntValue, unlike most settings here, and
	 * dumpConfigSettings reads it back with getPreferenceRealIntegerValue to match.
	 */
	public static final String TWO_STAGE_PAUSE_COUNT = "pref_tango_twoStage_pauseCount_key";
	public static final String TWO_STAGE_PREFIX = "pref_tango_twoStage_prefix_key";
	
	/**
	 * Feature permissions from the server. CALL_MOVE_ALLOWED also acts as a master switch: when it
	 * is true, isCallMovePushSupported and isCallMovePullSupported return true regardless of their
	 * own flags.
	 */
	public static final String CALL_MOVE_ALLOWED = "pref_callMoveSupported_key";
	public static final String HANDOFF_ALLOWED = "pref_tango_handoffSupported_key";
	public static final String TRANSFER_ALLOWED = "pref_tango_transferSupported_key";
	public static final String CONFERENCE_ALLOWED = "pref_tango_conferenceSupported_key";
	/**
	 * An integer preference written through SipConfigManager. It is reset to 0 by any
	 * configuration update that disallows VoIP.
	 */
	public static final String TANGO_CALL_TYPE = "pref_tango_call_type_key";

	public static final String START_ON_BOOT = "start_on_boot";
	
	/**
	 * Only overwritten when the configuration supplies a non-empty domain, so a configuration
	 * without one keeps the last stored domain.
	 */
	public static final String TANGO_DOMAIN = "pref_tango_domain_key";

	public static final String INITIAL_ACTIVATION_COMPLETE = "initial_activation_complete";
	
	public static final String WARNING_TANGO_AUTOCONFIG = "pref_warning_tango_autoconfig_key";
	public static final String WARNING_TANGO_SIP_STATUS = "pref_warning_tango_sipstatus_key";
	
	/**
	 * TANGO_USE_SRTP holds an option string. DISABLE_SRTP, ATTEMPT_SRTP and ENFORCE_SRTP are the
	 * values this class writes or compares against. TANGO_USE_TLS is a boolean, and
	 * isSrtpSupported needs both.
	 */
	public static final String TANGO_USE_SRTP = "tango_use_srtp";
	public static final String TANGO_USE_TLS = "tango_use_tls";
	public static final String TANGO_TLS_PORT = "tango_tls_port";
	public static final String TANGO_HTTPS_RA_PORT = "tango_https_ra_port";
	public static final String TANGO_CALL_RESTRICTION_TIMEOUT = "tango_call_restriction_timeout";
	public static final String TANGO_EMERGENCY_CALL_TIMEOUT = "tango_emergency_call_timeout";
	public static final String TANGO_MULTILINE = "tango_multiline";
	public static final String TANGO_BUSINESS_ONLY = "tango_business_only";
	/**
	 * Splash flag read by isShowSplash, which falls back to the build's SHOWSPLASH constant when
	 * the wrapper returns null for this key.
	 */
	public static final String TANGO_DEMO = "tango_demo";
	public static final String TANGO_ENABLE_SPLASH = "tango_enable_splash";
	public static final String TANGO_ENABLE_SPLASH_TEXT = "tango_enable_splash_text";
	public static final String TANGO_CALLMOVE_PUSH_SUPPORTED = "tango_callmove_push_supported";
	public static final String TANGO_INCOMING_CALL_NOTIFICATION = "tango_incoming_call_notification";
	public static final String TANGO_USER_CALLPREVIEW_NOTIFICATION = "pref_tango_allow_callpreview_notification_key";
	public static final String TANGO_USER_MULTILINE_POPUP_DURATION = "pref_tango_timeoutMultiline_key";
	public static final String TANGO_USER_MULTILINE_OUTGOING_POPUP = "pref_tango_outgoingMultiline_key";
	public static final String TANGO_USER_MULTILINE_INCOMING_POPUP = "pref_tango_incomingMultiline_key";
	/**
	 * Bounds and defaults for early voicemail detection and the carrier ring timer, all stored as
	 * numeric strings. initTangoPreferences seeds the min, max and default keys of both groups,
	 * and every configuration update overwrites all six.
	 */
	public static final String TANGO_EARLY_VM_DETECT_MIN = "pref_tango_early_vm_detect_min_key";
	public static final String TANGO_IDENTITY_PROMPT_SETTING = "tango_identity_prompt_setting";
	public static final String TANGO_IDENTITY_SETTING = "tango_identity_setting";
	public static final String TANGO_EARLY_VM_DETECT_MAX = "pref_tango_early_vm_detect_max_key";
	public static final String TANGO_CARRIER_RING_TIMER_MIN = "pref_tango_carrier_ring_timer_min_key";
	public static final String TANGO_CARRIER_RING_TIMER_MAX = "pref_tango_carrier_ring_timer_max_key";
	public static final String TANGO_EARLY_VM_DETECT = "pref_tango_early_vm_detect_key";
	public static final String TANGO_CARRIER_RING_TIMER = "pref_tango_carrier_ring_timer_key";
	public static final String TANGO_EARLY_VM_DETECT_DEFAULT = "pref_tango_early_vm_detect_default_key";
	public static final String TANGO_CARRIER_RING_TIMER_DEFAULT = "pref_tango_carrier_ring_timer_default_key";

	/**
	 * Fallback for TANGO_MAX_CALLS when the configuration's max calls is empty. It is a String
	 * because that preference is written with setPreferenceStringValue.
	 */
	public static final String TangoDefaultMaxCalls = "2";
	/**
	 * Marks that the first-configuration block in updateTangoPreferences has run. That block sets
	 * it to true, and initTangoPreferences does not reset it. As a result, the user's data dial
	 * and two stage choices are seeded only once.
	 */
	public static final String TANGO_HAS_INIT_CONFIG = "tango_has_init_config";
	public static final String TANGO_ALLOW_SALESFORCE_DELETE = "pref_tango_allow_salesforce_delete";

    /**
     * Integration support flags copied straight from the configuration. Their getters treat a
     * missing stored value as false.
     */
    public static final String TANGO_SALESFORCE_SUPPORTED = "tango_salesforce_supported";
    public static final String TANGO_DYNAMICS_SUPPORTED = "tango_dynamics_supported";

    public static final String TANGO_RDS_SUPPORTED = "tango_rds_supported";
    public static final String TANGO_CALL_CENTER_SUPPORTED = "tango_call_center_supported";
    public static final String TANGO_CALLMOVE_PULL_SUPPORTED = "tango_callmove_pull_supported";

	 /**
	  * Writes a baseline of defaults: empty strings for server addresses, codes and numbers, false
	  * for nearly every capability flag, and fixed numeric strings for ports and timers. It opens
	  * no editing batch itself, unlike updateTangoPreferences. Because every key below is
	  * overwritten, calling it discards the values from any earlier configuration, except
	  * TANGO_HAS_INIT_CONFIG and the keys this method never touches.
	  */
	 public static void initTangoPreferences(PreferencesWrapper prefs) {
	        
	        // The user agent comes from CustomDistribution for the wrapper's context.
	        // updateTangoPreferences writes the same value again at the start of every update.
	        prefs.setPreferenceStringValue(SipConfigManager.USER_AGENT, CustomDistribution.getUserAgent(prefs.getContext()));
	        prefs.setPreferenceStringValue(TWO_STAGE_NUMBER, "");
	        // These two values are stored as ints rather than strings, so readers use integer
	        // getters such as getPreferenceRealIntegerValue.
	        prefs.setPreferenceIntValue(TWO_STAGE_PAUSE_COUNT, 1);
	        prefs.setPreferenceIntValue(TANGO_USER_MULTILINE_POPUP_DURATION, 8);
	        
	        prefs.setPreferenceStringValue(PERSONAL_OVERRIDE_CODE, "");
	        prefs.setPreferenceStringValue(BUSINESS_OVERRIDE_CODE, "");
	        prefs.setPreferenceStringValue(CALLMOVE_CODE, "");
	        prefs.setPreferenceStringValue(CORPORATE_DIRECTORY_ADDRESS, "");
	        prefs.setPreferenceStringValue(MOBILE_ASSISTANT_ADDRESS, "");
	        prefs.setPreferenceStringValue(CALL_HANDOFF_NUMBER, "");
            prefs.setPreferenceStringValue(SIP_SERVER_ADDRESS, "");
	        // Non-empty starting value for the advanced settings key. The first configuration
	        // update replaces it with getAdvancedKey().
	        prefs.setPreferenceStringValue(ADVANCED_SETTINGS_KEY, "**123**");
	        prefs.setPreferenceStringValue(LICENSE_DOMAIN_KEY, "");
	        prefs.setPreferenceStringValue(SUPPORT_EMAIL_KEY, CustomDistribution.getSupportEmail());
	        prefs.setPreferenceStringValue(ACCOUNT_TYPE_KEY, "");
	        // The two stage prefix starts as "+". updateTangoPreferences never writes this key, so
	        // a configuration update leaves this default in place.
	        prefs.setPreferenceStringValue(TWO_STAGE_PREFIX, "+");
	        prefs.setPreferenceStringValue(TANGO_SERVER_VERSION, "");	 
	        prefs.setPreferenceStringValue(TANGO_MOBILE_NUMBER, "");	
			prefs.setPreferenceStringValue(ABRAZO_SERVER_INTERNAL_ADDRESS, "");	 	
			prefs.setPreferenceStringValue(TANGO_INTERNATIONAL_PREFIX, "");	 	
			// The TLS port is kept as a string. getTlsPort() from the configuration replaces it on
			// update, even when TLS itself stays off.
			prefs.setPreferenceStringValue(TANGO_TLS_PORT, "5061");	 	
			prefs.setPreferenceStringValue(TANGO_HTTPS_RA_PORT, "");
			// An identity of "0" is what dumpConfigSettings shows as business; any other value
			// shows as personal.
			prefs.setPreferenceStringValue(TANGO_IDENTITY_SETTING, "0");
			// Both timeouts are strings, as the configuration getters that later replace them also
			// return.
			prefs.setPreferenceStringValue(TANGO_CALL_RESTRICTION_TIMEOUT,
					"60");
			prefs.setPreferenceStringValue(TANGO_EMERGENCY_CALL_TIMEOUT,
					"2");
			
			prefs.setPreferenceBooleanValue(TANGO_MULTILINE, false);
			prefs.setPreferenceBooleanValue(TANGO_INCOMING_CALL_NOTIFICATION, false);
			prefs.setPreferenceBooleanValue(TANGO_BUSINESS_ONLY, false);
			prefs.setPreferenceBooleanValue(TANGO_CALL_CENTER_SUPPORTED, false);
            prefs.setPreferenceBooleanValue(TANGO_RDS_SUPPORTED, false);
            prefs.setPreferenceBooleanValue(TANGO_SALESFORCE_SUPPORTED, false);
            prefs.setPreferenceBooleanValue(TANGO_DYNAMICS_SUPPORTED, false);
            prefs.setPreferenceBooleanValue(TANGO_CALLMOVE_PUSH_SUPPORTED, false);
			prefs.setPreferenceBooleanValue(TANGO_CALLMOVE_PULL_SUPPORTED, false);
			prefs.setPreferenceBooleanValue(TANGO_ALLOW_SALESFORCE_DELETE, false);
			prefs.setPreferenceBooleanValue(TANGO_ALLOW_QUIT, false);
	        
	        prefs.setPreferenceBooleanValue(ALLOW_DATA_DIAL, false);

	        prefs.setPreferenceBooleanValue(ALLOW_TWO_STAGE, false);
	        
	        prefs.setPreferenceBooleanValue(ALLOW_LOCATION, false);
	        
	        prefs.setPreferenceBooleanValue(ENABLE_CORPORATE_DIRECTORY, false);
	        
	        prefs.setPreferenceBooleanValue(ENABLE_MOBILE_ASSISTANT, false);
			
	        prefs.setPreferenceBooleanValue(ENABLE_MESSAGING, false);

	        prefs.setPreferenceBooleanValue(ENABLE_DIALER, false);
	        
			prefs.setPreferenceBooleanValue(ALLOW_VOIP, false);
			
			prefs.setPreferenceBooleanValue(TANGO_USER_ALLOW_VOIP_WIFI, false);
			
			prefs.setPreferenceBooleanValue(TANGO_USE_TLS, false);

			prefs.setPreferenceBooleanValue(TANGO_USER_ALLOW_VOIP_CELLULAR, false);
			
			prefs.setPreferenceBooleanValue(TANGO_WIFI, false);
			
			prefs.setPreferenceBooleanValue(HANDOFF_ALLOWED, false);

	        prefs.setPreferenceBooleanValue(TRANSFER_ALLOWED, false);
	        
	        prefs.setPreferenceBooleanValue(CONFERENCE_ALLOWED, false);
	        
	        prefs.setPreferenceBooleanValue(CALL_MOVE_ALLOWED, false);
	        
	        prefs.setPreferenceBooleanValue(MOBILEUC_ALLOWED, false);

	        prefs.setPreferenceBooleanValue(HAS_FORCED_TRUNKING, false);

	        prefs.setPreferenceBooleanValue(ENTERPRISE_VOICEMAIL_ALLOWED, false);

	        prefs.setPreferenceBooleanValue(TANGO_SHOW_BUSINESS_CALLS_ONLY, false);
	        
	        prefs.setPreferenceBooleanValue(TANGO_ALLOW_DIALER_INTEGRATION, true);
	        prefs.setPreferenceBooleanValue(TANGO_ALLOW_CLASSIFICATION, true);
	        prefs.setPreferenceBooleanValue(TANGO_ENABLE_OPUS, false);
	        // Runs after TANGO_ENABLE_OPUS is written, so the codec update works from the default
	        // flag that is already stored in prefs.
	        Compatibility.updateOpusCodec(prefs);
	        
	        prefs.setPreferenceBooleanValue(TANGO_ALWAYS_REPLACE_PLUS, false);

	        prefs.setPreferenceStringValue(ACCOUNT_TYPE_KEY, "");	        
			// Native dialer integration starts off. updateTangoPreferences only changes it when
			// the incoming account type differs from the stored one. Because ACCOUNT_TYPE_KEY was
			// just set to "", the first update with any non-empty type counts as a change.
			prefs.setPreferenceBooleanValue("integrate_with_native_dialer", false);
	        // This label is the same string that getBusinessLineLabel falls back to when the key
	        // is missing.
	        prefs.setPreferenceStringValue(BUSINESS_LINE_LABEL, "Tango Communicator");        

			prefs.setPreferenceStringValue(VOICEMAIL_PWD, "");
			
	        prefs.setPreferenceStringValue(TANGO_DISPLAY_NAME, "");	        
	        prefs.setPreferenceStringValue(TANGO_ENTERPRISE_NUMBER, "");	        
	        prefs.setPreferenceStringValue(TANGO_SERVER_VERSION, "");
	        // DISABLE_SRTP keeps isSrtpSupported false until a configuration supplies ATTEMPT_SRTP
	        // or ENFORCE_SRTP and also turns TLS on.
	        prefs.setPreferenceStringValue(TANGO_USE_SRTP, "DISABLE_SRTP");
	        // datadial_delay is a literal key rather than one of the constants above, and its
	        // value is stored as a string.
	        prefs.setPreferenceStringValue("datadial_delay", "500");
			prefs.setPreferenceStringValue(TANGO_EARLY_VM_DETECT_MIN, "0");
			prefs.setPreferenceStringValue(TANGO_EARLY_VM_DETECT_MAX, "7000");
			prefs.setPreferenceStringValue(TANGO_CARRIER_RING_TIMER_MIN, "5000");
			prefs.setPreferenceStringValue(TANGO_CARRIER_RING_TIMER_MAX, "40000");

			// Both defaults start at "0". The configuration's default timer getters replace them
			// on update.
			prefs.setPreferenceStringValue(TANGO_EARLY_VM_DETECT_DEFAULT,
					"0");
			
			prefs.setPreferenceStringValue(TANGO_CARRIER_RING_TIMER_DEFAULT,
					"0");
			
	        // The RTP start port uses SipConfigManager's key rather than one of this class's keys.
	        // getRtpStartPort() from the configuration replaces it on update.
	        prefs.setPreferenceStringValue(SipConfigManager.RTP_PORT, "4000");

	    }

	/**
	 * Builds a PreferencesWrapper on App.context and delegates, so a caller without a wrapper gets
	 * the same batched update.
	 */
	public static void updateTangoPreferences(CommunicatorConfiguration comm_config) {
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		updateTangoPreferences(prefs, comm_config);
	}

	/**
	 * Copies a server CommunicatorConfiguration into preferences in one editing batch. Most keys
	 * are overwritten unconditionally. Several keep their old value when the configuration field
	 * is empty: mobile assistant address, domain, voicemail number and business line label. Others
	 * fall back to a fixed value: server version "6.3", max calls "2", and the mobile number taken
	 * from the login id. The user's data dial and two stage choices are seeded only on the first
	 * run; after that they are only switched off when the server withdraws permission.
	 */
	public static void updateTangoPreferences(PreferencesWrapper prefs, CommunicatorConfiguration comm_config) {

		        // startEditing here and endEditing at the bottom bracket every wrapper write in
		        // between.
		        prefs.startEditing();
            	prefs.setPreferenceStringValue(SipConfigManager.USER_AGENT, CustomDistribution.getUserAgent(prefs.getContext()));
			
			// First configuration only: seed the user's data dial and two stage choices
	        if (!prefs.getPreferenceBooleanValue(TANGO_HAS_INIT_CONFIG)) {
		        // The flag is set before the seeding, so later calls skip this block even when the
		        // account has MobileUC and nothing gets seeded.
		        prefs.setPreferenceBooleanValue(TANGO_HAS_INIT_CONFIG, true);
		        // With MobileUC, the user's choices are not seeded at all. ALLOW_TWO_STAGE is
		        // still written unconditionally further down.
		        if(!comm_config.isHasMobileUC()){
		        	// Boolean.parseBoolean of a "true"/"false" string built from the same flag
		        	// just yields that flag. So this sets USE_DATA_DIAL to true only when data
		        	// dial is allowed, and leaves it untouched otherwise. The same pattern recurs
		        	// for the other flags below.
		        	if(comm_config.isDataDial()) prefs.setPreferenceBooleanValue(USE_DATA_DIAL, Boolean.parseBoolean(comm_config.isDataDial()?"true":"false"));
		        	prefs.setPreferenceBooleanValue(ALLOW_TWO_STAGE, Boolean.parseBoolean(comm_config.isTwoStage()?"true":"false"));
		        	// Two stage is opted in by default when the server allows it. When it does
		        	// not, USE_TWO_STAGE is left to the unconditional clear further down.
		        	if(comm_config.isTwoStage()) prefs.setPreferenceBooleanValue(USE_TWO_STAGE, Boolean.parseBoolean(comm_config.isTwoStage()?"true":"false"));
		        }
	        }

			        prefs.setPreferenceBooleanValue(TANGO_ALLOW_QUIT, Boolean.parseBoolean(comm_config.isAllowQuit()?"true":"false"));

		        prefs.setPreferenceStringValue(TWO_STAGE_NUMBER, comm_config.getTwostagenumber());
		        
		        prefs.setPreferenceStringValue(PERSONAL_OVERRIDE_CODE, comm_config.getPersonalOverrideCode());
		        prefs.setPreferenceStringValue(BUSINESS_OVERRIDE_CODE, comm_config.getBusinessOverrideCode());
		        prefs.setPreferenceStringValue(CALLMOVE_CODE, comm_config.getCallMoveCode());
		        prefs.setPreferenceStringValue(CORPORATE_DIRECTORY_ADDRESS, comm_config.getCorpDirServer());
		        prefs.setPreferenceStringValue(ADVANCED_SETTINGS_KEY, comm_config.getAdvancedKey());
		        prefs.setPreferenceStringValue(LICENSE_DOMAIN_KEY, comm_config.getLicenseDomain());
			    // The push topic is the license domain up to the first "+". For example, "abc+xyz"
			    // stores "abc" and a domain without "+" stores the whole string. A domain starting
			    // with "+" gives an empty first element and so an empty topic. An empty domain
			    // skips this step and keeps both topics.
			    if (!TextUtils.isEmpty(comm_config.getLicenseDomain())) {
			        // The old topic is saved before being overwritten. Reversing these two writes
			        // would copy the new topic into both keys and lose the previous one.
			        prefs.setPreferenceStringValue(TANGO_PUSH_SYSTEM_TOPIC_LAST,
					        prefs.getPreferenceStringValue(TANGO_PUSH_SYSTEM_TOPIC));
			        prefs.setPreferenceStringValue(TANGO_PUSH_SYSTEM_TOPIC,
					        comm_config.getLicenseDomain().split("\\+")[0]);
		        }
		        prefs.setPreferenceStringValue(SUPPORT_EMAIL_KEY, comm_config.getSupportEmail());
		        // Read before the write below so the change check compares the old type with the
		        // new one. For example, stored "PERSONAL" and new "CORPORATE" turns native dialer
		        // integration on, while a repeated "CORPORATE" leaves whatever the user has set
		        // since.
		        String previousAccountType = prefs.getPreferenceStringValue(ACCOUNT_TYPE_KEY);
		        prefs.setPreferenceStringValue(ACCOUNT_TYPE_KEY, comm_config.getAccountType());
		        if (!previousAccountType.equals(comm_config.getAccountType())) {
			        // Both corporate types, compared ignoring case, enable integration. Every
			        // other type, including an empty one, disables it.
			        if (comm_config.getAccountType().equalsIgnoreCase("CORPORATE_ONLY") ||
					        comm_config.getAccountType().equalsIgnoreCase("CORPORATE")) {
				        prefs.setPreferenceBooleanValue("integrate_with_native_dialer", true);
			        } else {
				        prefs.setPreferenceBooleanValue("integrate_with_native_dialer", false);
			        }
		        }

			 prefs.setPreferenceStringValue(TANGO_CALL_RESTRICTION_TIMEOUT, comm_config.getDisableUserRestrictionTimer());
			 prefs.setPreferenceStringValue(TANGO_EMERGENCY_CALL_TIMEOUT, comm_config.getEmergencyCallBackTimer());
			 prefs.setPreferenceBooleanValue(TANGO_MULTILINE, comm_config.isMultiLine());
			 prefs.setPreferenceBooleanValue(TANGO_BUSINESS_ONLY, comm_config.isBusinessOnly());
		        // A null or empty mobile assistant server keeps the previously stored address
		        // rather than blanking it.
		        if (comm_config.getMobileAssistantServer() != null
				        && !comm_config.getMobileAssistantServer().equals("")) {
			        prefs.setPreferenceStringValue(MOBILE_ASSISTANT_ADDRESS,
							comm_config.getMobileAssistantServer());
		        }
			if (comm_config.getDomain() != null && !comm_config.getDomain().equals("")) {
				prefs.setPreferenceStringValue(TANGO_DOMAIN, comm_config.getDomain());
			}

			prefs.setPreferenceStringValue(CALL_HANDOFF_NUMBER, comm_config.getCallHandOffNumber());		        
			prefs.setPreferenceStringValue(SIP_SERVER_ADDRESS, comm_config.getAbrazoServerSipAddress());
			prefs.setPreferenceStringValue(ABRAZO_SERVER_INTERNAL_ADDRESS, comm_config.getAbrazoServerInternalAddress());
			// The voicemail number is normalised with tangoE164 when present. An empty one keeps
			// the stored number, unless the enterprise voicemail check further down clears it.
			if (!TextUtils.isEmpty(comm_config.getVoicemail())) {
				prefs.setPreferenceStringValue(ENTERPRISE_VOICEMAIL_NUMBER, TangoPhoneNumberUtils.getInstance().tangoE164(comm_config.getVoicemail()));
			}
			prefs.setPreferenceBooleanValue(ALLOW_LOCATION, comm_config.isReportLocation());
			prefs.setPreferenceBooleanValue(ALLOW_DATA_DIAL, comm_config.isDataDial());
			// A withdrawn data dial permission also clears the user's choice. While the permission
			// holds, the user's earlier choice is kept.
			if(!comm_config.isDataDial()) prefs.setPreferenceBooleanValue(USE_DATA_DIAL, Boolean.parseBoolean(comm_config.isDataDial()?"true":"false"));
			// Written on every update, so this value always supersedes the first-run write of
			// ALLOW_TWO_STAGE earlier in the same call.
			prefs.setPreferenceBooleanValue(ALLOW_TWO_STAGE, Boolean.parseBoolean(comm_config.isTwoStage()?"true":"false"));
			if(!comm_config.isTwoStage()) prefs.setPreferenceBooleanValue(USE_TWO_STAGE, Boolean.parseBoolean(comm_config.isTwoStage()?"true":"false"));
			// This runs after the voicemail number is written. A configuration with a voicemail
			// number but enterprise voicemail disabled therefore ends with an empty number.
			if(!comm_config.isEnterpriseVoicemail()) prefs.setPreferenceStringValue(ENTERPRISE_VOICEMAIL_NUMBER, String.valueOf(""));
		    prefs.setPreferenceBooleanValue(ENABLE_CORPORATE_DIRECTORY, Boolean.parseBoolean(comm_config.isEnableCorpDir()?"true":"false"));
		    prefs.setPreferenceBooleanValue(ENABLE_DIALER, Boolean.parseBoolean(comm_config.isEnableDialer()?"true":"false"));
		    prefs.setPreferenceBooleanValue(ENABLE_MESSAGING, Boolean.parseBoolean(comm_config.isEnableMessaging()?"true":"false"));
		    prefs.setPreferenceBooleanValue(TANGO_ALLOW_SALESFORCE_DELETE, Boolean.parseBoolean(comm_config.isSalesforceAllowCallRecordDelete()?"true":"false"));
		    prefs.setPreferenceBooleanValue(ALLOW_VOIP, Boolean.parseBoolean(comm_config.isCanVoIP()?"true":"false"));
			
			// When VoIP is not allowed, the call type is reset to 0 through SipConfigManager and
			// the context, not through the wrapper. When VoIP is allowed, the stored call type is
			// left as it is.
			if(!comm_config.isCanVoIP()) SipConfigManager.setPreferenceIntegerValue(prefs.getContext(), TANGO_CALL_TYPE, 0);
			
			prefs.setPreferenceBooleanValue(TRANSFER_ALLOWED, Boolean.parseBoolean(comm_config.isTransferSupported()?"true":"false"));
		    prefs.setPreferenceBooleanValue(CONFERENCE_ALLOWED, Boolean.parseBoolean(comm_config.isConferenceSupported()?"true":"false"));
		    prefs.setPreferenceBooleanValue(HANDOFF_ALLOWED, Boolean.parseBoolean(comm_config.isHandoffSupported()?"true":"false"));
		    prefs.setPreferenceBooleanValue(CALL_MOVE_ALLOWED, Boolean.parseBoolean(comm_config.isCallMoveSupported()?"true":"false"));
		    prefs.setPreferenceBooleanValue(MOBILEUC_ALLOWED, Boolean.parseBoolean(comm_config.isHasMobileUC()?"true":"false"));
		    prefs.setPreferenceBooleanValue(HAS_FORCED_TRUNKING, Boolean.parseBoolean(comm_config.isHasForcedTrunking()?"true":"false"));
		    prefs.setPreferenceBooleanValue(TANGO_ENABLE_OPUS, Boolean.parseBoolean(comm_config.isEnableOpus()?"true":"false"));
            // The codec update follows the Opus flag write, as in initTangoPreferences, so it
            // works from the value just stored.
            Compatibility.updateOpusCodec(prefs);

		    prefs.setPreferenceBooleanValue(TANGO_USE_TLS, Boolean.parseBoolean(comm_config.isEnableTLS()?"true":"false"));
		    prefs.setPreferenceStringValue(TANGO_TLS_PORT, comm_config.getTlsPort());
		    // Stored verbatim. isSrtpSupported only recognises ATTEMPT_SRTP and ENFORCE_SRTP, and
		    // only while TLS is on.
		    prefs.setPreferenceStringValue(TANGO_USE_SRTP, comm_config.getSrtpOption());
		    prefs.setPreferenceStringValue(TANGO_HTTPS_RA_PORT, comm_config.getHttpsRaPort());
		    prefs.setPreferenceStringValue(SipConfigManager.RTP_PORT, comm_config.getRtpStartPort());
			prefs.setPreferenceBooleanValue(ENTERPRISE_VOICEMAIL_ALLOWED, comm_config.isEnterpriseVoicemail());
			if (!comm_config.getSupportEmail().isEmpty()) {
				prefs.setPreferenceStringValue(SUPPORT_EMAIL_KEY, comm_config.getSupportEmail());
			}
			// An empty label keeps the stored one, which starts as the default written by
			// initTangoPreferences.
			if (!comm_config.getBusinessLineLabel().isEmpty()) {
				prefs.setPreferenceStringValue(BUSINESS_LINE_LABEL, comm_config.getBusinessLineLabel());
			}
			// A missing server version is stored as "6.3", so the version gates and
			// dumpConfigSettings work from a value instead of an empty string. The gates then
			// compare "6.3" against their thresholds with compareRelease rather than returning
			// false early.
			if (!comm_config.getServerVersion().isEmpty()) {
				prefs.setPreferenceStringValue(TANGO_SERVER_VERSION, comm_config.getServerVersion());
			} else {
				prefs.setPreferenceStringValue(TANGO_SERVER_VERSION, "6.3");
			}
			prefs.setPreferenceStringValue(TANGO_ENTERPRISE_NUMBER, comm_config.getEnterpriseNumber());	 
			prefs.setPreferenceStringValue(TANGO_DISPLAY_NAME, comm_config.getDisplayName());
			// An empty mobile number falls back to the stored mobile assistant login id.
			// getLoginName reads this key first, so it then returns that login id.
			if (!comm_config.getMobileNumber().isEmpty()) {
				prefs.setPreferenceStringValue(TANGO_MOBILE_NUMBER,
					comm_config.getMobileNumber());	 
			} else {
				prefs.setPreferenceStringValue(TANGO_MOBILE_NUMBER,
					prefs.getPreferenceStringValue(TANGO_MA_LOGINID));
			}
			// An empty max calls value is replaced by TangoDefaultMaxCalls, the string "2".
			if (!comm_config.getMaxCalls().isEmpty()) {
				prefs.setPreferenceStringValue(TANGO_MAX_CALLS,	comm_config.getMaxCalls());
			} else {
				prefs.setPreferenceStringValue(TANGO_MAX_CALLS,	TangoDefaultMaxCalls);
			}
			// Computed from the configuration's own server version and flags rather than from
			// stored preferences, so it does not depend on the TANGO_SERVER_VERSION write above.
			prefs.setPreferenceBooleanValue(ENABLE_MOBILE_ASSISTANT, 
							isMobileAssistantCompliant(prefs, comm_config));
			prefs.setPreferenceStringValue(TANGO_INTERNATIONAL_PREFIX, comm_config.getInternationalPrefix());
			prefs.setPreferenceBooleanValue(TANGO_ALWAYS_REPLACE_PLUS, comm_config.isAlwaysReplacePlus());
			prefs.setPreferenceBooleanValue(TANGO_CALL_CENTER_SUPPORTED, comm_config.isCallCenterSupported());
            prefs.setPreferenceBooleanValue(TANGO_RDS_SUPPORTED, comm_config.isRdsSimulatorSupported());
            prefs.setPreferenceBooleanValue(TANGO_SALESFORCE_SUPPORTED, comm_config.isEnableSalesforce());
            prefs.setPreferenceBooleanValue(TANGO_DYNAMICS_SUPPORTED, comm_config.isEnableDynamics());
            prefs.setPreferenceBooleanValue(TANGO_CALLMOVE_PUSH_SUPPORTED, comm_config.isCallMovePushSupported());
            prefs.setPreferenceBooleanValue(TANGO_CALLMOVE_PULL_SUPPORTED, comm_config.isCallMovePullSupported());
			// The default call classification goes into TANGO_IDENTITY_SETTING, where
			// dumpConfigSettings reads "0" as business.
			prefs.setPreferenceStringValue(TANGO_IDENTITY_SETTING, comm_config.getDefaultCallClassification());
			prefs.setPreferenceStringValue(TANGO_EARLY_VM_DETECT_MIN, comm_config.getMinEarlyCarrierVmDetectTimer());
			prefs.setPreferenceStringValue(TANGO_EARLY_VM_DETECT_MAX, comm_config.getMaxEarlyCarrierVmDetectTimer());
			prefs.setPreferenceStringValue(TANGO_CARRIER_RING_TIMER_MIN, comm_config.getMinMobileTermRingTimer());
			prefs.setPreferenceStringValue(TANGO_CARRIER_RING_TIMER_MAX, comm_config.getMaxMobileTermRingTimer());
			prefs.setPreferenceStringValue(TANGO_EARLY_VM_DETECT_DEFAULT, comm_config.getDefaultEarlyCarrierVmDetectTimer());
			prefs.setPreferenceStringValue(TANGO_CARRIER_RING_TIMER_DEFAULT, comm_config.getDefaultMobileTermRingTimer());
			prefs.setPreferenceBooleanValue(TANGO_SHOW_BUSINESS_CALLS_ONLY, comm_config.isShowBusinessCallsOnly());
			prefs.setPreferenceBooleanValue(TANGO_ALLOW_DIALER_INTEGRATION, comm_config.isAllowDialerIntegration());
			prefs.setPreferenceBooleanValue(TANGO_ALLOW_CLASSIFICATION, comm_config.isAllowClassification());

			// Closes the batch opened by startEditing at the top of this method.
			prefs.endEditing();
	    }

	 /**
	  * Renders stored settings as "LABEL : value" lines under a fixed header, one line per key,
	  * with each value read fresh from prefs. Most labels match the constant names. Some differ,
	  * such as ADVANCED_SETTINGS, SRTP and RTP_START_PORT, and the USER_ALLOW_* labels printed for
	  * USE_DATA_DIAL and USE_TWO_STAGE. Values are appended exactly as the wrapper returns them,
	  * so a null Boolean prints as "null". Only the server version and the default identity are
	  * transformed.
	  */
	 public static String dumpConfigSettings(PreferencesWrapper prefs) {
		 StringBuilder dump = new StringBuilder();
		 dump.append("Configuration Settings:");
		 dump.append("\n");
		 dump.append("----------------------");
		 dump.append("\n");
		 
		 dump.append("TANGO_MA_LOGINID : ");
		 String canoLoginIdSetting = prefs.getPreferenceStringValue(TangoConfigManager.TANGO_MA_LOGINID);
		 dump.append(canoLoginIdSetting);
		 dump.append("\n");

		 dump.append("CONFIG_SERVER_ADDRESS : ");
		 String canoConfigServerSetting = prefs.getPreferenceStringValue(TangoConfigManager.CONFIG_SERVER_ADDRESS);
		 dump.append(canoConfigServerSetting);
		 dump.append("\n");

		 dump.append("SIP_SERVER_ADDRESS : ");
		 String sipServerSetting = prefs.getPreferenceStringValue(TangoConfigManager.SIP_SERVER_ADDRESS);
		 dump.append(sipServerSetting);
		 dump.append("\n");

		 dump.append("ABRAZO_SERVER_INTERNAL_ADDRESS : ");
		 String abrazoServerPrivateSetting = prefs.getPreferenceStringValue(TangoConfigManager.ABRAZO_SERVER_INTERNAL_ADDRESS);
		 dump.append(abrazoServerPrivateSetting);
		 dump.append("\n");

		 dump.append("ENABLE_CORPORATE_DIRECTORY : ");
			 Boolean enableCorpSetting = prefs.getPreferenceBooleanValue(TangoConfigManager.ENABLE_CORPORATE_DIRECTORY);
			 dump.append(enableCorpSetting);
		 dump.append("\n");
		 
		 dump.append("CORPORATE_DIRECTORY_ADDRESS : ");
		 String corpDirSetting = prefs.getPreferenceStringValue(TangoConfigManager.CORPORATE_DIRECTORY_ADDRESS);
		 dump.append(corpDirSetting);
		 dump.append("\n");
		 
		 dump.append("ENABLE_MOBILE_ASSISTANT : ");
		 Boolean enableMobileAssistantSetting = prefs.getPreferenceBooleanValue(TangoConfigManager.ENABLE_MOBILE_ASSISTANT);
		 dump.append(enableMobileAssistantSetting);
		 dump.append("\n");
		 
		 dump.append("MOBILE_ASSISTANT_ADDRESS : ");
		 String mobileAssistantSetting = prefs.getPreferenceStringValue(TangoConfigManager.MOBILE_ASSISTANT_ADDRESS);
		 dump.append(mobileAssistantSetting);
		 dump.append("\n");
		 
		 dump.append("MOBILEUC_ALLOWED : ");
		 Boolean mobileUCSetting = prefs.getPreferenceBooleanValue(TangoConfigManager.MOBILEUC_ALLOWED);
		 dump.append(mobileUCSetting);
		 dump.append("\n");
		 
		 dump.append("HAS_FORCED_TRUNKING : ");
		 Boolean hasForcedTrunkingSetting = prefs.getPreferenceBooleanValue(TangoConfigManager.HAS_FORCED_TRUNKING);
		 dump.append(hasForcedTrunkingSetting);
		 dump.append("\n");		 
		 
		 dump.append("ALLOW_VOIP : ");
		 Boolean allowVOIP = prefs.getPreferenceBooleanValue(TangoConfigManager.ALLOW_VOIP);
		 dump.append(allowVOIP);
		 dump.append("\n");

		 dump.append("ALLOW_TWO_STAGE : ");
		 Boolean allowTwoStage = prefs.getPreferenceBooleanValue(TangoConfigManager.ALLOW_TWO_STAGE);
		 dump.append(allowTwoStage);
		 dump.append("\n");
		 
		 dump.append("TWO_STAGE_NUMBER : ");
		 String twoStageNumberSetting = prefs.getPreferenceStringValue(TangoConfigManager.TWO_STAGE_NUMBER);
		 dump.append(twoStageNumberSetting);
		 dump.append("\n");		 
		 
		 dump.append("PERSONAL_OVERRIDE_CODE : ");
		 String personalOverrideCodeSetting = prefs.getPreferenceStringValue(TangoConfigManager.PERSONAL_OVERRIDE_CODE);
		 dump.append(personalOverrideCodeSetting);
		 dump.append("\n");	

		 dump.append("BUSINESS_OVERRIDE_CODE : ");
		 String businessOverrideCodeSetting = prefs.getPreferenceStringValue(TangoConfigManager.BUSINESS_OVERRIDE_CODE);
		 dump.append(businessOverrideCodeSetting);
		 dump.append("\n");		 
		 
		 dump.append("CALLMOVE_CODE : ");
		 String callMoveCodeSetting = prefs.getPreferenceStringValue(TangoConfigManager.CALLMOVE_CODE);
		 dump.append(callMoveCodeSetting);
		 dump.append("\n");		 
		 
		 dump.append("CALL_HANDOFF_NUMBER : ");
		 String callHandOffNumberSetting = prefs.getPreferenceStringValue(TangoConfigManager.CALL_HANDOFF_NUMBER);
		 dump.append(callHandOffNumberSetting);
		 dump.append("\n");		 
		 
		 dump.append("ADVANCED_SETTINGS : ");
		 String advancedSettingsSetting = prefs.getPreferenceStringValue(TangoConfigManager.ADVANCED_SETTINGS_KEY);
		 dump.append(advancedSettingsSetting);
		 dump.append("\n");		 
		 
		 dump.append("LICENSE_DOMAIN : ");
		 String licenseDomainSetting = prefs.getPreferenceStringValue(TangoConfigManager.LICENSE_DOMAIN_KEY);
		 dump.append(licenseDomainSetting);
		 dump.append("\n");		 
		 
		 dump.append("SUPPORT_EMAIL : ");
		 String supportEmailSetting = prefs.getPreferenceStringValue(TangoConfigManager.SUPPORT_EMAIL_KEY);
		 dump.append(supportEmailSetting);
		 dump.append("\n");		 
		 
		 dump.append("ACCOUNT_TYPE : ");
		 String accountTypeSetting = prefs.getPreferenceStringValue(TangoConfigManager.ACCOUNT_TYPE_KEY);
		 dump.append(accountTypeSetting);
		 dump.append("\n");	

		 dump.append("ALLOW_LOCATION : ");
		 Boolean allowLocation = prefs.getPreferenceBooleanValue(TangoConfigManager.ALLOW_LOCATION);
		 dump.append(allowLocation);
		 dump.append("\n");	
		  
		 dump.append("ALLOW_DATA_DIAL : ");
		 Boolean allowDataDial = prefs.getPreferenceBooleanValue(TangoConfigManager.ALLOW_DATA_DIAL);
		 dump.append(allowDataDial);
		 dump.append("\n");			 

		 dump.append("ENABLE_MESSAGING : ");
		 Boolean enableMsgSetting = prefs.getPreferenceBooleanValue(ENABLE_MESSAGING);
		 dump.append(enableMsgSetting);
		 dump.append("\n");
					
		 dump.append("ENABLE_DIALER : ");
		 Boolean enableDialerSetting = prefs.getPreferenceBooleanValue(ENABLE_DIALER);
		 dump.append(enableDialerSetting);
		 dump.append("\n");
		 					
		 dump.append("TRANSFER_ALLOWED : ");
		 Boolean transferEnabledSetting = prefs.getPreferenceBooleanValue(TRANSFER_ALLOWED);
		 dump.append(transferEnabledSetting);
		 dump.append("\n");			
		 
		 dump.append("CONFERENCE_ALLOWED : ");
		 Boolean conferenceEnabledSetting = prefs.getPreferenceBooleanValue(CONFERENCE_ALLOWED);
		 dump.append(conferenceEnabledSetting);
		 dump.append("\n");			
		 
		 dump.append("HANDOFF_ALLOWED : ");
		 Boolean handoffEnabledSetting = prefs.getPreferenceBooleanValue(HANDOFF_ALLOWED);
		 dump.append(handoffEnabledSetting);
		 dump.append("\n");
		 
		 dump.append("CALL_MOVE_ALLOWED : ");
		 Boolean callmoveEnabledSetting = prefs.getPreferenceBooleanValue(CALL_MOVE_ALLOWED);
		 dump.append(callmoveEnabledSetting);
		 dump.append("\n");
		 
		 dump.append("WARNING_TANGO_AUTOCONFIG : ");
		 Boolean showAutoConfigWarningSetting = prefs.getPreferenceBooleanValue(WARNING_TANGO_AUTOCONFIG);
		 dump.append(showAutoConfigWarningSetting);
		 dump.append("\n");
		 
		 dump.append("TANGO_CALL_TYPE : ");
		 String callTypeSetting = prefs.getPreferenceStringValue(TANGO_CALL_TYPE);
		 dump.append(callTypeSetting);
		 dump.append("\n");
		 
		 dump.append("TANGO_DOMAIN : ");
		 String domainSetting = prefs.getPreferenceStringValue(TANGO_DOMAIN);
		 dump.append(domainSetting);
		 dump.append("\n");

		 dump.append("ENTERPRISE_VOICEMAIL_ALLOWED : ");
		 Boolean entVMSetting = prefs.getPreferenceBooleanValue(ENTERPRISE_VOICEMAIL_ALLOWED);
		 dump.append(entVMSetting);
		 dump.append("\n");

		 dump.append("ENTERPRISE_VOICEMAIL_NUMBER : ");
		 String entVMNumSetting = prefs.getPreferenceStringValue(ENTERPRISE_VOICEMAIL_NUMBER);
		 dump.append(entVMNumSetting);
		 dump.append("\n");

		 // Uses the integer getter to match the setPreferenceIntValue write in
		 // initTangoPreferences.
		 dump.append("TWO_STAGE_PAUSE_COUNT : ");
		 int pauseCountSetting = prefs.getPreferenceRealIntegerValue(TWO_STAGE_PAUSE_COUNT);
		 dump.append(pauseCountSetting);
		 dump.append("\n");

		 dump.append("TWO_STAGE_PROMPT : ");
		 Boolean twoStagePromptSetting = prefs.getPreferenceBooleanValue(TWO_STAGE_PROMPT);
		 dump.append(twoStagePromptSetting);
		 dump.append("\n");
		 
		 dump.append("TWO_STAGE_PREFIX : ");
		 String twoStagePrefixSetting = prefs.getPreferenceStringValue(TWO_STAGE_PREFIX);
		 dump.append(twoStagePrefixSetting);
		 dump.append("\n");
		 
		 dump.append("USER_ALLOW_VOIP_WIFI : ");
		 Boolean userVoipWiFiSetting = prefs.getPreferenceBooleanValue(TANGO_USER_ALLOW_VOIP_WIFI);
		 dump.append(userVoipWiFiSetting);
		 dump.append("\n");
		 
		 dump.append("USER_ALLOW_VOIP_CELLULAR_DATA: ");
		 Boolean userVoipCellularDataSetting = prefs.getPreferenceBooleanValue(TANGO_USER_ALLOW_VOIP_CELLULAR);
		 dump.append(userVoipCellularDataSetting);
		 dump.append("\n");
		 
		 dump.append("USER_ALLOW_DATA_DIAL : ");
		 Boolean userDataDialSetting = prefs.getPreferenceBooleanValue(USE_DATA_DIAL);
		 dump.append(userDataDialSetting);
		 dump.append("\n");

		 dump.append("USER_ALLOW_TWO_STAGE : ");
		 Boolean userTwoStageSetting = prefs.getPreferenceBooleanValue(USE_TWO_STAGE);
		 dump.append(userTwoStageSetting);
		 dump.append("\n");

		 dump.append("USER_ALLOW_VM_NOTIFICATION : ");
		 Boolean allowVMNotificationSetting = prefs.getPreferenceBooleanValue(ALLOW_VM_NOTIFICATION);
		 dump.append(allowVMNotificationSetting);
		 dump.append("\n");
		 
		 dump.append("VOICEMAIL_MODE : ");
		 String voicemailModeSetting = prefs.getPreferenceStringValue(VOICEMAIL_MODE);
		 dump.append(voicemailModeSetting);
		 dump.append("\n");
		
		 dump.append("USE_LOCATION : ");
		 Boolean useLocationSetting = prefs.getPreferenceBooleanValue(USE_LOCATION);
		 dump.append(useLocationSetting);
		 dump.append("\n");
		
		 dump.append("WEB_TIMEOUT : ");
		 String webTimeoutSetting = prefs.getPreferenceStringValue(WEB_TIMEOUT);
		 dump.append(webTimeoutSetting);
		 dump.append("\n"); 	 

		 dump.append("OK_ROUTE_PERSONAL : ");
		 Boolean okRoutePersonalSetting = prefs.getPreferenceBooleanValue(OK_ROUTE_PERSONAL);
		 dump.append(okRoutePersonalSetting);
		 dump.append("\n");	
		 
		 dump.append("DONT_ROUTE_PERSONAL : ");
		 Boolean dontRoutePersonalSetting = prefs.getPreferenceBooleanValue(DONT_ROUTE_PERSONAL);
		 dump.append(dontRoutePersonalSetting);
		 dump.append("\n");	
		 
		 dump.append("TANGO_SERVER_VERSION : ");
		 //If the server release is pre-6.4, show the server as Pre-6.4 instead of the actual build.  
		 String serverVersion = prefs.getPreferenceStringValue(TANGO_SERVER_VERSION);
		 // UNKNOWN covers a null or empty version. A stored "8.1" prints as is, while a version
		 // that compareRelease ranks below "6.4" prints as "Pre 6.4".
		 String serverReleaseType = "UNKNOWN";

		 if(serverVersion != null && !serverVersion.isEmpty()) 
		 {
			 if(TangoConfigManager.isPreSixFourAcceleratorVersion(serverVersion))
				 serverReleaseType = "Pre 6.4";				 
			 else
				 serverReleaseType = serverVersion;
		 }
		 dump.append(serverReleaseType);
		 dump.append("\n");		
		
		 dump.append("TANGO_MOBILE_NUMBER : ");
		 String cellNumber = prefs.getPreferenceStringValue(TANGO_MOBILE_NUMBER);
		 dump.append(cellNumber);
		 dump.append("\n");
		 
		 dump.append("TANGO_MAX_CALLS : ");
		 String maxCalls = prefs.getPreferenceStringValue(TANGO_MAX_CALLS);
		 dump.append(maxCalls);
		 dump.append("\n");
		 
		 dump.append("TANGO_ENABLE_OPUS : ");
		 Boolean enableOpus = prefs.getPreferenceBooleanValue(TANGO_ENABLE_OPUS);
		 dump.append(enableOpus);
		 dump.append("\n");
		 
		 dump.append("TANGO_INTERNATIONAL_PREFIX : ");
		 String intlPrefix = prefs.getPreferenceStringValue(TANGO_INTERNATIONAL_PREFIX);
		 dump.append(intlPrefix);
		 dump.append("\n");
		 
		 dump.append("TANGO_ALWAYS_REPLACE_PLUS : ");
		 Boolean alwaysReplacePlus = prefs.getPreferenceBooleanValue(TANGO_ALWAYS_REPLACE_PLUS);
		 dump.append(alwaysReplacePlus);
		 dump.append("\n");
		 
		 dump.append("BUSINESS_LINE_LABEL : ");
		 String businessLineLabel = prefs.getPreferenceStringValue(BUSINESS_LINE_LABEL);
		 dump.append(businessLineLabel);
		 dump.append("\n");

		 dump.append("TANGO_CALL_RESTRICTION_TIMEOUT : ");
		 String restrictionTimerSetting = prefs.getPreferenceStringValue(TANGO_CALL_RESTRICTION_TIMEOUT);
		 dump.append(restrictionTimerSetting);
		 dump.append("\n");
		 
		 dump.append("TANGO_EMERGENCY_CALL_TIMEOUT : ");
		 String emergencyCallTimeoutSetting = prefs.getPreferenceStringValue(TANGO_EMERGENCY_CALL_TIMEOUT);
		 dump.append(emergencyCallTimeoutSetting);
		 dump.append("\n");

		 dump.append("TANGO_MULTILINE : ");
		 Boolean isMultilineSetting = prefs.getPreferenceBooleanValue(TANGO_MULTILINE);
		 dump.append(isMultilineSetting);
		 dump.append("\n");
		 
		 dump.append("TANGO_BUSINESS_ONLY : ");
		 Boolean isBusinessOnlySetting = prefs.getPreferenceBooleanValue(TANGO_BUSINESS_ONLY);
		 dump.append(isBusinessOnlySetting);
		 dump.append("\n");
		 
		 dump.append("SRTP : ");
		 String isSRTPSetting = prefs.getPreferenceStringValue(TANGO_USE_SRTP);
		 dump.append(isSRTPSetting);
		 dump.append("\n");

		 dump.append("TANGO_USE_TLS : ");
		 Boolean isTLSSetting = prefs.getPreferenceBooleanValue(TANGO_USE_TLS);
		 dump.append(isTLSSetting);
		 dump.append("\n");
		 
		 dump.append("TANGO_TLS_PORT : ");
		 String getTLSPortNumber = prefs.getPreferenceStringValue(TANGO_TLS_PORT);
		 dump.append(getTLSPortNumber);
		 dump.append("\n");
		 
		 dump.append("TANGO_HTTPS_RA_PORT : ");
		 String getHttpsRAPortNumber = prefs.getPreferenceStringValue(TANGO_HTTPS_RA_PORT);
		 dump.append(getHttpsRAPortNumber);
		 dump.append("\n");

		 dump.append("RTP_START_PORT : ");
		 String getRTPPortNumber = prefs.getPreferenceStringValue(SipConfigManager.RTP_PORT);
		 dump.append(getRTPPortNumber);
		 dump.append("\n");

		 dump.append("USER_ALLOW_CALLPREVIEW_NOTIFICATION : ");
		 Boolean userAllowCallpreviewSetting = prefs.getPreferenceBooleanValue(TANGO_USER_CALLPREVIEW_NOTIFICATION);
		 dump.append(userAllowCallpreviewSetting);
		 dump.append("\n");

		 dump.append("TANGO_EARLY_VM_DETECT_MIN : ");
		 String minEarlyVmDetect = prefs.getPreferenceStringValue(TANGO_EARLY_VM_DETECT_MIN);
		 dump.append(minEarlyVmDetect);
		 dump.append("\n");

		 dump.append("TANGO_EARLY_VM_DETECT_MAX : ");
		 String maxEarlyVmDetect = prefs.getPreferenceStringValue(TANGO_EARLY_VM_DETECT_MAX);
		 dump.append(maxEarlyVmDetect);
		 dump.append("\n");

		 dump.append("TANGO_EARLY_VM_DETECT_DEFAULT : ");
		 String defaultEarlyVmDetect = prefs.getPreferenceStringValue(TANGO_EARLY_VM_DETECT_DEFAULT);
		 dump.append(defaultEarlyVmDetect);
		 dump.append("\n");

		 dump.append("TANGO_CARRIER_RING_TIMER_MIN : ");
		 String minCarrierRingTimer = prefs.getPreferenceStringValue(TANGO_CARRIER_RING_TIMER_MIN);
		 dump.append(minCarrierRingTimer);
		 dump.append("\n");

		 dump.append("TANGO_CARRIER_RING_TIMER_MAX : ");
		 String maxCarrierRingTimer = prefs.getPreferenceStringValue(TANGO_CARRIER_RING_TIMER_MAX);
		 dump.append(maxCarrierRingTimer);
		 dump.append("\n");

		 dump.append("TANGO_CARRIER_RING_TIMER_DEFAULT : ");
		 String defaultCarrierRingTimer = prefs.getPreferenceStringValue(TANGO_CARRIER_RING_TIMER_DEFAULT);
		 dump.append(defaultCarrierRingTimer);
		 dump.append("\n");

		 dump.append("DEFAULT_IDENTITY : ");
		 String defaultIdentity = prefs.getPreferenceStringValue(TANGO_IDENTITY_SETTING);
		 // Any value other than "0", including an empty string, prints as personal.
		 dump.append(defaultIdentity.equals("0") ? "business" : "personal");
		 dump.append("\n");

		 dump.append("SHOW_BUSINESS_ONLY : ");
		 Boolean showOnlyBusiness = prefs.getPreferenceBooleanValue(TANGO_SHOW_BUSINESS_CALLS_ONLY);
		 dump.append(showOnlyBusiness);
		 dump.append("\n");

		 dump.append("USER_SHOW_BUSINESS_ONLY : ");
		 // calllogFilter is an integer key outside this class's constants, and its raw number is
		 // printed.
		 int userBusinessOnly = prefs.getPreferenceIntegerValue("calllogFilter");
		 dump.append(userBusinessOnly);
		 dump.append("\n");

		 dump.append("TANGO_ALLOW_SALESFORCE_DELETE : ");
		 Boolean allowSalesforceDelete = prefs.getPreferenceBooleanValue(TANGO_ALLOW_SALESFORCE_DELETE);
		 dump.append(allowSalesforceDelete);
		 dump.append("\n");
		 
		 return dump.toString();
	 }
	 
	 /**
	  * Reads the stored server version rather than a configuration, so the result reflects the
	  * last updateTangoPreferences run. It returns false when no version is stored.
	  */
	 public static boolean isNewMobileAssistantCompliant() {
		 PreferencesWrapper prefs = new PreferencesWrapper(App.context);
	
		 boolean result = false;
	
		 String serverVersion = prefs.getPreferenceStringValue(TANGO_SERVER_VERSION);
		 if(TextUtils.isEmpty(serverVersion)) {
			 return result;
		 }
	
		 // The threshold is inclusive: a compareRelease result of 0 or more returns true.
		 int compared = GeneralUtils.compareRelease(serverVersion, "7.0.5");
		 if(compared >= 0) {
			 result = true;
		 }
	
		 return result;
	 }

	/**
	 * Unlike the stored-version checks, this reads the version and both enable flags from the
	 * configuration being applied. The threshold comes from the string resource
	 * mobileAssistantSupportInServerVersion. The mobile assistant counts only when both it and the
	 * dialer are enabled and the version is non-empty.
	 */
	public static boolean isMobileAssistantCompliant(PreferencesWrapper prefs,
	                                                        CommunicatorConfiguration comm_config) {
		boolean result = false;
		Boolean enableMobileAssistant = comm_config.isEnableMobileAssistant() &&
				comm_config.isEnableDialer();
		String serverVersion = comm_config.getServerVersion();
		if(enableMobileAssistant && !serverVersion.isEmpty()) {
			int compared = GeneralUtils.compareRelease(
					serverVersion, prefs.getContext().getString(R.string.mobileAssistantSupportInServerVersion)
			);
			if(compared >= 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Same pattern as the other version gates, with an inclusive "7.1" threshold on the stored
	 * version and false when it is empty.
	 */
	public static boolean isSendToVoicemailSupported() {
		boolean result = false;
	
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		String serverVersion = prefs.getPreferenceStringValue(TANGO_SERVER_VERSION);
		if(TextUtils.isEmpty(serverVersion)) {
			return result;
		}
	
		int compared = GeneralUtils.compareRelease(serverVersion, "7.1");
		if(compared >= 0) {
			result = true;
		}
	
		return result;
	}
	
	/**
	 * Inclusive "7.2" threshold on the stored version. It shares that threshold with
	 * isHttpDataDialSupported, so the two always agree.
	 */
	public static boolean isMidcallConsultSupported() {
		boolean result = false;
	
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		String serverVersion = prefs.getPreferenceStringValue(TANGO_SERVER_VERSION);
		if (TextUtils.isEmpty(serverVersion)) {
			return result;
		}
	
		int compared = GeneralUtils.compareRelease(serverVersion, "7.2");
		if(compared >= 0) {
			result = true;
		}
	
		return result;
	}
	
	/**
	 * Requires TLS to be on and the SRTP option to be ATTEMPT_SRTP or ENFORCE_SRTP. The default
	 * DISABLE_SRTP, an empty option or TLS off each give false.
	 */
	public static boolean isSrtpSupported() {
		boolean result = false;
	
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		String secureCallCapability = prefs.getPreferenceStringValue(TANGO_USE_SRTP);
		boolean tlsCapability = prefs.getPreferenceBooleanValue(TANGO_USE_TLS);
		if(tlsCapability && !TextUtils.isEmpty(secureCallCapability) &&
				(secureCallCapability.equals("ATTEMPT_SRTP") ||
				secureCallCapability.equals("ENFORCE_SRTP"))) {
			result = true;
		}
	
		return result;
	}
	
	/**
	 * Inclusive "7.0.5" threshold, the same one isNewMobileAssistantCompliant uses on the same
	 * stored version.
	 */
	public static boolean isMidcallSupported() {
		boolean result = false;
	
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		String serverVersion = prefs.getPreferenceStringValue(TANGO_SERVER_VERSION);
		if (TextUtils.isEmpty(serverVersion)) {
			return result;
		}
	
		int compared = GeneralUtils.compareRelease(serverVersion, "7.0.5");
		if(compared >= 0) {
			result = true;
		}
	
		return result;
	}
	
	/**
	 * Inclusive "7.2" threshold on the stored version; false when it is empty.
	 */
	public static boolean isHttpDataDialSupported() {
		boolean result = false;
	
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		String serverVersion = prefs.getPreferenceStringValue(TANGO_SERVER_VERSION);
		if (TextUtils.isEmpty(serverVersion)) {
			return result;
		}
	
		int compared = GeneralUtils.compareRelease(serverVersion, "7.2");
		if(compared >= 0) {
			result = true;
		}
	
		return result;
	}
	
	/**
	 * Inclusive "8.0" threshold on the stored version; false when it is empty.
	 */
	public static boolean isVoIPTermPushSupported() {
		boolean result = false;
	
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		String serverVersion = prefs.getPreferenceStringValue(TANGO_SERVER_VERSION);
		if(TextUtils.isEmpty(serverVersion)) {
			return result;
		}
	
		int compared = GeneralUtils.compareRelease(serverVersion, "8.0");
		if(compared >= 0) {
			result = true;
		}
	
		return result;
	}
	
	/**
	 * A stored value wins. The build's SHOWSPLASH default applies only when the wrapper returns
	 * null.
	 */
	public static boolean isShowSplash() {
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		Boolean enableSplashSetting = prefs.getPreferenceBooleanValue(TANGO_ENABLE_SPLASH);
		if (enableSplashSetting == null) {
			return BuildConfig.SHOWSPLASH;
		} else {
			return enableSplashSetting;
		}
	}
	
	/**
	 * Decided only by the build constant; no preference is consulted.
	 */
	public static boolean isShowSplashText() {
		return BuildConfig.SHOWSPLASHTEXT;
	}
	
	/**
	 * Takes the version as an argument instead of reading it. Null or empty counts as not pre-6.4,
	 * so callers handle the unknown case themselves, as dumpConfigSettings does with UNKNOWN.
	 */
	public static boolean isPreSixFourAcceleratorVersion(String serverVersion) {
		boolean result = false;
	
		if(serverVersion == null || serverVersion.isEmpty()) {
			return result;
		}
	
		if(GeneralUtils.compareRelease(serverVersion,"6.4") < 0) {
			result = true;
		}
	
		return result;
	}
	
	
	/**
	 * Inclusive "8.1" threshold on the stored version; false when null or empty.
	 */
	public static boolean isPost8dot1AcceleratorVersion() {
		boolean result = false;
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		String serverVersion = prefs.getPreferenceStringValue(TANGO_SERVER_VERSION);
	
		if(serverVersion == null || serverVersion.isEmpty()) {
			return result;
		}
	
		int compared = GeneralUtils.compareRelease(serverVersion, "8.1");
	
		if(compared >= 0)
			result = true;
	
		return result;
	}
	
	public static boolean isSyncVmailHttpServerVersion() {
		boolean result = false;
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
	
		String serverVersion = prefs.getPreferenceStringValue(TANGO_SERVER_VERSION);
	
		if(serverVersion == null || serverVersion.isEmpty())
			return result;
	
		int compared = GeneralUtils.compareRelease(serverVersion, "8.2.0.1");
	
		if(compared >= 0)
			result = true;
	
		return result;
	}

	/**
	 * A null Boolean from the wrapper, meaning nothing is stored under the key, counts as
	 * unsupported. The three getters that follow use the same rule.
	 */
	public static boolean isCallCenterSupported() {
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);

		Boolean callCenterSupport = prefs.getPreferenceBooleanValue(TANGO_CALL_CENTER_SUPPORTED);

        return callCenterSupport == null ? false : callCenterSupport;
	}

    public static boolean isRDSSupported() {
        PreferencesWrapper prefs = new PreferencesWrapper(App.context);

        Boolean rdsSupport = prefs.getPreferenceBooleanValue(TANGO_RDS_SUPPORTED);

        return rdsSupport == null ? false : rdsSupport;
    }

    public static boolean isSalesforceSupported() {
        PreferencesWrapper prefs = new PreferencesWrapper(App.context);

        Boolean salesforceSupported = prefs.getPreferenceBooleanValue(TANGO_SALESFORCE_SUPPORTED);

        return salesforceSupported == null ? false : salesforceSupported;
    }

    public static boolean isDynamicsSupported() {
        PreferencesWrapper prefs = new PreferencesWrapper(App.context);

        Boolean dynamicsSupported = prefs.getPreferenceBooleanValue(TANGO_DYNAMICS_SUPPORTED);

        return dynamicsSupported == null ? false : dynamicsSupported;
    }

	/**
	 * Only when the general call move permission is off does the push-specific flag decide, and a
	 * null value from it counts as false.
	 */
	public static boolean isCallMovePushSupported() {
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		if (prefs.getPreferenceBooleanValue(CALL_MOVE_ALLOWED)) { // General call move support also enables push
			return true;
		}
		Boolean callMovePushSupport = prefs.getPreferenceBooleanValue(TANGO_CALLMOVE_PUSH_SUPPORTED);

        return callMovePushSupport == null ? false : callMovePushSupport;
	}

    /**
     * Same precedence as isCallMovePushSupported, using the pull-specific flag; a null value
     * counts as false.
     */
    public static boolean isCallMovePullSupported() {
        PreferencesWrapper prefs = new PreferencesWrapper(App.context);
        if (prefs.getPreferenceBooleanValue(CALL_MOVE_ALLOWED)) { // General call move support also enables pull
            return true;
        }
        Boolean callMovePullSupport = prefs.getPreferenceBooleanValue(TANGO_CALLMOVE_PULL_SUPPORTED);

        return callMovePullSupport == null ? false : callMovePullSupport;
    }
	
		/**
		 * Uses the given context instead of App.context. Business-only applies only without
		 * MobileUC: for example, business-only true with MobileUC true gives false.
		 */
		public static boolean isBusinessOnly(Context ctx) {
			PreferencesWrapper prefs = new PreferencesWrapper(ctx);
			Boolean onlyBusiness = prefs.getPreferenceBooleanValue(TANGO_BUSINESS_ONLY);
			Boolean uc = prefs.getPreferenceBooleanValue(MOBILEUC_ALLOWED);
			return onlyBusiness && !uc;
		}

		/**
		 * Returns the URI scheme prefix including the colon. TLS on gives the secure SIP scheme
		 * "sips:"; otherwise it is "sip:".
		 */
		public static String getSchemeType() {
			PreferencesWrapper prefs = new PreferencesWrapper(App.context);
			String schemeType = "sip:";
			if(prefs.getPreferenceBooleanValue(TANGO_USE_TLS)) schemeType = "sips:";
			return schemeType;
		}

		/**
		 * Active only when the multiline flag is true and the account type is non-empty and not
		 * CORPORATE_ONLY. For example, "CORPORATE" with multiline true gives true, while an empty
		 * type or a null flag gives false.
		 */
		public static boolean isMultilineActive() {
			PreferencesWrapper prefs = new PreferencesWrapper(App.context);
			Boolean multiline = prefs.getPreferenceBooleanValue(TANGO_MULTILINE);
			multiline = multiline != null ? multiline : false;
			String accType = prefs.getPreferenceStringValue(ACCOUNT_TYPE_KEY);
			
			return !TextUtils.isEmpty(accType) && multiline && !accType.equalsIgnoreCase("CORPORATE_ONLY");		
		}

		/**
		 * An empty account type counts as corporate-only. That also keeps useCallingPrompt and
		 * showCallingPrompt false until a type is stored.
		 */
		public static boolean isAccountCorpOnly() {
			PreferencesWrapper prefs = new PreferencesWrapper(App.context);
			String accType = prefs.getPreferenceStringValue(ACCOUNT_TYPE_KEY);

			if (TextUtils.isEmpty(accType)) return true;

			if (accType.equalsIgnoreCase("CORPORATE_ONLY")) {
				return true;
			} else {
				return false;
			}
		}
        /**
         * equalsIgnoreCase compares the whole string, so "CORPORATE_ONLY" does not match here.
         * Only "CORPORATE", in any letter case, returns true.
         */
        public static boolean isAccountCorpWithPersonal() {
                PreferencesWrapper prefs = new PreferencesWrapper(App.context);
                String accType = prefs.getPreferenceStringValue(ACCOUNT_TYPE_KEY);
                return !TextUtils.isEmpty(accType) && accType.equalsIgnoreCase("CORPORATE");
        }

	/**
	 * Only a stored "PERSONAL", in any letter case, returns true; an empty or missing type returns
	 * false.
	 */
	public static boolean isAccountPersonal() {
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		String accType = prefs.getPreferenceStringValue(ACCOUNT_TYPE_KEY);

		return !TextUtils.isEmpty(accType) && accType.equalsIgnoreCase("PERSONAL");

	}
	
	public static boolean isMessagingOnly() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(App.context);
		Boolean dialerEnabled = prefs.getPreferenceBooleanValue(ENABLE_DIALER, false);
		Boolean messagingEnabled = prefs.getPreferenceBooleanValue(ENABLE_MESSAGING, false);

		return false;  // Messaging-only mode is always off

	}
	 
	/**
	 * Reads through the provider wrapper with false as the default when nothing is stored.
	 */
	public static boolean isMessagingSupported() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(App.context);
		Boolean messagingEnabled = prefs.getPreferenceBooleanValue(ENABLE_MESSAGING, false);
		return messagingEnabled;
	}

	public static boolean isMessagingHttpServerVersion() {
		boolean result = false;
	
		PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		String serverVersion = prefs.getPreferenceStringValue(TANGO_SERVER_VERSION);
	
		if (serverVersion == null || serverVersion.isEmpty()) {
					return result;
		}
	
		int compared = GeneralUtils.compareRelease(serverVersion, "9.3.0.0");
	
		if (compared >= 0) {
					result = true;
		}
	
		return result;
	}

	/**
	 * The default argument matches the label written by initTangoPreferences, so the fallback is
	 * the same whether or not defaults were ever written.
	 */
	public static String getBusinessLineLabel() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(App.context);
		String label = prefs.getPreferenceStringValue(BUSINESS_LINE_LABEL, "Tango Communicator");
		return label;
	}
	
	/**
	 * Defaults to false. Each configuration update rewrites the value from isAllowQuit().
	 */
	public static boolean allowQuit() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(App.context);
		boolean result = prefs.getPreferenceBooleanValue(TANGO_ALLOW_QUIT, false);
		return result;
	}

    /**
     * WEB_TIMEOUT is not written by initTangoPreferences or updateTangoPreferences. This returns
     * whatever integer the provider wrapper yields for that key.
     */
    public static int getHttpTimeout() {
        PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(App.context);
        return prefs.getPreferenceIntegerValue(WEB_TIMEOUT);
    }

	/**
	 * The mobile number wins when non-empty. Otherwise the mobile assistant login id is returned,
	 * which is null when nothing is stored, since null is the default passed in.
	 */
	public static String getLoginName() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(App.context);
		if (!TextUtils.isEmpty(prefs.getPreferenceStringValue(TANGO_MOBILE_NUMBER, null))) {
			return prefs.getPreferenceStringValue(TANGO_MOBILE_NUMBER, null);
		}
		return prefs.getPreferenceStringValue(TANGO_MA_LOGINID, null);
	}

	/**
	 * Returns the license domain when it is set, otherwise the literal "Not_licensed", so the
	 * result is never null or empty.
	 */
	public static String getDomain() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(App.context);
		if (!TextUtils.isEmpty(prefs.getPreferenceStringValue(LICENSE_DOMAIN_KEY, null))) {
			return prefs.getPreferenceStringValue(LICENSE_DOMAIN_KEY, null);
		}
		return "Not_licensed";
	}

	/**
	 * Loads the SipProfile with id TANGO_ACCOUNT_ID using the full projection and returns its data
	 * field, or null when no profile is found.
	 */
	public static String getLoginPassword() {
		SipProfile account = SipProfile.getProfileFromDbId(App.context, TANGO_ACCOUNT_ID,
		                                                          DBProvider.ACCOUNT_FULL_PROJECTION);
		return account != null ? account.data : null;
	}

	/**
	 * Listener contract for configuration changes. Implementers receive an int status and whether
	 * the account is activated.
	 */
	public interface OnTangoConfigChanged {
		void onTangoConfigChanged(int canoConfigStatus, boolean activatedStatus);
	}

	/**
	 * Both conditions must hold: the account must not count as corporate-only, an empty type
	 * included, and the user's prompt preference, false by default, must be on.
	 */
	public static boolean showCallingPrompt() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(App.context);
		Boolean showCallPrompt = prefs.getPreferenceBooleanValue(TANGO_IDENTITY_PROMPT_SETTING, false);
		
		return useCallingPrompt() && showCallPrompt;
	}

	/**
	 * Tied directly to isAccountCorpOnly: any stored type other than CORPORATE_ONLY, as long as it
	 * is non-empty, allows the prompt.
	 */
	public static boolean useCallingPrompt() {
		return !isAccountCorpOnly();
	}

	/**
	 * Defaults to false. Each configuration update rewrites the value from
	 * isSalesforceAllowCallRecordDelete().
	 */
	public static boolean allowSalesforceDelete() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(App.context);
		return prefs.getPreferenceBooleanValue(TANGO_ALLOW_SALESFORCE_DELETE, false);
	}

	/**
	 * Defaults to false when nothing is stored. Each configuration update rewrites the value from
	 * isHasForcedTrunking().
	 */
	public static boolean isForcedTrunking() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(App.context);
		return prefs.getPreferenceBooleanValue(HAS_FORCED_TRUNKING, false);
	}
}
