/*
 * Shows one SIP call as a card: remote name, number and photo, a status or line label, an
 * elapsed-time chronometer, a floating end button and a bar of call actions. The owner pushes call
 * snapshots into setCallState. It refreshes the name, status bar, menu items and timer, then
 * stores the snapshot in the cached fields so the next menu refresh can skip unchanged states.
 * Audio routing arrives separately, through setEnabledMediaButtons and then setMediaState. Each
 * user action becomes an IOnCallActionTrigger code, passed with the current call to the listener
 * from setOnTriggerListener; with no listener the action is dropped.
 */
package com.normetix.ui.incall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.MenuItemCompat;

import com.normetix.api.MediaState;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipUri;
import com.normetix.models.CallerInfo;
import com.normetix.service.SipService;
import com.normetix.utils.ContactsAsyncHelper;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.ExtraPlugins;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.bluetooth.BluetoothUtils14;
import com.normetix.utils.bluetooth.BluetoothWrapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.utils.TangoCallLogUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

/**
 * Lint's NewApi check is suppressed for the whole class. Of the two menu callbacks it implements,
 * only onMenuItemClick is registered by this class, on the ActionMenuView built in updateMenuView.
 */
@SuppressLint("NewApi")
public class InCallCard extends FrameLayout implements MenuBuilder.Callback, ActionMenuView.OnMenuItemClickListener {
    private static final String THIS_FILE = "InCallCard";
    /**
     * Receives every action code. It is set through setOnTriggerListener and read by
     * dispatchTriggerEvent, which silently drops events while it is null.
     */
    private IOnCallActionTrigger onTriggerListener;

    // Quick text override handler
    private static final int LOAD_CALLER_INFO = 0;
    /**
     * Static, so it is created once when the class is initialized; the no-argument Handler
     * constructor binds it to the looper of the thread doing that initialization.
     */
    private static final Handler userHandler = new ContactLoadedHandler();

    /**
     * Dispatches on msg.arg1 rather than msg.what, so a sender must put LOAD_CALLER_INFO in arg1
     * and a LoadCallerInfoMessage in obj; any other arg1 value is ignored.
     */
    private static class ContactLoadedHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case LOAD_CALLER_INFO:
                
                LoadCallerInfoMessage lmessage = (LoadCallerInfoMessage) msg.obj;
                // Use a higher res for image
                if(lmessage.callerInfo != null && lmessage.callerInfo.contactContentUri != null) {
                    // The hiRes parameter is written back into the CallerInfo itself, so that
                    // object keeps the modified URI afterwards.
                    lmessage.callerInfo.contactContentUri = lmessage.callerInfo.contactContentUri.buildUpon()
                            .appendQueryParameter("hiRes", "1").build();
                }
                // The photo request runs even when callerInfo is null, while the name and content
                // description below are only set when it is not.
                ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(
                        lmessage.target.getContext(),
                        lmessage.target.photo,
                        lmessage.callerInfo,
                        -1);
                if(lmessage.callerInfo != null) {
                    lmessage.target.remoteName.setText(lmessage.callerInfo.name);
                    lmessage.target.photo.setContentDescription(lmessage.callerInfo.name);
                }
                break;
            }
        }
    }
    /**
     * Pairs a card with the caller info to show. As a non-static inner class, each instance also
     * holds a reference to the InCallCard that created it, besides the explicit target.
     */
    @SuppressWarnings("unused")
    private class LoadCallerInfoMessage
    {
        @SuppressWarnings("unused")
        InCallCard target;
        CallerInfo callerInfo;
        
        LoadCallerInfoMessage (InCallCard callCard,
                CallerInfo ci) {
            callerInfo = ci;
            target = callCard;
        }
    }

    /**
     * Faded out by updateElapsedTimer on every non-null call update.
     */
    private ViewGroup callSecureBar;
    private TextView callSecureText;
    
    /**
     * Shown for calling, held and disconnected states; hidden for incoming calls and for confirmed
     * running calls, where lineLabel carries the text instead.
     */
    private TextView callStatusText;
    /**
     * Set from the parsed remote contact in updateRemoteName, or from caller info by
     * ContactLoadedHandler.
     */
    private TextView remoteName;
    /**
     * Hidden by updateRemoteName when it would only repeat the displayed name.
     */
    private TextView remoteSipAddress;
    
    /**
     * Holds the call center or business line text; the texts written to it end with a newline.
     */
    private TextView lineLabel;
    private ImageView photo;
    private  Chronometer elapsedTime;
    
    private DtmfDialogFragment dialpad;
    
    private FloatingActionButton btnFab;

    private ImageButton endButton;
    private MenuBuilder btnMenuBuilder;
    

    /**
     * Latest snapshot from setCallState, null between calls. Several menu branches dereference it,
     * so they need a call to be set.
     */
    private SipCallSession callInfo;
    /**
     * Stored by setMediaState, which then reads its flags from here.
     */
    private MediaState lastMediaState;
    
    // Keep track of last state to be able to take decision
    // Remote contact name/number
    private String cachedRemoteUri = "";
    // Remote media states
    private int cachedInvState = -1;
    /**
     * The cached fields hold the previous snapshot that updateQuickActions compares against; -1
     * and 4 match the reset values written by setCallState(null).
     */
    private int cachedMediaState = 4;
    private boolean cachedCanRecord = false;
    private boolean cachedIsRecording = false;
    /**
     * Counts media status 0 as held, the same test updateQuickActions uses, so the two comparisons
     * agree.
     */
    private boolean cachedIsHold = false;
    // Remote secured states
    private boolean cachedZrtpActive;
    private boolean cachedZrtpVerified;
    private boolean cachedVideo = false;
    private boolean hasVideo = false;
    /**
     * Read once in the constructor from the use_video preference; it gates the video menu item.
     */
    private boolean canVideo = false;

    /**
     * Must exist before initControllerView runs, because updateMenuView reads the auto-connect
     * bluetooth preference from it; released by finalize.
     */
    private PreferencesProviderWrapper prefs;
    private SurfaceView renderView;
    
    /**
     * Defaults to true when the preference is unset; together with callOngoing it controls the
     * add-call item in setMediaState.
     */
    private boolean supportMultipleCalls = false;

    private ContentFrameLayout contentFrameLayout;

    /**
     * Inflates the layout with attachToRoot true, so the child views sit inside this card and
     * findViewById works right after. The order matters: prefs is set before initControllerView,
     * whose menu setup reads a preference.
     */
    public InCallCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.in_call_card, this, true);
        
        prefs = new PreferencesProviderWrapper(context.getApplicationContext(), false );
        canVideo = prefs.getPreferenceBooleanValue("use_video");
        initControllerView();
        supportMultipleCalls = SipConfigManager.getPreferenceBooleanValue(getContext(), "support_multiple_calls", true);

        incallPlugins = ExtraPlugins.getDynActivityPlugins(context, "com.cydefen.sipcall.action.HANDLE_CALL_PLUGIN");
    }
    
    private Map<String, ExtraPlugins.DynActivityPlugin> incallPlugins;

    /**
     * Field initializers run before the constructor body whatever their position in the class, so
     * this is false when the constructor builds the menu. updateMenuView then sets it true, so the
     * menu bar is added only once.
     */
    private boolean added = false;

    /**
     * Binds the view fields, wires the floating end button and builds the action menu; it is
     * called once, from the constructor.
     */
    private void initControllerView() {


        photo = (ImageView) findViewById(R.id.contact_photo);
        remoteName = (TextView) findViewById(R.id.contact_name_display_name);
        remoteSipAddress = (TextView) findViewById(R.id.contact_name_sip_address);
        elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
        
        callStatusText = (TextView) findViewById(R.id.call_status_text);
        lineLabel= (TextView) findViewById(R.id.line_label_text);
        
        
        callSecureBar = (ViewGroup) findViewById(R.id.call_secure_bar);
        callSecureText = (TextView) findViewById(R.id.call_secure_text);
        
        btnFab = (FloatingActionButton)findViewById(R.id.btnCallEndFloatingAction);
        // The button hides itself first, even when there is no call. An incoming call not yet
        // confirmed is rejected, any other call not yet ended is terminated, and an ended call
        // sends nothing.
        btnFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnFab.hide();
                // Cancel call
                if (callInfo == null) {
                    return;
                }
                if (callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {
                    dispatchTriggerEvent(IOnCallActionTrigger.REJECT_CALL);
                }
                else if(!callInfo.isAfterEnded()) {
                    dispatchTriggerEvent(IOnCallActionTrigger.TERMINATE_CALL);
                }
            }
        });
        

        updateMenuView();
    }

    /**
     * Builds the ActionMenuView and adds it to the call_action_bar group using that group's layout
     * params, then inflates the call menu into its MenuBuilder.
     */
    private void updateMenuView() {
        int width = getWidth();
        if(width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        // Later calls, from the post-layout runnable, find added true and change nothing.
        if( !added ) {
            
            ViewGroup groupView = ((ViewGroup) findViewById(R.id.call_action_bar));
            ActionMenuView amv = new ActionMenuView(getContext());
            ViewGroup.LayoutParams l = groupView.getLayoutParams();
            amv.setLayoutParams(l);
            amv.setOnMenuItemClickListener(this);
            // Kept because every later menu update looks items up by id through this builder.
            btnMenuBuilder = (MenuBuilder) amv.getMenu();
            MenuInflater menuInf = new MenuInflater(getContext());
            menuInf.inflate(R.menu.in_call_card_menu, btnMenuBuilder);
            groupView.addView(amv, groupView.getLayoutParams());
            
            // With auto-connect on and bluetooth available, the item is forced unchecked so that,
            // being checkable, onMenuItemClick flips it to checked and takes the bluetooth-on
            // path: speaker reset and glowing toggle shown. Its BLUETOOTH_ON goes nowhere yet,
            // since no listener exists during construction; setOnTriggerListener resends it.
            if( prefs.getPreferenceBooleanValue("auto_connect_bluetooth") 
                    && BluetoothUtils14.getInstance(App.context).canBluetooth()) {
                // Simulated a click action for bluetooth button
                MenuItem it = btnMenuBuilder.findItem(R.id.bluetoothButton);
                it.setChecked(false);
                onMenuItemClick(it);
            }
            added = true;
        }
    }

    /**
     * Synchronized on the card. A null call only stops the timer and resets the cached snapshot;
     * it skips the other updates because they dereference callInfo.
     */
    public synchronized void setCallState(SipCallSession aCallInfo) {
        callInfo = aCallInfo;

        if(aCallInfo == null){
            updateElapsedTimer();
            cachedInvState = -1;
            cachedMediaState = 4;
            cachedCanRecord = false;
            cachedIsRecording = false;
            cachedIsHold = false;
            cachedVideo = false;
            cachedZrtpActive = false;
            cachedZrtpVerified = false;
            return;
        }
        Log.d(THIS_FILE, "Set call state : "+callInfo.getCallState());
        // The updates run before the cache refresh below. updateQuickActions compares the new call
        // against the previous snapshot, so refreshing first would make every update look
        // unchanged and leave the menu stale.
        updateRemoteName();
        updateCallStateBar();
        updateQuickActions();
        updateElapsedTimer();
        
        // Snapshot for the next updateQuickActions; the hold flag uses the same expression as that
        // comparison.
        cachedInvState = callInfo.getCallState();
        cachedMediaState = callInfo.getMediaStatus();
        cachedCanRecord = callInfo.canRecord();
        cachedIsRecording = callInfo.isRecording();
        cachedIsHold = (callInfo.isLocalHeld() || callInfo.getMediaStatus() == 0);
        cachedVideo = callInfo.mediaHasVideo();
        cachedZrtpActive = callInfo.getHasZrtp();
        cachedZrtpVerified = callInfo.isZrtpSASVerified();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only a changed layout schedules postLayout, 100 ms later, when a real width and height
        // should be known.
        if (changed) {
            handler.postDelayed(postLayout, 100);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Recomputes visibility, titles and action views of the call menu from callInfo. It returns
     * early when all eight cached values equal the current call, so toggles the user set keep
     * their state across repeated identical updates.
     */
    private void updateQuickActions() {
        
        // If there was no changes in the call state, leave the quick action
        // bar
        // as is, so the user does not loose all the work he did
        int invState = cachedInvState;
        int mediaState = cachedMediaState;
        boolean isRecording = cachedIsRecording;
        boolean canRecord = cachedCanRecord;
        boolean isHold = cachedIsHold;
        boolean withVideo = cachedVideo;
        boolean zrtpActive = cachedZrtpActive;
        boolean zrtpVerified = cachedZrtpVerified;
        // For example, a call whose only change is isRecording going from false to true counts as
        // changed, and every item is recomputed.
        boolean stateChanged = (invState != callInfo.getCallState()
                || mediaState != callInfo.getMediaStatus()
                || isRecording != callInfo.isRecording()
                || canRecord!= callInfo.canRecord()
                || isHold != (callInfo.isLocalHeld() || callInfo.getMediaStatus() == 0)
                || withVideo != callInfo.mediaHasVideo()
                || zrtpActive != callInfo.getHasZrtp()
                || zrtpVerified != callInfo.isZrtpSASVerified());
        
        
        if(!stateChanged) {
            Log.d(THIS_FILE, "Nothing changed, ignore this update");
            return;
        }

        // State has changed, update menu
        // Receive incoming, not yet early => Busy / Ignore
        boolean hasActiveCall = (callInfo.isBeforeConfirmed() && callInfo.isIncoming());
        
        
        // This reduces to: not ended, and either confirmed or outgoing. An outgoing call still
        // ringing gives true, an incoming one still ringing gives false (it gets take, ignore and
        // decline instead), and an ended call gives false.
        boolean hasCurrentCall = !callInfo.isAfterEnded() && (!callInfo.isBeforeConfirmed() || (!callInfo.isIncoming() && callInfo.isBeforeConfirmed()));

        MenuItem mi;
        
        // Incoming call not yet confirmed: take / ignore / decline
        mi = btnMenuBuilder.findItem(R.id.takeCallButton);
        // Take, ignore and decline share hasActiveCall: an incoming call not yet confirmed.
        mi.setVisible(hasActiveCall);

        mi = btnMenuBuilder.findItem(R.id.dontTakeCallButton);
        mi.setVisible(hasActiveCall);
        
        mi = btnMenuBuilder.findItem(R.id.declineCallButton);
        mi.setVisible(hasActiveCall);

        mi = btnMenuBuilder.findItem(R.id.terminateCallButton);
        mi.setVisible(hasCurrentCall);
        
        mi = btnMenuBuilder.findItem(R.id.speakerButton);
        mi.setVisible(hasCurrentCall);
        
        mi = btnMenuBuilder.findItem(R.id.muteButton);
        mi.setVisible(hasCurrentCall);
        
        mi = btnMenuBuilder.findItem(R.id.addCallButton);
        mi.setVisible(hasCurrentCall);

        mi = btnMenuBuilder.findItem(R.id.bluetoothButton);
        // Bluetooth also needs a headset connected at the time of this update; setMediaState can
        // change the item again later.
        mi.setVisible(hasCurrentCall && BluetoothWrapper.getInstance(App.context).isBTHeadsetConnected());
        
        // Confirmed call still running
        boolean hasConfirmedCall = !callInfo.isAfterEnded() && !callInfo.isBeforeConfirmed();
        
        // hasConfirmedCall means confirmed and not yet ended.
        mi = btnMenuBuilder.findItem(R.id.xferCallButton);
        mi.setVisible(hasConfirmedCall);
        
        mi = btnMenuBuilder.findItem(R.id.transferCallButton);
        mi.setVisible(hasConfirmedCall);
 
        mi = btnMenuBuilder.findItem(R.id.holdCallButton);
        mi.setVisible(hasConfirmedCall);
        // Hold is offered only when neither side holds and an ongoing call's media status isn't 0.
        // Example: an ongoing call with media status 0 and no hold flags shows resume.
        mi.setTitle(!callInfo.isLocalHeld() && !callInfo.isRemoteHeld()
                && (!callInfo.isOngoing() || callInfo.getMediaStatus() != 0) ? R.string.hold_call : R.string.resume_call);

        // Same held test as cachedIsHold. When held, the item is checked and given a glowing pause
        // view; tapping that view unchecks it, removes the view and sends TOGGLE_HOLD. Otherwise
        // the plain icon and the unchecked state are restored.
        if(callInfo.isLocalHeld() || (callInfo.isOngoing() && callInfo.getMediaStatus() == 0)) {

            // on hold call!!
            ImageView image = (ImageView) ((LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_background, null);
            image.setImageResource(R.drawable.ic_action_av_pause);
            btnMenuBuilder.findItem(R.id.holdCallButton).setChecked(true);
            
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnMenuBuilder.findItem(R.id.holdCallButton).setIcon(R.drawable.ic_action_av_pause);
                    btnMenuBuilder.findItem(R.id.holdCallButton).setActionView(null);
                    btnMenuBuilder.findItem(R.id.holdCallButton).setChecked(false);
                    dispatchTriggerEvent(IOnCallActionTrigger.TOGGLE_HOLD);
                }
            });
            MenuItemCompat.setActionView(btnMenuBuilder.findItem(R.id.holdCallButton), image);
        } else {
            btnMenuBuilder.findItem(R.id.holdCallButton).setIcon(R.drawable.ic_action_av_pause);
            btnMenuBuilder.findItem(R.id.holdCallButton).setActionView(null);
            btnMenuBuilder.findItem(R.id.holdCallButton).setChecked(false);
        }
        
        mi = btnMenuBuilder.findItem(R.id.videoCallButton);
        // Video is offered only on a confirmed call, with the use_video preference on, while no
        // video is flowing.
        mi.setVisible(hasConfirmedCall && canVideo && !callInfo.mediaHasVideo());
        

        // Tango handoff button
        mi = btnMenuBuilder.findItem(R.id.tangoHandoffWifiToCellularNetworkButton);
        // The handoff and call-move items are always hidden here, though both menu callbacks still
        // handle their clicks.
        mi.setVisible(false);
        
        // Tango Call Move Button
        mi = btnMenuBuilder.findItem(R.id.tangoCallMoveButton);
        mi.setVisible(false);
        
        // These later settings override the earlier ones in the same pass. The xfer item stays
        // tied to hasConfirmedCall, while the terminate, ignore and transferCallButton items
        // always end up hidden after a state change; the floating button covers ending a call.
        mi = btnMenuBuilder.findItem(R.id.xferCallButton);
        mi.setVisible(hasConfirmedCall);

        mi = btnMenuBuilder.findItem(R.id.terminateCallButton);
        mi.setVisible(false);
        
        mi = btnMenuBuilder.findItem(R.id.dontTakeCallButton);
        mi.setVisible(false);

        mi = btnMenuBuilder.findItem(R.id.transferCallButton);
        mi.setVisible(false);
        
        
        // Media is active or held by remote
        boolean hasMedia = callInfo.isActive() && 
                (callInfo.getMediaStatus() == 1 || callInfo.getMediaStatus() == 3);
        // hasMedia needs an active call with media status 1 or 3; here it sets the dialpad and
        // call options items.
        mi = btnMenuBuilder.findItem(R.id.dtmfCallButton);
        mi.setVisible(hasMedia);
        
        // When media is gone on a call not yet ended and the dialpad toggle is still checked, the
        // toggle is reset and DTMF_DISPLAY is sent again, the same event a tap uses to toggle the
        // dialpad.
        if(!hasMedia && !callInfo.isAfterEnded() &&  btnMenuBuilder.findItem(R.id.dtmfCallButton).isChecked()) {
            btnMenuBuilder.findItem(R.id.dtmfCallButton).setIcon(R.drawable.ic_ab_dialpad);
            btnMenuBuilder.findItem(R.id.dtmfCallButton).setActionView(null);
            btnMenuBuilder.findItem(R.id.dtmfCallButton).setChecked(false);
            dispatchTriggerEvent(IOnCallActionTrigger.DTMF_DISPLAY);
        }

        mi = btnMenuBuilder.findItem(R.id.callOptions);
        mi.setVisible(hasMedia);
        
        // hasCurrentCall is reused for recording: the call is not ended, the build supports
        // recording, and the call is already recording or able to.
        hasCurrentCall = !callInfo.isAfterEnded();
        
        // For current call : record
        boolean recordAllowed = CustomDistribution.supportCallRecord()
                && (callInfo.isRecording() || callInfo.canRecord());
        if (hasCurrentCall && recordAllowed) {
            hasCurrentCall = true;
        } else {
            hasCurrentCall = false;
        }

        mi = btnMenuBuilder.findItem(R.id.recordCallButton);
        mi.setVisible(hasCurrentCall);
        // The title follows the recording state, matching the start or stop event the click sends.
        mi.setTitle(callInfo.isRecording()? R.string.stop_recording: R.string.record);

        // Manage dtmf/video/zrtp buttons
        hasCurrentCall = !callInfo.isAfterEnded() && !callInfo.isBeforeConfirmed() && !callInfo.isLocalHeld();
        // Overrides the hasMedia visibility set above: the dialpad item finally shows on any
        // confirmed call that is not ended and not held locally.
        mi = btnMenuBuilder.findItem(R.id.dtmfCallButton);
        mi.setVisible(hasCurrentCall);

        // ZRTP trust toggle, only while zrtp is active on a running call
        hasActiveCall = callInfo.getHasZrtp() && !callInfo.isAfterEnded();

        // hasActiveCall is reused: ZRTP is present and the call is not ended. The title offers
        // revoke when the SAS is verified and trust otherwise, matching the event the click sends.
        mi = btnMenuBuilder.findItem(R.id.zrtpAcceptance);
        mi.setVisible(hasActiveCall);
        mi.setTitle(callInfo.isZrtpSASVerified() ? R.string.zrtp_revoke_trusted_remote
                : R.string.zrtp_trust_remote);
    }

    /**
     * Picks a status string, shows or hides the floating button, and fills callStatusText or
     * lineLabel. States are tested in order: ended, then held, then not yet confirmed. A confirmed
     * running call leaves state_res_id at -1 and takes the line-label branch.
     */
    private void updateCallStateBar() {
        int state_res_id = -1;

        if (callInfo.isAfterEnded()) {
            state_res_id = R.string.call_state_disconnected;
            
            // Ending CallCenter Call
            SharedPreferences sp = App.context.getSharedPreferences("call_center_db", 0);
            // A true acdCall flag in the call_center_db preferences marks a call center call, and
            // on end a CALL_CENTER broadcast with callstate 0 is sent. This method runs on every
            // non-null setCallState, so repeated ended snapshots repeat the broadcast.
            boolean isCallCenterCall = sp.getBoolean("acdCall", false);
            if(isCallCenterCall) {
                Intent acdIntent = new Intent("com.cydefen.action.CALL_CENTER");
                acdIntent.putExtra("callstate", 0);
                App.context.sendBroadcast(acdIntent);
            }
        } else if (callInfo.isLocalHeld() || callInfo.isRemoteHeld() ||
                (callInfo.isOngoing() && callInfo.getMediaStatus() == 0)) {
            state_res_id = R.string.on_hold;
        } else if (callInfo.isBeforeConfirmed()) {
            if (callInfo.isIncoming()) {
                state_res_id = R.string.call_state_incoming;
            } else {
                state_res_id = R.string.call_state_calling;
            }
        }
        
        // Hide FAB when incoming and after Disconnected
        if ((callInfo.isBeforeConfirmed() && callInfo.isIncoming()) || callInfo.isAfterEnded()) {
            // An incoming unconfirmed call is answered from the menu, and an ended call needs no
            // end button, so the floating button is hidden in both cases.
            btnFab.hide();
        }
        else {
            btnFab.show();
        }

        // Update the call state label and the texts according to the state.
        if (state_res_id != -1) {

            if(state_res_id == R.string.call_state_incoming){
                callStatusText.setVisibility(View.GONE);
                
                // Incoming label: call center prefix, else the configured business line,
                // else the generic incoming text
                SharedPreferences sp = App.context.getSharedPreferences("call_center_db", 0);
                boolean isCallCenterCall = sp.getBoolean("acdCall", false);
                if(isCallCenterCall){
                    String acdCall = "Call Center Call";
                    StringBuilder builder = new StringBuilder();
                    builder.append("Incoming ");
                    builder.append(acdCall);
                    builder.append("\n");
                    lineLabel.setText(builder.toString());
                }
                else {
                    
                    // Example: a business line label Sales gives Incoming Sales Call followed by a
                    // newline. An empty or missing label falls back to the generic incoming
                    // string.
                    String businessLine = prefs.getPreferenceStringValue("pref_tango_business_line_label");
                    if(businessLine!=null && !businessLine.isEmpty()){
                        StringBuilder builder = new StringBuilder();
                        builder.append("Incoming ");
                        builder.append(businessLine);
                        builder.append(" Call");
                        builder.append("\n");
                        lineLabel.setText(builder.toString());
                    }
                    else {
                        lineLabel.setText(state_res_id);
                    }

                }
            }
            else {
                callStatusText.setVisibility(View.VISIBLE);
                callStatusText.setText(state_res_id);
            }
            
            // an incoming call shows the line label in place of the status line
            setVisibleWithFade(callStatusText, state_res_id != R.string.call_state_incoming);
        } else {
            // For business line call, prepend call prefix
            // Determine and get the business line config
            SharedPreferences sp = App.context.getSharedPreferences("call_center_db", 0);
            // A confirmed running call. Call center calls get a fixed label and a CALL_CENTER
            // broadcast with callstate 2, sent again on each setCallState for such a call. Other
            // calls show the business line label, for example Sales Call, or an empty label.
            boolean isCallCenterCall = sp.getBoolean("acdCall", false);
            if(isCallCenterCall){
                String acdCall = "Call Center Call";
                StringBuilder builder = new StringBuilder();
                builder.append(acdCall);
                builder.append("\n");
                lineLabel.setText(builder.toString());
                // Broadcast answered call center call
                Intent acdIntent = new Intent("com.cydefen.action.CALL_CENTER");
                acdIntent.putExtra("callstate", 2);
                App.context.sendBroadcast(acdIntent);
            }
            else {
                String businessLine = prefs.getPreferenceStringValue("pref_tango_business_line_label");
                if(businessLine!=null && !businessLine.isEmpty()){
                    lineLabel.setText(businessLine + " Call" +"\n");
                }
                else {
                    lineLabel.setText("");
                }
            }
            
            
            // Here the status line is hidden outright, without the fade.
            callStatusText.setVisibility(View.GONE);
        }

    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the card.
     */
    private final Handler handler = new Handler();
    /**
     * Does nothing while the card still has no size. Otherwise it clears the padding and calls
     * updateMenuView, which finds the menu already added after construction.
     */
    private final Runnable postLayout = new Runnable() {

        @Override
        public void run() {
            float width = InCallCard.this.getWidth();
            float height = InCallCard.this.getHeight();

            if (width > 0 && height > 0) {
                setPadding(0, 0, 0, 0);
                updateMenuView();
            }
        }
    };

    /**
     * Reworks the name, address and photo only when the remote contact is non-empty and differs,
     * ignoring case, from the cached one. Repeated updates for the same contact leave the views as
     * they are, including a photo loaded by ContactLoadedHandler.
     */
    private void updateRemoteName() {
        // Determinate remote name
        String remoteContact = callInfo.getRemoteContact();
        if (!TextUtils.isEmpty(remoteContact) && !remoteContact.equalsIgnoreCase(cachedRemoteUri)) {
            cachedRemoteUri = remoteContact;
            SipUri.ParsedSipContactInfos parsedInfos = SipUri.parseSipContact(remoteContact);
            String remoteContactDisplayName = SipUri.getDisplayedSimpleContact(remoteContact);
            
            // Format number
            StringBuffer displayName = new StringBuffer();
            
            String recFacCode = prefs.getPreferenceStringValue("pref_tango_callmove_feature_code_key");
            // A match with the call-move feature code or the enterprise voicemail number swaps the
            // shown name for a fixed label. A missing preference never matches, since equals(null)
            // is false.
            if(remoteContactDisplayName.equals(recFacCode)){
                remoteContactDisplayName = "Call Move";
            }
            
            // Show the enterprise voicemail number as Voicemail
            String senderName = prefs.getPreferenceStringValue("pref_enterpriseVoicemailNumber_key");
            if(remoteContactDisplayName.equals(senderName)){
                remoteContactDisplayName = "Voicemail";
            }
            
            remoteName.setText(remoteContactDisplayName);
            
            displayName.append(parsedInfos.userName);
            String remoteContactShort = SipUri.getDisplayedSimpleContact(parsedInfos.userName);
            // The address line shows the simplified user part. When it equals the chosen name, the
            // name takes that text and the address line is hidden, so the number appears only
            // once.
            remoteSipAddress.setText(remoteContactShort);
            if (!TextUtils.isEmpty(remoteContactDisplayName)
                    && remoteContactDisplayName.equals(remoteSipAddress.getText().toString())) {
                remoteName.setText(remoteSipAddress.getText());
                remoteSipAddress.setVisibility(View.GONE);
            } else {
                remoteSipAddress.setVisibility(View.VISIBLE);
            }
            
            // Try to find a Caller Info
            CallerInfo cInfo = TangoCallLogUtils.getInstance().getCallerInfo(cachedRemoteUri);
            // Caller info is looked up by the raw remote URI. Only a contact with a photo URI
            // changes the photo, which is drawn as a circle; otherwise the previous photo stays.
            if (cInfo != null && cInfo.photoUri != null ) {
                Bitmap bitmap = loadContactPhotoThumbnail(cInfo.photoUri.toString());

                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                dr.setCircular(true);
                photo.setImageDrawable(dr);
            } 
        }
    }


    /**
     * Reads a contact photo into a Bitmap. On API 11 and later photoData is parsed as a full URI;
     * earlier it is appended as a contact id to the contacts URI plus the photo directory. Returns
     * null when the file is missing or the descriptor is null. An opened descriptor is always
     * closed, and close errors are ignored.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData) {
		AssetFileDescriptor afd = null;

		try {
		    Uri thumbUri = null;
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    {
		        // At least SDK 11
		        thumbUri = Uri.parse(photoData);
		    } 
		    else
		    {
		        // Before 11
		        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,  photoData);
		        thumbUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		    }

		    FileDescriptor fd;
			
				afd = getContext().getContentResolver().openAssetFileDescriptor(thumbUri, "r");
			
		    fd = afd.getFileDescriptor();
		    if (fd != null) 
		    {
		        return BitmapFactory.decodeFileDescriptor(fd, null, null);
		    }
		} catch (FileNotFoundException e) {
		    // Do nothing, no photo available
		} 
		finally 
		{
			if (afd!=null)
			{
				try 
				{
    				afd.close();
    			} catch (IOException e) {
    				// Do nothing
    			}
			}
		}
		
    	return null;
	}
    
    /**
     * With no call the chronometer is stopped but left visible. Otherwise the base is set to the
     * connect start, the secure bar fades out, and the state decides: 0 and 6 stop and show it, 1
     * to 4 hide it, and 5 runs it only when not held locally and media status isn't 0, else stops
     * and hides it.
     */
    private void updateElapsedTimer() {

        if (callInfo == null){
            elapsedTime.stop();
            elapsedTime.setVisibility(View.VISIBLE);

        } else {
          elapsedTime.setBase(callInfo.getConnectStart());
          setVisibleWithFade(callSecureBar, false);
          
          switch (callInfo.getCallState()) {
          case 0:
          case 6:
              // already called stopChronometer() or not started
              elapsedTime.stop();
              elapsedTime.setVisibility(View.VISIBLE);
              break;
          case 1:
          case 2:
          case 3:
          case 4:
              elapsedTime.setVisibility(View.GONE);
              break;
          case 5:
              Log.v(THIS_FILE, "we start the timer now ");
              if (!callInfo.isLocalHeld() && callInfo.getMediaStatus() != 0) {
                elapsedTime.start();
                elapsedTime.setVisibility(View.VISIBLE);
              } else {
                elapsedTime.stop();
                elapsedTime.setVisibility(View.GONE);
              }

              break;
          default:
              break;
          }
            
        }
    }

    /**
     * Animates only a real change: fading in a visible view, or fading out a gone view, returns at
     * once. The final visibility is set as soon as the one-second animation starts, so the view
     * state is already correct while it plays.
     */
    private void setVisibleWithFade(View v, boolean fadein) {
        if (v.getVisibility() == View.VISIBLE && fadein) {
            return;
        }
        if (v.getVisibility() == View.GONE && !fadein) {
            return;
        }
        Animation anim = AnimationUtils.loadAnimation(getContext(), fadein ? android.R.anim.fade_in : android.R.anim.fade_out);
        anim.setDuration(1000);
        v.startAnimation(anim);
        v.setVisibility(fadein ? View.VISIBLE : View.GONE);

    }


    

    /**
     * There is a single listener; passing null stops all dispatch.
     */
    public void setOnTriggerListener(IOnCallActionTrigger listener) {
        onTriggerListener = listener;
        // bluetooth that auto-connect turned on before any listener was set is routed now
        if (btnMenuBuilder != null && btnMenuBuilder.findItem(R.id.bluetoothButton).isChecked()) {
            dispatchTriggerEvent(IOnCallActionTrigger.BLUETOOTH_ON);
        }
    }
    /**
     * Sends the code with the current callInfo, which is null after setCallState(null), so
     * listeners must accept a null call.
     */
    private void dispatchTriggerEvent(int whichHandle) {
        if (onTriggerListener != null) {
            onTriggerListener.onTrigger(whichHandle, callInfo);
        }
    }
    
    
    /**
     * Detaches the video window from the call when a render view exists, then releases the
     * preferences wrapper through finalize.
     */
    public void terminate() {
        if(callInfo != null ) {
            if(renderView != null) {
                SipService.setVideoWindow(callInfo.getCallId(), null, false);
            }
        }
        
        finalize();
    }

    /**
     * Maps item ids to the same codes as onMenuItemClick, but it never flips check states or sets
     * action views. Speaker, mute, bluetooth and add-call fall through to false, and the dialpad
     * item is consumed without an event. Record, video and ZRTP read callInfo, so they need a
     * call.
     */
    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.takeCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.TAKE_CALL);
            return true;
        }
        if(id == R.id.terminateCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.TERMINATE_CALL);
            return true;
        }
        if(id == R.id.dontTakeCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.DONT_TAKE_CALL);
            return true;
        }
        if(id == R.id.declineCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.REJECT_CALL);
            return true;
        }
        if(id == R.id.holdCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.TOGGLE_HOLD);
            return true;
        }
        if(id == R.id.recordCallButton) {
            dispatchTriggerEvent(callInfo.isRecording() ? IOnCallActionTrigger.STOP_RECORDING : IOnCallActionTrigger.START_RECORDING);
            return true;
        }
        if(id == R.id.dtmfCallButton) {
            return true;
        }
        if(id == R.id.videoCallButton) {
            dispatchTriggerEvent(callInfo.mediaHasVideo() ? IOnCallActionTrigger.STOP_VIDEO : IOnCallActionTrigger.START_VIDEO);
            return true;
        }
        if(id == R.id.xferCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.XFER_CALL);
            return true;
        }
        if(id == R.id.transferCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.TRANSFER_CALL);
            return true;
        }
        if(id == R.id.zrtpAcceptance) {
            dispatchTriggerEvent(callInfo.isZrtpSASVerified() ? IOnCallActionTrigger.ZRTP_REVOKE : IOnCallActionTrigger.ZRTP_TRUST);
            return true;
        }
        if(id == R.id.tangoCallMoveButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.CALL_MOVE);
            return true;
        }
        if(id == R.id.tangoHandoffWifiToCellularNetworkButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.HANDOFF_WIFI_TO_CELLULAR);
            return true;
        }
        return false;
    }

    /**
     * Required by MenuBuilder.Callback; a menu mode change needs no action here.
     */
    @Override
    public void onMenuModeChange(MenuBuilder menu) {
    }
    
    /**
     * Overrides Object.finalize, so the garbage collector may call it as well as terminate; both
     * paths finalize the preferences wrapper.
     */
    @Override
    public void finalize() {
        prefs.finalize();
    }

    /**
     * A checkable item is flipped before any branch runs, so each branch reads the new state.
     * Example: tapping an unchecked mute item makes it checked and sends MUTE_ON.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        
        int id = item.getItemId();
        
        if(item.isCheckable()) {
            item.setChecked(!item.isChecked());
        }

        
        if(id == R.id.takeCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.TAKE_CALL);
            return true;
        }
        if(id == R.id.terminateCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.TERMINATE_CALL);
            return true;
        }
        if(id == R.id.dontTakeCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.DONT_TAKE_CALL);
            return true;
        }
        if(id == R.id.declineCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.REJECT_CALL);
            return true;
        }
        
        if(id == R.id.recordCallButton) {
            dispatchTriggerEvent(callInfo.isRecording()? IOnCallActionTrigger.STOP_RECORDING : IOnCallActionTrigger.START_RECORDING);
            return true;
        }
        
        // When checked, the glowing dialpad view is shown, and tapping it resets the item and
        // toggles again. Both directions send DTMF_DISPLAY, so the listener decides between
        // showing and hiding.
        if(id == R.id.dtmfCallButton) {
            
            if(item.isChecked()) {

                // Toggle dtmf
                dispatchTriggerEvent(IOnCallActionTrigger.DTMF_DISPLAY);
                
                // Display a glowing dtmf toggle
                ImageView image = (ImageView) ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_background, null);
                image.setImageResource(R.drawable.ic_ab_dialpad);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnMenuBuilder.findItem(R.id.dtmfCallButton).setIcon(R.drawable.ic_ab_dialpad);
                        btnMenuBuilder.findItem(R.id.dtmfCallButton).setActionView(null);
                        btnMenuBuilder.findItem(R.id.dtmfCallButton).setChecked(false);
                        dispatchTriggerEvent(IOnCallActionTrigger.DTMF_DISPLAY);
                    }
                });
                MenuItemCompat.setActionView(item, image);
                
            } else {
                // Toggle dtmf
                dispatchTriggerEvent(IOnCallActionTrigger.DTMF_DISPLAY);
                btnMenuBuilder.findItem(R.id.dtmfCallButton).setIcon(R.drawable.ic_ab_dialpad);
            }

            return true;
        }

        
        if(id == R.id.videoCallButton) {
            dispatchTriggerEvent(!callInfo.mediaHasVideo() ? IOnCallActionTrigger.START_VIDEO : IOnCallActionTrigger.STOP_VIDEO);
            return true;
        }
        
        if(id == R.id.xferCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.XFER_CALL);
            return true;
        }
        
        if(id == R.id.transferCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.TRANSFER_CALL);
            return true;
        }
        
        if(id == R.id.zrtpAcceptance) {
            dispatchTriggerEvent(callInfo.isZrtpSASVerified() ? IOnCallActionTrigger.ZRTP_REVOKE : IOnCallActionTrigger.ZRTP_TRUST);
            return true;
        }
        
        if (id == R.id.tangoCallMoveButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.CALL_MOVE);
            return true;
        }
        
        if(id == R.id.tangoHandoffWifiToCellularNetworkButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.HANDOFF_WIFI_TO_CELLULAR);
            return true;
        }
        // Bluetooth and speaker exclude each other in the menu. Each branch first unchecks the
        // other item and drops its glowing view, then sends its own on or off event.
        if (id == R.id.bluetoothButton) {
            btnMenuBuilder.findItem(R.id.speakerButton).setIcon(R.drawable.ic_sound_speakerphone_holo_dark);
            btnMenuBuilder.findItem(R.id.speakerButton).setActionView(null);
            btnMenuBuilder.findItem(R.id.speakerButton).setChecked(false);

            if (item.isChecked()) {
                // Bluetooth is now on
                dispatchTriggerEvent(IOnCallActionTrigger.BLUETOOTH_ON);
                
                // Display a glowing bluetooth toggle
                ImageView image = (ImageView) ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_background, null);
                image.setImageResource(R.drawable.ic_sound_bluetooth_holo_dark);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnMenuBuilder.findItem(R.id.bluetoothButton).setIcon(R.drawable.ic_sound_bluetooth_holo_dark);
                        btnMenuBuilder.findItem(R.id.bluetoothButton).setActionView(null);
                        btnMenuBuilder.findItem(R.id.bluetoothButton).setChecked(false);
                        dispatchTriggerEvent(IOnCallActionTrigger.BLUETOOTH_OFF);
                    }
                });
                MenuItemCompat.setActionView(item, image);
            } else {
                // Bluetooth is now off
                dispatchTriggerEvent(IOnCallActionTrigger.BLUETOOTH_OFF);
                btnMenuBuilder.findItem(R.id.bluetoothButton).setIcon(R.drawable.ic_sound_bluetooth_holo_dark);
            }
            
            return true;
        }
        
        // Hold always sends TOGGLE_HOLD, whatever the new check state; the check only chooses
        // between the glowing pause view and the plain icon. Tapping the glowing view sends a
        // further TOGGLE_HOLD after unchecking.
        if(id == R.id.holdCallButton) {

            if(item.isChecked()) {
                // on hold call!!
                ImageView image = (ImageView) ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_background, null);
                image.setImageResource(R.drawable.ic_action_av_pause);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnMenuBuilder.findItem(R.id.holdCallButton).setIcon(R.drawable.ic_action_av_pause);
                        btnMenuBuilder.findItem(R.id.holdCallButton).setActionView(null);
                        btnMenuBuilder.findItem(R.id.holdCallButton).setChecked(false);
                        dispatchTriggerEvent(IOnCallActionTrigger.TOGGLE_HOLD);
                    }
                });
                MenuItemCompat.setActionView(item, image);
            }
            else {
                
                btnMenuBuilder.findItem(R.id.holdCallButton).setIcon(R.drawable.ic_action_av_pause);
            }
            dispatchTriggerEvent(IOnCallActionTrigger.TOGGLE_HOLD);
            
            return true;
        }
        
        // Speaker
        if (id == R.id.speakerButton) {
            btnMenuBuilder.findItem(R.id.bluetoothButton).setIcon(R.drawable.ic_sound_bluetooth_holo_dark);
            btnMenuBuilder.findItem(R.id.bluetoothButton).setActionView(null);
            btnMenuBuilder.findItem(R.id.bluetoothButton).setChecked(false);

            // When checked, SPEAKER_ON is sent and a glowing view is shown that turns the speaker
            // off when tapped. When unchecked, SPEAKER_OFF is sent and the plain icon is restored.
            if (item.isChecked()) {
                dispatchTriggerEvent(IOnCallActionTrigger.SPEAKER_ON);
                
                // Display a glowing speaker toggle
                ImageView image = (ImageView) ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_background, null);
                image.setImageResource(R.drawable.ic_sound_speakerphone_holo_dark);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnMenuBuilder.findItem(R.id.speakerButton).setIcon(R.drawable.ic_sound_speakerphone_holo_dark);
                        btnMenuBuilder.findItem(R.id.speakerButton).setActionView(null);
                        btnMenuBuilder.findItem(R.id.speakerButton).setChecked(false);
                        dispatchTriggerEvent(IOnCallActionTrigger.SPEAKER_OFF);
                    }
                });
                item.setActionView(image);
            } else {
                dispatchTriggerEvent(IOnCallActionTrigger.SPEAKER_OFF);
                btnMenuBuilder.findItem(R.id.speakerButton).setIcon(R.drawable.ic_sound_speakerphone_holo_dark);
            }
            return true;
            
        }
        
        if (id == R.id.muteButton) {
            
            // When checked, MUTE_ON is sent and a glowing mute view is shown; tapping that view
            // unchecks the item and sends MUTE_OFF.
            if(item.isChecked()) {
                dispatchTriggerEvent(IOnCallActionTrigger.MUTE_ON);
                ImageView image = (ImageView) ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_background, null);
                image.setImageResource(R.drawable.ic_mute_holo_dark);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnMenuBuilder.findItem(R.id.muteButton).setIcon(R.drawable.ic_mute_holo_dark);
                        btnMenuBuilder.findItem(R.id.muteButton).setActionView(null);
                        btnMenuBuilder.findItem(R.id.muteButton).setChecked(false);
                        dispatchTriggerEvent(IOnCallActionTrigger.MUTE_OFF);
                    }
                });
                MenuItemCompat.setActionView(item, image);
            }
            else {
                dispatchTriggerEvent(IOnCallActionTrigger.MUTE_OFF);
            }


            return true;
        }
        
        if(id == R.id.addCallButton) {
            dispatchTriggerEvent(IOnCallActionTrigger.ADD_CALL);
            return true;
        }
        
        return false;
    }

    
    /**
     * Only stores the flag. It takes effect at the next setMediaState, which ANDs it into the
     * mute, speaker, bluetooth and add-call items, so call this first.
     */
    public void setEnabledMediaButtons(boolean activeCall) {
        callOngoing = activeCall;
    }
    private boolean callOngoing = false;

    /**
     * Maps an audio routing snapshot onto the menu. A null state means nothing is checked, and
     * mute and speaker follow callOngoing alone. Otherwise each item needs callOngoing plus the
     * matching capability flag.
     */
    public void setMediaState(MediaState mediaState) {
        lastMediaState = mediaState;

        boolean muteEnabled = false;
        boolean muteChecked = false;
        boolean speakerEnabled = false;
        boolean speakerChecked = false;
        boolean btEnabled = false;
        boolean btChecked = false;
        
        // If no given mediaState, assume nothing is connected
        if (mediaState == null){
            btEnabled = BluetoothWrapper.getInstance(App.context).canBluetooth();
        }else {
            btEnabled = this.callOngoing && mediaState.canBluetoothSco && BluetoothWrapper.getInstance(App.context).canBluetooth();
            btChecked = lastMediaState.isBluetoothScoOn;
        }
        
        // The bluetooth item is touched only when SCO is on: it is shown if allowed, checked, and
        // given the glowing view that sends BLUETOOTH_OFF when tapped. When SCO is off, its
        // visibility and check stay as they were.
        if(btChecked){
            
            btnMenuBuilder.findItem(R.id.bluetoothButton)
                .setVisible(btEnabled)
                .setChecked(btChecked);
            
            // Display a glowing bluetooth toggle
            ImageView image = (ImageView) ((LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_background, null);
            image.setImageResource(R.drawable.ic_sound_bluetooth_holo_dark);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnMenuBuilder.findItem(R.id.bluetoothButton).setIcon(R.drawable.ic_sound_bluetooth_holo_dark);
                    btnMenuBuilder.findItem(R.id.bluetoothButton).setActionView(null);
                    btnMenuBuilder.findItem(R.id.bluetoothButton).setChecked(false);
                    dispatchTriggerEvent(IOnCallActionTrigger.BLUETOOTH_OFF);
                }
            });
            MenuItemCompat.setActionView(btnMenuBuilder.findItem(R.id.bluetoothButton), image);
            
        }
        
        
        if (mediaState == null) {
            muteEnabled = this.callOngoing;
        } else {
            muteEnabled = this.callOngoing && lastMediaState.canMicrophoneMute;
            muteChecked = lastMediaState.isMicrophoneMute;
        }

        // Call options share mute's visibility. Example: callOngoing true with canMicrophoneMute
        // false hides both, while isMicrophoneMute true still sets the check.
        btnMenuBuilder.findItem(R.id.muteButton)
                .setVisible(muteEnabled)
                .setChecked(muteChecked);

        btnMenuBuilder.findItem(R.id.callOptions).setVisible(muteEnabled);

        Log.d(THIS_FILE, ">> Speaker " + mediaState);

        if (mediaState == null) {
            speakerEnabled = this.callOngoing;
        } else {
            Log.d(THIS_FILE, ">> Speaker " + mediaState.isSpeakerphoneOn);
            speakerEnabled = this.callOngoing && lastMediaState.canSpeakerphoneOn;
            speakerChecked = lastMediaState.isSpeakerphoneOn; 
        }
        
        // Speaker visibility and check are written only when the speaker is on, together with the
        // dark speaker icon; when it is off, only the default icon is restored. Example:
        // callOngoing, canSpeakerphoneOn and isSpeakerphoneOn all true give a visible, checked
        // item.
        if(speakerChecked){
            btnMenuBuilder.findItem(R.id.speakerButton)
                    .setVisible(speakerEnabled)
                    .setChecked(speakerChecked);
            btnMenuBuilder.findItem(R.id.speakerButton).setIcon(R.drawable.ic_speaker_dark);
        }
        else{
            btnMenuBuilder.findItem(R.id.speakerButton).setIcon(R.drawable.ic_sound_speakerphone_holo_dark);
        }

        
        // Add call needs both multiple-call support and an ongoing call, whatever mediaState
        // holds.
        btnMenuBuilder.findItem(R.id.addCallButton).setVisible(this.supportMultipleCalls && this.callOngoing);
    }

}
