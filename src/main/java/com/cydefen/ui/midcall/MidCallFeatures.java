/*
 * A process-wide singleton that runs a floating mid-call bubble in a system overlay window.
 * initialize must be called with a context before getInstance. On first use, getInstance builds
 * the bubble, adds it hidden to the WindowManager at the position saved in the "midcall"
 * preferences, and wires its touch handling. A short tap hides the bubble and opens MidCallDialog.
 * A drag moves the bubble; on release it is clamped vertically, springs to the nearer side edge
 * with a damped bounce, and its position is saved. invokeMidCallService separately posts a
 * mid-call service request through AsyncClient.
 */
package com.cydefen.ui.midcall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.normetix.utils.Log;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.RequestParams;

public class MidCallFeatures {

	private static MidCallFeatures instance = null;
	private static Context mContext = null;
	private static final String THIS_FILE = "MidCallFeatures";

	private Point windowSize = new Point();
	private WindowManager windowManager;
	/**
	 * These are shared across touch events: the raw touch point and the layout offset captured on
	 * ACTION_DOWN. MOVE and UP measure displacement against them.
	 */
	private int x_init_cord, y_init_cord, x_init_margin, y_init_margin;
	private RelativeLayout chatheadView;
	private SharedPreferences midcall_prefs;

	private MidCallFeatures(Context ctx)
	{
		mContext = ctx;
	}

	/**
	 * Drops the current instance, so the next getInstance builds a new bubble against this
	 * context.
	 */
	public static void initialize(Context ctx)
	{
		instance = null;
		mContext = ctx;
	}

	/**
	 * Only checks that a context was set; it says nothing about whether the bubble exists.
	 */
	public static boolean hasBeenInitialized()
	{return mContext != null;}

	public static synchronized MidCallFeatures getInstance()
	{
		if (mContext == null)
		{
			throw new IllegalArgumentException("Impossible to get the instance. This class must be initialized before");
		}
		else
		{
			if(instance == null)
			{
				// Construction and createUI both run inside the synchronized method, so concurrent
				// first calls create only one bubble.
				instance = new MidCallFeatures(mContext);
				instance.createUI();
			}
			return instance;
		}
	}

	public void removeUI()
	{
		// Does nothing if the bubble was never created. The instance keeps its reference to the
		// view.
		if(chatheadView!= null)
		{
			windowManager.removeView(chatheadView);
		}
	}

	public void showUI()
	{
		// showUI and hideUI depend on createUI having run, which getInstance ensures.
		chatheadView.setVisibility(View.VISIBLE);

		final WindowManager.LayoutParams param_chathead = (WindowManager.LayoutParams) chatheadView.getLayoutParams();

		// Force update to dimensions of the bubble view
		// This will update saved size of the chat bubble.
		chatheadView.post(new Runnable() {
			@Override
			public void run() {
				windowManager.updateViewLayout(chatheadView, param_chathead);
			}
		});

	}

	public void hideUI()
	{
		chatheadView.setVisibility(View.GONE);
	}

	public void createUI()
	{
		windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		midcall_prefs = App.context.getSharedPreferences("midcall",Context.MODE_PRIVATE);
		chatheadView = (RelativeLayout) ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chathead_layout, null);
		windowManager.getDefaultDisplay().getSize(windowSize);

		// Wrap the content in an overlay that doesn't take focus
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT
				);


		// START|TOP makes x and y offsets from the top-left corner, which is what the saved
		// coordinates and the drag math assume. From Android O on, the window type must be
		// TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ALERT.
		params.gravity = Gravity.START | Gravity.TOP;        
		// With nothing saved, the bubble starts at the top-left corner (0, 0).
		params.x = midcall_prefs.getInt("x-coordinate", 0);
        params.y = midcall_prefs.getInt("y-coordinate", 0);

		// Add the view
		windowManager.addView(chatheadView, params);


		chatheadView.setOnTouchListener(new View.OnTouchListener() {

			long time_start = 0, time_end = 0;
			boolean isLongclick = false, inBounded = false;

			// The handler is created when the listener is built, which is inside createUI, so it
			// runs on the looper of the thread that called getInstance.
			Handler handler_longClick = new Handler();
			
			Runnable runnable_longClick = new Runnable() {

				@Override
				public void run() {

					isLongclick = true;
					chathead_longclick();


				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) chatheadView.getLayoutParams();

				int x_cord = (int) event.getRawX();
				int y_cord = (int) event.getRawY();

				int x_cord_Destination, y_cord_Destination;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					time_start = System.currentTimeMillis();
					// If the finger stays down for 600 ms, the runnable sets isLongclick and calls
					// chathead_longclick. ACTION_UP cancels it.
					handler_longClick.postDelayed(runnable_longClick, 600);

					x_init_cord = x_cord;
					y_init_cord = y_cord;

					x_init_margin = layoutParams.x;
					y_init_margin = layoutParams.y;


					break;
				case MotionEvent.ACTION_MOVE:
					// Example: down at raw (300, 800) with the layout at (0, 700), then a move to
					// (360, 850), gives a displacement of (60, 50) and a destination of (60, 750).
					int x_cord_moved = x_cord - x_init_cord;
					int y_cord_moved = y_cord - y_init_cord;

					x_cord_Destination = x_init_margin + x_cord_moved;
					y_cord_Destination = y_init_margin + y_cord_moved;

					// After a long press, a touch at exactly half the display width and at or
					// below the display height only re-applies the current layout without moving
					// the bubble. Any other touch is a normal drag.
					if (isLongclick) {
						int x_bound_left = windowSize.x / 2 ;
						int x_bound_right = windowSize.x / 2 ;
						int y_bound_top = windowSize.y;

						if ((x_cord >= x_bound_left && x_cord <= x_bound_right) && y_cord >= y_bound_top) {
							inBounded = true;
							windowManager.updateViewLayout(chatheadView, layoutParams);

							break;
						} else {
							inBounded = false;
						}


					}


					// Store the new coordinates onto the layout params
					layoutParams.x = x_cord_Destination;
					layoutParams.y = y_cord_Destination;

					// Update the layout with new X & Y coordinate
					windowManager.updateViewLayout(chatheadView, layoutParams);
					break;
				case MotionEvent.ACTION_UP:
					isLongclick = false;
					chatheadView.performClick();
					handler_longClick.removeCallbacks(runnable_longClick);


					x_cord_moved = x_cord - x_init_cord;
					y_cord_moved = y_cord - y_init_cord;

					// A release counts as a tap when it moved less than 10 px on each axis within
					// 300 ms. For example, (4, -3) after 200 ms is a tap, while 12 px or 350 ms
					// snaps the bubble to an edge instead.
					if ((Math.abs(x_cord_moved) < 10 && Math.abs(y_cord_moved) < 10) && (time_end = System.currentTimeMillis()) - time_start < 300) 
					{

						chathead_click();
					}
					else
					{
						// Move back to edge if not in bounds
						x_cord_Destination = x_init_margin + x_cord_moved;
						y_cord_Destination = y_init_margin + y_cord_moved;
						

						// Estimates the status bar at 25 dp and uses it in the bottom clamp.
						int barHeight = getStatusBarHeight();
						// Example: with a 1920 px display, a 150 px bubble and a 75 px bar, a
						// destination of 1800 gives 1800 + 225 > 1920, so y is clamped to 1695.
						if (y_cord_Destination < 0) {
							y_cord_Destination = 0;
						} else if (y_cord_Destination + (chatheadView.getHeight() + barHeight) > windowSize.y) {
							y_cord_Destination = windowSize.y - (chatheadView.getHeight() + barHeight);
						}
						
						// Move the bubble back to the left/right edges of the device whether it is at the top, bottom, or middle
						layoutParams.y = y_cord_Destination;

						inBounded = false;
						// The unclamped x is passed on, and resetPosition picks an edge from it.
						resetPosition(x_cord_Destination);
						
						


					}
					break;
				default:
					break;
				}
				return true;
			}
		});

        // Initialize with visibility gone
        chatheadView.setVisibility(View.GONE);


	}


	/**
	 * Adds the service name, service correlation id and digits to AsyncClient's default call
	 * parameters.
	 */
	public void invokeMidCallService(String service,String svcCorrId,String digits)
	{
		RequestParams params = AsyncClient.getCallpDefaultParams();

		params.put("service",service);
		params.put("svcCorrId",svcCorrId);
		params.put("digits",digits);


		MidCallResponseHandler responseHandler = new MidCallResponseHandler(params, service);
		// The reply goes to a MidCallResponseHandler built with the same params and service name.
		AsyncClient.getInstance().postCallpService("/client/midcallService", params, responseHandler);
	}



	private void resetPosition(int x_cord_now)	
	{
		int chatheadWidth = chatheadView.getWidth();
		// The side is chosen by the bubble's center. Example: with a 1080 px display and a 150 px
		// bubble released at x 400, the center is 475 ≤ 540, so it moves left; released at 500,
		// the center is 575, so it moves right.
		int x = x_cord_now + chatheadWidth / 2 ;
		if (x <= windowSize.x / 2)
		{
			moveToLeft(x_cord_now);
		}
		else if (x > windowSize.x / 2)
		{
			moveToRight(x_cord_now);
		}

		// Save new position to SharedPrefs
		WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) chatheadView.getLayoutParams();

		// apply writes in the background. createUI reads these keys back the next time a bubble is
		// built.
		SharedPreferences.Editor edit = midcall_prefs.edit();
		edit.putInt("x-coordinate", layoutParams.x);
		edit.putInt("y-coordinate", layoutParams.y);
		edit.apply();


	}

	private void moveToLeft(final int x)
	{
		final int x_cord = x;

		// The animation runs for 500 ms and ticks about every 5 ms. Each tick sets x to the damped
		// bounce of the release offset, so the bubble springs toward 0 and overshoots slightly.
		new CountDownTimer(500, 5) {
			WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) chatheadView.getLayoutParams();

			public void onTick(long t) {
				// t is the time remaining, so step rises from about 0 to 100 over the animation.
				long step = (500 - t) / 5;

				mParams.x = (int) bounceValue(step, x_cord);
				windowManager.updateViewLayout(chatheadView, mParams);
			}

			public void onFinish() {
				// The bounce only nears zero, so onFinish sets the exact edge.
				mParams.x = 0;
				windowManager.updateViewLayout(chatheadView, mParams);
			}
		}.start();
	}

	private void moveToRight(final int x)
	{

		new CountDownTimer(500, 5) {
			WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) chatheadView.getLayoutParams();

			public void onTick(long t) {
				// Here the bounce runs on the distance from the right edge and is subtracted from
				// that edge. Example: 1080 − 150 − 700 = 230, so step 0 gives x 700 and the end
				// gives 930.
				long step = (500 - t) / 5;

				// bounces from x, its place when released, to the right edge
				mParams.x = windowSize.x - chatheadView.getWidth() - (int) bounceValue(step, windowSize.x - chatheadView.getWidth() - x);
				windowManager.updateViewLayout(chatheadView, mParams);
			}

			public void onFinish() {
				mParams.x = windowSize.x - chatheadView.getWidth();
				windowManager.updateViewLayout(chatheadView, mParams);
			}
		}.start();
	}

	private double bounceValue(long step, long scale) {
		// At step 0 the value equals scale. The cosine first crosses zero near step 19.6, about 98
		// ms in, and by step 100 the factor e^(−5.5) ≈ 0.004 leaves almost nothing.
		double value = scale * Math.exp(-0.055 * step) * Math.cos(0.08 * step);
		return value;
	}

	private int getStatusBarHeight() {
		// Example: at density 2.625, 25 × 2.625 = 65.625, which ceil raises to 66 px.
		return (int) Math.ceil(25 * mContext.getResources().getDisplayMetrics().density);
	}

	private void chathead_click()
	{
		hideUI();
		// NEW_TASK is required to start an activity from the application context. CLEAR_TOP clears
		// any activities above an existing MidCallDialog in its task.
		final Intent intent = new Intent(App.context, MidCallDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		App.context.startActivity(intent);
	}

	/**
	 * Reached 600 ms into a press, and only logs.
	 */
	private void chathead_longclick()
	{

		Log.d(THIS_FILE,"Into ChatHeadService.chathead_longclick() ");
		// Left blank for longclick implementation.
		// Currently do nothing
	}

}
