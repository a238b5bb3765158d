/*
 * Shows a web page in an embedded WebView by loading a login URL built from a server preference
 * and the stored account's username and password. Loading starts when the fragment becomes visible
 * (view creation, resume while the pager shows it, or selection through setMenuVisibility) and
 * stops with WebView timers paused when it is hidden. Each load posts a CancelPolicy timeout on
 * the shared Handler; if the page has not finished by then it is stopped and a built-in error page
 * is loaded, while onPageFinished removes the timeout and swaps the progress view for the page. A
 * refresh menu item blanks the view and posts RefreshPolicy half a second later to repeat the
 * load. The WebView, context, preferences and handler are static, so every instance shares them.
 */
package com.cydefen.ui.mobilepolicy;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.normetix.api.SipProfile;
import com.normetix.ui.SipHome;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.cydefen.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class MobilePolicyFragment extends Fragment implements SipHome.ViewPagerVisibilityListener {
	
	/**
	 * Pieces that getUrl joins into the login address.
	 */
	static final String https = "https://";
	static final String activityAppUrl = "/mlogin";
	static final String question = "?";
	static final String LoginStr = "loginname";
	static final String LoginPwdStr = "loginpasswd";
	static final String equal = "=";
	static final String amp = "&";
	static final String LoginDomainStr = "logindomain";
	
	private static final String THIS_FILE = "MobilePolicyFragment";
	/**
	 * Static, so the runnables and the WebViewClient always act on the view from the most recent
	 * onViewCreated of any instance.
	 */
	private static WebView mWebView = null;
	private static Context mContext = null;
	private static boolean debug = false;
	private View mProgressContainer = null;
	/**
	 * Built with no looper argument, so it binds to the looper of the thread that first loads this
	 * class; every timeout and refresh runnable is posted here.
	 */
	private static Handler handler = new Handler();  
	private boolean menuVisible = false;
	/**
	 * Latest scheduled timeout, kept so a newer load, a finished page or hiding the view can
	 * cancel it with removeCallbacks.
	 */
	private CancelPolicy task = null;
	private static PreferencesWrapper prefsWrapper = null;
	/**
	 * Overwritten from preferences at the start of every onVisibilityChanged call, so 10 applies
	 * only until the first call.
	 */
	public int timeout = 10; // in sec
	boolean alreadyLoaded = false;

	@Override
	public void onPause() {
		
		super.onPause();
		
		if(debug) Log.d(THIS_FILE, "On Pause Policy"); //$NON-NLS-1$
		// A paused fragment is treated as hidden: the pending timeout is dropped, loading stops
		// and timers pause.
		onVisibilityChanged(false);
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads on resume only when the pager last marked this page as shown through
		// setMenuVisibility.
		if(menuVisible)
			onVisibilityChanged(true);
		if(debug) Log.d(THIS_FILE, "On Resume Policy"); //$NON-NLS-1$
			
	}

	public void onCreate(Bundle savedInstanceState) {
		if(debug) Log.v(THIS_FILE, "onCreate"); //$NON-NLS-1$
		super.onCreate(savedInstanceState);
		// Application context kept statically so the static getUrl can query the content resolver
		// without holding an activity.
		mContext = getActivity().getApplicationContext();
		
		prefsWrapper = new PreferencesWrapper(mContext);
		
		// Needed for onPrepareOptionsMenu to run and add the refresh item.
		setHasOptionsMenu(true);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(debug) Log.v(THIS_FILE, "onCreateView"); //$NON-NLS-1$

		return inflater.inflate(R.layout.tango_mobilepolicy, container, false);

	
					
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(debug) Log.e(THIS_FILE, "onAttach");
		
		// setMenuVisibility can reach onVisibilityChanged as soon as an activity is attached, so
		// preferences are created here when missing; onCreate then replaces them with a wrapper on
		// the application context.
		if(prefsWrapper==null)
			prefsWrapper = new PreferencesWrapper(getActivity());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if(debug) Log.d(THIS_FILE, "onViewCreated - MobilePolicy");
		super.onViewCreated(view, savedInstanceState);
		
		mWebView = (WebView) view.findViewById(R.id.browser);		
		mWebView.setBackgroundColor(0);    // set transparent background
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setUserAgentString(mContext.getResources().getString(R.string.Tango_Http_UA_AppId));
		mProgressContainer = view.findViewById(R.id.progressContainer);
		mProgressContainer.setVisibility(View.VISIBLE);
		// Starts the first load right away, whether or not the pager is currently showing this
		// page.
		onVisibilityChanged(true);
	}
	
	
	
	public  static String getUrl(String url)
	{
		String username = ""; //$NON-NLS-1$
		String password = ""; //$NON-NLS-1$
		StringBuffer urls = new StringBuffer () ;
		Cursor c =  mContext.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,1), null, null, null, null);
		if ( c != null) {
			try {
				// Any failure while reading the row leaves both credentials empty, which makes the
				// method return null below.
				if (c.getCount() > 0) {  c.moveToFirst();


				SipProfile acc = new SipProfile(c);
				username =  acc.username;
				password = acc.data;
				}
			}catch (Exception e) {
				android.util.Log.e(THIS_FILE, "Error trying to get sip profile states", e); //$NON-NLS-1$
			}
			finally
			{
				// Closed in finally so the cursor is released even when building the profile
				// throws.
				c.close();
			}
		}
		
		if (url != null && !url.isEmpty() && username != null && !username.isEmpty() && password != null && !password.isEmpty())
		{
			String port = "8443";
			if (url.contains(":"))
			{
				String[] parts = url.split(":");
				String server = parts[0];
				port = parts[1];
				url = server;
			}
	  
		    urls.append(https).append(url).append(":").append(port).append(activityAppUrl).append(question);
		    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		    params.add(new BasicNameValuePair(LoginStr, username));
		    params.add(new BasicNameValuePair(LoginPwdStr, password));
		    urls.append(URLEncodedUtils.format(params, "utf-8").toString()); 
		    return urls.toString();
		}
		return null;
	}
	
	/**
	 * Fixed page shown when no URL can be built, a load fails or the timeout fires; callers pass
	 * it through Uri.encode before loadData.
	 */
	private String getErrorHtml()
	{
		StringBuilder builder = new StringBuilder ();
		builder.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\""+
		" \"http://www.w3.org/TR/html4/loose.dtd\">")
		.append("<html>").append("<head>").append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">").
		append("<font color=\"gray\">").append("<title>Mobile Policy</title>").
		append("<H1>Couldn't Reach Mobile Policy Page</H1>").
		append("</body> </html>")
		;
		
		return builder.toString();
	}
	
	/**
	 * Timeout action for a load: when the page has not finished it stops loading, hides the
	 * spinner, blanks the view and loads the error page; a finished page makes it do nothing.
	 */
	public class CancelPolicy implements Runnable { 
	     public void run() { 
	          try
	          {	
	        	if ( debug ) Log.v(THIS_FILE,"CancelPolicy");
	        	 if (mWebView != null)
	        	 {
	        		 if ( debug ) Log.v(THIS_FILE,"Progress : "+ mWebView.getProgress()  );
	        		 // getProgress runs from 0 to 100, and only 100 means the page is complete.
	        		 if ( mWebView.getProgress() < 100 )
	        		 {
	        			mWebView.stopLoading();
 						if ( mProgressContainer != null )
 								mProgressContainer.setVisibility(View.GONE);
 						
 						if (mWebView != null)
 						{
 							try {
 								mWebView.stopLoading();
 						    } catch (Exception ignore) {
 						       
 						    }
 						    
 						    try {
 						    	mWebView.loadUrl("about:blank"); //$NON-NLS-1$
 						    } catch (Exception ignore) {
 						    	
 						    }
 		                 
 						    mWebView.loadData(Uri.encode(getErrorHtml()), "text/html","UTF-8"); 
 						} 
	        		}
	        	}
	           
	          } 
	          catch(Exception e) { 
	        	  Log.e(THIS_FILE, "CancelPolicy: \n" + e);
	          } 
	     } 
	     
	     
	}
	
	/**
	 * Repeats the load from onVisibilityChanged using the current preference value, then hides the
	 * view behind the spinner until onPageFinished or the timeout changes them.
	 */
	public class RefreshPolicy implements Runnable { 
	     public void run() { 
	          try
	          {	
	        	 if ( debug ) Log.v(THIS_FILE,"RefreshPolicy");
	        	 
	        	
	        	String mRegServer = prefsWrapper.getPreferenceStringValue("pref_tango_mobileAssistant_key");
	        
        		String url = getUrl(mRegServer);
        		if (mWebView != null)
        		{
        			
        			if (url != null && url != "")
        			{
							mWebView.loadUrl(url);
							// Cancelling the previous timeout first keeps just one pending, so an
							// older one cannot cut this new load short.
							if( handler != null  && task !=null)     	
								handler.removeCallbacks(task);
							
						 	// schedule task
				            task = new CancelPolicy();  
				            handler.postDelayed(task, timeout*1000); 
				            
				            mWebView.setVisibility(View.GONE);
				            mProgressContainer.setVisibility(View.VISIBLE);
        			}
        			else
        				mWebView.loadData(Uri.encode(getErrorHtml()), "text/html","UTF-8");
        				
        		}
	             
	          } 
	          catch(Exception e) { 
	        	  Log.e(THIS_FILE, "RefreshPolicy: \n" + e);
	          } 
	     } 
	     
	     
	}
	
	
	@Override
	public void setMenuVisibility(final boolean menuVisible) {
		if (debug) android.util.Log.d(THIS_FILE, "setMenuVisibility 1  " +menuVisible);
		this.menuVisible = menuVisible;
		super.setMenuVisibility(menuVisible);
		if (menuVisible && getActivity() != null) {
			if (debug) Log.d(THIS_FILE, "setMenuVisibility " + menuVisible);
			onVisibilityChanged(true);
		}
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final boolean inBar = getResources().getBoolean(R.bool.menu_in_bar);
		MenuItem refresh = menu.add("refresh page");
		
		refresh.setIcon(R.drawable.ic_action_tango_menu_refresh).setShowAsAction(
				inBar ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
		// The click shows the spinner, clears the current page and defers the real reload to
		// RefreshPolicy.
		refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				if ( debug ) Log.v(THIS_FILE,"RefreshPolicy");
				if (mProgressContainer != null)
				{
					mProgressContainer.setVisibility(View.VISIBLE);
					if ( debug ) Log.v(THIS_FILE,"show progress");
				}
				
				if (mWebView != null)
				{
					// Stopping and loading about:blank first keeps the old page from reappearing
					// while the reload is pending.
					mWebView.stopLoading();
				    mWebView.loadUrl("about:blank"); //$NON-NLS-1$
				    mWebView.setVisibility(View.GONE);
					
				}
				final Runnable showProgress = new RefreshPolicy();
	        	
	            handler.postDelayed(showProgress, 500 /*ms*/);
				
				
				return true;
			}
		});
		
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(debug) Log.v(THIS_FILE,"onCreateOptionsMenu");
					
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if(debug) Log.d(THIS_FILE, "onVisibilityChanged "+visible);

		if ( ! visible && task != null)
		{
			if(handler != null)    	
			 	handler.removeCallbacks(task);
			
		}
		
		// Read on every call so a changed preference applies to the next timeout; it is in seconds
		// and multiplied by 1000 for postDelayed.
		timeout  = prefsWrapper.getPreferenceIntegerValue("pref_tango_web_timeout_key");
		if (visible)
		{
			
			if (mWebView != null)
					mWebView.resumeTimers();
			mWebView.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {

					super.onReceivedSslError(view, handler, error);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					if (debug) Log.e(THIS_FILE, "On Error ");

                    // Stop and blank the failed page first so its content does not stay under the
                    // error page.
                    try {
                        view.stopLoading();
                    } catch (Exception ignore) {
                    }

                    try {
                        view.loadUrl("about:blank"); //$NON-NLS-1$
                    } catch (Exception ignore) {}

					view.loadData(Uri.encode(getErrorHtml()), "text/html","UTF-8");
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					if (debug) Log.e(THIS_FILE, "On LoadResource "+url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					if (debug) Log.e(THIS_FILE, "onPageFinished "+url);

					// A finished page, including the error page, cancels the pending timeout and
					// replaces the spinner with the web view.
					if ( task != null)
					{
						if(handler != null)    	
						 	handler.removeCallbacks(task);				
					}
					mWebView.setVisibility(View.VISIBLE);
					mProgressContainer.setVisibility(View.GONE);
				}
				
			});
			
			if (mProgressContainer != null)
				mProgressContainer.setVisibility(View.VISIBLE);
			
			mWebView.setVisibility(View.GONE);
			String mRegServer = prefsWrapper.getPreferenceStringValue("pref_tango_mobileAssistant_key");
			String url = getUrl(mRegServer);
			
			if (url != null && url != "")
			{
				mWebView.loadUrl(url);
				if (handler != null)
				{
					if ( task != null)
						handler.removeCallbacks(task);
				}
				// schedule task
				task = new CancelPolicy();
				// With a timeout preference of 15 the check runs 15000 ms after loadUrl is called.
				handler.postDelayed(task, timeout*1000); 
			}
			 else
				 mWebView.loadData(Uri.encode(getErrorHtml()), "text/html","UTF-8");
			alreadyLoaded = true;
			 
		}
		else
		{
			try
			{
			if (mWebView != null)
			{
				if (!visible)
					mWebView.setVisibility(View.GONE);
				
				if (handler != null)
				{
 					if ( task != null)
 						handler.removeCallbacks(task);	
 					
 				}
				
				// Stopping the load and pausing timers keeps a hidden page from using network or
				// running scripts.
				mWebView.stopLoading();
				mWebView.pauseTimers();
			}
			if (mProgressContainer != null)
						mProgressContainer.setVisibility(View.GONE);
				
			 
			}catch (Exception e) {
				Log.e(THIS_FILE, "onVisibilityChanged: \n" + e);
			}
		}
		
	}

}
