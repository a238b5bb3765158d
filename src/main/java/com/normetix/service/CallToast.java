/*
 * Floating banner drawn over other apps to announce calls and other notices, kept as a lazily
 * built singleton. initialize stores the context and drops any previous instance, and getInstance
 * then builds the instance and adds its hidden view to the window manager. showNotification fills
 * the icon and text from a notification type and call state, while showMsg swaps in a
 * caller-supplied view instead. Both paths share one Handler and hideToastRunnable: each show
 * cancels the pending hide before posting a new one, so the newest message gets its full display
 * time. A tap or a 600 ms press on the banner hides it.
 */
package com.normetix.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetix.api.SipUri;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.utils.TangoCallLogUtils;
import com.cydefen.utils.TangoIdentityUtils;

public class CallToast {

	private static final String THIS_FILE = "CallToast";
	/**
	 * Both fields are static and shared by every caller, and getInstance reads them only under its
	 * lock.
	 */
	private static CallToast instance;
	private static Context mContext;
	private LinearLayout toastLayout;
	private ImageView image;
	private TextView toastView;
	private WindowManager windowManager;
	private Point windowSize = new Point();
	private View	 notifcationView= null;

	/**
	 * Created on the thread that constructs the instance, so that thread needs a Looper, and the
	 * show and hide runnables run on it.
	 */
	Handler myHandler = new Handler();
	/**
	 * Only sets the view to GONE and leaves it attached to the window, so a later show can reuse
	 * it without adding it again.
	 */
	Runnable hideToastRunnable = new Runnable() {
		@Override
		public void run() {
			if (toastLayout !=null)
				toastLayout.setVisibility(View.GONE);
		}
	};	
	
	/**
	 * The "test" argument only reaches the debug log; the content shown is whatever
	 * notifcationView held when showMsg was last called.
	 */
	Runnable showMsgRunnable = new Runnable() {
		@Override
		public void run() {
			showMsg2("test");
		}
	};	

	// Private constructor so this class cannot be instantiated
	private CallToast(Context context) {
	}

	/**
	 * Clearing the instance makes the next getInstance build a new banner with the new context.
	 */
	public static void initialize(Context ctx) {
		instance = null;
		mContext = ctx;
	}

	public static boolean hasBeenInitialized() {
		return mContext != null;
	}

	/**
	 * Returns null until initialize has been given a context. The lock stops two first callers
	 * from each creating and adding an overlay.
	 */
	public static synchronized CallToast getInstance() {
		
		if (mContext == null) {
			return null;
		}

		if (instance == null) {
			instance = new CallToast(mContext);
			instance.createUI();
		}

		return instance;
	}

	public void removeUI() {
		if (toastLayout != null)
			this.windowManager.removeView(toastLayout);
	}

	/**
	 * Both methods assume createUI has already run, which getInstance ensures before it returns an
	 * instance.
	 */
	public void showUI() {
		toastLayout.setVisibility(View.VISIBLE);
	}

	public void hideUI() {
		toastLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Inflates the layout, finds its icon and text views, and adds the layout to the window
	 * hidden. From API 26 the window type must be TYPE_APPLICATION_OVERLAY, and earlier levels use
	 * TYPE_SYSTEM_ALERT. NOT_FOCUSABLE keeps keyboard focus in the app underneath, and
	 * NOT_TOUCH_MODAL lets touches outside the banner reach that app.
	 */
	public void createUI() {

		windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		// Inflate the floating view layout we created
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		toastLayout = (LinearLayout) inflater.inflate(R.layout.call_toast, null);

		image  = (ImageView) toastLayout.findViewById(R.id.imageView1);
		toastView = (TextView) toastLayout.findViewById(R.id.textView1);

		WindowManager.LayoutParams  params =  new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				PixelFormat.OPAQUE);
		
	    // Anchors the full-width banner to the end edge, vertically centred, with zero offsets.
	    params.gravity = Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK | Gravity.END | Gravity.CENTER_VERTICAL;        
	    
		params.x = 0;
		params.y = 0;

		toastLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE);

		toastLayout.setVisibility(View.GONE);
		// Add the view to the window
		windowManager.addView(toastLayout, params);

		// On press down a 600 ms long-click timer starts; if it fires, the banner hides. On
		// release the timer is cancelled and the touch counts as a click, which also hides it, so
		// both gestures dismiss the banner.
		toastLayout.setOnTouchListener(new View.OnTouchListener() {
			boolean isLongclick = false;
			boolean inBounded = false;
			Handler handler_longClick = new Handler();
			long time_start = 0, time_end = 0;
			Runnable runnable_longClick = new Runnable() {
				@Override
				public void run() {
					isLongclick = true;
					chathead_longclick();
				}
			};
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) toastLayout.getLayoutParams();
				int iX = (int) event.getRawX();
				int iY = (int) event.getRawY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					time_start = System.currentTimeMillis();

					handler_longClick.postDelayed(runnable_longClick, 600);
					break;
				// performClick keeps accessibility click handling in step with the custom touch
				// handling.
				case MotionEvent.ACTION_UP:
					isLongclick = false;
					toastLayout.performClick();
					handler_longClick.removeCallbacks(runnable_longClick);
					chathead_click();
					inBounded = false;
					break;
				// Both branches re-apply the current, unchanged layout params, so the banner never
				// moves. inBounded only records whether a long-press touch falls inside the
				// computed region.
				case MotionEvent.ACTION_MOVE:

					if (isLongclick) {
						int iX1A = (windowSize.x / 2);
						int iX2A = (windowSize.x / 2);
						int iY1A = (windowSize.y);
						if (iX >= iX1A && iX <= iX2A && iY >= iY1A) {
							inBounded = true;
							// Update the layout with new X & Y coordinate
							windowManager.updateViewLayout(toastLayout, layoutParams);
							break;
						} else {
							inBounded = false;
						}
					}
					windowManager.updateViewLayout(toastLayout, layoutParams);
					break;
				}
				// Consumes every event, so the banner's children never receive touches.
				return true;
			}
		});
	}
	
	private void chathead_click() {
		Log.d(THIS_FILE, "click to dismiss notification ");
		hideUI();
	}
	
	private void chathead_longclick() {
		Log.d(THIS_FILE, "long click to dismiss notification ");
		hideUI();		
	}

	/**
	 * A notifType of 2 shows the blocked-cellular notice only when state is 2, and returns without
	 * showing anything for other states. Every other type is announced as an incoming call, or as
	 * outgoing when state is 10. The text reads like "Incoming Personal Call", then the caller's
	 * name if known, then the number. For example, notifType 3 with state 10 gives "Outgoing Call
	 * Center Call".
	 */
	public void showNotification(int notifType, int state, String callerNumber, String calledNumberType) {

		StringBuilder messageDisplay =  new StringBuilder();

		Log.e(THIS_FILE, "showNotification " + callerNumber + " , notifType " + notifType +" , state "+state);

		// Keeps only the part before the first comma and then before the first semicolon, so
		// "101,102" and "101;x" both become "101".
		if (!TextUtils.isEmpty(callerNumber) && callerNumber.contains(",")) {
			String[] parts = callerNumber.split(",");
			callerNumber = parts[0]; 
		}

		if (!TextUtils.isEmpty(callerNumber) && callerNumber.contains(";")) {
			String[] parts = callerNumber.split(";");
			callerNumber = parts[0]; 
		}

		if (notifType == 2) {
			if (state == 2) {
				messageDisplay.append("Cellular Calls are not allowed!");
				messageDisplay.append(" \nUse ").append(TangoIdentityUtils.getLineLabel(mContext)).append(" for calls!");
				image.setImageResource(R.drawable.ic_action_communication_business_holo_dark);
			} else {
				return;
			}
		} else {
			String callerName  = null;
	        SipUri.ParsedSipContactInfos parsedInfos = SipUri.parseSipContact(callerNumber);
	        callerName = parsedInfos.displayName;
	        callerNumber = parsedInfos.userName;

	        boolean hasNameCaller = !TextUtils.isEmpty(callerName);  
	        // When the SIP contact has no display name, the last name the call log recorded for
	        // this number is used instead.
	        if (!hasNameCaller) {
	            callerName = TangoCallLogUtils.getInstance().getLastNameForNumber(callerNumber);
	            hasNameCaller = !TextUtils.isEmpty(callerName);
	        }

	        if (state == 10) {
				messageDisplay.append("Outgoing ");
			}
			else {
				messageDisplay.append("Incoming ");
			}

	        if (notifType == 0) {
				image.setImageResource(R.drawable.ic_action_communication_business_holo_dark);
				messageDisplay.append(TangoIdentityUtils.getLineLabel(mContext)).append(" Call");
			} else if (notifType == 3) {
	        	image.setImageResource(R.drawable.ic_headset_mic_white_24dp);
	        	image.setBackground(App.context.getResources().getDrawable(R.drawable.red_circle));
	        	messageDisplay.append("Call Center Call");
	        }
			else {
				image.setImageResource(R.drawable.ic_action_communication_personal_holo_dark);
				messageDisplay.append("Personal Call ");
			}
	        
	        messageDisplay.append("\n");
	        
			// Skips the name line when it would only repeat the number.
			if (hasNameCaller && !callerName.equals(callerNumber)) {
				messageDisplay.append(callerName).append("\n");
			}

			messageDisplay.append(SipUri.getDisplayedSimpleContact((TextUtils.isEmpty(callerNumber)) ? "Unknown" : callerNumber));
		}
		
		toastView.setText(messageDisplay);
		// showMsg2 may have replaced the icon and text with another view; in that case they are
		// put back in their original order.
		if (toastView.getParent() == null) {
			// showMsg put another view in their place: the image and text come back
			toastLayout.removeAllViews();
			toastLayout.addView(image);
			toastLayout.addView(toastView);
		}

		 // Cancels the earlier hide so an older timer cannot cut this message short.
		 myHandler.removeCallbacks(hideToastRunnable); //stop "hiding process" 
		 toastLayout.setVisibility(View.VISIBLE);
		 // The preference holds seconds, so a value of 5 gives 5000 ms before the banner hides.
		 int timeout = new PreferencesWrapper(App.context).getPreferenceRealIntegerValue("pref_tango_timeoutMultiline_key")*1000;

		 myHandler.postDelayed(hideToastRunnable, timeout); //start timer to hide it again after duration mills 
		 }
	
	
	/**
	 * The view is read only when the delayed runnable runs. If a second call comes within 300 ms,
	 * both posts show the second view.
	 */
	public void showMsg(View notifView) {
		notifcationView = notifView;
		myHandler.postDelayed(showMsgRunnable, 300);
	}

	/**
	 * Replaces the banner's whole content with notifcationView and hides it after a fixed 8
	 * seconds. Does nothing before createUI has built the layout.
	 */
	public void showMsg2(String sMsg) {
		if (toastLayout !=null) {
			Log.d(THIS_FILE, "ChatHeadService.showMsg -> sMsg=" + sMsg);
			toastLayout.removeAllViews();
			myHandler.removeCallbacks(hideToastRunnable); //stop "hiding process" 
			toastLayout.addView(notifcationView);
			toastLayout.setVisibility(View.VISIBLE);
			 myHandler.postDelayed(hideToastRunnable, 8000); //start timer to hide it again after duration mills 
		}
	}
}
