/*
 * Builds the semicolon-separated key=value strings that report device, network and VoIP state,
 * handoff service and location, and keeps the SIP account with id 1 in step with the configured
 * server address. The VoIP state is decided from preferences checked in a fixed order, and the
 * network header also reads that account's proxy and connection type through the content resolver.
 * checkNeedToUpdateProxyAddress resolves the server host to IPv4 on a background task, waits for
 * the answer, writes a changed proxy or connection type back to the account row and returns the
 * reloaded profile. All methods share the preferences wrapper and the application-wide context.
 */
package com.cydefen.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.cydefen.network.UtilNetwork;

import java.net.Inet4Address;
import java.net.InetAddress;

public class TangoRegistrationUtils {

	private static final String THIS_FILE = "TangoRegistrationUtils";
	private Context mContext = null;
	private PreferencesProviderWrapper prefsWrapper = null;

	public TangoRegistrationUtils(Context context) {
		// The context comes from App.context rather than the argument, so all content resolver and
		// system service calls use that context.
		mContext = App.context;
		if (prefsWrapper == null) {
			prefsWrapper = new PreferencesProviderWrapper(mContext);
		}
	}
	
	public String updateTangoDeviceInfoHeader() {
		// Produces a value shaped like "Device=<name>;OS=<version>".
		return "Device=" + PreferencesProviderWrapper.getDeviceName() + ";OS=" + prefsWrapper.getOSVersion(); 
	}

	/**
	 * Returns "disabled" when no network is available; otherwise the answer depends on the active
	 * network's type name, as decided by determineVoipPref.
	 */
	public String getVoIPEnabled() {

		boolean networkAvailable = UtilNetwork.isNetworkAvailable(mContext);
		if (!networkAvailable) {
			return "disabled";
		}
		
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        
        String networkType = networkInfo.getTypeName();

        return determineVoipPref(networkType);
        
	}
	
	/**
	 * The checks run in order: the global allow flag, then the user flag on Wi-Fi only, then the
	 * cellular flag on anything not named "wifi", then the stored call type. For example, type
	 * "mobile" with VoIP allowed but the cellular flag off gives "disabled", while Wi-Fi with both
	 * allow flags on and a call type of 1 gives "enabled".
	 */
	private String determineVoipPref(String netType) {
		if (prefsWrapper.getPreferenceBooleanValue("pref_tango_allowVoip_key") == false) {
			// VoIP not allowed
			return "disabled";
		}
		else if (netType.equalsIgnoreCase("wifi")) {
			if (prefsWrapper.getPreferenceBooleanValue("pref_tango_userAllowVoip_key") == false) {
				return "disabled";
			}
		}
		
		if (!netType.equalsIgnoreCase("wifi")) {
			if (!canVoIPoverMobile()) {
				return "disabled";
			}
		}

		if (isVoipDisabled()) {
			return "disabled";
		}
		
		return "enabled";
	}
	
	private boolean canVoIPoverMobile() {

		// Make sure the setting to let VOIP run over Carrier is turned on
		if (prefsWrapper.getPreferenceBooleanValue("pref_tango_use_cellular_key") == false) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * With no stored value, the first call writes 0 and still returns false; only a later call
	 * that reads that 0 returns true.
	 */
	private boolean isVoipDisabled() {

		// Call type 0 means VoIP is disabled; a missing value is stored as 0
		Integer networkType = SipConfigManager.getPreferenceIntegerValue(mContext.getApplicationContext(), "pref_tango_call_type_key");
		if (networkType == null) {
			SipConfigManager.setPreferenceIntegerValue(mContext.getApplicationContext(), 
					"pref_tango_call_type_key", 0);
		}
		if (networkType != null) {
			if (networkType.intValue() == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For mobile networks the subtype name becomes radioType, and for other networks the type name
	 * is used. On Wi-Fi the header carries the SSID, and an SSID containing a space is reported as
	 * "unknown".
	 */
	public String updateTangoNetworkHeader() {

		String header = "";
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
        	
        	String networkType;
        	if (networkInfo.getTypeName().equalsIgnoreCase("mobile")) {
        		networkType = networkInfo.getSubtypeName();
        	}
        	else {
        		networkType = networkInfo.getTypeName();
        	}
        	
        	WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        	// VoIP is decided from the plain type name, so a mobile network is judged by the
        	// cellular flag whatever its subtype.
        	String voipPref = determineVoipPref(networkInfo.getTypeName());
        	if ((networkInfo.getTypeName().equalsIgnoreCase("WIFI")) &&
        			(wifiMgr != null)) {
        		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        		if (wifiInfo != null) {
	        		String ssid = wifiInfo.getSSID();
	        		if ((ssid != null) && (ssid.contains(" "))) {
	        			ssid = "unknown";               		
	        		}
	        		header = "radio=" + networkType + ";" + "VoIP=" + voipPref + ";SSID=" + ssid;
        		}
        		else {
        			// Wi-Fi with no connection info is reported as cellular, with the type name as
        			// radioType.
        			header = "radio=CELLULAR;radioType=" + networkType + ";VoIP=" + voipPref;
        		}
        	}
        	else {
        		header = "radio=CELLULAR;radioType=" + networkType  + ";VoIP=" + voipPref;
        	}
        } // if networkInfo
        else {
        	// Network is unavailable but default to VoIP ON
        	header = "radio=unknown;VoIP=enabled";
        }

        String proxyAddress = null;
        String connType = "";
    	try {
        	// Only the account row with id 1 is read. A failure here leaves proxyAddress null and
        	// connType empty, and the header goes out without those fields.
        	Cursor c = mContext.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), null, null, null, null);
    		if (c != null) {
    			try {
    				if (c.getCount() > 0) {
    					c.moveToFirst();
    					SipProfile sip_profile =  new SipProfile(c);
    					proxyAddress = sip_profile.getProxyAddress();
    					connType = sip_profile.getConnectionType();
    	                SipUri.ParsedSipUriInfos parsed = SipUri.parseSipUri(proxyAddress);
    	                proxyAddress = parsed.domain.split(";")[0];
    				}
    			}
    			catch (Exception e) {
    				Log.e(THIS_FILE, "Error trying to get sip profile proxy", e);
    			} 
    			finally {
    				c.close();
    			}
    		}
    	} catch (Exception e) {
    		Log.e(THIS_FILE, "Error trying to get sip profile proxy", e);
    	}
    	
    	// If parsing throws after the profile was read, proxyAddress still holds the unparsed
    	// proxy string, and that string is appended.
    	if (proxyAddress != null) {
        	header += ";proxy=" + proxyAddress;
    	}
    	
    	if ((connType != null) && (!connType.isEmpty())) {
			header += ";conn=" + connType;		
    	}

    	return header;
	}
	
	public boolean isCallHandoffCellToVoip(int rtopCode) {
		// Only code 8 returns true; every other code, including 7, returns false.
		if (rtopCode == 8) { // this is cell to device handoff
			return true;
		}
		return false;
	}
	
	public String updateTangoSvcInvokeHeader(int rtopCode) {
		
		StringBuilder callHandoffHeader = new StringBuilder();
		
		if (rtopCode == 7) { // this is device to cell handoff
			callHandoffHeader.append("service=HANDOFF;destination=MOBILE");
		} else if (rtopCode == 8) { // this is cell to device handoff
			callHandoffHeader.append("service=HANDOFF;destination=DEVICE;device=wifi");
		} 
		
		return callHandoffHeader.toString();
	}

	public String updateTangoLocationHeader() {
		
		String location = "status=disabled";
		return location;
	}
	
	public SipProfile checkNeedToUpdateProxyAddress() {
		
		String proxyAddress = "";
		String connectionType = "";
        String sipServerAddress = null;
        String resolvedIP = null;
        String port = null;
        
        SipProfile sip_profile = null;
        
        // Expected as "host" or "host:port"; a null value makes the split below throw, and the
        // outer catch then returns the profile as first read.
        sipServerAddress = prefsWrapper.getPreferenceStringValue("pref_sipServerAddress_key");

    	try {
        	Cursor c = mContext.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), null, null, null, null);
    		if (c != null) { 	
    			try {
    				if (c.getCount() > 0) {
    					c.moveToFirst();
    					sip_profile = new SipProfile(c);
    					// The returned domain is not used.
    					sip_profile.getDefaultDomain();
    					proxyAddress = sip_profile.getProxyAddress();
    					connectionType = sip_profile.getConnectionType();
    				}
    			} catch (Exception e) {
    				Log.e(THIS_FILE, "Error trying to get sip profile for proxy update", e);
    			}
    			finally {
    				c.close();
    			}
    		}
    		
    		SipUri.ParsedSipUriInfos parsed = SipUri.parseSipUri(proxyAddress);

    		String proxyHostPort = "";
			String hostname = parsed.domain.split(";")[0];

			if (hostname != null && !hostname.equals("")) {
	            proxyHostPort = hostname + ":" + parsed.port;
			}
        	
        	String[] parts = sipServerAddress.split(":");
    		// The port is the text after the first ':'. For example, "host:5060" gives "5060".
    		if (parts.length > 1) {
    			 port = parts[1];
    		}

    		if (UtilNetwork.isNetworkAvailable(App.context)) {
    			// get() blocks the calling thread until the lookup finishes. A null result, from
    			// no network or a failed lookup, keeps the configured address unresolved.
    			resolvedIP = (String)(new ResolveTask().execute(sipServerAddress).get()); 
    		}		

			String newProxyAddress = TangoConfigManager.getSchemeType();
			
        	if (resolvedIP != null) {
        		newProxyAddress += resolvedIP; 
        		if (port != null) {
        			newProxyAddress += ":";
        			newProxyAddress += port;
        		}
        	}
        	else {
        		newProxyAddress += sipServerAddress;
        	}
			
        	ContentValues cv = new ContentValues();

        	if (newProxyAddress.compareTo(proxyAddress) != 0) {
        		cv.put(SipProfile.FIELD_PROXY, newProxyAddress);
			}

        	// The connection type is derived from the new proxy, not the stored one, so both
        	// values written to the row agree.
        	String netType = determineConnectionType(newProxyAddress);
        	if (netType.compareTo(connectionType) != 0) {
        		cv.put("conn_type", netType);
			}

        	// The account row is updated only when the proxy or the connection type differs from
        	// the stored value.
        	if (cv.size() > 0) {
				mContext.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), cv, null, null);
        	}

        	// reload the profile
        	c = mContext.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), null, null, null, null);
    		if (c != null) {    		
    			try {
    				if (c.getCount() > 0) {
    					c.moveToFirst();
    					sip_profile = new SipProfile(c);
    				}
    			} catch (Exception e) {
    				Log.e(THIS_FILE, "Error trying to get sip profile for proxy update", e);
    			}
    			finally {
    				c.close();
    			}
    		}
    	} catch (Exception e) {
    		// Any failure is logged, and the profile last read, which may be null, is returned.
    		Log.d(THIS_FILE, "checkNeedToUpdateProxyAddress(): Exception caught ="+ e);
    	}
    	    	  	    	
		return sip_profile;
	}
	
	// IP address resolving helper
	public Inet4Address getIPv4Addresses(InetAddress[] addresses) {
		// Returns the first IPv4 address in array order, or null when the array holds none.
		for (InetAddress address : addresses) {
				if (address instanceof Inet4Address) {
					return (Inet4Address) address;
				}
		}
		return null;
	}
	
	public String determineConnectionType(String uri) {
		
		String connectionType = "";
		String internalServerAddrString = null;

		try {
			// Without an internal server address configured, the type stays empty instead of being
			// judged internal or external.
			internalServerAddrString = prefsWrapper.getPreferenceStringValue("pref_AbrazoServerInternalAddress_key");
			
			if ((internalServerAddrString == null) || (internalServerAddrString.isEmpty())) {
				return connectionType;			
			}
			
			connectionType = getConnectionType(uri, internalServerAddrString);
		} catch (Exception e) {
 	        Log.e(THIS_FILE, "Caught exception while determining connection type, " + e);		
		}
		
		return connectionType;
	}
	
	public String getConnectionType(String uri, String internalServerAddrString) {
		
		if (uri!=null && internalServerAddrString!=null)
		{
			if (uri.contains(internalServerAddrString)) {
				return "internal";
			} else {
				return "external";
			}
		}
		return "";
	}
	
	/**
	 * Runs the DNS lookup off the calling thread and returns the IPv4 address as text.
	 */
	public class ResolveTask extends AsyncTask<String, Integer, String> { 

        protected String doInBackground(String... address) { 
        	
        	try {
	    		// Everything after the first ':' is dropped before resolving, so only the host is
	    		// looked up.
	    		String[] parts = address[0].split(":");
	            String hostname = parts[0];
	            
	            // allow IPv4 only
	            InetAddress[] ipAddresses = InetAddress.getAllByName(hostname);
	            // When no IPv4 address exists, the null from getIPv4Addresses throws here, and the
	            // catch below turns that into a null result.
	            return getIPv4Addresses(ipAddresses).getHostAddress();
            } catch (Exception e) {
            	Log.d(THIS_FILE, "ResolveTask(): Address = " + address[0] );
            	Log.d(THIS_FILE, "ResolveTask(): Exception caught = " + e );
            }
        	
        	// if prefered hostname resolving fail, resolving not happening and host not replaced
        	return null;
        } 
    }
}
