/*
 * Screen for writing a note on a call and correcting the caller's first and last name, for a call
 * passed as JSON in the intent extra "call". The JSON is parsed into a SalesforceCall that backs
 * the fields. On a button press, on back, or when a new intent arrives, the edited values are
 * written to the salesforce_db preferences, keyed by the call's sent time. The OK button either
 * just closes the screen or, through postCallNote, sends the note to the server as a task update
 * and closes after a success message.
 */
package com.cydefen.notes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.snackbar.Snackbar;
import com.cydefen.App;
import com.cydefen.BuildConfig;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;
import com.cydefen.utils.TangoCallLogUtils;

import org.json.JSONObject;

public class CreateNoteActivity extends AppCompatActivity implements
                                                           View.OnClickListener {

	private static final String TAG = "CreateNoteActivity";

	@BindView(R.id.create_body)
	TextView	note;
	@BindView(R.id.ok)
	Button		okBtn;
	@BindView(R.id.cancel)
	Button		cancelBtn;
	@BindView(R.id.phoneNumber)
	TextView	phone;

	@BindView(R.id.firstName)
	TextView	firstName;

	@BindView(R.id.lastName)
	TextView	lastName;

	@BindView(R.id.progressBar)
	ProgressBar progress;

	@BindView(R.id.coordinatorLayout)
	CoordinatorLayout coordinatorLayout;

	/**
	 * Parsed call for this screen; it stays null when the extra cannot be parsed, and then both
	 * buttons only close the screen.
	 */
	private SalesforceCall	salesforceCall;
	private Snackbar		snackbar			= null;

	private boolean			doubleBackToExitPressedOnce	= false;

	private String			crmTypeName = "Salesforce";


	/**
	 * Keeps unsent note text across recreation under the key editText, which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("editText", note.getText().toString());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		String number = null;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_call_note);

		ButterKnife.bind(this);

		if(getIntent() != null)
		{
			// Removes the notification that opened this screen; a missing notificationId extra is
			// passed as 0.
			new SipNotifications(App.context).cancelSalesforce(getIntent().getIntExtra("notificationId", 0));
		}

		if (TangoConfigManager.isDynamicsSupported()) {
			crmTypeName = "Dynamics" ;
		}


		progress.setVisibility(View.GONE);

		// Restore UI state from the savedInstanceState.
		if (savedInstanceState != null && !TextUtils.isEmpty(savedInstanceState.getString("editText")))
		{
			note.setText(savedInstanceState.getString("editText"));
		}

		try
		{
			ObjectMapper mapper = new ObjectMapper();
			// Single values are accepted where arrays are expected and unknown properties are
			// ignored, so extra fields in the call JSON do not fail the parse.
			mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			salesforceCall = mapper.readValue(getIntent().getStringExtra("call"), SalesforceCall.class);
			if (!TextUtils.isEmpty(salesforceCall.getNote()))
			{
				note.setText(salesforceCall.getNote());
			}
			else
			{
				note.requestFocus();
			}
			firstName.setText(salesforceCall.getFirstName());
			lastName.setText(salesforceCall.getLastName());
			number = salesforceCall.getDisplayPhone();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed parse From", e);
			// After a parse failure salesforceCall stays null and the toolbar reads "Call Note -
			// Unknown".
			number = "Unknown";
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		if (toolbar != null)
		{
			toolbar.setTitle("Call Note - " + number);
			toolbar.setBackgroundColor(getResources().getColor(R.color.tango_primary_dark));
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		// Name handling needs a parsed call, so it is skipped when parsing failed.
		if (salesforceCall != null)
		{
			updateNameDisplay();
		}
	}

	@Override
	public void onClick(View v)
	{
		// The keyboard is hidden before acting, whichever button was pressed.
		InputMethodManager imm = (InputMethodManager) App.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(note.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if (salesforceCall == null)
		{
			// no call to note: either button only closes the screen
			finish();
			return;
		}

		// Edits are copied into the call and saved before the button is checked, so Cancel also
		// keeps them. commit writes synchronously and replaces any earlier entry with the same
		// sent time.
		salesforceCall.setNote(note.getText().toString());
		salesforceCall.setFirstName(firstName.getText().toString());
		salesforceCall.setLastName(lastName.getText().toString());
		App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE).edit()
				.putString(salesforceCall.getSentTimeMilli(), salesforceCall.toJsonString()).commit();

		switch (v.getId())
		{
			case R.id.ok:
			{
				// When the build flag SALESFORCE is set, OK only closes the screen after saving;
				// otherwise the note is posted to the server.
				if(BuildConfig.SALESFORCE)
				{
					finish();
				}
				else
				postCallNote();
				break;
			}
			case R.id.cancel:
			{
				finish();
				break;
			}
		}
	}

	/**
	 * Sends the note through AsyncClient and shows the result in a snackbar; the screen stays open
	 * until the request returns. The body holds the default request parameters plus the task id,
	 * taskAttributes (call duration and note text), the contact's object name and names, and
	 * function "update".
	 */
	public void postCallNote()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(note.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		progress.setVisibility(View.VISIBLE);
		try
		{
			snackbar = Snackbar.make(coordinatorLayout, "Sending Call Note....", Snackbar.LENGTH_INDEFINITE);
			View snackBarView = snackbar.getView();
			snackBarView.setBackgroundColor(getResources().getColor(R.color.tango_primary_dark));
			snackbar.show();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to show sending note");
		}
		try
		{
			JSONObject salesforceContact = new JSONObject();
			salesforceContact.put("sobjectName", salesforceCall.getSobjectName());
			salesforceContact.put("firstName", salesforceCall.getFirstName());
			salesforceContact.put("lastName", salesforceCall.getLastName());

			String taskId = salesforceCall.getTaskId();

			JSONObject taskAttributes = new JSONObject();
			taskAttributes.put("callDurationInSeconds", salesforceCall.getCallDurationInSeconds());
			taskAttributes.put("description", note.getText());

			// Starting from AsyncClient's default parameters puts the task fields alongside them
			// in one body.
			RequestParams params = AsyncClient.getCallpDefaultParams();
			params.put("taskId", taskId);
			params.put("taskAttributes", taskAttributes);
			params.put("salesforceContact", salesforceContact);
			params.put("function", "update");

			final String endpoint;
			// The same body goes to the Dynamics or the Salesforce task path, depending on
			// configuration.
			if (TangoConfigManager.isDynamicsSupported()) {
				endpoint = "/client/dynamics/task";
			}
			else {
				endpoint = "/client/salesforce/task";
			}
			AsyncClient.getInstance().postCallpService(endpoint, params, new HttpResponseListener(false)
			{

				@Override
				public void onSuccess(int statusCode, Bundle content)
				{
					progress.setVisibility(View.GONE);
					snackbar = Snackbar.make(coordinatorLayout, "Note Submited", Snackbar.LENGTH_LONG);
					View snackBarView = snackbar.getView();
					snackBarView.setBackgroundColor(getResources().getColor(R.color.tango_primary_dark));
					snackbar.show();

					// A timer whose interval equals its duration runs onFinish once after 1.5
					// seconds, so the success message stays visible before the screen closes.
					new CountDownTimer(1500, 1500)
					{
						@Override
						public void onTick(long l)
						{
						}

						@Override
						public void onFinish()
						{
							finish();
						}
					}.start();
				}

				// On failure the screen stays open with a red message, and the keyboard returns to
				// the note so it can be edited and sent again.
				@Override
				public void onFailure(int errorCode, String errorMessage, Bundle content)
				{
					Log.e(TAG, "Failed Salesforce : " + errorMessage);
					progress.setVisibility(View.GONE);
					snackbar = Snackbar.make(coordinatorLayout, "Call note submission failed", Snackbar.LENGTH_LONG);
					View snackBarView = snackbar.getView();
					snackBarView.setBackgroundColor(Color.RED);
					snackbar.show();

					InputMethodManager imm = (InputMethodManager) App.context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(note, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to buid parameters", e);
		}

	}

	/**
	 * Copies the call into the fields and sets whether the names can be edited. When they can and
	 * the last name is empty or "unknown" in any case, it looks up a name for the call's phone in
	 * the call log and offers it in a dialog.
	 */
	private void updateNameDisplay()
	{
		if (!TextUtils.isEmpty(salesforceCall.getNote()))
		{
			note.setText(salesforceCall.getNote());
		}
		firstName.setText(salesforceCall.getFirstName());
		lastName.setText(salesforceCall.getLastName());

		if (salesforceCall.isEditableName())
		{
			lastName.setEnabled(true);
			firstName.setEnabled(true);
			if (TextUtils.isEmpty(salesforceCall.getLastName()) || salesforceCall.getLastName().equalsIgnoreCase("unknown"))
			{
				final String nameStr = TangoCallLogUtils.getInstance().getLastNameForNumber(salesforceCall.getPhone());
				if (!TextUtils.isEmpty(nameStr))
				{
					new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
							.setTitle("Update Name ?")
							.setMessage("Contact information was found for \n\n" + salesforceCall.getDisplayPhone() + "\n" + nameStr)
							.setPositiveButton("Update", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// The found name is split on single spaces. "First Last" fills
									// both fields; a single word fills only the first name; three
									// or more words set only the first name, from the first word.
									if (!TextUtils.isEmpty(nameStr))
									{
										firstName.setText(nameStr.split(" ")[0]);
										if (nameStr.split(" ").length == 2)
										{
											lastName.setText(nameStr.split(" ")[1]);
										}
									}
								}
							})
							.setNegativeButton("Cancel", null).show();
				}
			}
		}
		else
		{
			lastName.setEnabled(false);
			firstName.setEnabled(false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// setIntent makes getIntent return this new intent, and the parse below reads the call
		// from getIntent.
		setIntent(intent);

		try
		{
			new SipNotifications(App.context).cancelSalesforce(intent.getIntExtra("notificationId", 0));
			// save previous
			if (salesforceCall != null)
			{

				salesforceCall.setNote(note.getText().toString());
				salesforceCall.setFirstName(firstName.getText().toString());
				salesforceCall.setLastName(lastName.getText().toString());
				App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE).edit()
						.putString(salesforceCall.getSentTimeMilli(), salesforceCall.toJsonString()).commit();
			}

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// If the new call fails to parse, salesforceCall keeps the previous call and the
			// display is refreshed from it.
			salesforceCall = mapper.readValue(getIntent().getStringExtra("call"), SalesforceCall.class);

		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed parse From", e);
		}
		if (salesforceCall != null)
		{
			updateNameDisplay();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		// Back saves the current edits the same way the buttons do, then closes the screen.
		if (salesforceCall != null)
		{
			salesforceCall.setNote(note.getText().toString());
			salesforceCall.setFirstName(firstName.getText().toString());
			salesforceCall.setLastName(lastName.getText().toString());
			App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE).edit()
					.putString(salesforceCall.getSentTimeMilli(), salesforceCall.toJsonString()).commit();
		}
		finish();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The toolbar's up arrow goes through onBackPressed, so edits are saved the same way.
			case android.R.id.home:
			{
				onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}
}
