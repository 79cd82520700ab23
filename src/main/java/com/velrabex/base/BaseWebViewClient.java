/*
 * Decides for each link whether the web view loads it or another app on the phone opens it.
 */
package com.velrabex.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web links inside the given web view; tel:, mailto: and geo: links are handed to the
 * phone's own apps through the activity.
 */
public class BaseWebViewClient extends WebViewClient {

	protected Activity activity;

	public BaseWebViewClient(Activity activity, WebView webView) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the web view from loading the link, even when no app can open it
		// and the exception is only printed. Any other scheme returns false and loads in place.
		if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:")) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

}
