/*
 * Runs one HTTP request off the main thread and reports the outcome to an HttpResponseListener as
 * a Bundle. doInBackground replaces the host with a resolved IP when one is known and takes the
 * shared client from AsyncClient. It then sends a GET with params in the query string, or a POST
 * or PUT with a JSON body, retrying on IOException up to MAX_ATTEMPTS. Error codes and messages go
 * into the bundle, and parseResponse adds the body, the HTTP status and any 307 Location. The
 * listener's background flag decides whether the callbacks run on the worker thread or on the main
 * thread in onPostExecute; a bundle carrying EXTRA_ERR_MSG is reported as a failure.
 */
package com.cydefen.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.normetix.utils.Log;
import com.cydefen.autoconfiguration.UpdateAccountService;

import java.io.IOException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncHttpTask extends AsyncTask<Void, String, Bundle> {
    public static final String THIS_FILE = "AsyncHttpTask";
    /**
     * These local codes share EXTRA_STATUS_CODE with real HTTP statuses; at 9 to 16 they sit below
     * every HTTP status, so listeners can tell them apart.
     */
    public static final int ERR_CODE_MISSING_ERR_CODE = 9;
    public static final int ERR_CODE_NO_NETWORK = 10;
    public static final int ERR_CODE_MAX_ATTEMPTS_REACHED = 11;
    public static final int ERR_CODE_NO_RESULTS = 15;
    public static final int ERR_CODE_ILLEGALARGUMENT_EXCEPTION = 16;
    public static final String EXTRA_ERR_MSG = "EXTRA_ERR_MSG";
    public static final String EXTRA_STATUS_CODE = "EXTRA_STATUS_CODE";
    public static final String EXTRA_HTTP_RESULT = "EXTRA_HTTP_RESULT";
    public static final String EXTRA_REDIRECT = "EXTRA_REDIRECT";
    /**
     * At 1 there is a single try, and one IOException ends the loop with attempt == 1, which
     * produces the max-attempts error.
     */
    private int MAX_ATTEMPTS = 1;
    private RequestParams mParams;
    private DefaultHttpClient client = null;
    private HttpRequestBase httpRequest = null;
    public Context mContext;
    private String mUrl;
    private String mMethod;
    private HttpResponseListener mHttpResponseListener;

    public AsyncHttpTask(String method, String url, HttpResponseListener httpResponseListener, RequestParams params, Context pContext) {
        mMethod = method;
        mUrl = url;
        mParams = params;
        mHttpResponseListener = httpResponseListener;
        mContext = pContext;

    }

    public void setClient(DefaultHttpClient client) {
        this.client = client;
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        boolean illegalArgumentException = false;
        Bundle responseBundle = new Bundle();
        HttpResponse resp = null;
        int attempt = 0;

        // The loop ends on a non-null response, on any exception other than IOException, or once
        // the attempts are used up.
        while (attempt < MAX_ATTEMPTS) {
            try {

                URL url = new URL(mUrl);
                String resolvedIp = UpdateAccountService.getResolvedAddress(url.getHost());
                if (!TextUtils.isEmpty(resolvedIp)) {
                    url = new URL(url.getProtocol(), resolvedIp, url.getPort(), url.getFile());
                    mUrl = url.toString();
                }

                setClient(AsyncClient.getClient());

                switch (mMethod) {
                    case HttpGet.METHOD_NAME:
                        // A non-empty param string is appended after a "?", which is added only
                        // when the URL does not already end with one.
                        String paramString = "";
                        if (mParams != null) {
                            paramString = mParams.toParamString();
                        }
                        if (!TextUtils.isEmpty(paramString)) {
                            if (!mUrl.endsWith("?")) {
                                mUrl = mUrl + "?";
                            }
                            mUrl = mUrl + paramString;
                        }

                        HttpGet httpGet = new HttpGet(mUrl);
                        httpRequest = httpGet;
                        resp = client.execute(httpGet);
                        break;
                    case HttpPost.METHOD_NAME:
                        HttpPost httpPost = new HttpPost(mUrl);
                        httpRequest = httpPost;
                        if (mParams != null) {
                            // Params are sent as a UTF-8 JSON body labelled application/json; with
                            // null params the request has no body.
                            httpPost.setHeader("Content-Type", "application/json");
                            httpPost.setEntity(new StringEntity(mParams.toJsonString(), "UTF-8"));
                        }
                        Log.e(THIS_FILE, "Send Outgoing Request : " + mMethod + ", mUrl = " + mUrl);
                        resp = client.execute(httpPost);
                        break;
                    case HttpPut.METHOD_NAME:
                        HttpPut httpPut = new HttpPut(mUrl);
                        httpRequest = httpPut;
                        if (mParams != null) {
                            httpPut.setHeader("Content-Type", "application/json");
                            httpPut.setEntity(new StringEntity(mParams.toJsonString(), "UTF-8"));
                        }
                        resp = client.execute(httpPut);
                        break;
                    default:
                        httpRequest = null;
                        // This RuntimeException is caught by the generic Exception handler below,
                        // which leaves resp null. parseResponse then reports "No connection /
                        // timeout." with code 15, unless the network check has already set a
                        // message.
                        throw new RuntimeException("Invalid Call type, please see Service.CALL_TYPE_* for possible types.");
                }
            } catch (IOException e) {
                Log.e(THIS_FILE, "Async Task caught IOException while trying to execute a web request.",
                        e);
                attempt++;
            } catch (IllegalArgumentException e) {
                Log.e("AsyncHttpTask caught IllegalArgumentException from the DefaultHttpClient, Aborting connection.",
                        "Connection to URL:" + mUrl, e);
                illegalArgumentException = true;
                break;
            } catch (Exception e) {
                Log.e("AsyncHttpTask caught Exception running sync task", "Exception trace: ", e);
                break;
            }

            // If there was a response, we are successful.
            if (resp != null) {
                break;
            }
        }

        // Check to see if we reached the MAX_ATTEMPTS number of tires. If so
        // return the error message for the client to handle.
        if (attempt == MAX_ATTEMPTS) {
            responseBundle.putString(EXTRA_ERR_MSG, "Failed " + MAX_ATTEMPTS
                    + " attempts, please retry later.");
            responseBundle.putInt(EXTRA_STATUS_CODE, ERR_CODE_MAX_ATTEMPTS_REACHED);
        } else if (illegalArgumentException) {
            // Report an invalid server address to the client.
            responseBundle.putString(EXTRA_ERR_MSG, "Failed invalid server address.");
            responseBundle.putInt(EXTRA_STATUS_CODE,
                    ERR_CODE_ILLEGALARGUMENT_EXCEPTION);
        }
        // Report a missing network connection to the client.
        if (!UtilNetwork.isNetworkAvailable(mContext)) {
            responseBundle.putString(EXTRA_ERR_MSG,
                    "Please check network connections or try again later.");
            responseBundle.putInt(EXTRA_STATUS_CODE, ERR_CODE_NO_NETWORK);
        }

        responseBundle = parseResponse(resp, responseBundle);
        // Background listeners are called here on the worker thread, and onPostExecute skips them.
        // Code 9 is used only when nothing stored a status.
        if (mHttpResponseListener.background) {
            int statusCode = responseBundle.getInt(AsyncHttpTask.EXTRA_STATUS_CODE,
                    ERR_CODE_MISSING_ERR_CODE);

            String errorMsg = responseBundle.getString(AsyncHttpTask.EXTRA_ERR_MSG);

            // Here only a null message counts as success, whereas onPostExecute also treats an
            // empty message as success.
            if (errorMsg == null) {
                if (mHttpResponseListener != null) {
                    mHttpResponseListener.onSuccess(statusCode,
                            responseBundle);
                }
            } else {
                if (mHttpResponseListener != null) {
                    mHttpResponseListener.onFailure(statusCode,
                            errorMsg, responseBundle);
                }
            }
        }

        return responseBundle;
    }

    @SuppressWarnings("deprecation")
    private Bundle parseResponse(HttpResponse result, Bundle responseBundle) {
        if (result != null) {
            try {
                // a response with no body (204 No Content) has no entity
                if (result.getEntity() != null) {
                    String responseString = EntityUtils.toString(result.getEntity());
                    result.getEntity().consumeContent();
                    responseBundle.putSerializable(EXTRA_HTTP_RESULT, responseString);
                }
            } catch (IllegalStateException | IOException e) {
                Log.e(THIS_FILE, "parseResponse getContent ", e);
            }

            int statusCode = result.getStatusLine().getStatusCode();
            responseBundle.putInt(EXTRA_STATUS_CODE, statusCode);
            // The client's redirect handler does not follow 307, so the first Location header is
            // stored under EXTRA_REDIRECT for the caller to resend, for example through
            // postCallpRedirect.
            if (statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                Header[] headers = result.getHeaders("location");
                if (headers != null && headers.length > 0) {
                    Header locationHeader = headers[0];
                    Log.e(THIS_FILE, "Perform redirect : " + locationHeader.toString());
                    String value = locationHeader.getValue();
                    responseBundle.putString(EXTRA_REDIRECT, value);
                }
            }
            // Only 200 and 201 count as success; a 204 yields "Service Failed: 204: No Content: "
            // followed by the URL.
            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
                // Report failures as error messages; they are passed along to
                // HttpResponseListener.onFailure().
                responseBundle.putString(EXTRA_ERR_MSG, "Service Failed: " + statusCode + ": "
                        + result.getStatusLine().getReasonPhrase() + ": " + mUrl);
            }
        } else if (!responseBundle.containsKey(EXTRA_ERR_MSG)) {
            responseBundle.putString(EXTRA_ERR_MSG, "No connection / timeout.");
            responseBundle.putInt(EXTRA_STATUS_CODE, ERR_CODE_NO_RESULTS);
        }
        return responseBundle;
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // This branch runs on the main thread and delivers results only to listeners with
        // background false.
        if (!mHttpResponseListener.background) {
            int statusCode = result.getInt(AsyncHttpTask.EXTRA_STATUS_CODE,
                    ERR_CODE_MISSING_ERR_CODE);

            String errorMsg = result.getString(AsyncHttpTask.EXTRA_ERR_MSG);

            if (TextUtils.isEmpty(errorMsg)) {
                if (mHttpResponseListener != null) {
                    mHttpResponseListener.onSuccess(statusCode, result);
                }
            } else {
                if (mHttpResponseListener != null) {
                    mHttpResponseListener.onFailure(statusCode, errorMsg, result);
                }
            }
        }
    }
}
