// Stand-in for xUtils 2's BitmapLoadCallBack: told when BitmapUtils has loaded an image for a view.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * No onLoadFailed is declared here, unlike xUtils, where it is abstract as well.
 */
public abstract class BitmapLoadCallBack<T extends View> {
	public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from);
}
