package com.cydefen.utils;

public class MwConst {
                                            
	// some global convenience constants
	public static final String EMPTYSTRING = "";

	/**
	 * Throws NullPointerException on null input, unlike serialExportString which accepts null.
	 */
	public static final String serialImportString(String _value) {
		if (_value.equals("")) {
			return null;
		} else {
			return _value;
		}
	}

	public static final String serialExportString(String _value) {
		if (_value == null) {
			return "";
		} else {
			return _value;
		}
	}

	// Call Identity
	// constants
	public static final int CALL_IDENTITY_UNKNOWN = 0;
	public static final int CALL_IDENTITY_PERSONAL = 1;
	public static final int CALL_IDENTITY_BUSINESS = 2;

	/**
	 * Indexed by the CALL_IDENTITY constants, so order must match their values 0, 1, 2.
	 */
	public static final String[] CALL_IDENTITY_STRINGS = { "unknown", "personal", "business" };

	/**
	 * Throws ArrayIndexOutOfBoundsException for ids outside 0 to 2.
	 */
	public static String getCallIdentityString(int _id) {
		return CALL_IDENTITY_STRINGS[_id];
	}

    // returns CALL_IDENTITY_UNKNOWN (0) so that it can be used as
    // a simple yes/no value if needed
	public static final int getCallIdentityFromString(String _value) {
		if (_value != null) {
			for (int i = CALL_IDENTITY_STRINGS.length - 1; i >= 0; i--) {
				if (_value.compareTo(CALL_IDENTITY_STRINGS[i]) == 0) {
					return i;
				}
			}
		}
		return CALL_IDENTITY_UNKNOWN;
	}

	// classified by
	// constants
    public static final int CLASSIFIED_BY_UNKNOWN     = 1;
    public static final int CLASSIFIED_BY_USER        = 2;
    public static final int CLASSIFIED_BY_SERVER      = 3;

	/**
	 * Indexed by the CLASSIFIED_BY constants less one, as they start at 1.
	 */
	public static final String[] CLASSIFIED_BY_STRINGS = {
		"unknown", "user", "server"
	};

	public static String getClassifiedByString(int _id) {
		return CLASSIFIED_BY_STRINGS[_id - 1];
	}

    // returns CLASSIFIED_BY_UNKNOWN if the value is unknown
	public static final int getClassifiedByFromString(String _value) {
		if (_value != null) {
			for (int i = CLASSIFIED_BY_STRINGS.length - 1; i >= 0; i--) {
				if (_value.compareTo(CLASSIFIED_BY_STRINGS[i]) == 0) {
					return i + 1;
				}
			}
		}
		return CLASSIFIED_BY_UNKNOWN;
	}
	    
	public static enum PhoneLiability {
		CORPORATE,
		CORPORATE_WITH_PERSONAL,
		PERSONAL;
		
		/**
		 * valueOf is case-sensitive; null or any name that is not an exact constant falls back to
		 * PERSONAL.
		 */
		public static PhoneLiability fromString(String s) {
			try {
				return PhoneLiability.valueOf(s);
			} catch (Exception e) {
				return PERSONAL;
			}
		}
	}
	
}
