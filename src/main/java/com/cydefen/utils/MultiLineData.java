package com.cydefen.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.normetix.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one contact's identity, key and its set of numbers; getKnownDigits expands those numbers
 * into every string form a match may need.
 */
public class MultiLineData {

	private static final String THIS_FILE = "MultiLineData";

	// variables for the MultiLineData class
	String fqnKey = null;
	String identity = null;
	/**
	 * Mirrors identity as an int: 0 for Business, 1 for Personal, which is also the default when
	 * identity was never set.
	 */
	int identityValue = 1;
	MultiLineDigits digits = null;
	
	public MultiLineData() {
		digits = new MultiLineDigits();
	}
	
	/**
	 * @return the identity
	 */
	@JsonProperty ("identity")
	public String getIdentityString() {
		return identity;
	}
	
	/**
	 * Any value other than "business" (ignoring case), including null or empty, is stored as
	 * Personal, so identity only ever holds "Personal" or "Business" once set.
	 */
	@JsonProperty ("identity")
	public void setIdentity(String ident) {
		if( TextUtils.isEmpty(ident) ){
			identityValue = 1;
			identity = "Personal";
		} else if( ident.equalsIgnoreCase("business")){
			identityValue = 0;
			identity = "Business";
		} else {
			identityValue = 1;
			identity = "Personal";
		}
	}
	
	/**
	 * Returns the int form, 0 or 1, which does not follow the MwConst CALL_IDENTITY numbering
	 * where business is 2.
	 */
	public int getIdentity() {
		return identityValue;
	}
	//////////////////////////////////////////////////////////////////////////////
	// MultiLineDigits methods

	/**
	 * @param _mlDigits the digits to set
	 */
	public void setDigits(MultiLineDigits _mlDigits) {
		digits = _mlDigits;
	}

	/**
	 * @return the digits
	 */
	public MultiLineDigits getDigits() {
		return digits;
	}

	/**
	 * @return list of all the known contact numbers
	 */
	public List<String> getKnownDigits() {
	
		// Callers must handle null here, since setDigits may have replaced the default instance
		// with null.
		if (digits == null) return null;
	
		List<String> knownDigits = new ArrayList<String>();
		// add the as received number
		if (!TextUtils.isEmpty(digits.getAsReceived()) && 
				!knownDigits.contains(digits.getAsReceived())) {
			knownDigits.add(digits.getAsReceived());
		}
		
		/* note that it is possible to have multiple tags for a number with the same value
		 * this would occur if the shortCode or desk were the same phone number as the
		 * localNumber in the parse.  But since that is only one phone number, add it 
		 * to the list only once
		 */
		if (!TextUtils.isEmpty(digits.getDesk()) &&
				!knownDigits.contains(digits.getDesk())) {
			knownDigits.add(digits.getDesk());
		}

		// Each number is added only if non-empty and not already present, so equal values under
		// different tags appear once.
		if (!TextUtils.isEmpty(digits.getShortCode()) &&
				!knownDigits.contains(digits.getShortCode())) {
			knownDigits.add(digits.getShortCode());
		}

		if (!TextUtils.isEmpty(digits.getUnknownNumber()) &&
				!knownDigits.contains(digits.getUnknownNumber())) {
			knownDigits.add(digits.getUnknownNumber());
		}

		/*
		 * since the this is additional digits, be sure to include several
		 * forms of the phone number in the list.  This includes:
		 * 		1 - the number alone
		 * 		2 - the number with cc added as a string
		 * 		3 - the number with cc added as an international format
		 * 		4 - the international number formatted with the cc
		 */
		if (!TextUtils.isEmpty(digits.getDid())) {
			// add just the didnumber
			if (!knownDigits.contains(digits.getDid())) {
				knownDigits.add(digits.getDid());
			}
			// now build the didnumber in long form with CC
			if (!TextUtils.isEmpty(digits.getDidCC())) {
				// add the didnumber in long form with CC
				String numberWithCC = digits.getDidCC() + digits.getDid();
				// add the didnumber in international form with CC
				String internationalNumber =
						"+" + numberWithCC;
				// add the didnumber in long form with CC and formatting
				String dashFormattedNumber =
						TangoPhoneNumberUtils.getInstance()
										.tangoMobileFormatNationalWithCC(
											internationalNumber,
											false, 
											false,
											digits.getDidCC());
				
				// The contains checks keep the list free of repeats when the formatter returns a
				// string equal to one of the earlier forms.
				if (!knownDigits.contains(numberWithCC)) {
					knownDigits.add(numberWithCC);
				}
				
				if (!knownDigits.contains(internationalNumber)) {
					knownDigits.add(internationalNumber);
				}
				
				if (!knownDigits.contains(dashFormattedNumber)) {
					knownDigits.add(dashFormattedNumber);
				}
			}
		}

		/*
		 * since the this is additional digits, be sure to include several
		 * forms of the phone number in the list.  This includes:
		 * 		1 - the number alone
		 * 		2 - the number with cc added as a string
		 * 		3 - the number with cc added as an international format
		 * 		4 - the international number formatted with the cc
		 */
		if (!TextUtils.isEmpty(digits.getMdn())) {
			// add just the mdnnumber
			if (!knownDigits.contains(digits.getMdn())) {
				knownDigits.add(digits.getMdn());
			}

			// now build the mdnnumber in long form with CC
			if (!TextUtils.isEmpty(digits.getMdnCC())) {
				// add the mdnnumber in long form with CC
				String numberWithCC = digits.getMdnCC() + digits.getMdn();
				// add the mdnnumber in international form with CC
				String internationalNumber =
						"+" + numberWithCC;
				// add the mdnnumber in long form with CC and formatting
				String dashFormattedNumber =
						TangoPhoneNumberUtils.getInstance()
										.tangoMobileFormatNationalWithCC(
											internationalNumber,
											false, 
											false,
											digits.getMdnCC());

				if (!knownDigits.contains(numberWithCC)) {
					knownDigits.add(numberWithCC);
				}

				if (!knownDigits.contains(internationalNumber)) {
					knownDigits.add(internationalNumber);
				}
				
				if (!knownDigits.contains(dashFormattedNumber)) {
					knownDigits.add(dashFormattedNumber);
				}
			}
		}

		/*
		 * since the this is additional digits, be sure to include several
		 * forms of the phone number in the list.  This includes:
		 * 		1 - the number alone
		 * 		2 - the number with cc added as a string
		 * 		3 - the number with cc added as an international format
		 * 		4 - the international number formatted with the cc
		 */
		if (!TextUtils.isEmpty(digits.getPstn())) {
			// add just the pstnnumber
			if (!knownDigits.contains(digits.getPstn())) {
				knownDigits.add(digits.getPstn());
			}
			// now build the pstnnumber in long form with CC
			if (!TextUtils.isEmpty(digits.getPstnCC())) {
				// add the pstnnumber in long form with CC
				String numberWithCC = digits.getPstnCC() + digits.getPstn();
				// add the pstnnumber in international form with CC
				String internationalNumber =
						"+" + numberWithCC;
				// add the pstnnumber in long form with CC and formatting
				String dashFormattedNumber =
						TangoPhoneNumberUtils.getInstance()
										.tangoMobileFormatNationalWithCC(
											internationalNumber,
											false, 
											false,
											digits.getPstnCC());

				if (!knownDigits.contains(numberWithCC)) {
					knownDigits.add(numberWithCC);
				}

				if (!knownDigits.contains(internationalNumber)) {
					knownDigits.add(internationalNumber);
				}
				
				if (!knownDigits.contains(dashFormattedNumber)) {
					knownDigits.add(dashFormattedNumber);
				}
			}
		}

		return knownDigits;
	}

	/**
	 * @return the fqnKey
	 */
	public String getFqnKey() {
		return fqnKey;
	}

	/**
	 * @param fqnKey the fqnKey to set
	 */
	public void setFqnKey(String fqnKey) {
		this.fqnKey = fqnKey;
	}

	/**
	 * Maps "" to null; throws NullPointerException if _value is null.
	 */
	public final String serialImportString(String _value) {
		if (_value.equals("")) {
			return null;
		} else {
			return(_value);
		}
	}

	
	@Override
	public String toString() {
		return toString(0);
	}
	
	/**
	 * flags is only passed on to MultiLineDigits.toString; null fields print as "null".
	 */
	public String toString(int flags) {
		StringBuilder stringBuf = new StringBuilder(128);

		stringBuf.append("identity:").
		append(identity).append("\n");

		stringBuf.append("fqnKey:").
		append(fqnKey).append("\n");

		if (digits != null) {
			stringBuf.append(digits.toString(flags));
		}
		
		return stringBuf.toString();
	}
	
	/*
	 * Serializes this object with the Jackson ObjectMapper into an
	 * ObjectNode, or null if serialization fails.
	 */
	public ObjectNode toJsonString() {
                ObjectNode node = null;
		try {
            ObjectMapper mapper = new ObjectMapper();
            node = (ObjectNode) mapper.readTree(mapper.writeValueAsString(this));
		} catch (JsonProcessingException e) {
			Log.e(THIS_FILE, "Failed to serialize", e);
		}
		return node;
	}

	/**
	 * Inverse of serialImportString: null becomes "" so the result never holds null.
	 */
	public final String serialExportString(String _value) {
		if (_value == null) {
			return("");
		} else {
			return(_value);
		}
	}
	
}
