/*
 * Subclasses supply a layout id and two set-up steps. The base adds helpers that open a screen by
 * class, with optional extras, show a short toast and write info logs tagged with the subclass's
 * simple name.
 */
package com.velrabex.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

/**
 * Base of the app's screens: onCreate sets the layout from getLayoutId, then runs setupViews and
 * inits in that order.
 */
public abstract class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before setupViews, so its views can be found there.
		setContentView(getLayoutId());
		setupViews();
		inits();
	}

	protected abstract int getLayoutId();

	protected abstract void setupViews();

	protected abstract void inits();

	public void startActivity(Class<?> cls) {
		startActivity(cls, null);
	}

	/** The bundle's values become the intent's extras. */
	public void startActivity(Class<?> cls, Bundle extras) {
		Intent intent = new Intent(this, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	public void defaultFinish() {
		finish();
	}

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void log(String msg) {
		Log.i(getClass().getSimpleName(), msg);
	}
}
