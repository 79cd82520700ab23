/*
 * Shows the image at the "path" intent extra in a zoomable PhotoView, loaded through xUtils
 * BitmapUtils.
 */
package com.velrabex;

import android.os.Bundle;

import com.velrabex.base.BaseActivity;
import com.velrabex.view.photoview.PhotoView;
import com.lidroid.xutils.BitmapUtils;

public class LargePhoto extends BaseActivity {
	private PhotoView pv;
	private String path;
	private BitmapUtils bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs pv and bitmapUtils to have been assigned by setupViews and inits before this line
		// runs.
		bitmapUtils.display(pv, path);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.large_photo;
	}

	@Override
	protected void setupViews() {
		pv = (PhotoView) findViewById(R.id.photoView1);
	}

	@Override
	protected void inits() {
		path = getIntent().getStringExtra("path");
		bitmapUtils = new BitmapUtils(this);
	}

}
