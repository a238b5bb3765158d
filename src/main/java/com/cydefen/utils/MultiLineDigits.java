package com.cydefen.utils;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Null fields are left out when Jackson serializes this, and every setter ignores null or empty
 * input, so an unset field stays null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MultiLineDigits {

	private String asReceived = null;	// number as dialed so can't map
	private String shortCode = null;	// short code for this number
	private String desk = null;		// desktop number
	private String localNumber = null;	// local number for this number
	private String did = null;		// the did number
	private String didCC = null;		// country code for the didnumber
	private String mdn = null;		// the mdn number
	private String mdnCC = null;		// country code for the mdnnumber
	private String unknownNumber = null;	// the unknown number
	private String pstn = null;		// the pstn number
	private String pstnCC = null;		// country code for the pstnnumber

	
	public MultiLineDigits() {
	}

	/**
	 * @return the asReceived
	 */
	public String getAsReceived() {
		return asReceived;
	}

	/**
	 * @param asReceived the asReceived to set
	 */
	public void setAsReceived(String asReceived) {
		// A null or empty value leaves the old value in place, so a field can't be cleared through
		// its setter once set.
		if ((asReceived == null) || (asReceived.compareTo("") == 0)) {
			return;
		}
		this.asReceived = asReceived;
	}

	/**
	 * @return the shortCode
	 */
	public String getShortCode() {
		return shortCode;
	}

	/**
	 * @param shortCode the shortCode to set
	 */
	public void setShortCode(String shortCode) {
		if ((shortCode == null) || (shortCode.compareTo("") == 0)) {
			return;
		}
		this.shortCode = shortCode;
	}

	/**
	 * @return the desk
	 */
	public String getDesk() {
		return desk;
	}

	/**
	 * @param desk the desk to set
	 */
	public void setDesk(String desk) {
		if ((desk == null) || (desk.compareTo("") == 0)) {
			return;
		}
		this.desk = desk;
	}

	/**
	 * @return the localNumber
	 */
	public String getLocalNumber() {
		return localNumber;
	}

	/**
	 * @param localNumber the localNumber to set
	 */
	public void setLocalNumber(String localNumber) {
		if ((localNumber == null) || (localNumber.compareTo("") == 0)) {
			return;
		}
		this.localNumber = localNumber;
	}

	/**
	 * @return the didnumber
	 */
	public String getDid() {
		return did;
	}

	/**
	 * @param didnumber the didnumber to set
	 */
	public void setDid(String didnumber) {
		if ((didnumber == null) || (didnumber.compareTo("") == 0)) {
			return;
		}
		this.did = didnumber;
	}

	/**
	 * @return the mdnnumber
	 */
	public String getMdn() {
		return mdn;
	}

	/**
	 * @param mdnnumber the mdnnumber to set
	 */
	public void setMdn(String mdnnumber) {
		if ((mdnnumber == null) || (mdnnumber.compareTo("") == 0)) {
			return;
		}
		this.mdn = mdnnumber;
	}

	/**
	 * @return the unknownNumber
	 */
	public String getUnknownNumber() {
		return unknownNumber;
	}

	/**
	 * @param unknownNumber the unknownNumber to set
	 */
	public void setUnknownNumber(String unknownNumber) {
		if ((unknownNumber == null) ||
				(unknownNumber.compareTo("") == 0)) {
			return;
		}
		this.unknownNumber = unknownNumber;
	}

	/**
	 * @return the pstnnumber
	 */
	public String getPstn() {
		return pstn;
	}

	/**
	 * @param pstnnumber the pstnnumber to set
	 */
	public void setPstn(String pstnnumber) {
		if ((pstnnumber == null) || (pstnnumber.compareTo("") == 0)) {
			return;
		}
		this.pstn = pstnnumber;
	}

	/**
	 * @return the didCC
	 */
	public String getDidCC() {
		return didCC;
	}

	/**
	 * @param didCC the didCC to set
	 */
	public void setDidCC(String didCC) {
		if ((didCC == null) ||
				(didCC.compareTo("") == 0)) {
			return;
		}
		this.didCC = didCC;
	}

	/**
	 * @return the mdnCC
	 */
	public String getMdnCC() {
		return mdnCC;
	}

	/**
	 * @param mdnCC the mdnCC to set
	 */
	public void setMdnCC(String mdnCC) {
		if ((mdnCC == null) || (mdnCC.compareTo("") == 0)) {
			return;
		}
		this.mdnCC = mdnCC;
	}

	/**
	 * @return the pstnCC
	 */
	public String getPstnCC() {
		return pstnCC;
	}

	/**
	 * @param pstnCC the pstnCC to set
	 */
	public void setPstnCC(String pstnCC) {
		if ((pstnCC == null) || (pstnCC.compareTo("") == 0)) {
			return;
		}
		this.pstnCC = pstnCC;
	}

	@Override
	public String toString() {
		return toString(0);
	}
	
	/**
	 * flags is not used; every field is printed, null ones as "null".
	 */
	public String toString(int flags) {
		StringBuilder stringBuf = new StringBuilder(128);

		stringBuf.append("asReceived:").
		append(asReceived).append("\n");

		stringBuf.append("shortCode:").
		append(shortCode).append("\n");

		stringBuf.append("desk:").
		append(desk).append("\n");

		stringBuf.append("localNumber:").
		append(localNumber).append("\n");

		stringBuf.append("did:").
		append(did).append("\n");

		stringBuf.append("didCC:").
		append(didCC).append("\n");

		stringBuf.append("mdn:").
		append(mdn).append("\n");

		stringBuf.append("mdnCC:").
		append(mdnCC).append("\n");

		stringBuf.append("unknownNumber:").
		append(unknownNumber).append("\n");

		stringBuf.append("pstn:").
		append(pstn).append("\n");

		stringBuf.append("pstnCC:").
		append(pstnCC).append("\n");

		return stringBuf.toString();
	}
	
}
