package com.normetix.wizards.utils;

import android.webkit.WebView;

/**
 * The hooks the account-creation web view calls, filled in by each helper.
 */
public abstract class AccountCreationWebviewHelper {

	public abstract void setSSLNoSecure(WebView wv);

	public abstract void setAllowRedirect(WebView wv);
}
