/*
 * Runs the setup screen for one account type. It binds the username, password and server fields,
 * fills them from stored preferences and the profile, checks them on save and copies them into a
 * SipProfile. fillLayout must run first, because it calls bindFields, which looks up the
 * preference objects and creates the PreferencesWrapper that the other methods read. Until
 * activation completes, canSave and the username listener either build the server name from the
 * text after "@" in the username or show the server field so it can be typed in. canSave stores
 * the server and username and sets a restart flag when they or the password differ from the values
 * captured in fillLayout.
 */
package com.normetix.wizards.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.EditTextPreference.OnBindEditTextListener;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.normetix.api.SipProfile;
import com.normetix.ui.SipHome;
import com.normetix.ui.prefs.hc.PrefsLoaderFragment;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.network.UtilNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class TangoCommunicator extends BaseImplementation {

	protected static final String THIS_FILE = "Tango Communicator";
	protected static final String FIELD_PROXY = "proxy";

	/**
	 * Maps field keys to string resources for getDefaultFieldSummary; any key not listed gets an
	 * empty summary.
	 */
	private static HashMap<String, Integer> SUMMARIES = new HashMap<String, Integer>(){
		private static final long serialVersionUID = -5743705263738203615L;
		{
			put("username", R.string.w_tango_email_addr_desc);
			put("password", R.string.w_tango_password_desc);
			put("server", R.string.w_tango_server_desc);
		}
	};
	protected EditTextPreference accountProxy;
	/**
	 * Set by canSave and read through needRestart; nothing in this class sets it back to false.
	 */
	private boolean needsRestart = false;
	private EditTextPreference accountUserNameEmailAddr;
	private EditTextPreference accountPassword;
	private EditTextPreference accountServer;
	private EditTextPreference accountId;
	private ListPreference identityChoice;
	private ListPreference accountTransport;
	/**
	 * Loaded in bindFields and set true by buildAccount after the first build; while false, the
	 * server name may be built from the username.
	 */
	private boolean initialActivationCompleted = false;
	private PreferencesWrapper prefs = null;
	private boolean debug = false;
	private String whitespaceRegex = "\\s";
	/**
	 * Matches one whitespace character; with replaceAll it removes every space, so " a b " becomes
	 * "ab".
	 */
	private Pattern whitespacePattern = Pattern.compile(whitespaceRegex);
	private String mobileAssistantAddress;
	/**
	 * Baselines captured in fillLayout; canSave compares the edited fields against them to decide
	 * on a restart.
	 */
	private String origUsername;
	private String origPassword;

	/**
	 * Domain seen at the last username check; canSave compares against it so the invalid-domain
	 * toast is not repeated for the same domain.
	 */
	private String previousDomain = null;

	private Button resetPwdButton = null;

	/**
	 * Runs before a new username is stored, so it works on newValue rather than the field text.
	 */
	Preference.OnPreferenceChangeListener addressChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            if(!SipHome.isFreeRange())
            {
                String emailAddr = (String)newValue;
                String domain = retrieveLoginDomainFromEmailAddr(emailAddr);
                // Passing a null field makes isValidEmail check newValue itself.
                if (isValidEmail(null, emailAddr))
                {
                    if (!(UtilNetwork.isValidDomain(domain)))
                    {
                        Toast.makeText(parent.getActivity().getApplication().getApplicationContext(), "Invalid email address domain name. Unable to determine the configuration server address.", Toast.LENGTH_LONG).show();
                    }
                    hidePreference(null, "server");
                    addPreference(accountServer);
                    // Uses newValue because the field still holds the previous username at this
                    // point.
                    parseAccountServer(emailAddr);
                }
                else
                {
                    hidePreference(null, "server");
                    addPreference(accountServer);
                }
                previousDomain = domain;
            }
            // Returning true accepts the typed username as is.
            return true;
        }
    };

    /**
     * Turns the single letters "c", "m" and "l" into preset server values.
     */
    Preference.OnPreferenceChangeListener serverChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            if (newValue != null)
            {
                if (newValue.equals("c"))
                {
                    accountServer.setText("corporate.vendor.example");
                    // The preset is stored by setText; returning false discards the typed letter
                    // so it does not overwrite the preset.
                    return false;
                }
                if (newValue.equals("m"))
                {
                    accountServer.setText("mobility.vendor.example");
                    return false;
                }
                if (newValue.equals("l"))
                {
                    accountServer.setText("192.168.100.146");
                    return false;
                }
            }
            // Any other value, including null, is accepted unchanged.
            return true;
        }
    };

	@Override
	public String getDefaultFieldSummary(String fieldName) {
		Integer res = SUMMARIES.get(fieldName);
		if (res != null) {
			return parent.getString(res);
		}
		return "";
	}

    /**
     * Must run before the other methods: fillLayout and canSave use the username and server fields
     * and prefs without null checks.
     */
    private void bindFields() {
		accountId = (EditTextPreference) findPreference("accountId");
		accountUserNameEmailAddr = (EditTextPreference) findPreference("username");
        accountUserNameEmailAddr.setOnPreferenceChangeListener(addressChangeListener);
		accountPassword = (EditTextPreference) findPreference("password");
		if (accountPassword != null) {
			accountPassword.setOnBindEditTextListener(new OnBindEditTextListener() {
				@SuppressLint("WrongConstant")
				@Override
				public void onBindEditText(@NonNull EditText editText) {
					// Masks the typed characters, and the selection puts the cursor after the
					// existing text.
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setSelection(editText.length());
				}
			});
		}

		accountServer = (EditTextPreference) findPreference("server");

		if (accountServer != null) {
			accountServer.setOnBindEditTextListener(new OnBindEditTextListener() {
				@SuppressLint("WrongConstant")
				@Override
				public void onBindEditText(@NonNull EditText editText) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setSelection(editText.length());
					// Copies the existing filters and puts the alphanumeric filter first, so the
					// earlier filters still apply after it.
					ArrayList<InputFilter> curFilters = new ArrayList<InputFilter>(Arrays.asList(editText.getFilters()));
					curFilters.add(0, new PrefsLoaderFragment.AlphaNumericInputFilter());
					editText.setFilters(curFilters.toArray(new InputFilter[curFilters.size()]));
					editText.setEllipsize(TextUtils.TruncateAt.END);
				}
			});
		}

		previousDomain = "";

		prefs = new PreferencesWrapper(parent.getActivity().getApplicationContext());
		// Read once per bind; buildAccount updates both this field and the stored flag.
		initialActivationCompleted = prefs.getPreferenceBooleanValue("initial_activation_complete");

		hidePreference(null, "identity_ui");

		// Only advanced users get accountTransport bound, and fillLayout and buildAccount touch it
		// only under the same check.
		if(prefs.isAdvancedUser()) {
			accountTransport = (ListPreference) findPreference("transport");

		}
		else{
			hidePreference(null, "connection");
			// For free-range users, or before activation, the server field starts hidden because
			// its value comes from the username.
			if(SipHome.isFreeRange()
                    || !initialActivationCompleted)
			{
				hidePreference(null, "server");
			}
		}
	}


	@Override
	public void fillLayout(final SipProfile account) {
		bindFields();
		mobileAssistantAddress = prefs.getPreferenceStringValue("pref_tango_configAddress_key");
		accountUserNameEmailAddr.setText(prefs.getPreferenceStringValue("tango_ma_login_id"));
		// With no stored login id, the device line number is used if READ_PHONE_STATE is granted;
		// "+4412345" becomes "4412345".
		if (TextUtils.isEmpty(accountUserNameEmailAddr.getText())) {
            try {
                TelephonyManager tMgr = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
                String phoneNumber = "";
                if (ContextCompat.checkSelfPermission(App.context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    phoneNumber = tMgr.getLine1Number();
                }

                if (!TextUtils.isEmpty(phoneNumber)) {
                    accountUserNameEmailAddr.setText(phoneNumber.replace("+", ""));

                    if(!SipHome.isFreeRange() && !initialActivationCompleted)
                    {
                        hidePreference(null, "server");
                        addPreference(accountServer);
                    }
                }
            } catch (Exception e) {
                //do nothing
            }
        }
        accountPassword.setText(account.data != null ? account.data : "");
		// Keeps origUsername non-null so the equals call in canSave works.
		origUsername = TextUtils.isEmpty(prefs.getPreferenceStringValue("tango_ma_login_id")) ? "" : prefs.getPreferenceStringValue("tango_ma_login_id");
		origPassword = account.data != null ? account.data : "";
		accountServer.setText(mobileAssistantAddress);

		accountServer.setOnPreferenceChangeListener(serverChange);

		if(prefs.isAdvancedUser()) {
			accountTransport.setValue(String.valueOf(account.transport));
		}
	}

	@Override
	public void updateDescriptions() {
		setStringFieldSummary("username");
		setPasswordFieldSummary("password");
		setStringFieldSummary("server");
	}

	@Override
	public boolean canSave() {
		stripWhiteSpaceFromPreferenceFields();
		boolean validate = true;
		// The non-short-circuit & makes each checkField call run even after validate is already
		// false.
		validate = checkField(accountPassword, !passwordHasUserInput()) & validate;
		validate = checkField(accountUserNameEmailAddr, !usernameHasUserInput()) & validate;
		if(false == SipHome.isFreeRange()) {
            // Before activation, a non-empty username decides whether the server is built
            // automatically or must be typed in.
            if(!initialActivationCompleted && usernameHasUserInput())
            {
                String domain = retrieveLoginDomainFromEmailAddr(accountUserNameEmailAddr.getText());
                if (isValidEmail(accountUserNameEmailAddr, null))
                {
                    if (!(UtilNetwork.isValidDomain(domain)))
                    {
                        // The toast appears only when the bad domain differs from the last one
                        // checked; the server then becomes required.
                        if(!domain.equalsIgnoreCase(previousDomain)) {
                            hidePreference(null, "server");
                            addPreference(accountServer);
                            Toast.makeText(parent.getActivity(), "Invalid email address domain name. Unable to determine the configuration server address.", Toast.LENGTH_LONG).show();
                        }
                        // the server must then be typed in
                        validate = checkField(accountServer, !serverHasUserInput()) & validate;
                    }
                    else
                    {
                        hidePreference(null, "server");
                        // For a valid domain, the server field is hidden and filled from the
                        // username.
                        parseAccountServerfromUsername();
                    }
                }
                else
                {
                    hidePreference(null, "server");
                    addPreference(accountServer);
                    validate = checkField(accountServer, !serverHasUserInput()) & validate;
                }
                previousDomain = domain;
            }
            else
            {
                // After activation, or with an empty username, the server field must not be empty.
                validate = checkField(accountServer, !serverHasUserInput()) & validate;
            }
		}

		String updatedAccountServer = TextUtils.isEmpty(accountServer.getText()) ? "" : accountServer.getText().trim();
		String updatedAccountUserNameEmailAddr = TextUtils.isEmpty(accountUserNameEmailAddr.getText()) ? "" : accountUserNameEmailAddr.getText().trim();

		// Grouped as (validate and server changed) or username changed, so a changed username
		// enters this branch even when validation failed. The mobile assistant key is cleared and
		// the preferences are reinitialised.
		if(validate && !mobileAssistantAddress.equals(updatedAccountServer) || !origUsername.equals(updatedAccountUserNameEmailAddr)) {
			Log.d(THIS_FILE, "Auto config address or username changed ....");
			prefs.setPreferenceStringValue("pref_tango_mobileAssistant_key", "");
			needsRestart = true;
			TangoConfigManager.initTangoPreferences(new PreferencesWrapper(App.context));
		}

		if(validate) {
			if(origPassword != null) {
				// Compared after trimming; fillLayout always sets origPassword, to "" at least.
				if(!origPassword.equals(accountPassword.getText().trim())){
					needsRestart = true;
					Log.d(THIS_FILE, "Password changed ....");
				}
			}
		}

		// Server and username are stored even when validation fails; only has_already_setup
		// depends on success.
		prefs.setPreferenceStringValue("pref_tango_configAddress_key", accountServer.getText());
		prefs.setPreferenceStringValue("tango_ma_login_id", accountUserNameEmailAddr.getText());
		if(validate)
        {
            prefs.setPreferenceBooleanValue("has_already_setup", true);
        }
		return validate;
	}

	/**
	 * Parses the list value as an int; a value such as "abc" logs an error and gives defaultValue.
	 */
	private static int getIntValue(ListPreference pref, int defaultValue) {
		int result;
		try {
			result = Integer.parseInt(pref.getValue());
		} catch (NumberFormatException e) {
			android.util.Log.e(THIS_FILE, "List item is not a number");
			result = defaultValue;
		}
		return result;
	}

	@Override
	public SipProfile buildAccount(SipProfile account) {
		account.display_name = "Tango Communicator";
		account.active = true;

		account.realm = "*";
		account.username = prefs.getPreferenceStringValue("tango_mobile_number");
		account.data = (String) getText(accountPassword);
		account.scheme = "Digest";
		account.datatype = 0;

		// Disable presence publishing
		account.publish_enabled = 0;
		account.reg_timeout = 600;
		account.reg_delay_before_refresh = 19;
		account.allow_contact_rewrite = true;
		account.contact_rewrite_method = 4;

		// No RFC5626 instance id registration
		account.use_rfc5626 = false;

		if(prefs.isAdvancedUser()) {
			// Falls back to 2 when the transport list value does not parse.
			account.transport = getIntValue(accountTransport, 2);
		}

		account.try_clean_registers = 0;

		// With no SIP server address stored, the account id, voicemail and registration targets
		// are cleared.
		if(prefs.getPreferenceStringValue("pref_sipServerAddress_key").isEmpty()) {
			account.acc_id = "";
			account.mwi_enabled = false;
			account.vm_nbr = "";
			account.reg_uri = null;
			account.proxies = null;
		}

		// On the first build, marks activation complete both locally and in the stored
		// preferences; after that, the parseAccountServer methods do nothing.
		if(false == initialActivationCompleted) {
			if (false == prefs.getPreferenceBooleanValue("initial_activation_complete")) {
				prefs.setPreferenceBooleanValue("initial_activation_complete", true);
				initialActivationCompleted = true;
			}
		}

		return account;
	}

	@Override
	public boolean needRestart() {
		return needsRestart;
	}

	@Override
	public int getBasePreferenceResource() {
		return R.xml.w_tango_preferences;
	}

    /**
     * Builds the server name as prefix + "." + the text after the first "@". split has no limit,
     * so "a@b@c" gives only "b" as the domain.
     */
    protected void parseAccountServerfromUsername() {
    	if(!SipHome.isFreeRange()) {
            if(!initialActivationCompleted) {
                String[] emailAddr = accountUserNameEmailAddr.getText().split("@");
                if (emailAddr.length > 1) {
                    StringBuilder hostname = new StringBuilder(7);
                    hostname.append(parent.getResources().getString(R.string.tango_autodiscovery_domain_prefix));
                    hostname.append(".");
                    String domain = emailAddr[1];
                    hostname.append(domain);

                    accountServer.setText(hostname.toString());
                    accountServer.setSummary(hostname.toString());
                }
            }
        }
    }

    /**
     * Same rule as parseAccountServerfromUsername, but applied to the given string; the listener
     * calls it before the field is updated.
     */
    protected void parseAccountServer(String emailAddrStr) {
        if(!SipHome.isFreeRange()) {
            if(!initialActivationCompleted) {
                String[] emailAddr = emailAddrStr.split("@");
                if (emailAddr.length > 1) {
                    StringBuilder hostname = new StringBuilder(7);
                    hostname.append(parent.getResources().getString(R.string.tango_autodiscovery_domain_prefix));
                    hostname.append(".");
                    String domain = emailAddr[1];
                    hostname.append(domain);

                    accountServer.setText(hostname.toString());
                    accountServer.setSummary(hostname.toString());
                }
            }
        }
    }

    /**
     * A non-null field overrides address. The text is split at the first "@", and both sides must
     * have at least two characters: "ab@cd" passes, while "a@cd", "ab@c" and "abcd" fail.
     */
    public static boolean isValidEmail(EditTextPreference field, String address) {
        if(field != null)
        {
            address = field.getText();
        }

        if (address == null) return false;
        try {
            String[] emailAddr = address.split("@", 2);
            if(emailAddr.length != 2 || 1 >= emailAddr[0].length() || 1 >= emailAddr[1].length())
            {
                return false;
            }
        } catch (Exception e) {
            android.util.Log.e(THIS_FILE, "Caught exception validating email address.");
            return false;
        }
        return true;
    }

	/**
	 * Removes all whitespace from each non-empty field; empty fields are left as they are.
	 */
	private void stripWhiteSpaceFromPreferenceFields()
	{
		if(passwordHasUserInput())
		{
			accountPassword.setText(whitespacePattern.matcher(accountPassword.getText()).replaceAll(""));
		}

		if(usernameHasUserInput())
		{
			accountUserNameEmailAddr.setText(whitespacePattern.matcher(accountUserNameEmailAddr.getText()).replaceAll(""));
		}

		if(serverHasUserInput())
		{
			accountServer.setText(whitespacePattern.matcher(accountServer.getText()).replaceAll(""));
		}
	}

	/**
	 * False for both null and empty text.
	 */
	private boolean serverHasUserInput(){return (false == TextUtils.isEmpty(accountServer.getText()));}

	private boolean usernameHasUserInput(){return (false == TextUtils.isEmpty(accountUserNameEmailAddr.getText()));}

	private boolean passwordHasUserInput(){return (false == TextUtils.isEmpty(accountPassword.getText()));}

    /**
     * Returns the trimmed text after the first "@", or "" when there is none. A null address
     * throws inside the try and also gives "". Because split has a limit of 2, "a@b@c" gives
     * "b@c".
     */
    private static String retrieveLoginDomainFromEmailAddr(String emailAddress)
    {
        try {
            String domain = "";
            emailAddress = (null == emailAddress ? null : emailAddress.trim());
            String[] emailAddrParts = emailAddress.split("@", 2);
            if(emailAddrParts.length > 1)
            {
                domain = emailAddrParts[1];
            }
            return domain;
        } catch (Exception e) {
            android.util.Log.e(THIS_FILE, "Caught exception retrieving login server from email address.");
        }
        return "";
    }

	/**
	 * Preference changes need no response here; the listeners on the username and server fields
	 * handle edits.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

}
