/*
 * Runs a driving-state simulator screen with four vehicle-state buttons and two toggles
 * (handsfree, passenger). Each control posts an event to "/rds" through AsyncClient. The current
 * state and both toggles persist in the "rds_db" preferences under "state", "handsfree" and
 * "passenger". updateRdsUI turns the stored values into button enablement, status text, icon and
 * an ongoing notification. A click first records the wanted state in newState and then sends the
 * event. The HTTP callbacks only set the commandCompleted and commandFailed flags. The
 * updateProgress runnable polls those flags on a static handler. On success it applies newState;
 * on failure it reverts to the stored state and reports the failure.
 */
package com.cydefen.rds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;

public class ResponsibleDrivingActivity extends AppCompatActivity {

    private final static String TAG = "ResponsibleDrivingActivity";

    /**
     * Opened in onCreate; updateRdsUI reads and writes it, so it must exist before the first UI
     * update.
     */
    private SharedPreferences prefs_db;

    @BindView(R.id.rdsTitle)
    TextView rdsTitle;

    @BindView(R.id.rdsStatusImage)
    ImageView rdsStatusImg;

    @BindView(R.id.rdsStatusText)
    TextView rdsStatusView;

    @BindView(R.id.carOnBtn)
    Button carOn;

    @BindView(R.id.carOffBtn)
    Button carOff;

    @BindView(R.id.petBtn)
    Button petBtn;

    @BindView(R.id.pdtBtn)
    Button pdtBtn;

    @BindView(R.id.handsfreeSwitch)
    Switch handsfree;

    @BindView(R.id.passengerSwitch)
    Switch passenger;

    @BindView(R.id.exit)
    FloatingActionButton fabExit;

    @BindView(R.id.progressBar)
    ProgressBar progress;

    @BindView(R.id.coordinatorLayout)
    CoordinatorLayout coordinatorLayout;

    /**
     * Only gates extra logging.
     */
    private boolean debug = false;
    /**
     * Written by the HTTP callbacks, then read and reset by updateProgress; commandFailed is only
     * checked once commandCompleted is true.
     */
    private boolean commandCompleted = false;
    private boolean commandFailed = false;

    /**
     * Compile-time constants, so they can serve as switch labels; the value stored under "state"
     * is one of these, and a missing entry defaults to carOff_state (0).
     */
    private final int carOff_state = 0;
    private final int carOn_state = 1;
    private final int pet_state = 2;
    private final int pdt_state = 3;
    /**
     * Target state of the command in flight; click handlers set it before sending, and it is shown
     * only if the server reports success.
     */
    private int newState = carOff_state;

    /**
     * Static, so it is shared by every instance of the activity; it is used only to post
     * updateProgress with a delay.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Polls every 800 ms until a callback marks completion. For example, with the first check at
     * 1000 ms and a reply at 1500 ms, the checks fall at 1000 ms (not done) and 1800 ms (done).
     */
    Runnable updateProgress = new Runnable() {
        public void run() {
            if (commandCompleted) {
                progress.setVisibility(View.GONE);
                commandCompleted = false;
                if (commandFailed) {
                    commandFailed = false;
                    // the state the server last accepted stays the one a later success shows
                    newState = prefs_db.getInt("state", carOff_state);
                    // Re-saving the stored state redraws the toggles that onFailure has already
                    // reverted in preferences.
                    updateRdsUI(newState);
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, "RDS event failed", Snackbar.LENGTH_LONG);
                    View snackView = snackbar.getView();
                    // Opaque red ARGB background marks the failure.
                    snackView.setBackgroundColor(0xffff0000);
                    snackbar.show();
                } else {
                    //success received, set to new state
                    updateRdsUI(newState);
                    // updateRdsUI has just stored newState, so a later failure reverts to this
                    // state; the new snackbar takes the place of the indefinite "Sending" one.
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, "RDS event processed", Snackbar.LENGTH_LONG);
                    View snackView = snackbar.getView();
                    snackView.setBackgroundColor(getResources().getColor(R.color.tango_primary_dark));
                    snackbar.show();
                }
            } else {
                // Removing first keeps at most one queued copy from this path.
                handler.removeCallbacks(updateProgress);
                handler.postDelayed(updateProgress, 800);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (debug) {
            Log.d(TAG, "onResume RDS " + getIntent().getAction());
        }
        // Re-reads preferences so the screen and the notification match the stored state each time
        // the activity returns.
        updateRdsUI(prefs_db.getInt("state", carOff_state));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed to portrait, flipping with the sensor.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Preferences are opened through the application context, so every instance sees the same
        // stored state.
        prefs_db = App.context.getSharedPreferences("rds_db", Context.MODE_PRIVATE);
        setContentView(R.layout.rds_activity);
        // Fills the @BindView fields and wires the switch and exit handlers; this must come before
        // any view field is used.
        ButterKnife.bind(this);
        progress.setVisibility(View.GONE);

        updateRdsUI(prefs_db.getInt("state", carOff_state));

        // Each button sets newState before sending, because updateProgress reads newState when the
        // reply arrives; the speed strings must parse as integers in sendRDSEvent.
        carOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newState = carOn_state;
                sendRDSEvent("VEHON", "0", "5551212");
            }
        });

        carOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newState = carOff_state;
                sendRDSEvent("VEHOFF", "0", "");
            }
        });

        petBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newState = pet_state;
                sendRDSEvent("PET", "25", "5551212");
            }
        });

        pdtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newState = pdt_state;
                sendRDSEvent("PDT", "3", "5551212");
            }
        });

        //Initialize all UI
        carOff.setEnabled(false);
        // These override the updateRdsUI call above, but onResume follows onCreate and calls
        // updateRdsUI again, restoring the enablement for the stored state.
        petBtn.setEnabled(false);
        pdtBtn.setEnabled(false);
        handsfree.setEnabled(false);
        passenger.setEnabled(false);
    }

    /**
     * Saves state synchronously with commit, enables the in-car layout, then lets the switch
     * narrow it. Status starts as "In Car", so pdt_state keeps that text. An unknown state shows
     * "Car Off" but keeps the in-car buttons.
     */
    private void updateRdsUI(int state) {
        prefs_db.edit().putInt("state", state).commit();
        String status = "In Car";

        //enable all current state buttons
        fabExit.setVisibility(View.GONE);
        carOn.setEnabled(false);
        carOff.setEnabled(true);
        petBtn.setEnabled(true);
        pdtBtn.setEnabled(true);
        handsfree.setEnabled(true);
        passenger.setEnabled(true);

        switch (state) {
            case carOff_state:
                status = "Car Off";
                // Leaving the car clears both toggles in preferences, so they start off the next
                // time the car is turned on.
                prefs_db.edit().putBoolean("handsfree", false).commit();
                prefs_db.edit().putBoolean("passenger", false).commit();
                rdsStatusImg.setImageResource(android.R.drawable.presence_offline);
                //disable the other buttons in the off state
                fabExit.setVisibility(View.VISIBLE);
                carOn.setEnabled(true);
                carOff.setEnabled(false);
                petBtn.setEnabled(false);
                pdtBtn.setEnabled(false);
                handsfree.setEnabled(false);
                handsfree.setChecked(false);
                passenger.setEnabled(false);
                passenger.setChecked(false);
                break;
            case carOn_state:
                status = "In Car";
                rdsStatusImg.setImageResource(android.R.drawable.presence_online);
                break;
            case pet_state:
                status = "Driving";
                rdsStatusImg.setImageResource(android.R.drawable.presence_busy);
                break;
            case pdt_state:
                rdsStatusImg.setImageResource(android.R.drawable.presence_away);
                break;
            default:
                status = "Car Off";
                break;
        }

        //Special states
        if(state != carOff_state) {
            if (prefs_db.getBoolean("handsfree", false)) {
                status = status + "/Handsfree";
                rdsStatusImg.setImageResource(android.R.drawable.presence_away);
                // The toggle handlers act only when isPressed() is true, so clearing pressed
                // before setChecked keeps these programmatic changes from sending events.
                handsfree.setPressed(false);
                handsfree.setChecked(true);
            } else {
                handsfree.setPressed(false);
                handsfree.setChecked(false);
            }
            if (prefs_db.getBoolean("passenger", false)) {
                status = "Passenger";
                rdsStatusImg.setImageResource(android.R.drawable.presence_online);
                passenger.setPressed(false);
                passenger.setChecked(true);
            } else {
                passenger.setPressed(false);
                passenger.setChecked(false);
            }
        }

        rdsStatusView.setText(status);

        final SipNotifications sn = new SipNotifications(App.context);
        // Any state other than car off keeps a notification showing the status text.
        if(state != carOff_state) {
            sn.showNotificationForRDS(status);
        } else {
            sn.cancelRDS();
        }
    }

    /**
     * The exit button is visible only in the car-off layout; Yes cancels the notification and
     * finishes, and No just closes the dialog.
     */
    @OnClick(R.id.exit)
    public void fabOnClicked() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ResponsibleDrivingActivity.this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Exit RDS Simulator")
        .setMessage("Are you sure you want to exit the Responsible Driving Simulator?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SipNotifications sn = new SipNotifications(App.context);
                sn.cancelRDS();

                ResponsibleDrivingActivity.this.finish();

            }

        });
        alertDialogBuilder.setNegativeButton("No", null).show();
    }

    @OnCheckedChanged(R.id.handsfreeSwitch)
    public void handsfreeChanged() {
        // Only a change made while the switch is pressed sends an event; "true" or "false" travels
        // in the speed argument, and preferences change only in the callbacks.
        if(handsfree.isPressed()) {
            sendRDSEvent("HANDSFREE", String.valueOf(handsfree.isChecked()), "");
        }
    }

    /**
     * Writes preferences only; the switches are redrawn when updateProgress calls updateRdsUI.
     * Turning either toggle on clears the other, and any event other than HANDSFREE is treated as
     * passenger.
     */
    private void updateSpecialEventsUI(String event, boolean enabled) {
        if(event.equalsIgnoreCase("HANDSFREE")) {
            if(enabled) {
                prefs_db.edit().putBoolean("handsfree", true).commit();
                prefs_db.edit().putBoolean("passenger", false).commit();
            } else {
                prefs_db.edit().putBoolean("handsfree", false).commit();
            }
        } else {
            if(enabled) {
                prefs_db.edit().putBoolean("passenger", true).commit();
                prefs_db.edit().putBoolean("handsfree", false).commit();
            } else {
                prefs_db.edit().putBoolean("passenger", false).commit();
            }
        }
    }

    @OnCheckedChanged(R.id.passengerSwitch)
    public void passengerChanged() {
        if(passenger.isPressed()) {
            sendRDSEvent("PASSENGER", String.valueOf(passenger.isChecked()), "");
        }
    }

    /**
     * speed doubles as the enabled flag for the two toggle events; those must skip
     * Integer.valueOf, which would throw NumberFormatException on "true". For example,
     * ("HANDSFREE", "true", "") sends enabled=true, and ("PET", "25", ...) sends speed=25.
     */
    public void sendRDSEvent(final String event, final String speed, final String forward) {
        try {
            // Wrapped in try so a snackbar failure does not stop the request.
            Snackbar snackbar = Snackbar.make(coordinatorLayout, "Sending RDS Event...", Snackbar.LENGTH_INDEFINITE);
            View snackView = snackbar.getView();
            snackView.setBackgroundColor(getResources().getColor(R.color.tango_primary_dark));
            snackbar.show();
        } catch (Exception e) {
            Log.e(TAG, "Failed to show RDS event");
        }
        // First poll after one second; later polls come every 800 ms.
        handler.postDelayed(updateProgress, 1000);
        RequestParams params = AsyncClient.getCallpDefaultParams();
        params.put("event", event);
        if(event.equalsIgnoreCase("handsfree") || event.equalsIgnoreCase("passenger")) {
            params.put("enabled", Boolean.valueOf(speed).toString());
        } else {
            params.put("speed", Integer.valueOf(speed).toString());
        }
        params.put("forwardList", forward);
        AsyncClient.getInstance().postCallpService("/rds", params, new HttpResponseListener(false) {
            @Override
            public void onSuccess(int statusCode, Bundle response) {
                Log.e(TAG, "onSuccess..., " + response);
                try {
                    if (debug) {
                        Log.i(TAG, "onServiceCallSuccess " + event + ", " + speed);
                    }
                    // On success the requested toggle value is stored.
                    if (event.equalsIgnoreCase("HANDSFREE") || event.equalsIgnoreCase("PASSENGER")) {
                        boolean enabledStatus = Boolean.parseBoolean(speed);
                        Log.i(TAG, "onServiceCallSuccess " + event + ", " + enabledStatus);
                        updateSpecialEventsUI(event, enabledStatus);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onServiceCallFailure , " + e);
                }
                // Set last, so the toggle preferences are written before updateProgress can see
                // completion.
                commandCompleted = true;
            }

            @Override
            public void onFailure(int statusCode, String errorMsg, Bundle response) {
                Log.e(TAG, "Service Invoke Failure..., " + statusCode);
                try {
                    if (debug) {
                        Log.i(TAG, "onServiceCallFailure " + event + ", " + speed);
                    }
                    // On failure the opposite of the requested value, which is the previous one,
                    // is stored, so the redraw puts the switch back. For example, a failed turn-on
                    // of handsfree stores false.
                    if (event.equalsIgnoreCase("HANDSFREE") || event.equalsIgnoreCase("PASSENGER")) {
                        boolean enabledStatus = Boolean.parseBoolean(speed);
                        updateSpecialEventsUI(event, !enabledStatus);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onServiceCallFailure , " + e);
                }
                // commandFailed is set before commandCompleted, so the poll never sees completion
                // without the failure flag.
                commandFailed = true;
                commandCompleted = true;
            }
        });
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is static and outlives the activity, so the pending poll must be removed to
        // keep it from touching destroyed views.
        handler.removeCallbacks(updateProgress);
    }

}
