/*
 * Shows a full-size animated loading overlay inside a given RelativeLayout and removes it again.
 * Call start or startTranslucent before stop, since the animation drawable is assigned only there.
 * Each start adds a new overlay and replaces the stored one, so stop removes only the latest.
 */
package com.draratia.pkapp.util;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrabex.R;

public class Loading {

	private LayoutInflater inflater;
	private RelativeLayout parent;
	private RelativeLayout.LayoutParams params;
	private View loading;
	private AnimationDrawable drable;

	public Loading(LayoutInflater inflater, RelativeLayout parent) {
		this.inflater = inflater;
		this.parent = parent;
	}
	
	public void start() {
		loading = inflater.inflate(R.layout.loading, null);

		params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		loading.setLayoutParams(params);

		parent.addView(loading);

		ImageView img_loading = (ImageView) loading
				.findViewById(R.id.img_loading);

		// The img_loading view in the layout must carry an AnimationDrawable, or this cast throws.
		drable = (AnimationDrawable) img_loading.getDrawable();
		drable.start();
	}
	
	

	public void startTranslucent() {
		loading = inflater.inflate(R.layout.loading_translucent, null);

		params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		loading.setLayoutParams(params);
		
		// 防止其他不可点击
		loading.setClickable(false);
		loading.setEnabled(false);

		parent.addView(loading);

		ImageView img_loading = (ImageView) loading
				.findViewById(R.id.img_loading);

		drable = (AnimationDrawable) img_loading.getDrawable();
		drable.start();
	}

	public void stop() {
		drable.stop();
		// The null check guards only the removal, since drable.stop() above already needs a prior
		// start.
		if (parent != null && loading != null) {
			parent.removeView(loading);
		}
	}
}
