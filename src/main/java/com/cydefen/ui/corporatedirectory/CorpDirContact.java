/*
 * Holds one directory entry: name, email, desk, DID and mobile numbers, a free data value, and the
 * pick type. It is built by copying another contact or by parsing a JSON array of type/value/label
 * objects. It is Serializable so the adapter can put it in a Bundle for ContactDetailActivity.
 * pickType, which defaults to "Desk", picks the number the adapter shows in pick mode.
 */
package com.cydefen.ui.corporatedirectory;

import android.telephony.PhoneNumberUtils;

import com.normetix.utils.Log;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CorpDirContact implements Serializable {
	public static final String EXTENSION="Extension";
	public static final String MOBILE="Mobile Number";
	private static final String THIS_FILE="CorpDirContact";
	private static final String desk="Desk";
	private static final String did="DID";
	private static final String mobile="Mobile";
	private static final String email="Email";
	private static final String data="Data";
	private static final String LABEL="label";
	private static final String VALUE="value";
	private static final String TYPE="type";
	private static final String DATA_TYPE_NAME="NAME";
	private static final String DATA_TYPE_NUMBER="NUMBER";
	private static final String DATA_TYPE_EMAIL="EMAIL";
	private static final String DATA_TYPE_DATA="DATA";
	/**
	 * Fixed serialVersionUID keeps serialized contacts readable as long as it is unchanged.
	 */
	private static final long serialVersionUID = 4070564897662056662L;
	private String emailAddress;
	private String deskNumber;
	private String didNumber;
	private String mobileNumber;
	private String contactName;
	private String dataValue;
	private String pickType=desk;
	/**
	 * Copies all seven fields; the copies share the same immutable String values.
	 */
	public CorpDirContact(CorpDirContact src) {
		contactName=src.contactName;
		deskNumber=src.deskNumber;
		didNumber=src.didNumber;
		mobileNumber=src.mobileNumber;
		emailAddress=src.emailAddress;
		dataValue=src.dataValue;
		pickType=src.pickType;
	}
	/**
	 * Each array element is handled on its own, and a failing element is logged and skipped
	 * without stopping the loop. NAME and EMAIL are matched by type. Any other entry with a label
	 * is classed by lowercase substring, with mobile checked first, then desk/office/ext, then
	 * did. For example, "Office Mobile" becomes the mobile number and "Extension" the desk number.
	 * A later entry of the same kind overwrites an earlier one.
	 */
	public CorpDirContact(JSONArray jsonNode) {
		for(int i=0;i<jsonNode.length();i++) {
			try {
				JSONObject curr=jsonNode.getJSONObject(i);
				String dataType=curr.getString(TYPE);
				if (dataType.compareTo(DATA_TYPE_NAME)==0) {
					contactName=curr.getString(VALUE);
				} else if (dataType.compareTo(DATA_TYPE_EMAIL)==0) {
					emailAddress=curr.getString(VALUE);
				} else {
					if(curr.has(LABEL)) {
						String label=curr.getString(LABEL);
						String value=curr.getString(VALUE);
						if(label.toLowerCase().contains("mobile")) {
							mobileNumber=value;
							continue;
						} else if(label.toLowerCase().contains("desk") || label.toLowerCase().contains("office")
								|| label.toLowerCase().contains("ext")) {
							deskNumber=value;
							continue;
						} else if (label.toLowerCase().contains("did")) {
							didNumber=value;
							continue;
						}
					}
					// Entries whose label matched nothing, or that have no label, are kept only
					// when their type is DATA; all others are dropped.
					if (dataType.compareTo(DATA_TYPE_DATA)==0) {
						dataValue=curr.getString(VALUE);
					}
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "Caught exception processing corpdir contact ",e);
			}
		}
	}
	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public String getDeskNumber() {
		return deskNumber;
	}
	public void setDeskNumber(String deskNumber) {
		this.deskNumber = deskNumber;
	}
	public String getDidNumber() {
		return didNumber;
	}
	public void setDidNumber(String didNumber) {
		this.didNumber = didNumber;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public String getMobileNumberNoFormat() {
		return PhoneNumberUtils.stripSeparators(mobileNumber);
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public String getPickType() {
		return pickType;
	}
	public void setPickType(String pickType) {
		this.pickType = pickType;
	}
	/**
	 * The display getters return fixed labels, not values from the JSON.
	 */
	public String getDeskDisplay() {
		return desk;
	}
	public String getDidDisplay() {
		return did;
	}
	public String getEmailDisplay() {
		return email;
	}
	public String getMobileDisplay() {
		return mobile;
	}
	
	
}
