/*
 * Turns on JavaScript and DOM storage in both constructors, so every instance starts with them,
 * whether it is made in code or inflated from a layout.
 */
package com.velrabex.base;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's web view. Its pages and the scripts the screens inject need JavaScript, so it is on
 * from the start.
 */
public class BaseWebView extends WebView {

	public BaseWebView(Context context) {
		super(context);
		init();
	}

	public BaseWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
	}
}
