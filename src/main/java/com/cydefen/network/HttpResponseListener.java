/*
 * Callback base for AsyncHttpTask results. If background is true (the default), onSuccess and
 * onFailure run on the worker thread; if false, they run on the main thread after completion.
 */
package com.cydefen.network;

import android.os.Bundle;

public abstract class HttpResponseListener {
    public boolean background = true;

    public HttpResponseListener() {
        this.background = true;
    }

    public HttpResponseListener(boolean background) {
        this.background = background;
    }

    public abstract void onSuccess(final int statusCode, final Bundle response);

    public abstract void onFailure(final int statusCode, final String errorMsg, final Bundle response);
}
