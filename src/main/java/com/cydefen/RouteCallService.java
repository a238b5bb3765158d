/*
 * Shows a prompt over the screen, outside any Activity, saying the business identity is not
 * available. routeCall starts this service with ACTION_ROUTE, and onHandleIntent runs on the
 * service's worker thread. When the action matches, it calls placeCall, which posts
 * promptCallRoutingIdentity to the main looper. The built dialog is kept in chooseRouteDialog so
 * that its button and cancel listeners, which run later on the main thread, can reach it. Each new
 * prompt overwrites that field.
 */
package com.cydefen;

import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.normetix.utils.Log;

public class RouteCallService extends IntentService {
	
	/**
	 * Only intents carrying this action reach placeCall; any other action is logged and ignored.
	 */
	private static final String ACTION_ROUTE = "com.cydefen.action.ROUTE";
    public static final String THIS_FILE = "RouteCallService";
    
    /**
     * Assigned in promptCallRoutingIdentity before show(), so it is already set when any listener
     * fires.
     */
    private AlertDialog chooseRouteDialog = null;

    public RouteCallService() {
        super("RouteCallService");
    }
	
	/**
	 * Works from any code that can reach App.context. IntentService handles its queued intents one
	 * at a time on a single worker thread.
	 */
	public static void routeCall(){
		Intent route = new Intent(App.context, RouteCallService.class);
		route.setAction(ACTION_ROUTE);
		App.context.startService(route);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The platform may deliver a null intent; such a call does nothing.
		if (intent != null) {
			String action = intent.getAction();
            Log.d(THIS_FILE, "action : " + action);
            if (ACTION_ROUTE.equals(action)) {
            	placeCall();
            }
		}
	}
	
	/**
	 * Called on the IntentService worker thread, whose looper quits when the service stops: the
	 * prompt is shown on the main thread, which handles its buttons.
	 */
	private void placeCall(){
		// A method reference to a boolean method is accepted as a Runnable here, and the returned
		// value is discarded.
		new Handler(Looper.getMainLooper()).post(this::promptCallRoutingIdentity);
	}
	/**
     * Prompt that the business identity is not available.
     * @return always false
     */
	private boolean promptCallRoutingIdentity() {

        // inflate the layout
        LayoutInflater inflater = LayoutInflater.from(App.context);
        // No parent is passed, so the root view's layout attributes are not resolved here; setView
        // places the view inside the dialog.
        View view = inflater.inflate(R.layout.alertdialog, null, false);

        TextView textView;
        textView = (TextView) view.findViewById(R.id.textView1);
        textView.setText(R.string.tango_business_identity_not_available);
        textView.setTextColor(App.context.getResources().getColor(R.color.tango_primary_dark));

        // set the builder
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(App.context, R.style.DialogTheme);
        // The androidx AlertDialog needs an AppCompat-style theme, which the DialogTheme wrapper
        // around App.context provides.
        AlertDialog.Builder chooseRouteBuilder = new AlertDialog.Builder(contextThemeWrapper)
                .setTitle(R.string.tango_business_identity)
                .setView(view).setPositiveButton("Continue as Personal", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The check box is found through the dialog, whose window holds the
                        // inflated layout once it is shown. Both buttons read it and then dismiss
                        // the dialog.
                        CheckBox checkBox = (CheckBox) chooseRouteDialog.findViewById(R.id.check_box1);
                        checkBox.isChecked();
                        chooseRouteDialog.dismiss();
                    }
                })
                .setNegativeButton("Try later (end call)", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        CheckBox checkBox = (CheckBox) chooseRouteDialog.findViewById(R.id.check_box1);
                        checkBox.isChecked();
                        chooseRouteDialog.dismiss();
                    }
                });

        chooseRouteDialog = chooseRouteBuilder.create();
        // Taps outside are ignored. The back key can still cancel the dialog, and the listener
        // below logs that and dismisses it.
        chooseRouteDialog.setCanceledOnTouchOutside(false);
        chooseRouteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
								Log.e(THIS_FILE, "onCancel");
                                chooseRouteDialog.dismiss();
                            }
                        });

        // Dims whatever lies behind the dialog, because it is drawn over the current screen rather
        // than inside an app window.
        chooseRouteDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // There is no Activity window to attach to, so the dialog needs an overlay or system-alert
        // window type, which depends on the overlay permission. That type changed in Android 8.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chooseRouteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            chooseRouteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // The window type is set before this call because show() is the point where the window is
        // added.
        chooseRouteDialog.show();
        
		return false;
	}
	
}
