/*
 * Lets the user turn do-not-disturb for business calls on and off, either manually or for a picked
 * length of time, and syncs that choice with a policy server. Saved state in the "policy_db"
 * preferences is shown first; while the fragment is visible, a GET request then refreshes the
 * switches from the server, and the save button sends a SET request. Each request runs
 * asynchronously: its callbacks set updateFinished and updateFailed, while the updateProgress
 * runnable re-posts itself every delayTimer ms until it sees the request finished, then re-enables
 * the UI and shows a snackbar. A successful duration save also sets an exact alarm that fires
 * PolicyReceiver when the time ends. The views and the picked time are static fields so that the
 * static nested TimePickerFragment can reach them.
 */
package com.cydefen.ui.mobilepolicy;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.normetix.service.SipNotifications;
import com.normetix.ui.SipHome;
import com.normetix.utils.Compatibility;
import com.normetix.utils.Log;
import com.google.android.material.snackbar.Snackbar;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class MobilePolicyNew extends Fragment
{

   private static final String TAG = "MobilePolicyNew";
   @BindView(R.id.dnd_manual)
   Switch manual;
   @BindView(R.id.dnd_manual_textview)
   TextView manualText;
   @BindView(R.id.dnd_duration)
   Switch duration;
   @BindView(R.id.dnd_schedule)
   Switch schedule;
   @BindView(R.id.progressBar)
   ProgressBar progress;

   /**
    * These are static so the static TimePickerFragment can write to them. They are found by id in
    * onCreateView rather than bound by ButterKnife.
    */
   private static RelativeLayout mainView;
   private static EditText durationBox;
   private static TextView durationText;

   /**
    * This is the length of the duration mode. initView loads it from preferences and the time
    * picker overwrites it. onSave and the success callback read it, and it is persisted only after
    * a successful duration save.
    */
   private static int newHours;
   private static int newMinutes;

   //DND Type: MANUAL: 1, DURATION: 2, SCHEDULE: 3
   private static int dndType;

   private static Button saveBtn;
   /**
    * This handler only schedules the updateProgress polling. handleMessage adds nothing beyond the
    * default behaviour.
    */
   private static Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg)
      {
         super.handleMessage(msg);
      }
   };

   boolean debug = false;
   private boolean menuVisible = false;
   /**
    * The request callbacks and onPause set this to true; it stops updateProgress from re-posting
    * itself. updateFailed chooses the failure snackbar.
    */
   boolean updateFinished = false;
   boolean updateFailed   = false;
   /**
    * This holds the kind of the latest request, "GET" for a refresh and "SET" for a save. The
    * snackbar logic and the success callback read this field, not the request parameter.
    */
   private String function = "GET";
   private int delayTimer = 1000;
   private Snackbar snackbar = null;
   private SharedPreferences prefs_db;
   SipNotifications notifications = null;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The keys used here are hours, minutes, expireDurationTimeMilli, dndType and dndState.
      prefs_db = App.context.getSharedPreferences("policy_db", Context.MODE_PRIVATE);
      notifications = new SipNotifications(App.context);
   }

   public MobilePolicyNew()
   {
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Inflate the layout
      View view = inflater.inflate(R.layout.tango_policy_new, container, false);

      mainView = (RelativeLayout)view.findViewById(R.id.policyMainView);

      // Binding must run before progress or the switches are touched, or those fields are still
      // null.
      ButterKnife.bind(this, view);
      progress.setVisibility(View.GONE);

      durationBox = (EditText)view.findViewById(R.id.dnd_duration_edittext);

      // Tapping the box opens the picker, whose hour and minute become the duration length.
      durationBox.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view)
         {
            DialogFragment newFragment = new TimePickerFragment();
            newFragment.show(getFragmentManager(), "timePicker");
         }
      });

      saveBtn = (Button)view.findViewById(R.id.saveButton);
      durationText = (TextView)view.findViewById(R.id.dnd_duration_textview);

      // initView runs only after every view is found, because it reads them and calls the change
      // handlers directly.
      initView();

      return view;
   }

   private void initView()
   {
      // The defaults of 1 hr 0 min, type 1 and state false apply when nothing was saved yet.
      newHours = prefs_db.getInt("hours", 1);
      newMinutes = prefs_db.getInt("minutes", 0);
      // Values are zero-padded to two digits, so 1 hour 5 minutes shows as "01 hr 05 min".
      durationBox.setText(new StringBuilder().append(newHours < 10 ?
         "0" + newHours : newHours).append(" hr ").append(newMinutes < 10 ?
         "0" + newMinutes : newMinutes).append(" min").toString());

      long durationEndTimeMilli = prefs_db.getLong("expireDurationTimeMilli", 0);
      dndType = prefs_db.getInt("dndType", 1);
      if (debug) Log.d(TAG, "dndState " + prefs_db.getBoolean("dndState", false));
      if (debug) Log.d(TAG, "dndType " + dndType);
      // Only the switch for the stored type is set from dndState; the other switches keep their
      // current state.
      switch (dndType) {
         case 1:
            manual.setChecked(prefs_db.getBoolean("dndState", false));
            break;
         case 2:
            //Clear preference if expired
            if (durationEndTimeMilli < System.currentTimeMillis()) {
               prefs_db.edit().putBoolean("dndState", false).commit();
            }
            duration.setChecked(prefs_db.getBoolean("dndState", false));
            break;
         case 3:
            schedule.setChecked(prefs_db.getBoolean("dndState", false));
            break;
      }
      // setChecked fires listeners only when the state changes, so the handlers are called here to
      // make the text and box visibility follow the restored state anyway.
      dndManualChanged();
      dndDurationChanged();
      dndScheduleChanged();
      schedule.setVisibility(View.GONE);
      // The handlers above make the save button visible, so it is hidden again here until the user
      // changes something.
      saveBtn.setVisibility(View.GONE);

      // The server is queried only when the fragment is visible, with duration "-1" and enabled
      // "true". The poll then waits for the reply.
      if (menuVisible) {
         function = "GET";
         updatePolicyServiceCall(function, "-1", "true");
         handler.postDelayed(updateProgress, delayTimer);
      }
   }

   @Override public void setMenuVisibility(final boolean visible) {
      if (debug) android.util.Log.d(TAG, "setMenuVisibility  " + visible);
      // The flag is recorded before the super call so that initView and onResume see the new
      // value.
      super.setMenuVisibility(menuVisible = visible);
      // Becoming visible refreshes only once attached to an activity. Hiding unchecks every
      // switch, which fires their handlers; unchecking duration this way also cancels the
      // end-of-duration alarm.
      if (visible) {
         if (getActivity() != null) {
            initView();
         }
      } else {
         // These switches are null before ButterKnife binds them and after unbinding, and this
         // method can be called outside that window.
         if (manual != null) manual.setChecked(false);
         if (duration != null) duration.setChecked(false);
         if (schedule != null) schedule.setChecked(false);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // The flags are reset so a poll started by initView waits for the new reply.
      updateFinished = false;
      updateFailed   = false;
      Log.d(TAG, "onResume");
      if (menuVisible) {
         initView();
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
      Log.d(TAG, "onPause");
      // Marking the request finished makes a pending updateProgress stop re-posting itself, though
      // its callback may still fire later.
      updateFinished = true;

      if (snackbar != null) {
         snackbar.dismiss();
         snackbar = null;
      }
   }

   private void disableButtons()
   {
      manual.setEnabled(false);
      duration.setEnabled(false);
      schedule.setEnabled(false);
      durationText.setClickable(false);
   }

   private void enableButtons()
   {
      manual.setEnabled(true);
      duration.setEnabled(true);
      schedule.setEnabled(true);
      durationText.setClickable(true);
   }

   /**
    * This runs on the handler. While the request is unfinished, it reschedules itself every
    * delayTimer ms. Once finished, it restores the controls and shows a snackbar only when SipHome
    * is active and either a SET was sent or the request failed. For example, a failed GET shows
    * "Failed to connect to policy server!" in red for the long length and reveals the save button
    * for a retry.
    */
   Runnable updateProgress = new Runnable() {
      public void run() {
         if (updateFinished) {
            saveBtn.setEnabled(true);
            saveBtn.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            enableButtons();

            boolean showSnackbar = (SipHome.isActive()
               && function.equalsIgnoreCase("SET")) || (SipHome.isActive() && updateFailed);

            if (showSnackbar) {
               try {
                  String message = "Policy Updated!";
                  int color = getActivity().getResources().getColor(R.color.tango_primary_dark);
                  int length = Snackbar.LENGTH_SHORT;

                  if (updateFailed) {
                     message = "Policy Update Failed!";
                     if (function.equalsIgnoreCase("GET")) message = "Failed to connect to policy server!";
                     color = getActivity().getResources().getColor(android.R.color.holo_red_light);
                     saveBtn.setEnabled(true);
                     saveBtn.setVisibility(View.VISIBLE);
                     length = Snackbar.LENGTH_LONG;
                  }
                  snackbar = Snackbar.make(SipHome.coordinatorLayout, message, length);
                  snackbar.getView().setBackgroundColor(color);
                  snackbar.show();
               } catch (Exception e) {
                  Log.e(TAG, "Failed to show policy update");
               }
            }
         } else  {
            // Removing any queued copy first keeps at most one pending poll.
            handler.removeCallbacks(updateProgress);
            handler.postDelayed(updateProgress, delayTimer);
         }
         // The main view is shown on every tick, whether the request has finished or not.
         mainView.setVisibility(View.VISIBLE);
      }
   };

   @OnClick(R.id.saveButton)
   public void onSave()
   {
      // For the manual type the duration parameter is -1; for the duration type it is the total in
      // minutes, so 1 hr 30 min sends 90. The schedule type sends 0 and false.
      long expireDurationTimeMilli = 0;
      boolean state = false;
      // The save button stays disabled until updateProgress sees the request finish.
      saveBtn.setEnabled(false);

      switch (dndType) {
         case 1:
            expireDurationTimeMilli = -1;
            state = manual.isChecked();
            break;
         case 2:
            expireDurationTimeMilli = newHours * 60 + newMinutes;
            state = duration.isChecked();
            break;
         case 3:
            break;
      }

      // The field is set before the call because updatePolicyServiceCall and the callbacks read
      // function, not the parameter.
      function = "SET";
      updatePolicyServiceCall(function, String.valueOf(expireDurationTimeMilli), String.valueOf(state));

      delayTimer  = 1000;
      handler.postDelayed(updateProgress, delayTimer);
   }

   @OnCheckedChanged(R.id.dnd_manual)
   public void dndManualChanged()
   {
      // Choosing manual unchecks the other modes, and each setChecked fires that switch's handler.
      // Unchecking duration therefore cancels its alarm. Any change, on or off, shows the save
      // button.
      if(manual.isChecked())
      {
         dndType = 1;
         duration.setChecked(false);
         durationText.setVisibility(View.GONE);
         schedule.setChecked(false);

         manualText.setVisibility(View.VISIBLE);

      }
      else
      {
         manualText.setVisibility(View.GONE);
      }
      saveBtn.setVisibility(View.VISIBLE);
   }

   @OnCheckedChanged(R.id.dnd_duration)
   public void dndDurationChanged()
   {
      // Stored end-time text is shown only while that end time is still ahead; otherwise the text
      // keeps whatever it held before.
      if(duration.isChecked())
      {
         dndType = 2;
         manual.setChecked(false);
         schedule.setChecked(false);

         long durationEndTimeMilli = prefs_db.getLong("expireDurationTimeMilli", 0);
         if (durationEndTimeMilli > System.currentTimeMillis()) {
            durationText.setText("Duration ends " + getDate(durationEndTimeMilli, "EEEE h:mm aa"));
         }
         durationText.setVisibility(View.VISIBLE);
         durationBox.setVisibility(View.VISIBLE);
      }
      else
      {
         durationBox.setVisibility(View.GONE);
         durationText.setVisibility(View.GONE);
         // The cancel only matches if this PendingIntent equals the one set after a successful
         // save, with the same receiver, package, request code 2 and flags.
         Intent intent = new Intent(App.context, PolicyReceiver.class);
         intent.setPackage(App.context.getPackageName());
         PendingIntent sender = PendingIntent.getBroadcast(App.context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         AlarmManager am = (AlarmManager)App.context.getSystemService(Context.ALARM_SERVICE);
         am.cancel(sender);
      }

      saveBtn.setVisibility(View.VISIBLE);

   }

   @OnCheckedChanged(R.id.dnd_schedule)
   public void dndScheduleChanged()
   {
      // Unchecking schedule leaves dndType unchanged; checking it switches the type to 3 and turns
      // the other modes off.
      if(schedule.isChecked())
      {
         dndType = 3;
         duration.setChecked(false);
         manual.setChecked(false);
      }
      saveBtn.setVisibility(View.VISIBLE);
   }

   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
   }

   @Override
   public void onDetach()
   {
      super.onDetach();
   }

   /**
    * A 24-hour picker starting at 00:00 is used so that the chosen hour and minute read as a
    * length of time, not a clock time.
    */
   public static class TimePickerFragment extends DialogFragment
         implements TimePickerDialog.OnTimeSetListener {

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {

         // The picker starts at 00:00
         int hour = 0;
         int minute = 0;

         // Create a new instance of TimePickerDialog and return it
         TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute,
            true);

         dialog.setTitle("");

         return dialog;
      }

      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
         Log.d("TimePicker", "onTimeSet - hour:" + hourOfDay + " minute:" + minute);

         // These shared values are only shown here. They are sent on save and persisted after a
         // successful reply.
         newHours   = hourOfDay;
         newMinutes = minute;

         durationBox.setText(new StringBuilder().append(newHours < 10 ?
            "0" + newHours : newHours).append(" hr ").append(newMinutes < 10 ?
            "0" + newMinutes : newMinutes).append(" min").toString());

         // Picking 2:30 adds 2*3,600,000 + 30*60,000 = 9,000,000 ms. At Monday 14:00, the preview
         // then reads "Duration ends Monday 4:30 PM".
         long durationEndTimeMilli = System.currentTimeMillis() + (hourOfDay * 60 * 60 * 1000) + (minute * 60 * 1000);
         durationText.setText("Duration ends " + getDate(durationEndTimeMilli, "EEEE h:mm aa"));

         saveBtn.setVisibility(View.VISIBLE);

      }

   }

   /**
    * This formats epoch milliseconds with the device's default locale and time zone. For example,
    * "EEEE h:mm aa" gives text such as "Monday 4:30 PM".
    */
   public static String getDate(long milliSeconds, String dateFormat) {

      // Create a DateFormatter object for displaying date in specified format.
      SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

      // Create a calendar object that will convert the date and time value in milliseconds to date.
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(milliSeconds);
      return formatter.format(calendar.getTime());
   }

   /**
    * The request is sent with the stored login, and its result is handed back only through the two
    * callbacks, which the updateProgress poll observes.
    */
   public void updatePolicyServiceCall(final String reqFunction, final String reqDuration, final String reqEnabled)
   {
      // a new request: the outcome of an earlier one no longer counts
      updateFinished = false;
      updateFailed   = false;
      disableButtons();

      progress.setVisibility(View.VISIBLE);

      // Only saves show the indefinite "Updating Policy...." snackbar; it stays until
      // updateProgress replaces it or onPause dismisses it.
      if (function.equalsIgnoreCase("SET") && SipHome.isActive()) {
         try {
            snackbar = Snackbar.make(SipHome.coordinatorLayout, "Updating Policy....", Snackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(getActivity().getResources().getColor(R.color.tango_primary_dark));
            snackbar.show();
         } catch (Exception e) {
            Log.e(TAG, "Failed to show identity switch");
         }
      }

      RequestParams params = new RequestParams();
      params.put("id", TangoConfigManager.getLoginName());
      params.put("pw", TangoConfigManager.getLoginPassword());
      params.put("type", "dnd");
      params.put("function", reqFunction);
      params.put("duration", reqDuration);
      params.put("enabled", reqEnabled);
      // The credentials and the dnd fields are posted to "/client/policy" on the mobile assistant
      // service.
      AsyncClient.getInstance().postMobileAssistantService("/client/policy", params,
            new HttpResponseListener(false) {
               @Override
               public void onSuccess(int statusCode, Bundle response) {
                  Log.e(TAG, "onSuccess..., " + response);

                  // The finished flag is set first, so the poll may restore the UI while the rest
                  // of this method is still running.
                  updateFinished = true;
                  // The default end time is now plus the picked length, which is what a SET
                  // stores.
                  long durationEndTimeMilli = System.currentTimeMillis() + (newHours * 60 * 60 * 1000) + (newMinutes * 60 * 1000);

                  if (debug) Log.e(TAG, "onServiceCallSuccess");
                  // A GET keeps the stored end time and rebuilds the switches from the server. If
                  // inDND is true and remainingTime is present, duration is on; if inDND is true
                  // without it, manual is on; otherwise both are off. Those setChecked calls fire
                  // the handlers, which update dndType before the switch below. A reply that fails
                  // to parse leaves the switches as they were.
                  if (function.equalsIgnoreCase("GET")) {
                     durationEndTimeMilli = prefs_db.getLong("expireDurationTimeMilli", 0);
                     //Extract DND fields from JSON response
                     JSONObject obj = null;
                     try {
                        obj = new JSONObject(response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT));
                        if (obj.getBoolean("inDND")) {
                           if (obj.has("remainingTime")) {
                              manual.setChecked(false);
                              duration.setChecked(true);
                           } else {
                              manual.setChecked(true);
                              duration.setChecked(false);
                           }
                        } else {
                           manual.setChecked(false);
                           duration.setChecked(false);
                        }
                     } catch (Exception e) {

                     }
                  }

                  // State is persisted only for the current type. The manual and duration cases
                  // also post or cancel the DND notification.
                  switch (dndType) {
                     case 1:
                        prefs_db.edit().putInt("dndType", dndType)
                              .putBoolean("dndState", manual.isChecked()).commit();
                        if (manual.isChecked()) {
                           notifications.showNotificationForDND("DND enabled for business calls");
                        } else {
                           notifications.cancelDND();
                        }
                        break;
                     case 2:
                        if (duration.isChecked()) {
                           // An alarm is set only if the end time is still ahead. The remaining
                           // wall-clock time is added to elapsedRealtime, so an end 30 minutes
                           // away targets elapsedRealtime + 1,800,000. This keeps the alarm from
                           // moving if the wall clock changes. When it fires, PolicyReceiver
                           // clears the notification.
                           if ((durationEndTimeMilli - System.currentTimeMillis()) > 0) {
                              notifications.showNotificationForDND("DND for business calls ends " + getDate(durationEndTimeMilli, "EEEE h:mm a"));
                              durationText.setText("Duration ends " + getDate(durationEndTimeMilli, "EEEE h:mm a"));

                              Intent intent = new Intent(App.context, PolicyReceiver.class);
                              intent.setPackage(App.context.getPackageName());
                              PendingIntent sender = PendingIntent.getBroadcast(App.context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                              AlarmManager am = (AlarmManager)App.context.getSystemService(Context.ALARM_SERVICE);
                              int type = AlarmManager.ELAPSED_REALTIME;
                              long target = SystemClock.elapsedRealtime() + (durationEndTimeMilli - System.currentTimeMillis());
                              Compatibility.setExactAlarm(am, type, target, sender);
                           }
                        } else {
                           notifications.cancelDND();
                        }

                        // The stored end time is what initView later compares with the current
                        // time to drop an expired duration.
                        prefs_db.edit().putInt("dndType", dndType)
                              .putBoolean("dndState", duration.isChecked())
                              .putInt("hours", newHours)
                              .putInt("minutes", newMinutes)
                              .putLong("expireDurationTimeMilli", durationEndTimeMilli).commit();
                        break;
                     case 3:
                        prefs_db.edit().putInt("dndType", dndType)
                              .putBoolean("dndState", schedule.isChecked()).commit();
                        break;
                  }
               }

               @Override
               public void onFailure(int statusCode, String errorMsg, Bundle response) {
                  // A failure persists nothing, so the switches keep the user's unsaved choice
                  // while the poll shows the failure snackbar.
                  updateFinished = true;
                  updateFailed   = true;
                  Log.e(TAG, "Service Invoke Failure..., " + statusCode + " " + response);
               }
            }
      );
   }
}
