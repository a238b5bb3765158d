/*
 * Subclass of AccountCreationWebviewHelper whose two overridden hooks leave the WebView unchanged.
 */
package com.normetix.wizards.utils;

import android.webkit.WebView;

public class AccountCreationWebviewHelper3 extends AccountCreationWebviewHelper {

	@Override
	public void setSSLNoSecure(WebView wv) {

	}

	@Override
	public void setAllowRedirect(WebView wv) {
		
	}

}
