/*
 * Shows a floating overlay over other apps during calls: a full-width banner that labels the call,
 * and a small draggable icon that opens the mid-call dialog. onCreate inflates both overlay
 * windows, the widget and a hidden remove target, and onStartCommand then switches visibility
 * according to the intent action. showNotification fills the banner and posts myRunnable, which
 * after a timeout either collapses to the mid-call icon or stops the service. The static flags
 * runnableDone and isMidCallAvailable coordinate those two paths, and the touch listener drags,
 * snaps and saves the icon's position in the "midcall" preferences.
 */
package com.cydefen.floatingButton;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.normetix.api.SipUri;
import com.normetix.utils.Compatibility;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.ui.midcall.MidCallDialog;
import com.cydefen.utils.ActiveCallsUtils;
import com.cydefen.utils.TangoCallLogUtils;
import com.cydefen.utils.TangoIdentityUtils;
import com.cydefen.utils.TangoPhoneNumberUtils;

public class FloatingButtonService extends Service implements View.OnClickListener {

	// Call classifications
	private static final int PHONE_NUMBER = 0;
	private static final int PHONE_CELLULAR = 2;
	private static final int PHONE_CALL_CENTRE = 3;

	/**
	 * Created only in onCreate when overlays may be drawn; the action handlers in onStartCommand
	 * dereference them, so they rely on onCreate having built the views.
	 */
	private View mFloatingWidgetView, removeFloatingWidgetView, collapsedView, expandedWrapper, expandedView, removeLayout;
	private Button remove_image_view;
	public static boolean isShown = false;
	/**
	 * Static, so they are shared with myRunnable and outlive a single instance; runnableDone is
	 * false while a banner timeout is pending.
	 */
	private static boolean isMidCallAvailable = false, runnableDone = true;
	private static int classification;

	/**
	 * Raw touch point and window offset captured on ACTION_DOWN; later move and up events are
	 * measured as deltas from them.
	 */
	private int x_init_cord, y_init_cord, x_init_margin, y_init_margin;
	private Point windowSize = new Point();
	private boolean isLeft = true;

	private WindowManager mWindowManager;

	/**
	 * Static, so a pending myRunnable can outlive the instance that posted it; onDestroy removes
	 * it for that reason.
	 */
	private static Handler myHandler = new Handler();

	private TextView mTitleLabel, mDetailLabel;
	private ImageView image, overlayInfo, overlayMidcall;

	private SharedPreferences midcall_prefs;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On O and later the service briefly enters the foreground with this notification and
			// leaves it again at once, removing the notification.
			startForeground(11111, new NotificationCompat.Builder(App.context,"Misc")
					.setContentTitle("Manage Business Calls")
					.setSmallIcon(R.drawable.ic_business_white)
					.setShowWhen(false)
					.setOngoing(true)
					.setColor(App.context.getResources().getColor(R.color.tango_primary_dark))
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.build());
			stopForeground(true);
		}

		// A null intent has no action or extras to act on, so nothing is shown.
		if (intent == null)
			return START_NOT_STICKY;

		Log.e("FloatingButtonService", "Intent action " + intent.getAction());
		String action = intent.getAction();
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(this);

		// No overlay permission
		if (Compatibility.isCompatible(23) && !Settings.canDrawOverlays(App.context)) {
			Log.e("FloatingButtonService", "Don't have permission to display");
			stopSelf();
			return START_NOT_STICKY;
		}

		// 10 is the default, and showNotification labels it "Outgoing"; every other value is
		// handled as incoming.
		int callDirection = intent.getIntExtra("callDirection", 10);

		classification = intent.getIntExtra("classification", 0);

		// With forced trunking, a non-default direction takes its classification from the identity
		// list for the number instead of from the intent extra.
		if (callDirection != 10 && TangoConfigManager.isForcedTrunking()) {
			classification = TangoCallLogUtils.getInstance().getIdentityListIdentity(intent.getStringExtra("phoneNumber"));
		}

		// Set Notification
		if ((callDirection == 10 && prefs.getPreferenceBooleanValue("pref_tango_outgoingMultiline_key", true) ||
				(callDirection != 10 && prefs.getPreferenceBooleanValue("pref_tango_incomingMultiline_key", true)))
				&& FloatingButtonConstants.ACTION_SET_NOTIFICATION.equals(action)) {
			// bring the floating button to initial position
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();
			// The banner spans the full width from x = 0; resetPosition(0) then runs moveToLeft,
			// which animates back to the left edge.
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.x = 0;
			if (mFloatingWidgetView.isAttachedToWindow()) {
				mWindowManager.updateViewLayout(mFloatingWidgetView, params);
			}

			resetPosition(params.x);

			showNotification(classification, callDirection, intent.getStringExtra("phoneNumber"),
					intent.getStringExtra("calledNumberType"));

			expandedWrapper.setVisibility(View.VISIBLE);
			expandedView.setVisibility(View.VISIBLE);
			// A fresh banner cancels any pending mid-call icon; ACTION_SHOW has to arrive again to
			// bring it back.
			isMidCallAvailable = false;
			isShown = true;

			overlayMidcall.setVisibility(View.GONE);
			overlayInfo.setVisibility(View.VISIBLE);
		}

		// Hide Notification
		if (FloatingButtonConstants.ACTION_HIDE.equals(action) && (runnableDone || !ActiveCallsUtils.getInstance().haveAnyActiveCall())) {
			isShown = false;

			collapsedView.setVisibility(View.GONE);
			expandedWrapper.setVisibility(View.GONE);
			expandedView.setVisibility(View.GONE);
			stopSelf();
		}

		// Show Midcall
		if (prefs.getPreferenceBooleanValue("pref_tango_user_allow_midcall_key", true)) {
			if (FloatingButtonConstants.ACTION_SHOW.equals(action)) {
				isShown = true;
				isMidCallAvailable = true;
				// While a banner is on screen, only the flags are set; myRunnable sees
				// isMidCallAvailable when the timeout ends and calls showMidcall then.
				if (runnableDone)
					showMidcall();
			}
		}

		// Clear Notification
		if (FloatingButtonConstants.ACTION_CLEAR_NOTIFICATION.equals(action)) {
			isMidCallAvailable = false;
			isShown = false;
			collapsedView.setVisibility(View.GONE);
			expandedWrapper.setVisibility(View.GONE);
			expandedView.setVisibility(View.GONE);
			stopSelf();
		}

		return START_NOT_STICKY;
	}

	/**
	 * Collapses the widget to the icon at the saved x position (0 or the right edge, as written by
	 * storeCoordinates) and shows the mid-call overlay instead of the info overlay.
	 */
	private void showMidcall() {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.x = midcall_prefs.getInt("x-coordinate", 0);
		if (mFloatingWidgetView.isAttachedToWindow()) {
			mWindowManager.updateViewLayout(mFloatingWidgetView, params);
		}
		collapsedView.setVisibility(View.VISIBLE);
		expandedWrapper.setVisibility(View.GONE);
		expandedView.setVisibility(View.GONE);
		isMidCallAvailable = true;

		overlayMidcall.setVisibility(View.VISIBLE);
		overlayInfo.setVisibility(View.GONE);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Without overlay permission the views are not created
		if (Compatibility.isCompatible(23)){
			if(Settings.canDrawOverlays(App.context)){
				mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				midcall_prefs = App.context.getSharedPreferences("midcall",MODE_PRIVATE);

				// windowSize must be filled before the views are positioned, because dragging and
				// snapping clamp against it.
				getWindowManagerDefaultDisplay();

				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				addRemoveView(layoutInflater);

				addFloatingWidgetView(layoutInflater);

				implementClickListeners();

				implementTouchListenerToFloatingWidgetView();
			}
		}else {
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			midcall_prefs = App.context.getSharedPreferences("midcall",MODE_PRIVATE);

			getWindowManagerDefaultDisplay();

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			addRemoveView(layoutInflater);
			addFloatingWidgetView(layoutInflater);
			implementClickListeners();

			implementTouchListenerToFloatingWidgetView();
		}
	}


	/**
	 * Inflates the full-screen remove target, hidden until a long press makes it visible; its
	 * layout size is read in onTouch to define the drop zone.
	 */
	private View addRemoveView(LayoutInflater inflater){
		removeFloatingWidgetView = inflater.inflate(R.layout.remove_floating_widget_layout, null);

		WindowManager.LayoutParams paramRemove = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);

		// TYPE_APPLICATION_OVERLAY is required from O onward, and older releases use
		// TYPE_SYSTEM_ALERT instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			paramRemove.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			paramRemove.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		paramRemove.gravity = Gravity.TOP | Gravity.LEFT;

		removeFloatingWidgetView.setVisibility(View.GONE);
		remove_image_view = removeFloatingWidgetView.findViewById(R.id.remove_img);
		removeLayout = removeFloatingWidgetView.findViewById(R.id.remove_relativelayout);

		mWindowManager.addView(removeFloatingWidgetView, paramRemove);

		return remove_image_view;
	}

	/**
	 * Adds the widget window at the last saved position, defaulting to x = 0 and y = 300, and
	 * looks up the banner and icon child views.
	 */
	private void addFloatingWidgetView(LayoutInflater layoutInflater) {
		mFloatingWidgetView = layoutInflater.inflate(R.layout.floating_widget_layout, null);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		// TOP|LEFT gravity makes params.x and params.y absolute offsets from the top-left corner,
		// which is what the drag arithmetic assumes.
		params.gravity = Gravity.TOP | Gravity.LEFT;

		params.x = midcall_prefs.getInt("x-coordinate", 0);
		params.y = midcall_prefs.getInt("y-coordinate", 300);

		mWindowManager.addView(mFloatingWidgetView, params);

		collapsedView = mFloatingWidgetView.findViewById(R.id.collapse_view);
		expandedWrapper = mFloatingWidgetView.findViewById(R.id.expanded_wrapper);
		expandedView = mFloatingWidgetView.findViewById(R.id.expanded_container);
		image = expandedView.findViewById(R.id.floating_widget_image_view);
		mTitleLabel = expandedView.findViewById(R.id.floating_widget_title_label);
		mDetailLabel = expandedView.findViewById(R.id.floating_widget_detail_label);

		overlayMidcall = mFloatingWidgetView.findViewById(R.id.close_floating_view);
		overlayInfo = mFloatingWidgetView.findViewById(R.id.info_floating_view);
	}

	/**
	 * Fills windowSize, which every clamp, snap and drop-zone test reads; onConfigurationChanged
	 * calls it again after rotation.
	 */
	private void getWindowManagerDefaultDisplay() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			int width = mWindowManager.getDefaultDisplay().getWidth();
			int height = mWindowManager.getDefaultDisplay().getHeight();
			windowSize.set(width, height);
		} else {
			mWindowManager.getDefaultDisplay().getSize(windowSize);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void implementTouchListenerToFloatingWidgetView() {
		mFloatingWidgetView.setOnTouchListener(new View.OnTouchListener() {
			// Per-listener gesture state: press time for tap detection, the long-press flag,
			// whether the finger is over the remove area, and the remove layout size.
			long time_start = 0, time_end = 0;
			boolean isLongClick = false, inBounded = false;
			int remove_img_width = 0, remove_img_height = 0;

			Handler handler_longClick = new Handler();
			// Fires 600 ms after ACTION_DOWN unless ACTION_UP removes it first; it enables
			// drop-to-remove and positions the remove target.
			Runnable runnable_longClick = new Runnable() {
				@Override
				public void run() {
					isLongClick = true;
					removeFloatingWidgetView.setVisibility(View.VISIBLE);
					onFloatingWidgetLongClick();
				}
			};


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();
				int x_cord = (int) event.getRawX();
				int y_cord = (int) event.getRawY();
				int x_cord_Destination, y_cord_Destination;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						time_start = System.currentTimeMillis();
						// ACTION_UP cancels this post, so a press released within 600 ms never
						// reaches the long-click state.
						handler_longClick.postDelayed(runnable_longClick, 600);

						remove_img_width = removeLayout.getWidth();
						remove_img_height = removeLayout.getHeight();

						x_init_cord = x_cord;
						y_init_cord = y_cord;

						x_init_margin = layoutParams.x;
						y_init_margin = layoutParams.y;

						return true;
					case MotionEvent.ACTION_UP:
						isLongClick = false;
						removeFloatingWidgetView.setVisibility(View.GONE);

						handler_longClick.removeCallbacks(runnable_longClick);

						// Released over the remove area after a long press: the service stops and
						// the handler falls through to return false.
						if (inBounded) {
							stopSelf();
							inBounded = false;
							break;
						}

						int x_diff_move = x_cord - x_init_cord;
						int y_diff_move = y_cord - y_init_cord;

						// A tap needs under 10 px of movement on both axes and a press shorter
						// than 300 ms.
						if (Math.abs(x_diff_move) < 10 && Math.abs(y_diff_move) < 10) {
							time_end = System.currentTimeMillis();
							if ((time_end - time_start) < 300) {
								onFloatingWidgetClick();
							}
						}

						y_cord_Destination = y_init_margin + y_diff_move;

						// The y clamp keeps the widget plus a status bar inside the screen: with
						// windowSize.y 2000, bar 69 and height 150, y is capped at 1781.
						int statusBarHeight = getStatusBarHeight();
						if (y_cord_Destination < 0) {
							y_cord_Destination = 0;
						} else if (y_cord_Destination + (statusBarHeight + mFloatingWidgetView.getHeight()) > windowSize.y) {
							y_cord_Destination = windowSize.y - (statusBarHeight + mFloatingWidgetView.getHeight());
						}

						layoutParams.y = y_cord_Destination;

						inBounded = false;
						// Snapping is decided by the raw finger x rather than the window x;
						// storeCoordinates then saves the edge the widget snaps to.
						resetPosition(x_cord);
						storeCoordinates();
						return true;
					case MotionEvent.ACTION_MOVE:
						int x_diff = x_cord - x_init_cord;
						int y_diff = y_cord - y_init_cord;

						x_cord_Destination = x_init_margin + x_diff;
						y_cord_Destination = y_init_margin + y_diff;

						// Only after a long press can the widget be dropped on the remove area,
						// which spans the full width and the bottom 1.5 remove-layout heights
						// (2000 − 1.5·200 = 1700).
						if (isLongClick) {
							int x_bound_left = windowSize.x;
							int y_bound_top = windowSize.y - (int) (remove_img_height * 1.5);

							// Dragged onto the remove area: released here the service stops
							if ((x_cord >= 0 && x_cord <= x_bound_left) && y_cord >= y_bound_top) {
								inBounded = true;
								// Inside the remove area the widget is not moved and the event
								// returns false; inBounded tells ACTION_UP to stop the service.
								break;
							}
							inBounded = false;
						}

						layoutParams.x = x_cord_Destination;
						layoutParams.y = y_cord_Destination;

						if (mFloatingWidgetView.isAttachedToWindow()) {
							mWindowManager.updateViewLayout(mFloatingWidgetView, layoutParams);
						}

						return true;
				}
				return false;
			}
		});
	}

	private void implementClickListeners() {
		// All three ids route to onClick, which dispatches on the view id.
		mFloatingWidgetView.findViewById(R.id.close_floating_view).setOnClickListener(this);
		mFloatingWidgetView.findViewById(R.id.close_expanded_view).setOnClickListener(this);
		mFloatingWidgetView.findViewById(R.id.open_activity_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Collapses the expanded banner back to the icon at the saved x position.
			case R.id.close_expanded_view:
				WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();
				param_remove.width = WindowManager.LayoutParams.WRAP_CONTENT;
				param_remove.x = midcall_prefs.getInt("x-coordinate", 0);
				if (mFloatingWidgetView.isAttachedToWindow()) {
					mWindowManager.updateViewLayout(mFloatingWidgetView, param_remove);
				}
				collapsedView.setVisibility(View.VISIBLE);
				expandedWrapper.setVisibility(View.GONE);
				expandedView.setVisibility(View.GONE);
				break;

			case R.id.close_floating_view:
				// the midcall icon takes the tap before the widget's touch listener sees it
				onFloatingWidgetClick();
				break;

			// Opens the mid-call dialog as a new task, since the context is a service, and ends
			// the overlay.
			case R.id.open_activity_button:
				Intent intent = new Intent(this, MidCallDialog.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				stopSelf();
				break;
		}

	}

	/**
	 * Centres the remove target horizontally and places it one status bar height above the bottom:
	 * with width 1080 and view width 200, x = 440.
	 */
	private void onFloatingWidgetLongClick() {
		WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) removeFloatingWidgetView.getLayoutParams();

		int x_cord = (windowSize.x - removeFloatingWidgetView.getWidth()) / 2;
		int y_cord = windowSize.y - (removeFloatingWidgetView.getHeight() + getStatusBarHeight());

		param_remove.x = x_cord;
		param_remove.y = y_cord;

		if (mFloatingWidgetView.isAttachedToWindow()) {
			mWindowManager.updateViewLayout(removeFloatingWidgetView, param_remove);
		}
	}

	/**
	 * Stores x snapped to an edge: with a 1080 px screen, x = 600 is past 540 and saves 1080 minus
	 * the widget width; x = 500 saves 0.
	 */
	private void storeCoordinates() {
		WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();
		SharedPreferences.Editor editor = midcall_prefs.edit();

		if (layoutParams.x > windowSize.x / 2) {
			editor.putInt("x-coordinate", windowSize.x - mFloatingWidgetView.getWidth());
		} else {
			editor.putInt("x-coordinate", 0);
		}

		editor.putInt("y-coordinate", layoutParams.y);
		editor.apply();
	}

	private void resetPosition(int x_cord_now) {
		// The midpoint decides the side; exactly half the width counts as left.
		if (x_cord_now <= windowSize.x / 2) {
			isLeft = true;
			moveToLeft(x_cord_now);
		} else {
			isLeft = false;
			moveToRight(x_cord_now);
		}
	}

	private void moveToLeft(final int current_x_cord) {
		// The animation starts at −(windowSize.x − current_x_cord) and decays toward 0; with 1080
		// and 200 it begins at −880.
		final int x = windowSize.x - current_x_cord;

		new CountDownTimer(500, 5) {
			// get layout parameters
			final WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();

			public void onTick(long t) {
				// CountDownTimer passes the remaining ms, so step runs from 0 to about 100 over
				// 500 ms in 5 ms ticks.
				long step = (500 - t) / 5;
				mParams.x = 0 - (int) (bounceValue(step, x));
				if (mFloatingWidgetView.isAttachedToWindow()) {
					mWindowManager.updateViewLayout(mFloatingWidgetView, mParams);
				}
			}

			public void onFinish() {
				// onFinish pins x to exactly 0, because the decaying cosine is only near zero at
				// the last tick.
				mParams.x = 0;
				if (mFloatingWidgetView.isAttachedToWindow()) {
					mWindowManager.updateViewLayout(mFloatingWidgetView, mParams);
				}
			}
		}.start();
	}

	private void moveToRight(final int x_cord_now) {
		new CountDownTimer(500, 5) {
			// get layout parameters
			final WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();

			// With width 1080, widget 150 and start 700: target 930, offset 230, so step 0 gives x
			// = 700, and x then oscillates toward 930.
			public void onTick(long t) {
				long step = (500 - t) / 5;
				// bounces from x_cord_now to the right edge
				mParams.x = windowSize.x - mFloatingWidgetView.getWidth() - (int) (bounceValue(step, windowSize.x - mFloatingWidgetView.getWidth() - x_cord_now));
				if (mFloatingWidgetView.isAttachedToWindow()) {
					mWindowManager.updateViewLayout(mFloatingWidgetView, mParams);
				}
			}

			public void onFinish() {
				mParams.x = windowSize.x - mFloatingWidgetView.getWidth();
				if (mFloatingWidgetView.isAttachedToWindow()) {
					mWindowManager.updateViewLayout(mFloatingWidgetView, mParams);
				}
			}
		}.start();
	}

	/**
	 * Damped cosine: equals scale at step 0; by step 100 the exp factor is about 0.004, leaving
	 * under half a percent of scale.
	 */
	private double bounceValue(long step, long scale) {
		return scale * Math.exp(-0.055 * step) * Math.cos(0.08 * step);
	}

	private boolean isViewCollapsed() {
		// A missing widget counts as collapsed, so onFloatingWidgetClick still takes the collapsed
		// branch.
		return mFloatingWidgetView == null || mFloatingWidgetView.findViewById(R.id.collapse_view).getVisibility() == View.VISIBLE;
	}

	private int getStatusBarHeight() {
		// Estimates the status bar as 25 dp rounded up: at density 2.75 that is 68.75, returned as
		// 69.
		return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// windowSize is refreshed first, so the clamps below use the rotated dimensions.
		getWindowManagerDefaultDisplay();

		WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mFloatingWidgetView.isAttachedToWindow()) {
				// In landscape the height shrinks, so a widget whose bottom would pass the screen
				// edge is pulled up to fit.
				if (layoutParams.y + (mFloatingWidgetView.getHeight() + getStatusBarHeight()) > windowSize.y) {
					layoutParams.y = windowSize.y - (mFloatingWidgetView.getHeight() + getStatusBarHeight());
					if (mFloatingWidgetView.isAttachedToWindow()) {
						mWindowManager.updateViewLayout(mFloatingWidgetView, layoutParams);
					}
				}
			}

			// A widget not on the left edge is snapped to the new right edge, because
			// resetPosition with the full width chooses moveToRight.
			if (layoutParams.x != 0 && layoutParams.x < windowSize.x) {
				resetPosition(windowSize.x);
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Back in portrait only a widget now beyond the narrower width is moved; a left-edge
			// widget stays.
			if (layoutParams.x > windowSize.x) {
				resetPosition(windowSize.x);
			}
		}
	}

	private void onFloatingWidgetClick() {
		// Taps only act on the collapsed icon: with a mid-call available they open the dialog and
		// hide every view, otherwise they expand the banner to full width.
		if (isViewCollapsed()) {
			if (isMidCallAvailable) {
				Intent intent = new Intent(App.context, MidCallDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				App.context.startActivity(intent);
				collapsedView.setVisibility(View.GONE);
				expandedWrapper.setVisibility(View.GONE);
				expandedView.setVisibility(View.GONE);
				if (mFloatingWidgetView.isAttachedToWindow()) {
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					mWindowManager.updateViewLayout(mFloatingWidgetView, params);
				}
			} else {
				if (mFloatingWidgetView.isAttachedToWindow()) {
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();
					params.width = WindowManager.LayoutParams.MATCH_PARENT;
					mWindowManager.updateViewLayout(mFloatingWidgetView, params);
				}
				collapsedView.setVisibility(View.GONE);
				expandedWrapper.setVisibility(View.VISIBLE);
				expandedView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isShown = false;
		// Removes a pending banner timeout so the static handler does not run myRunnable after the
		// views are gone.
		myHandler.removeCallbacks(myRunnable);

		stopForeground(true);
		// The views exist only if onCreate had overlay permission, hence the null checks before
		// removing them.
		if (mFloatingWidgetView != null)
			mWindowManager.removeView(mFloatingWidgetView);
		if (removeFloatingWidgetView != null)
			mWindowManager.removeView(removeFloatingWidgetView);
		stopSelf();
	}

	/**
	 * Runs when the banner timeout ends; it hides the banner, then falls back to the mid-call icon
	 * if ACTION_SHOW arrived meanwhile, or otherwise stops the service.
	 */
	Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			// Marks the timeout done so later HIDE and SHOW actions take effect at once.
			runnableDone = true;

			if (expandedWrapper != null)
				expandedWrapper.setVisibility(View.GONE);
			if (expandedView != null)
				expandedView.setVisibility(View.GONE);
			if (isMidCallAvailable)
				showMidcall();
			else {
				if (collapsedView != null)
					collapsedView.setVisibility(View.GONE);
				isShown = false;
				stopSelf();
			}
		}
	};

	private void showNotification(int classification, int callDirection, String number, String calleeType) {

		// Builds the banner text from the call's classification and direction, then schedules
		// myRunnable to hide it after the configured timeout. A cellular call that is not
		// direction 2 has no banner: myRunnable runs at once and hides it.
		StringBuilder titleNumber = new StringBuilder(), detailNumber = new StringBuilder();
		Log.e("Floating", "showNotification " + number + " , notifType " + classification + " , state " + callDirection);
		// The number is parsed here before SIP contact parsing; the cellular branch below does not
		// use it.
		String displayNumber = TangoPhoneNumberUtils.getInstance().parseFirstStage(number);

		if (classification == PHONE_CELLULAR) {
			if (callDirection == 2) {
				titleNumber.append("Cellular Calls are not allowed!");
				detailNumber.append("Use ");
				detailNumber.append(TangoIdentityUtils.getLineLabel(App.context));
				detailNumber.append(" for calls!");
				image.setImageResource(R.drawable.ic_action_communication_business_holo_dark);
			} else {
				// Posting rather than calling directly still runs myRunnable through the handler,
				// after any stale pending run is removed.
				myHandler.removeCallbacks(myRunnable);
				runnableDone = false;
				myHandler.post(myRunnable);
				return;
			}
		} else {
			SipUri.ParsedSipContactInfos parsedSipContactInfos = SipUri.parseSipContact(displayNumber);
			String displayDisplayName = parsedSipContactInfos.displayName;
			String displayUserName = parsedSipContactInfos.userName;
			// Without a SIP display name, the last call-log name for the user part is used; it is
			// shown only if it differs from that user part.
			if (TextUtils.isEmpty(displayDisplayName)) {
				displayDisplayName = TangoCallLogUtils.getInstance().getLastNameForNumber(displayUserName);
			}
			if (callDirection == 10) {
				titleNumber.append("Outgoing ");
			} else {
				titleNumber.append("Incoming ");
			}

			// Classifications other than 0 and 3 fall to the personal-call label and icon.
			if (classification == PHONE_NUMBER) {
				image.setImageResource(R.drawable.ic_action_communication_business_holo_dark);
				image.setBackground(App.context.getResources().getDrawable(R.drawable.red_circle));

				titleNumber.append(TangoIdentityUtils.getLineLabel(App.context));
				// Appending ' Call' in titleNumber
				titleNumber.append(" Call");
			} else if (classification == PHONE_CALL_CENTRE) {
				image.setImageResource(R.drawable.ic_headset_mic_white_24dp);
				image.setBackground(App.context.getResources().getDrawable(R.drawable.red_circle));
				titleNumber.append("Call Center Call");
			} else {
				image.setImageResource(R.drawable.ic_action_communication_personal_holo_dark);
				titleNumber.append("Personal Call ");
			}

			if (!TextUtils.isEmpty(displayDisplayName) && !displayDisplayName.equals(displayUserName)) {
				detailNumber.append(displayDisplayName);
				detailNumber.append("\n");
			}
			// Handling unknown user name
			detailNumber.append(SipUri.getDisplayedSimpleContact(TextUtils.isEmpty(displayUserName) ? "Unknown" : displayUserName));
		}

		mTitleLabel.setText(titleNumber);
		mDetailLabel.setText(detailNumber);

		// Removing the previous post first means consecutive banners restart the timeout instead
		// of stacking it.
		myHandler.removeCallbacks(myRunnable);
        PreferencesWrapper prefs = new PreferencesWrapper(App.context);
		Integer min = prefs.getPreferenceRealIntegerValue("pref_tango_timeoutMultiline_key");
		// The preference is multiplied by 1000, so a stored 5 keeps the banner for 5000 ms.
		int timeToRemoveInMillisecond = (min * 1000);
		runnableDone = false;
		myHandler.postDelayed(myRunnable, timeToRemoveInMillisecond);
	}
}
