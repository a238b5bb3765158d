/*
 * Lists the calls stored in salesforce_db in a ListView. The rows are read once, when the adapter
 * is built, into a map sorted by key in reverse string order, so a new adapter is needed to see
 * later changes. getView parses each row's JSON into a SalesforceCall and fills the name, number,
 * duration with direction, and timestamp. The parsed record is kept as the row's tag. Tapping a
 * row opens CreateNoteActivity with that call's JSON.
 */
package com.cydefen.notes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normetix.utils.Log;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydefen.App;
import com.cydefen.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Map;
import java.util.TreeMap;

/**
 * Salesforce Calls Adapter
 * 
 */

public class SalesforceCallsAdapter extends BaseAdapter {

	Context context;
	/**
	 * Static, and replaced each time an adapter is constructed.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Snapshot of the store; its values are the JSON strings written by
	 * SalesforceCall.toJsonString.
	 */
	Map result;
	private static final String TAG = "SalesforceCallsAdapter";

	public SalesforceCallsAdapter(Context context) {
		SharedPreferences dbCall = App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE);
		Map<String, ?> unsorted = dbCall.getAll();
		// Keys are millisecond strings compared as text, so "900" lists before "250", and "999"
		// lists before "1000".
		TreeMap<String, Object> sorted = new TreeMap<String, Object>(Collections.reverseOrder());
		sorted.putAll(unsorted);
		result = sorted;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return result.size();
	}

	public Object getItem(int position) {
		// Builds a new values array on each call and returns the raw JSON string, not a parsed
		// SalesforceCall.
		return result.values().toArray()[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public class Holder {
		TextView number;
		TextView name;
		TextView timestamp;
		TextView duration;
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A fresh holder on every call; the view's tag holds the record, not the holder, so each
		// view is looked up again.
		Holder holder = new Holder();
		if (convertView == null) {
			// Inflating with a null parent means the row root's layout params from XML are not
			// applied.
			convertView = inflater.inflate(R.layout.salesforce_row, null);
		}
		SalesforceCall record = null;
		String jsonString = (String) result.values().toArray()[position];
		// The click listener is attached before the empty check, so it is set even on rows that
		// return early.
		convertView.setOnClickListener(mCallSelectedListener);
		if (TextUtils.isEmpty(jsonString)) {
			return convertView;
		}
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			record = mapper.readValue(jsonString, SalesforceCall.class);
		} catch (Exception e) {
			Log.e(TAG, "Failed to get SalesforceCall object", e);
		}
		// mCallSelectedListener reads this tag to get the record it opens.
		convertView.setTag(record);
		String callName = record.getFirstName() != null ? record.getFirstName() + " " : "";
		// An empty last name, or "unknown" in any case, shows "Unknown"; otherwise the first name
		// and a space come before the last name, and the first name is left out when null.
		// Example: first "A", last "B" gives "A B".
		String name = !TextUtils.isEmpty(record.getLastName()) ? !record.getLastName().equalsIgnoreCase("unknown") ? callName + record.getLastName() : "Unknown" : "Unknown" ;
		// Formats and caches the number on this freshly parsed record only.
		String displayPhone = record.getDisplayPhone();
		String taskId = record.getTaskId();

		holder.name = (TextView) convertView.findViewById(R.id.name);
		holder.name.setText(name);
		holder.number = (TextView) convertView.findViewById(R.id.number);
		holder.number.setText(displayPhone);
		holder.duration = (TextView) convertView.findViewById(R.id.duration);
		long time = 0;
		// getCallDurationInSeconds already turns empty into "0"; the check on the text "null"
		// guards values stored as that literal string. Example: "75" gives 75000 ms.
		if (!TextUtils.isEmpty(record.getCallDurationInSeconds()) && !record.getCallDurationInSeconds().equals("null")) {
			time = Long.valueOf(record.getCallDurationInSeconds()) * 1000;
		}
		SimpleDateFormat dateFormat;
		// Durations over one hour use HH:mm:ss. The duration is formatted in UTC, so no zone offset
		// shifts its fields.
		if (time > DateUtils.HOUR_IN_MILLIS) {
			dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		} else {
			dateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
		}
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Example: 75 s prints "01:15, Inbound" and 3725 s prints "01:02:05, Outbound", with the
		// direction taken from getCallType.
		holder.duration.setText(dateFormat.format(new Date(time)) + ", " + record.getCallType());

		holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
		// A new formatter, so the UTC zone set for the duration does not carry over; the send time
		// is shown in the device's zone.
		dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm a", Locale.getDefault());
		// A row with no send time reads as "0" and shows the epoch start.
		holder.timestamp.setText(dateFormat.format(new Date(Long.valueOf(record.getSentTimeMilli()))));
		return convertView;

	}

	/**
	 * Reads the record from the row tag and opens CreateNoteActivity with its JSON under "call".
	 * NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK clears
	 * any task that activity already has.
	 */
	private final View.OnClickListener mCallSelectedListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.e(TAG, "onClick");
			SalesforceCall record = (SalesforceCall) v.getTag();
			Intent intent = new Intent(App.context, CreateNoteActivity.class);
			intent.putExtra("call", record.toJsonString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			App.context.startActivity(intent);
		}
	};

	/**
	 * Opens the same activity with the same extras as a tap, and returns true so the long press is
	 * consumed.
	 */
	private final View.OnLongClickListener mCallSelectedLongListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			Log.e(TAG, "onLongClick");
			SalesforceCall record = (SalesforceCall) v.getTag();
			Intent intent = new Intent(App.context, CreateNoteActivity.class);
			intent.putExtra("call", record.toJsonString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			App.context.startActivity(intent);
			return true;
		}
	};


}
