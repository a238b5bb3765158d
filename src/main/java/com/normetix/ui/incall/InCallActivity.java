/*
 * Keeps one InCallCard per call held by SipService and turns card actions into service calls. Each
 * ACTION_CALL_CHANGED broadcast and each resume runs refresh, which adds cards for new calls and
 * pushes call and media state to every card still being updated. An ended call stops being updated
 * at once and its card is removed after a delay; removing the last card finishes the activity. Two
 * maps keyed by call id share this work: cards for every view on screen, shown for those still
 * updated.
 */
package com.normetix.ui.incall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydefen.R;
import com.normetix.api.SipCallSession;
import com.normetix.service.SipService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The in-call screen: a card for each call SipService holds, following the service's changes,
 * and the actions the cards trigger. A card stays a moment after its call ends; the screen closes
 * with the last call.
 */
public class InCallActivity extends AppCompatActivity implements IOnCallActionTrigger,
        DtmfDialogFragment.OnDtmfListener {

    /**
     * Milliseconds an ended call's card stays visible before removeCard takes it away.
     */
    private static final int ENDED_CARD_DELAY_MS = 1500;
    private static final String DTMF_TAG = "dtmf";

    /**
     * Every card on screen, including ended ones awaiting removal; when it empties, the activity
     * finishes.
     */
    private final Map<Integer, InCallCard> cards = new HashMap<>();
    /**
     * Calls whose cards still receive updates; an ended call leaves here at once while its card
     * stays in cards until the delay runs out.
     */
    private final Map<Integer, SipCallSession> shown = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewGroup container;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on, shows over the lock screen and wakes the display, so a call is
        // visible without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        setContentView(R.layout.in_call_activity);
        container = findViewById(R.id.call_cards);
        // Registered for the activity's whole life, not only while resumed, so changes arriving
        // while paused still update the cards.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(SipService.ACTION_CALL_CHANGED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Drops pending removeCard runs so none touches the container or calls finish after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void refresh() {
        SipService service = SipService.getInstance();
        // With no running service there are no calls to show, so the screen closes.
        if (service == null) {
            finish();
            return;
        }
        for (SipCallSession call : service.getCalls()) {
            InCallCard card = cards.get(call.getCallId());
            if (card == null) {
                card = new InCallCard(this, null);
                card.setCallState(call);
                card.setOnTriggerListener(this);
                // Size 0 with weight 1 shares the container's space equally, so two calls each get
                // half.
                container.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                cards.put(call.getCallId(), card);
                shown.put(call.getCallId(), call);
            }
        }
        for (Iterator<Map.Entry<Integer, SipCallSession>> it = shown.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, SipCallSession> entry = it.next();
            final InCallCard card = cards.get(entry.getKey());
            card.setCallState(entry.getValue());
            card.setEnabledMediaButtons(entry.getValue().isOngoing());
            card.setMediaState(service.getMediaState());
            // Example: a call that ends gets one last update showing its ended state, leaves
            // shown, and its card goes 1500 ms later; if it was the only card, the activity then
            // finishes.
            if (entry.getValue().isAfterEnded()) {
                it.remove();
                final int callId = entry.getKey();
                handler.postDelayed(() -> removeCard(callId), ENDED_CARD_DELAY_MS);
            }
        }
    }

    private void removeCard(int callId) {
        InCallCard card = cards.remove(callId);
        if (card != null) {
            card.terminate();
            container.removeView(card);
        }
        // Checked even when no card was found, so the screen still closes once none is left.
        if (cards.isEmpty()) {
            finish();
        }
    }

    @Override
    public void onTrigger(int whichAction, SipCallSession call) {
        SipService service = SipService.getInstance();
        if (service == null || call == null) {
            return;
        }
        switch (whichAction) {
            case TERMINATE_CALL:
                // Each hangup passes a SIP status code: 200 ends the call, 486 (Busy Here)
                // declines an incoming call as busy, 603 (Decline) rejects it.
                service.hangup(call.getCallId(), 200);
                break;
            case TAKE_CALL:
                service.answer(call.getCallId());
                break;
            case DONT_TAKE_CALL:
                service.hangup(call.getCallId(), 486);
                break;
            case REJECT_CALL:
                service.hangup(call.getCallId(), 603);
                break;
            // Paired on/off codes share one case; the boolean passed is whether the ON code was
            // sent.
            case MUTE_ON:
            case MUTE_OFF:
                service.setMicrophoneMute(whichAction == MUTE_ON);
                break;
            case SPEAKER_ON:
            case SPEAKER_OFF:
                service.setSpeakerphoneOn(whichAction == SPEAKER_ON);
                break;
            case BLUETOOTH_ON:
            case BLUETOOTH_OFF:
                service.setBluetoothOn(whichAction == BLUETOOTH_ON);
                break;
            case TOGGLE_HOLD:
                // A locally held call is resumed with a re-INVITE; any other call is put on hold.
                if (call.isLocalHeld()) {
                    service.reinvite(call.getCallId());
                } else {
                    try {
                        service.hold(call.getCallId());
                    } catch (android.os.RemoteException e) {
                        // the service is in this process
                    }
                }
                break;
            case DTMF_DISPLAY:
                // Found by tag so the same action toggles the pad: a second trigger dismisses the
                // open pad instead of stacking another.
                DtmfDialogFragment dialpad = (DtmfDialogFragment) getSupportFragmentManager().findFragmentByTag(DTMF_TAG);
                if (dialpad != null) {
                    dialpad.dismiss();
                } else {
                    DtmfDialogFragment.newInstance(call.getCallId()).show(getSupportFragmentManager(), DTMF_TAG);
                }
                break;
            // Codes without a case, such as recording, video, transfer or ZRTP, do nothing here.
            default:
                break;
        }
    }

    @Override
    public void onDtmf(int callId, String digit) {
        SipService service = SipService.getInstance();
        if (service != null) {
            service.sendDtmf(callId, digit);
        }
    }
}
