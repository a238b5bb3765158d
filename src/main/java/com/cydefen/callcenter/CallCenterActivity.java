/*
 * Lets a call-center agent log in with an agent ID and password, switch between auto-in, manual-in
 * and aux-work, and log out. It does this by posting service commands over HTTP and showing the
 * stored call-center state on screen. State lives in a CallCenterData instance that updateUI
 * reloads from storage; onResume runs updateUI, so callCenterData is null before then, and login,
 * FAB clicks and onDestroy rely on onResume having run. Replies arrive in the listener inside the
 * private sendCallCenterCommand, which sets commandCompleted; the updateProgress runnable polls
 * that flag to hide the spinner. A local refresh receiver and a CALL_CENTER receiver are each
 * registered and unregistered in matching lifecycle pairs.
 */
package com.cydefen.callcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;

import org.json.JSONObject;

public class CallCenterActivity extends AppCompatActivity {

    private static final String TAG = "CallCenterActivity";
    /**
     * Gates the Log.d calls and one Log.e after a successful reply; the other Log.e calls always
     * run.
     */
    private boolean debug = true;

    @BindView(R.id.input_email) EditText _emailText;
    @BindView(R.id.input_password) EditText _passwordText;
    @BindView(R.id.login_layout) LinearLayout login;
    @BindView(R.id.logged_in_layout) LinearLayout logged_in;
    @BindView(R.id.ccTitle) TextView agentText;
    @BindView(R.id.ccStatusImage) ImageView agentStateImg;
    @BindView(R.id.fab) FloatingActionButton fabLogin;

    @BindView(R.id.autoInBtn) Button autoIn;
    @BindView(R.id.manualInBtn) Button manualIn;
    @BindView(R.id.auxBtn) Button auxWork;
    @BindView(R.id.progressBar) ProgressBar progress;

    @BindView(R.id.coordinatorLayout)
    CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;

    private CallCenterData callCenterData;

    /**
     * Static, so it is shared by all instances; it handles no messages itself and only runs the
     * posted updateProgress runnable. The no-argument constructor binds it to the looper of the
     * thread that first loads the class.
     */
    private static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Receives CALL_CENTER broadcasts; registered in onCreate and unregistered in onDestroy, so it
     * stays live for the whole activity lifetime, not just the foreground.
     */
    private CallCenterReceiver ccRcvr;

    /**
     * Set true by either reply callback and reset only by updateProgress after it hides the
     * spinner, so a true left by an earlier reply is consumed by the next poll.
     */
    private boolean commandCompleted = false;
    /**
     * Mirrors the EAS agent status of the stored feature status; updateUI overwrites it only when
     * a feature status exists, otherwise it keeps its last value.
     */
    private boolean agentLoggedIn = false;

    /**
     * Refreshes the stored feature and call-center status on the local
     * "com.cydefen.callcenter.refresh" broadcast. It is registered in onResume and removed in
     * onPause, so it only fires while the screen is in the foreground.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("com.cydefen.callcenter.refresh")) {
                callCenterData.setFeatureStatus(FeatureStatus.getFromStorage());
                callCenterData.setCallCenterStatus(CallCenterStatus.getFromStorage());
                updateUI();
            }
        }
    };

    /**
     * Runs every two seconds: once a reply has set commandCompleted it hides the spinner and
     * resets the flag, otherwise it reschedules itself. Only login starts it, two seconds after
     * sending the login command.
     */
    Runnable updateProgress = new Runnable() {
        public void run() {
            if(commandCompleted) {
                progress.setVisibility(View.GONE);
                commandCompleted = false;
            } else {
                // Removing pending copies first keeps at most one instance of this runnable
                // queued.
                handler.removeCallbacks(updateProgress);
                handler.postDelayed(updateProgress, 2*1000);
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Defaults to -1 when the intent has no "state" extra; the value is only logged.
        final int state = intent.getIntExtra("state", -1);
        if(debug) Log.d(TAG, "onNewIntent Call Center call state : "+state);
        // Replaces the stored intent so the getIntent call in onResume logs this intent's action
        // rather than the launching one.
        setIntent(intent);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so refresh broadcasts are ignored while the
        // screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Replaces callCenterData with the stored copy, so in-memory changes must be stored before
     * calling it, as fabOnClicked does. It then shows either the logged-in panel with agent ID,
     * state image and notification, or the login panel.
     */
    private void updateUI() {
        callCenterData = CallCenterData.getFromStorage();
        if(callCenterData.getFeatureStatus() != null) {
            agentLoggedIn = callCenterData.getFeatureStatus().getEasAgentStatus();
        }
        if(agentLoggedIn) {
            String agentId = null;
            if(callCenterData.getCallCenterStatus() != null) {
                agentId = callCenterData.getCallCenterStatus().getAgentID();
            }
            // The agent ID text is left unchanged when no call-center status or ID is stored.
            if(agentId != null) {
                agentText.setText(agentId);
            }
            if(agentLoggedIn) {
                if (login != null) login.setVisibility(View.GONE);
                if (logged_in != null) logged_in.setVisibility(View.VISIBLE);
            }

            final int stateImage = callCenterData.getStateImage();
            agentStateImg.setImageResource(stateImage);

            // No notification is posted without an agent ID; the notifier is built with the
            // application context rather than this activity.
            if(agentId != null) {
                SipNotifications notifier = new SipNotifications(App.context);
                notifier.showNotificationForCallCenter(agentId, callCenterData.getAgentState());
            }
        } else {
            logged_in.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            // Hiding the spinner here means a logout or a failed command leaves no spinner on the
            // login screen.
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(debug) Log.d(TAG, "onResume Call Center "+this.getIntent().getAction());
        // Registering observer
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cydefen.callcenter.refresh");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, intentFilter);
        // Runs after registration; this first call also assigns callCenterData.
        updateUI();
    }

    @OnClick(R.id.fab)
    public void fabOnClicked() {
        // agentLoggedIn reflects the last updateUI, so the FAB toggles between logout and login.
        if(agentLoggedIn) {
            Snackbar.make(coordinatorLayout, "Logging out Agent", Snackbar.LENGTH_LONG)
                    .show();
            sendCallCenterCommand("cc_agentLogout");
            SipNotifications notifier = new SipNotifications(App.context);
            notifier.cancelCallCenter();
            // Marks the agent logged out locally without waiting for the logout reply.
            callCenterData.setStateImage(android.R.drawable.presence_offline);
            callCenterData.setAgentState("LoggedOut");
            callCenterData.setAcdCall(false);
            if(callCenterData.getFeatureStatus() != null) {
                callCenterData.getFeatureStatus().setEasAgent("off");
            }
            // Must precede updateUI, which reloads callCenterData from storage and would otherwise
            // read the previous stored state.
            callCenterData.store();
            agentLoggedIn = false;
            updateUI();
        } else {
            login();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 33 the flag form is used; RECEIVER_NOT_EXPORTED stops other apps from
        // delivering to this receiver.
        IntentFilter ccFilter = new IntentFilter("com.cydefen.action.CALL_CENTER");
        ccRcvr = new CallCenterReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(ccRcvr, ccFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(ccRcvr, ccFilter);
        }
        // Portrait, flipped by the sensor
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.callcenter_activity);
        // Binding must follow setContentView because it looks up views in the inflated layout; it
        // also wires the FAB click to fabOnClicked.
        ButterKnife.bind(this);
        progress.setVisibility(View.GONE);

        // These buttons send their commands without agent credentials, so ccId and ccPwd go out as
        // null.
        autoIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCallCenterCommand("cc_AutoIn");
            }
        });
        manualIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCallCenterCommand("cc_ManualIn");
            }
        });
        auxWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCallCenterCommand("cc_auxWorks");
            }
        });

    }

    /**
     * Shows a red indefinite snackbar, then sends the command with no credentials and shows the
     * spinner. A failure to build the snackbar is only logged, so the command is still sent. This
     * form does not start updateProgress; the spinner is hidden by the success reply or by
     * updateUI when the agent is logged out.
     */
    public void sendCallCenterCommand(final String serviceCall) {
        try {
            Snackbar n = Snackbar.make(coordinatorLayout, "Sending Call Center Action...", Snackbar.LENGTH_INDEFINITE);
            View view = n.getView();
            view.setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
            n.show();
        } catch(Exception e) {
            Log.e("CallCenterActivity", "Failed to show identity switch");
        }
        sendCallCenterCommand(serviceCall, null, null);
        progress.setVisibility(View.VISIBLE);
    }

    public void login() {
        if(debug) Log.d(TAG, "Login");

        // On empty input, onLoginFailed still sends a logout command before this returns.
        if (!validate()) {
            onLoginFailed();
            return;
        }

        // Hide keyboard before making calls
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the agent ID field's window before sending.
        imm.hideSoftInputFromWindow(_emailText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        progress.setVisibility(View.VISIBLE);
        // The _emailText field holds the agent ID: its text becomes ccId, and the password field's
        // text becomes ccPwd.
        sendCallCenterCommand("cc_agentLogin", _emailText.getText().toString(), _passwordText.getText().toString());
        // Stores callCenterData as it stands when the request is sent, before any reply arrives.
        callCenterData.store();
        // Starts polling, so the spinner is hidden once a reply sets commandCompleted.
        handler.postDelayed(updateProgress, 2*1000);
    }

    /**
     * Called only from a successful cc_agentLogin reply; it swaps panels but changes neither
     * agentLoggedIn nor storage.
     */
    public void onLoginSuccess() {
        if(debug) Log.d(TAG, "onLoginSuccess");
        login.setVisibility(View.GONE);
        logged_in.setVisibility(View.VISIBLE);
    }

    /**
     * Used both for empty fields and for a failed cc_agentLogin reply. Each call sends a logout
     * and shows a red indefinite snackbar that stays until dismissed or replaced.
     */
    public void onLoginFailed() {
        sendCallCenterCommand("cc_agentLogout");
        Snackbar n = Snackbar.make(coordinatorLayout, "Login failed", Snackbar.LENGTH_INDEFINITE);
        View view = n.getView();
        view.setBackgroundColor(Color.RED);
        n.show();
    }

    /**
     * Checks both fields before returning; if both are empty, each shows a snackbar and the second
     * replaces the first.
     */
    public boolean validate() {
        boolean valid = true;

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        if (email.isEmpty() ) {
            Snackbar.make(coordinatorLayout, "Enter Agent Id", Snackbar.LENGTH_LONG)
                    .show();
            valid = false;
        }

        if (password.isEmpty()) {
            Snackbar.make(coordinatorLayout, "Enter Agent Password", Snackbar.LENGTH_LONG)
                    .show();
            valid = false;
        }

        return valid;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; storing here relies on onResume having loaded
        // callCenterData.
        unregisterReceiver(ccRcvr);
        callCenterData.store();
        super.onDestroy();
    }

    /**
     * Merges the default call-processing params with service, ccId and ccPwd and posts them to
     * "/service". The listener runs when the reply arrives and touches views and callCenterData.
     */
    private void sendCallCenterCommand(final String service, final String number, final String ccPassword) {
        RequestParams params = AsyncClient.getCallpDefaultParams();
        params.put("service", service);
        params.put("ccId", number);
        params.put("ccPwd", ccPassword);
        AsyncClient.getInstance().postCallpService("/service", params, new HttpResponseListener(false) {
            @Override
            public void onSuccess(int statusCode, Bundle ext) {
                Log.e(TAG, "onSuccess..., " + ext);
                // Set first so updateProgress stops polling even if the parsing below fails.
                commandCompleted = true;
                progress.setVisibility(View.GONE);
                try {
                    // The reply is expected to be JSON with a "status" string. If it is not JSON
                    // or the key is missing, the exception is logged and neither the snackbar nor
                    // onLoginSuccess runs.
                    String strResp = ext.getString(AsyncHttpTask.EXTRA_HTTP_RESULT);
                    JSONObject jObj = new JSONObject(strResp);
                    final String status = jObj.getString("status");

                    snackbar = Snackbar.make(coordinatorLayout, "Call Center Action - "+service+" successful", Snackbar.LENGTH_SHORT);
                    View view = snackbar.getView();
                    view.setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));

                    // The interval equals the 1500 ms total, so onFinish fires once after 1.5 s
                    // and shows the result snackbar after the sending snackbar.
                    CountDownTimer count = new CountDownTimer(1500,1500) {
                        public void onTick( long millisUntilFinished )
                        {

                        }

                        public void onFinish()
                        {
                            snackbar.show();
                        }
                    }; count.start();

                    Log.e(TAG, "onServiceCallSuccess " + status);
                    // Case-insensitive match against the exact command name that login sends.
                    if(service.equalsIgnoreCase("cc_agentLogin")) {
                        onLoginSuccess();
                    }
                    if(debug) Log.e(TAG, "onServiceCallSuccess");
                } catch (Exception e) {
                    Log.e(TAG, "onServiceCallFailure , " + e);
                }
            }

            @Override
            public void onFailure(int statusCode, String err, Bundle ext) {
                Log.e(TAG, "onFailure , " + statusCode);
                try {
                    final Snackbar snackbar = Snackbar.make(coordinatorLayout, "Call Center Action - "+service+" failed", Snackbar.LENGTH_SHORT);
                    View view = snackbar.getView();
                    view.setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));

                    CountDownTimer count = new CountDownTimer(1500,1500) {
                        public void onTick( long millisUntilFinished )
                        {

                        }

                        public void onFinish()
                        {
                            snackbar.show();
                        }
                    }; count.start();

                    if(debug) Log.i(TAG, "onServiceCallFailure "+service+", " + ext);
                    // A failed login goes through onLoginFailed, which sends a logout. Any other
                    // failed command switches the EAS agent setting off, stores it, cancels the
                    // notification and reloads the UI.
                    if(service.equalsIgnoreCase("cc_agentLogin")) {
                        onLoginFailed();
                    } else {
                        if(callCenterData.getFeatureStatus() != null) {
                            callCenterData.getFeatureStatus().setEasAgent("off");
                        }
                        callCenterData.store();
                        SipNotifications notifier = new SipNotifications(App.context);
                        notifier.cancelCallCenter();
                        updateUI();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onServiceCallFailure , "+e);
                }
                // Set after the try block so polling stops whether or not the failure handling
                // threw.
                commandCompleted = true;
            }
        });
    }

}
