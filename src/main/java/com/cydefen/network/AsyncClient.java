/*
 * Builds and shares one Apache HttpClient for the app's HTTPS calls, and starts each GET, POST or
 * PUT as an AsyncHttpTask. The public service methods turn a relative path into an absolute https
 * URL built from stored preferences for the MobileAssistant, CorpDir or Callp server. The private
 * get/post/put helpers then drop the cached client and start a task, and that task calls getClient
 * on its worker thread. getClient rebuilds the connection pool whenever the configured timeout
 * changes and lazily creates the client with its own redirect handler. The default-params helpers
 * supply the login name and password under the field names each server expects.
 */
package com.cydefen.network;

import android.text.TextUtils;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.DBProvider;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.utils.TangoRegistrationUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class AsyncClient {

	/**
	 * Default port appended by the MobileAssistant and CorpDir URL builders when the stored
	 * address has no ":".
	 */
	private static final String maPort = "8443";
	private static final String scPort = "8445";
	/**
	 * Timeout in seconds that the current connection manager was built with. It starts at 0, so
	 * the first getClient call with a nonzero timeout goes through the rebuild branch, which has
	 * no manager to shut down yet.
	 */
	private static int lastTimeout;

	private static final String BASE_URL = "https://";

	private static AsyncClient instance = null;
	private static DefaultHttpClient client = null;
	private static ThreadSafeClientConnManager mConnectionManager = null;

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls get the same
	 * object. The instance holds no fields of its own, since all shared state is static.
	 */
	public static synchronized AsyncClient getInstance() {
		if (instance == null) {
			instance = new AsyncClient();
		}
		return instance;
	}

	/**
	 * Clears only the client and keeps the connection manager, so the next getClient builds a new
	 * DefaultHttpClient, with a fresh redirect handler, over the same pool.
	 */
	public static void reset() {
		client = null;
	}

	/**
	 * Called by AsyncHttpTask for each attempt. It returns the cached client when one exists, and
	 * otherwise builds one from the params below.
	 */
	public static DefaultHttpClient getClient() {
		int httpTimeout = TangoConfigManager.getHttpTimeout();
		// A timeout change, for example from 10 to 20 seconds, shuts down the old pool and nulls
		// both objects, so both are rebuilt below with 20 000 ms timeouts.
		if (lastTimeout != httpTimeout) {
			lastTimeout = httpTimeout;
			if (mConnectionManager != null) {
				mConnectionManager.shutdown();
			}
			mConnectionManager = null;
			client = null;
		}

		// The params are built on every call but are used only when a new manager or client is
		// created. An existing client keeps the params it was built with until reset() or a
		// timeout change.
		final HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
		httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		// The setting is in seconds while HttpClient takes milliseconds, so 15 becomes 15000 ms
		// for both the connect and the read timeout.
		HttpConnectionParams.setConnectionTimeout(httpParams, 1000 * httpTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, 1000 * httpTimeout);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		// Reads a string resource, so App.context must be set before the first request.
		HttpProtocolParams.setUserAgent(httpParams, App.context.getResources().getString(R.string.Tango_Http_UA_AppId));

		if (mConnectionManager == null) {
			final SchemeRegistry supportedSchemes = new SchemeRegistry();
			final SocketFactory sf = PlainSocketFactory.getSocketFactory();
			final Scheme httpScheme = new Scheme("http", sf, 80);
			supportedSchemes.register(httpScheme);

			// the server's certificate must be one the phone trusts, for the host it is reached at
			final Scheme httpsScheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
			supportedSchemes.register(httpsScheme);
			mConnectionManager = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
		} else {
			// When the pool is reused, expired connections and connections idle for more than 30
			// seconds are pruned on each call before the pool is handed out.
			mConnectionManager.closeExpiredConnections();
			// Shut down connections idle for more than 30 seconds
			mConnectionManager.closeIdleConnections(30L, TimeUnit.SECONDS);
		}

		if (client == null) {
			client = new DefaultHttpClient(mConnectionManager, httpParams);
			// Connections are closed after each response instead of being kept alive, so every
			// request opens a new connection from the pool of at most 30.
			client.setReuseStrategy(new NoConnectionReuseStrategy());
			client.setRedirectHandler(new RedirectHandler() {
				// 301 and 302 are followed only for GET and HEAD, and 303 is always followed.
				// Every other status, including 307, is returned to the caller as is, and
				// AsyncHttpTask.parseResponse then stores the 307 Location under EXTRA_REDIRECT.
				public boolean isRedirectRequested(final HttpResponse response, final HttpContext context) {

					if (response == null) {
						throw new IllegalArgumentException("HTTP response may not be null");
					}

					final int statusCode = response.getStatusLine().getStatusCode();
					switch (statusCode) {
					case HttpStatus.SC_MOVED_TEMPORARILY:
					case HttpStatus.SC_MOVED_PERMANENTLY:
						final String method = ((HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST))
								.getRequestLine().getMethod();
						return method.equalsIgnoreCase(HttpGet.METHOD_NAME) || method.equalsIgnoreCase(HttpHead.METHOD_NAME);
					case HttpStatus.SC_SEE_OTHER:
						return true;
					default:
						return false;
					}
				}

				// HttpContext attribute that holds the redirect targets already visited during one
				// execution.
				private static final String REDIRECT_LOCATIONS = "http.protocol.redirect-locations";

				public URI getLocationURI(final HttpResponse response, final HttpContext context) throws ProtocolException {
					if (response == null) {
						throw new IllegalArgumentException("HTTP response may not be null");
					}

					// get the location header to find out where to redirect to
					final Header locationHeader = response.getFirstHeader("location");
					if (locationHeader == null) {
						// got a redirect response, but no location header
						throw new ProtocolException("Received redirect response " + response.getStatusLine()
								+ " but no location header");
					}
					final String location = locationHeader.getValue();
					Log.d("AsyncClient", "Redirect requested to location " + location);

					URI uri;
					try {
						uri = new URI(location);
					} catch (final URISyntaxException ex) {
						throw new ProtocolException("Invalid redirect URI: " + location, ex);
					}

					final HttpParams params = response.getParams();
					// rfc2616 demands the location value be a complete URI
					// Location = "Location" ":" absoluteURI
					if (!uri.isAbsolute()) {
						// Relative locations are accepted unless the response params set
						// REJECT_RELATIVE_REDIRECT to true.
						if (params.isParameterTrue(ClientPNames.REJECT_RELATIVE_REDIRECT)) {
							throw new ProtocolException("Relative redirect location '" + uri + "' not allowed");
						}
						// Adjust location URI
						final HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
						if (target == null) {
							throw new IllegalStateException("Target host not available " + "in the HTTP context");
						}

						final HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);

						try {
							final URI requestURI = new URI(request.getRequestLine().getUri());
							final URI absoluteRequestURI = URIUtils.rewriteURI(requestURI, target, true);
							uri = URIUtils.resolve(absoluteRequestURI, uri);
						} catch (final URISyntaxException ex) {
							throw new ProtocolException(ex.getMessage(), ex);
						}
					}

					// The loop check runs only when ALLOW_CIRCULAR_REDIRECTS is explicitly set to
					// false; if the parameter is unset, isParameterFalse returns false and no
					// locations are recorded.
					if (params.isParameterFalse(ClientPNames.ALLOW_CIRCULAR_REDIRECTS)) {
						RedirectLocations redirectLocations = (RedirectLocations) context
								.getAttribute(REDIRECT_LOCATIONS);

						if (redirectLocations == null) {
							redirectLocations = new RedirectLocations();
							context.setAttribute(REDIRECT_LOCATIONS, redirectLocations);
						}

						URI redirectURI;
						// rewriteURI with dropFragment true strips the fragment, so two locations
						// that differ only after "#" count as the same target in the visited set.
						if (uri.getFragment() != null) {
							try {
								final HttpHost target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
								redirectURI = URIUtils.rewriteURI(uri, target, true);
							} catch (final URISyntaxException ex) {
								throw new ProtocolException(ex.getMessage(), ex);
							}
						} else {
							redirectURI = uri;
						}

						if (redirectLocations.contains(redirectURI)) {
							throw new CircularRedirectException("Circular redirect to '" + redirectURI + "'");
						} else {
							redirectLocations.add(redirectURI);
						}
					}
					// The fragment-free copy is used only for the loop check; the URI that is
					// followed keeps its fragment.
					return uri;
				}
			});
		}
		return client;
	}

	/**
	 * MobileAssistantService
	 * 
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public void getMobileAssistantService(String url, RequestParams params, HttpResponseListener responseHandler) {
		get(getMobileAssistantBaseUrl(url), params, responseHandler);
	}

	/**
	 * CorpDirService
	 * 
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public void getCorpDirService(String url, RequestParams params, HttpResponseListener responseHandler) {
		get(getCorpDirBaseUrl(url), params, responseHandler);
	}

	/**
	 * Every URL except those containing "corpdir" drops the cached client first, so CorpDir GETs
	 * reuse the existing client. AsyncTask.execute must be called from the main thread.
	 */
	private static void get(String url, RequestParams params, HttpResponseListener responseHandler) {
		if (url != null && !url.contains("corpdir")) {
			reset();
		}
		new AsyncHttpTask(HttpGet.METHOD_NAME, url, responseHandler, params, App.context).execute();
	}

	/**
	 * MobileAssistantService
	 * 
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public void postMobileAssistantService(String url, RequestParams params, HttpResponseListener responseHandler) {
		// Builds the absolute MobileAssistant URL, and post then always drops the cached client
		// before starting the task.
		post(getMobileAssistantBaseUrl(url), params, responseHandler);
	}

	public void postCallpService(String url, RequestParams params, HttpResponseListener responseHandler) {
		post(getCallpBaseUrl(url), params, responseHandler);
	}

	/**
	 * The URL is used unchanged, so it must already be absolute, for example the EXTRA_REDIRECT
	 * value taken from a 307 response.
	 */
	public void postCallpRedirect(String url, RequestParams params, HttpResponseListener responseHandler) {
		post(url, params, responseHandler);
	}

	/**
	 * Unlike get, post always resets the client, whatever the URL.
	 */
	private static void post(String url, RequestParams params, HttpResponseListener responseHandler) {
		reset();
		new AsyncHttpTask(HttpPost.METHOD_NAME, url, responseHandler, params, App.context).execute();
	}

	public void putCallpService(String url, RequestParams params, HttpResponseListener responseHandler) {
		put(getCallpBaseUrl(url), params, responseHandler);
	}

	public void getCallpService(String url, RequestParams params, HttpResponseListener responseHandler) {
		get(getCallpBaseUrl(url), params, responseHandler);
	}

	/**
	 * Like post, always resets the client; the task sends any params as a JSON body.
	 */
	private static void put(String url, RequestParams params, HttpResponseListener responseHandler) {
		reset();
		new AsyncHttpTask(HttpPut.METHOD_NAME, url, responseHandler, params, App.context).execute();
	}

	private String getMobileAssistantBaseUrl(String relativeUrl) {
		StringBuffer urlSpec = new StringBuffer();
		urlSpec.append(BASE_URL);

		PreferencesWrapper sipPreferenceWrapper = new PreferencesWrapper(App.context);
		String address = sipPreferenceWrapper
				.getPreferenceStringValue("pref_tango_mobileAssistant_key");
		if (TextUtils.isEmpty(address)) { // fall back to the config address
			address = sipPreferenceWrapper.getPreferenceStringValue("pref_tango_configAddress_key");
		}
		if (!TextUtils.isEmpty(address)) {
			if (address.contains(":")) {
				urlSpec.append(address);
			} else {
				urlSpec.append(address);
				urlSpec.append(":").append(maPort);
			}
			urlSpec.append(relativeUrl);
			return urlSpec.toString();
		} else {
			return relativeUrl;
		}
	}

	/**
	 * Same construction as the MobileAssistant builder, but from the CorpDir preference only, with
	 * no fallback, and also defaulting to port 8443.
	 */
	private String getCorpDirBaseUrl(String relativeUrl) {
		StringBuffer urlSpec = new StringBuffer();
		urlSpec.append(BASE_URL);

		PreferencesWrapper sipPreferenceWrapper = new PreferencesWrapper(App.context);
		String address = sipPreferenceWrapper.getPreferenceStringValue("pref_tango_corpDir_key");
		if (!TextUtils.isEmpty(address)) {

			if (address.contains(":")) {
				urlSpec.append(address);
			} else {
				urlSpec.append(address);
				urlSpec.append(":").append(maPort);
			}
			urlSpec.append(relativeUrl);
			return urlSpec.toString();
		} else {
			return relativeUrl;
		}
	}

	private String getCallpBaseUrl(String relativeUrl) {
		StringBuffer urlSpec = new StringBuffer();
		urlSpec.append(BASE_URL);

		PreferencesWrapper sipPreferenceWrapper = new PreferencesWrapper(App.context);
		String address = sipPreferenceWrapper.getPreferenceStringValue("pref_sipServerAddress_key");
		String port = sipPreferenceWrapper.getPreferenceStringValue("tango_https_ra_port");

		String sipProxyDomain = null;
		// Take care of account
		if (new TangoRegistrationUtils(App.context).getVoIPEnabled().equalsIgnoreCase("enabled")) {
			SipProfile account = SipProfile.getProfileFromDbId(App.context, 1L, DBProvider.ACCOUNT_FULL_PROJECTION);
			if (account != null) {
				String server = account.getProxyAddress();
				if (!TextUtils.isEmpty(server)) {
					SipUri.ParsedSipUriInfos parsedInfos = SipUri.parseSipUri(server);
					sipProxyDomain = parsedInfos.domain;
				}
			}
		}

		if (!TextUtils.isEmpty(address)) {
			if (address.contains(":")) {
				// Only the first two pieces of the split are used, so "h:5061" gives the host h
				// and the port 5061.
				String[] parts = address.split(":");
				address = parts[0];
				port = parts[1];
			}

			String overridePort = sipPreferenceWrapper.getPreferenceStringValue("tango_https_ra_port");
			if (!TextUtils.isEmpty(overridePort)) {
				port = overridePort;
			}

			if (TextUtils.isEmpty(sipProxyDomain)) {
				urlSpec.append(address);
			} else {
				urlSpec.append(sipProxyDomain);
			}
			urlSpec.append(":").append(port);
			urlSpec.append(relativeUrl);
			return urlSpec.toString();
		}
		return relativeUrl;
	}

	/**
	 * These credentials become the query string for a GET or the JSON body for a POST or PUT. The
	 * three helpers send the same login under the names each server expects: loginname/loginpasswd
	 * here, id/pw for Callp, and mobnum/pwd for CorpDir.
	 */
	public static RequestParams getDefaultParams() {
		RequestParams params = new RequestParams();
		params.put("loginname", TangoConfigManager.getLoginName());
		params.put("loginpasswd", TangoConfigManager.getLoginPassword());
		return params;
	}

	public static RequestParams getCallpDefaultParams() {
		RequestParams params = new RequestParams();
		params.put("id", TangoConfigManager.getLoginName());
		params.put("pw", TangoConfigManager.getLoginPassword());
		return params;
	}

	public static RequestParams getCorpDirDefaultParams() {
		RequestParams params = new RequestParams();
		params.put("mobnum", TangoConfigManager.getLoginName());
		params.put("pwd", TangoConfigManager.getLoginPassword());
		return params;
	}
}
