/*
 * Turns phone number strings into E.164, national or mobile-dialing form with libphonenumber,
 * through one shared instance from getInstance that holds the app context and a PhoneNumberUtil
 * built once. The parse region is the device's (SIM country, else locale country, from
 * getMyCountry) unless a caller passes a numeric calling code, which the WithCC variants map to a
 * region. Each formatting method parses with that region, and if the result has UNKNOWN type and
 * the input does not start with "0", it reparses with a leading "+". A parse failure hands back
 * the input, at most with plus signs removed. parseFirstStage and parseSecondStage split a dial
 * string at its first comma or semicolon without using the library.
 */
package com.cydefen.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.normetix.models.CallerInfo;
import com.normetix.utils.Log;
import com.cydefen.App;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.Locale;

public class TangoPhoneNumberUtils {

	/**
	 * Set from App.context on every getInstance call; getMyCountry reads it, and getInstance is
	 * the only way to obtain an instance, so it is set before any instance method runs.
	 */
	private static Context mContext;
	private static final String THIS_FILE = "TangoPhoneNumberUtils";
	/**
	 * When true, each method logs its input, the intermediate parses and its result; it starts
	 * false and no shown code sets it.
	 */
	private boolean debug = false;
	/**
	 * Built on the first getInstance call and shared by all methods afterwards.
	 */
	private static PhoneNumberUtil phoneUtil;
	private static TangoPhoneNumberUtils instance = null;
	private CallerInfo callInfo = new CallerInfo();
	
	/**
	 * Synchronized so that concurrent first callers cannot build two PhoneNumberUtil objects;
	 * later calls only refresh mContext and return the same instance.
	 */
	public static synchronized TangoPhoneNumberUtils getInstance() {
		mContext = App.context;
		if (instance == null) {
			phoneUtil = PhoneNumberUtil.createInstance(mContext);
			instance = new TangoPhoneNumberUtils(mContext);
		}
		return instance;
	}

	/**
	 * The context argument is not kept; mContext is assigned in getInstance instead.
	 */
	private TangoPhoneNumberUtils(Context context) {
		
	}

	/***
	 *
	 * This gets the first set of digits until a , or ; and discards the rest
	 */

	public String parseFirstStage(String rawNumber) {
		int commaPosition;
		int semiColonPosition;
		int endIndex;

			String retVal = rawNumber;
			// Null or empty input, and input with no separator, is returned as given.
			if(!TextUtils.isEmpty(rawNumber)) {
				if (rawNumber.contains(",") || rawNumber.contains(";")) {
					commaPosition = rawNumber.indexOf(",");
					semiColonPosition = rawNumber.indexOf(";");
					// A semicolon at index 0 is chosen as the cut point only when there is no comma.
					// Example: "123;45,6" gives endIndex 3 and returns "123", and "123,456;7" also
					// returns "123".
					if (commaPosition == -1 || (semiColonPosition > 0 && semiColonPosition < commaPosition))
						endIndex = semiColonPosition;
					else
						endIndex = commaPosition;
					// A comma at index 0 yields "" here, for example ",123" gives endIndex 0.
					retVal = rawNumber.substring(0, endIndex);
				}
			}
			return retVal;
		}

		/***
		 * This function gets the part of rawNumber starting at the first comma or semi-colon
		 * otherwise, returns rawNumber unchanged
		 */

		public String parseSecondStage(String rawNumber) {

			int commaPosition;
			int semiColonPosition;
			int startIndex;

			String retVal = rawNumber;
			if (!TextUtils.isEmpty(rawNumber)) {
				if (rawNumber.contains(",") || rawNumber.contains(";")) {
					commaPosition = rawNumber.indexOf(",");
					semiColonPosition = rawNumber.indexOf(";");
					// Same choice of cut point as parseFirstStage, so the two results join back
					// into the input: "123;45,6" splits into "123" and ";45,6", and ";1,2" into
					// ";1" and ",2".
					if (commaPosition == -1 || (semiColonPosition > 0 && semiColonPosition < commaPosition))
						startIndex = semiColonPosition;
					else
						startIndex = commaPosition;
					// The separator itself stays at the front of the result.
					retVal = rawNumber.substring(startIndex);
				}
			}
			return retVal;
		}

	public String getMyCountry() {
		try {
			String country = null;
			// Any exception here, such as from a null context or service, is caught below and
			// makes the result null.
			TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			country = telMgr.getSimCountryIso();
			if (debug) Log.d(THIS_FILE, "getMyCountry SIM: " + country);
			// getSimCountryIso can return an empty string, for example without a SIM, so the
			// locale's country is used instead.
			if (TextUtils.isEmpty(country)) {
				country = Locale.getDefault().getCountry();
			}
			if (debug) Log.d(THIS_FILE, "getMyCountry: " + country);
			// If the locale has no country either, the result is "".
			return country.toUpperCase(); // must be in uppercase
		} catch (Exception ex) {
			return null;
		}

	}

	/**
	 * Returns "+" and the digits in E.164 form when the library gives the parsed number a known
	 * type, otherwise the input unchanged.
	 */
	public String tangoE164(String tangoPhoneNumber) {
		if (debug) Log.d(THIS_FILE, "tangoE164 - " + tangoPhoneNumber);
		Phonenumber.PhoneNumber phoneNumber;
		String parsedPhoneNumber = "";
		try {
			// With a null region, parse throws for numbers without a leading plus, which ends in
			// the catch and returns the input.
			String phoneCountryCodeStr = getMyCountry();
			if (debug) Log.d(THIS_FILE, "Phone CC " + phoneCountryCodeStr + "," + phoneUtil.getCountryCodeForRegion(phoneCountryCodeStr));
			phoneNumber = phoneUtil.parse(tangoPhoneNumber, phoneCountryCodeStr);
			if (debug) {
				Log.d(THIS_FILE, "Number CC " + phoneNumber.getCountryCode());
				Log.d(THIS_FILE, "Number National " + phoneNumber.getNationalNumber());
				Log.d(THIS_FILE, "Number International " + phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
				Log.d(THIS_FILE, "Number E164 " + phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
				Log.d(THIS_FILE, "Number Type " + phoneUtil.getNumberType(phoneNumber));
				Log.d(THIS_FILE, "Mobile Dialing " + phoneUtil.formatNumberForMobileDialing(phoneNumber, phoneCountryCodeStr, false));
				Log.d(THIS_FILE, "Mobile Dialing " + phoneUtil.formatNumberForMobileDialing(phoneNumber, phoneCountryCodeStr, true));
			}
			// UNKNOWN means the number parsed but could not be classified for that region; inputs
			// the library cannot parse at all throw instead.
			if (phoneUtil.getNumberType(phoneNumber) != PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
				parsedPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
				if (debug)Log.d(THIS_FILE, "tangoE164 e164 result - " + parsedPhoneNumber);
				return parsedPhoneNumber;
			} else if ((phoneUtil.getNumberType(phoneNumber) == PhoneNumberUtil.PhoneNumberType.UNKNOWN && !tangoPhoneNumber.startsWith("0"))) {
				// Try it with a + again
				Phonenumber.PhoneNumber phoneNumber2;
				// Example: a number that carries its country code but no plus, such as
				// "447911123456" on a US device, is first read as a US national number; with "+"
				// in front it parses with country code 44. This parse can also throw, reaching the
				// same catch.
				phoneNumber2 = phoneUtil.parse("+" + tangoPhoneNumber, phoneCountryCodeStr);
				if (debug) {
					Log.d(THIS_FILE, "Reparse with a plus");
					Log.d(THIS_FILE, "Number CC " + phoneNumber2.getCountryCode());
					Log.d(THIS_FILE, "Number National " + phoneNumber2.getNationalNumber());
					Log.d(THIS_FILE, "Number International " + phoneUtil.format(phoneNumber2, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
					Log.d(THIS_FILE, "Number E164 " + phoneUtil.format(phoneNumber2, PhoneNumberUtil.PhoneNumberFormat.E164));
					Log.d(THIS_FILE, "Number Type " + phoneUtil.getNumberType(phoneNumber2));
					Log.d(THIS_FILE, "Mobile Dialing " + phoneUtil.formatNumberForMobileDialing(phoneNumber2, phoneCountryCodeStr, false));
					Log.d(THIS_FILE, "Mobile Dialing " + phoneUtil.formatNumberForMobileDialing(phoneNumber2, phoneCountryCodeStr, true));
				}
				if (phoneUtil.getNumberType(phoneNumber2) != PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
					parsedPhoneNumber = phoneUtil.format(phoneNumber2, PhoneNumberUtil.PhoneNumberFormat.E164);
					if (debug) Log.d(THIS_FILE, "tangoE164 e164 result - " + parsedPhoneNumber);
					return parsedPhoneNumber;
				}
			}
			if (debug) Log.d(THIS_FILE, "tangoE164 unknown result - " + tangoPhoneNumber);
			// Reached when both parses give UNKNOWN, or when the input starts with "0" and the
			// first parse gives UNKNOWN.
			return tangoPhoneNumber;
		} catch (NumberParseException e) {
			if (debug) Log.d(THIS_FILE, "exception result - " + tangoPhoneNumber);
			return tangoPhoneNumber;
		}
	}

	public String tangoE164noPlus (String tangoPhoneNumber) {
		if (debug) Log.d(THIS_FILE, "tangoE164noPlus - " + tangoPhoneNumber);
		String result = tangoE164(tangoPhoneNumber);
		if (!TextUtils.isEmpty(result)) {
			// Removes every plus, so an input returned unchanged by tangoE164 also loses its plus
			// signs.
			result = result.replace("+","");
		}
		if (debug) Log.d(THIS_FILE, "tangoE164noPlus result - " + result);
		return result;
	}



	public String tangoMobileFormatNationalWithCC (String tangoPhoneNumber, boolean stripPlus, boolean forDisplay, String countryCode) {
		if (debug) Log.d(THIS_FILE, "tangoMobileFormatNationalWithCC " + tangoPhoneNumber + " , CC " + countryCode);
		// countryCode is a numeric calling code string such as "44"; Integer.valueOf throws
		// NumberFormatException for anything else, and nothing here catches it. Passing true below
		// makes the output national-style whatever the device country.
		String code = phoneUtil.getRegionCodeForCountryCode(Integer.valueOf(countryCode)).toUpperCase();
		if (debug) Log.d(THIS_FILE, "Phone CC " + code + " , " + phoneUtil.getCountryCodeForRegion(code));
		return tangoNormalizeNumber(tangoPhoneNumber, stripPlus, forDisplay,code, true);
	}

	public String tangoNormalizeNumberWithCountryCode(String tangoPhoneNumber, boolean stripPlus, boolean forDisplay, String countryCode) {
		// Same calling-code-to-region step, but here the output style still depends on whether the
		// number's calling code matches the device's.
		String code = phoneUtil.getRegionCodeForCountryCode(Integer.valueOf(countryCode)).toUpperCase();
		if (debug) Log.d(THIS_FILE, "Phone CC " + code + " , " + phoneUtil.getCountryCodeForRegion(code));
		return tangoNormalizeNumber(tangoPhoneNumber, stripPlus, forDisplay,code, false);
	}

	public String tangoNormalizeNumber(String tangoPhoneNumber, boolean stripPlus, boolean forDisplay) {
		// The device region is used both to parse and, inside the five-argument overload, for the
		// same-country test.
		String code = getMyCountry().toUpperCase();
		if (debug) Log.d(THIS_FILE, "Phone CC " + code + " , " + phoneUtil.getCountryCodeForRegion(code));
		return tangoNormalizeNumber(tangoPhoneNumber, stripPlus, forDisplay,code, false);
	}

	public String tangoNormalizeNumber(String tangoPhoneNumber, boolean stripPlus, boolean forDisplay, String countryCode, boolean mobileFormatNational) {
		if (debug) Log.d(THIS_FILE, "tangoNormalizeNumber - " + tangoPhoneNumber + " , " + stripPlus + " , " + forDisplay);
		String rawTangoPhoneNumber =tangoPhoneNumber;
		String retVal = tangoPhoneNumber;
		Phonenumber.PhoneNumber phoneNumber;
		try {
			// The device region only feeds defaultCC; parsing and mobile-dialing formatting use
			// countryCode.
			String myPhoneCountryCodeStr = getMyCountry();
			phoneNumber = phoneUtil.parse(tangoPhoneNumber, countryCode);
			if (debug) {
				Log.d(THIS_FILE, "Number CC " + phoneNumber.getCountryCode());
				Log.d(THIS_FILE, "Number National " + phoneNumber.getNationalNumber());
				Log.d(THIS_FILE, "Number International " + phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
				Log.d(THIS_FILE, "Number E164 " + phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
				Log.d(THIS_FILE, "Number Type " + phoneUtil.getNumberType(phoneNumber));
				Log.d(THIS_FILE, "Mobile Dialing " + phoneUtil.formatNumberForMobileDialing(phoneNumber, countryCode, false));
				Log.d(THIS_FILE, "Mobile Dialing " + phoneUtil.formatNumberForMobileDialing(phoneNumber, countryCode, true));
			}
			if (phoneUtil.getNumberType(phoneNumber) != PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
				// getCountryCodeForRegion returns 0 for a null or unknown region, so then no
				// parsed number matches and only mobileFormatNational picks national output.
				int defaultCC = phoneUtil.getCountryCodeForRegion(myPhoneCountryCodeStr);
				int phoneCC =phoneNumber.getCountryCode();
				// Example with countryCode GB and input "07911 123456": on a GB device phoneCC 44
				// equals defaultCC 44, so display gives the NATIONAL form "07911 123456" and
				// non-display gives "7911123456"; on a US device non-display gives
				// "+447911123456".
				if (forDisplay) {
					/* for display we want to show the phone number like it would appear in a dialer
				 if it is the same as the CC of the mobile we want to show as national
				 if it is a different CC, we want to show in MobileDialing format.
				 Mobile Dialing format uses Google library to determine the local format */
					if((defaultCC == phoneCC)||mobileFormatNational) {
						retVal = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
					} else {
						retVal = phoneUtil.formatNumberForMobileDialing(phoneNumber, countryCode,true);
					}
				}else {
					if((defaultCC == phoneCC)||mobileFormatNational) {
						// getNationalNumber is a long, so a trunk "0" or other leading zero is
						// absent from this string.
						retVal = String.valueOf(phoneNumber.getNationalNumber());
						// When mobileFormatNational is set, the bare digits are replaced by the
						// library's unformatted dialing string for a caller in countryCode.
						if (mobileFormatNational)
							retVal = phoneUtil.formatNumberForMobileDialing(phoneNumber,countryCode, false);
					} else {
						retVal = phoneUtil.format(phoneNumber,PhoneNumberUtil.PhoneNumberFormat.E164);
					}
				}
			} else if ((phoneUtil.getNumberType(phoneNumber) == PhoneNumberUtil.PhoneNumberType.UNKNOWN && !tangoPhoneNumber.startsWith("0"))) {
				// Try it with a + again
				Phonenumber.PhoneNumber phoneNumber2;
				// Same plus-prefixed retry as in tangoE164; it can also throw into the catch
				// below.
				phoneNumber2 = phoneUtil.parse("+" + tangoPhoneNumber, countryCode);
				if (debug) {
					Log.d(THIS_FILE, "Reparse with a plus");
					Log.d(THIS_FILE, "Number CC " + phoneNumber2.getCountryCode());
					Log.d(THIS_FILE, "Number National " + phoneNumber2.getNationalNumber());
					Log.d(THIS_FILE, "Number International " + phoneUtil.format(phoneNumber2, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
					Log.d(THIS_FILE, "Number E164 " + phoneUtil.format(phoneNumber2, PhoneNumberUtil.PhoneNumberFormat.E164));
					Log.d(THIS_FILE, "Number Type " + phoneUtil.getNumberType(phoneNumber2));
					Log.d(THIS_FILE, "Mobile Dialing " + phoneUtil.formatNumberForMobileDialing(phoneNumber2, countryCode, false));
					Log.d(THIS_FILE, "Mobile Dialing " + phoneUtil.formatNumberForMobileDialing(phoneNumber2, countryCode, true));
				}
				// If this second parse is still UNKNOWN, retVal keeps the input as given.
				if (phoneUtil.getNumberType(phoneNumber2) != PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
					int defaultCC = phoneUtil.getCountryCodeForRegion(myPhoneCountryCodeStr);
					int phoneCC = phoneNumber2.getCountryCode();
					if (forDisplay) {
						/* for display we want to show the phone number like it would appear in a dialer
				 if it is the same as the CC of the mobile we want to show as national
				 if it is a different CC, we want to show in MobileDialing format.
				 Mobile Dialing format uses Google library to determine the local format */
						if ((defaultCC == phoneCC)||mobileFormatNational) {
							retVal = phoneUtil.format(phoneNumber2, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
						} else {
							retVal = phoneUtil.formatNumberForMobileDialing(phoneNumber2, countryCode,true);
						}
					} else {
						if ((defaultCC == phoneCC)||mobileFormatNational) {
							retVal = String.valueOf(phoneNumber2.getNationalNumber());
							if (mobileFormatNational)
								retVal = phoneUtil.formatNumberForMobileDialing(phoneNumber2,countryCode, false);
						} else {
							retVal = phoneUtil.format(phoneNumber2,PhoneNumberUtil.PhoneNumberFormat.E164);
						}
					}

				}
			} else {
				// Here the number is UNKNOWN and starts with "0"; it is still formatted with the
				// same rules rather than returned as given.
				int defaultCC = phoneUtil.getCountryCodeForRegion(myPhoneCountryCodeStr);
				int phoneCC = phoneNumber.getCountryCode();
				if (forDisplay) {
					/* for display we want to show the phone number like it would appear in a dialer
				 if it is the same as the CC of the mobile we want to show as national
				 if it is a different CC, we want to show in MobileDialing format.
				 Mobile Dialing format uses Google library to determine the local format */
					if ((defaultCC == phoneCC)||mobileFormatNational) {
						retVal = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
					} else {
						retVal = phoneUtil.formatNumberForMobileDialing(phoneNumber, countryCode, true);
					}
				} else {
					if ((defaultCC == phoneCC)||mobileFormatNational) {
						retVal = String.valueOf(phoneNumber.getNationalNumber());
						if (mobileFormatNational)
							retVal =  phoneUtil.formatNumberForMobileDialing(phoneNumber,countryCode, false);
					} else {
						retVal = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
					}
				}
			}
			// Applies to every successful path, so an E.164 result becomes bare digits.
			if (stripPlus) {retVal = retVal.replace("+","");}
			if (debug) Log.d(THIS_FILE, "tangoNormalizeNumber result - " + retVal);
			return retVal;

		} catch (NumberParseException e) {
			// On a parse failure the raw input is returned, with its plus signs removed only when
			// stripPlus is set.
			if (stripPlus && !TextUtils.isEmpty(rawTangoPhoneNumber)) {rawTangoPhoneNumber = rawTangoPhoneNumber.replace("+","");}
			if (debug) Log.d(THIS_FILE, "tangoNormalizeNumber exception result - " + rawTangoPhoneNumber);
			return rawTangoPhoneNumber;
		}

	}

	/**
	 * Parses with the device region: national form for numbers sharing the device's calling code,
	 * mobile-dialing form otherwise.
	 */
	public String tangoNormalizeNumberForDisplay(String tangoPhoneNumber, boolean stripPlus) {
		if (debug) Log.d(THIS_FILE, "tangoNormalizeNumberForDisplay - " + tangoPhoneNumber + " , " + stripPlus);
		return tangoNormalizeNumber(tangoPhoneNumber, stripPlus, true);
	}

}
