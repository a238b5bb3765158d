package com.normetix.ui.outgoingcall;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.cydefen.R;
import com.normetix.service.SipService;
import com.normetix.utils.UriUtils;

/**
 * Where the app's own call and message intents land: once connected to SipService, it hosts
 * OutgoingCallFragment, which routes the call (or opens the conversation) and finishes it.
 */
public class OutgoingCallChooser extends AppCompatActivity {

    private SipService service;
    private String phoneNumber;
    private boolean isCall = true;

    /**
     * Adds the fragment only if none is there yet, so a reconnection or a recreated activity keeps
     * the existing one.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SipService.LocalBinder) binder).getService();
            if (getSupportFragmentManager().findFragmentById(R.id.framecontent) == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.framecontent, new OutgoingCallFragment()).commit();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outgoing_call_chooser);
        Intent sip = new Intent(this, SipService.class);
        // Started as well as bound, so the service keeps running after onDestroy unbinds it.
        startService(sip);
        bindService(sip, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    /** The number to call or write to; a URI ending in "@messaging" asks for the conversation. */
    public String getPhoneNumber() {
        // Computed once and cached. isCall is set as a side effect, which is why isCall() calls
        // this first.
        if (phoneNumber == null) {
            phoneNumber = UriUtils.extractNumberFromIntent(getIntent(), this);
            Uri data = getIntent().getData();
            if (phoneNumber == null && data != null) {
                String ssp = data.getSchemeSpecificPart();
                // For example "123@messaging" gives isCall false and number "123". A part without
                // '@' is taken whole as the number.
                isCall = !ssp.endsWith("@messaging");
                phoneNumber = ssp.split("@")[0];
            }
            if (phoneNumber == null) {
                // Never null: "" when neither the intent nor its data gives a number.
                phoneNumber = "";
            }
        }
        return phoneNumber;
    }

    public boolean isCall() {
        getPhoneNumber();
        return isCall;
    }

    /** The account to call from: the "acc_id" extra, -2 for the cellular network. */
    public long getAccountToCallTo() {
        // Returns -1 when the extra is absent.
        return getIntent().getLongExtra("acc_id", -1L);
    }

    public boolean isVoicemailCall() {
        Uri data = getIntent().getData();
        return data != null && "voicemail".equals(data.getScheme());
    }

    public SipService getConnectedService() {
        // Null until the service connects, and again after it disconnects.
        return service;
    }

    public void finishServiceIfNeeded(boolean defer) {
        finish();
    }
}
