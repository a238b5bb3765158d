/*
 * Keeps a persistent record of in-progress calls as JSON strings in a SharedPreferences store
 * keyed by correlation id, plus a second store that maps recently removed ids to their removal
 * time. getInstance opens both stores, and every instance method depends on them being set.
 * addCall refuses ids still in the removal store, so removeCall blocks re-adding an id until
 * removeClearedCalls prunes it after two minutes. That same pruning pass also drops stored calls
 * older than ten minutes. Lookups and checks read the whole store and parse each entry with
 * Jackson, skipping entries that fail to parse.
 */
package com.cydefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.normetix.utils.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydefen.App;
import com.cydefen.ui.midcall.MidCallObject;

import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class ActiveCallsUtils {

	private static ActiveCallsUtils instance;
	private boolean debug = false;

	private static final String THIS_FILE = "ActiveCallsUtils";

	private static Context context;

	private static SharedPreferences midcall_db;

	/**
	 * The method is synchronized, so the single instance is created once, and each store is opened
	 * only on the first call that finds it null.
	 */
	public static synchronized ActiveCallsUtils getInstance() {
		context = App.context;

		if(instance == null) {
			instance = new ActiveCallsUtils(context);
		}

		if(midcall_db == null) {
			midcall_db = App.context.getSharedPreferences("midcall_db", Context.MODE_MULTI_PROCESS);
		}

		if(midcall_clearing_db == null) {
			midcall_clearing_db = App.context.getSharedPreferences("midcall_clearing_db", Context.MODE_MULTI_PROCESS);
		}
		return instance;
	}


	private ActiveCallsUtils(Context context) {

	}

	/**
	 * Returns false without writing when the id is null or empty, or when the id was removed
	 * recently and is still in the removal store. Otherwise it overwrites any entry with the same
	 * id, and commit writes synchronously.
	 */
	public boolean addCall(MidCallObject midCallObject) {

		String key = midCallObject.getCorrId();
		if(key == null || key.isEmpty()) return false;

		if(midcall_clearing_db.contains(key)) {
			return false;
		}

		midcall_db.edit().putString(key, midCallObject.toJsonString()).commit();

		return true;
	}

	/**
	 * Unlike addCall, this does not check the removal store, so it can re-create an entry for a
	 * call that was just removed.
	 */
	public boolean updateCall(MidCallObject midCallObject) {
		String corrId = midCallObject.getCorrId();
		if(corrId == null || corrId.isEmpty()) return false;

		midcall_db.edit().putString(corrId, midCallObject.toJsonString()).commit();
		return true;
	}

	public void removeCall(String key) {
		midcall_db.edit().remove(key).commit();
		// Recording the removal time makes addCall reject this id until removeClearedCalls prunes
		// it.
		addClearedCall(key);
	}

	public MidCallObject getCall(String key) {
		MidCallObject obj = null;

		// Any exception, whether from a key with no stored string or from malformed JSON, is
		// caught and yields null.
		try {
			ObjectMapper mapper = new ObjectMapper();
			String s = midcall_db.getString(key, null);
			obj = mapper.readValue(s, MidCallObject.class);
		} catch(Exception ex) {
			obj = null;
		}

		return obj;

	}

	private static SharedPreferences midcall_clearing_db;

	private void addClearedCall(String corrId) {
		midcall_clearing_db.edit().putLong(corrId, System.currentTimeMillis()).commit();
	}

	/**
	 * Remove cleared call IDs that are over 2 minutes old
	 */
	public void removeClearedCalls() {
		if(debug) Log.e(THIS_FILE, "removeClearedCalls");
		Map<String,?> map = midcall_clearing_db.getAll();

		long now = System.currentTimeMillis();
		long timeDiff = 0;
		for (Entry<String,?> entry : map.entrySet()) {
			// The value is the Long written by addClearedCall. For example, an id removed 150000
			// ms ago gives a timeDiff of 150000, which exceeds 120000, so the id is pruned.
			timeDiff = now - (Long.valueOf(entry.getValue().toString()));

			if(timeDiff > (1000*60*2)) {
				midcall_clearing_db.edit().remove(entry.getKey()).commit();
			}
		}
		// Stale active calls are swept on every call, after the removal store is pruned.
		checkStaleCallsAndRemove();
	}

	/**
	 * Remove stale calls
	 */
	private void checkStaleCallsAndRemove() {
		if(debug) Log.e(THIS_FILE, "checkStaleCallsAndRemove");
		MidCallObject midCallObject = null;
		Map<String,?> storedCalls = midcall_db.getAll();
		if(storedCalls == null) return;
		long now = System.currentTimeMillis();
		for (Entry<String,?> entry : storedCalls.entrySet()) {
			try {
				ObjectMapper mapper = new ObjectMapper();

				// Entries that fail to parse are logged and kept, so they never expire through
				// this pass.
				midCallObject = mapper.readValue((String) entry.getValue(), MidCallObject.class);
			} catch(Exception e) {
				Log.e(THIS_FILE, "Failed to get midcall object", e);
				continue;
			}
			long t = midCallObject.getTimestamp();
			if(debug) Log.e(THIS_FILE, "checkStaleCallsAndRemove " + new Date(t));
			// The limit is 600000 ms. A call stamped 11 minutes ago gives 660000, which exceeds
			// the limit, so it is removed.
			if(now - t > (1000*60*10)) {
				midcall_db.edit().remove(entry.getKey()).commit();
			}
		}
	}

	public MidCallObject findCallByPhoneNumber(String phoneNumber) {

		Log.e(THIS_FILE, "findCallByPhoneNumber " + phoneNumber);

		MidCallObject midCallObject;

		Map<String,?> storedCalls = midcall_db.getAll();
		if(storedCalls != null) {

			// The scan returns the first match in the map's iteration order, and a null
			// phoneNumber never matches. Entries that fail to parse are skipped.
			for (Entry<String,?> entry : storedCalls.entrySet()) {

				try {

					ObjectMapper mapper = new ObjectMapper();

					midCallObject = mapper.readValue((String) entry.getValue(), MidCallObject.class);

					if(midCallObject.getDigits() != null && midCallObject.getDigits().equals(phoneNumber)) {
						Log.e(THIS_FILE, "findCallByPhoneNumber found " + phoneNumber);
						return midCallObject;
					}

				} catch(Exception e) {
					Log.e(THIS_FILE, "Failed to get midcall object", e);
				}

			}
		}

		Log.e(THIS_FILE, "findCallByPhoneNumber didn't find " + phoneNumber);
		return null;

	}

	public MidCallObject findCallBySvcCorrId(String svcCorrId) {

		Log.e(THIS_FILE, "findCallBySvcCorrId " + svcCorrId);

		MidCallObject midCallObject;

		Map<String,?> storedCalls = midcall_db.getAll();
		if(storedCalls != null) {

			// The scan returns the first entry whose service correlation id equals the argument,
			// following the same rules as findCallByPhoneNumber.
			for (Entry<String,?> entry : storedCalls.entrySet()) {

				try {

					ObjectMapper mapper = new ObjectMapper();

					midCallObject = mapper.readValue((String) entry.getValue(), MidCallObject.class);

					if( midCallObject.getSvcCorrId() != null && midCallObject.getSvcCorrId().equals(svcCorrId) ) {
						Log.e(THIS_FILE, "findCallBySvcCorrId found " + svcCorrId);
						return midCallObject;
					}

				} catch(Exception e) {
					Log.e(THIS_FILE, "Failed to get midcall object", e);
				}

			}
		}

		Log.e(THIS_FILE, "findCallBySvcCorrId didn't find " + svcCorrId);
		return null;

	}

	public int getAnyActiveCallCount() {

		int count = 0;

		Map<String,?> map = midcall_db.getAll();
		// The count includes every stored entry, even ones that would fail to parse or lack a
		// service correlation id.
		count = map.size();

		return count;
	}

	public String getAnyActiveCallBadgeCount() {
		String val = "";

		int count =  midcall_db.getAll().size();

		val = String.valueOf(count);

		return val;

	}

	public boolean haveAnyActiveCall() {
		MidCallObject midCallObject;
		Map<String,?> storedCalls = midcall_db.getAll();
		if(storedCalls == null) {return false;}
			for (Entry<String,?> entry : storedCalls.entrySet()) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					midCallObject = mapper.readValue((String) entry.getValue(), MidCallObject.class);
					// Only a parsed entry with a service correlation id counts, which is stricter
					// than getAnyActiveCallCount.
					if(midCallObject.getSvcCorrId() != null){
						return true;
					}
				} catch(Exception e) {
					Log.e(THIS_FILE, "Failed to get midcall object", e);
				}
			}
		return false;
	}

	public boolean hasActiveCellularFeatureCall() {
		TelephonyManager telephony = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
		int callState = telephony.getCallState();
		// When the device call state is idle, the result is false and the store is never read.
		if(callState == TelephonyManager.CALL_STATE_IDLE) {
			return false;
		} else {
			MidCallObject midCallObject;
			Map<String,?> storedCalls = midcall_db.getAll();
			if(storedCalls == null) return false;
			for (Entry<String,?> entry : storedCalls.entrySet()) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					midCallObject = mapper.readValue((String) entry.getValue(), MidCallObject.class);
					// A match requires a service correlation id and a call that is not VoIP.
					if(midCallObject.getSvcCorrId() != null && !midCallObject.isVoip()){
						return true;
					}
				} catch(Exception e) {
					Log.e(THIS_FILE, "Failed to get midcall object", e);
				}
			}
		}
		return false;
	}

	public void clearAllCalls() {
		// Only the active-call store is emptied, so recently removed ids still block addCall.
		midcall_db.edit().clear().commit();
	}

	public Map<String, ?> getAllCallsMap() {
		return midcall_db.getAll();
	}

	public JSONObject getAllCallsJSON() {
		Map<String,?> map = midcall_db.getAll();
		JSONObject json = null;
		try {
			json = new JSONObject(map);
		} catch (Exception e) {
			// If conversion throws, the method logs the error and returns null.
			Log.e(THIS_FILE, "failed to convert DB to json : " + e);
		}
		return json;
	}

}
