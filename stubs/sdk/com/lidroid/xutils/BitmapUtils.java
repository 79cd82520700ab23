// Stand-in for xUtils 2's BitmapUtils: hands image loading on to universal-image-loader.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class BitmapUtils {
	private int loadingImage;
	private int loadFailedImage;

	public BitmapUtils(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public BitmapUtils configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
		return this;
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, null);
	}

	/** uri is a URL, or a local file when it starts with "/". */
	public <T extends View> void display(final T container, final String uri, BitmapLoadCallBack<T> callBack) {
		final BitmapLoadCallBack<T> cb = callBack != null ? callBack : new DefaultBitmapLoadCallBack<T>();
		final BitmapDisplayConfig config = new BitmapDisplayConfig();
		DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(loadingImage)
				.showImageForEmptyUri(loadFailedImage).showImageOnFail(loadFailedImage)
				.cacheInMemory(true).cacheOnDisc(true).build();
		String source = uri != null && uri.startsWith("/") ? "file://" + uri : uri;
		final boolean[] inCall = { true };
		SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				cb.onLoadCompleted(container, uri, bitmap, config, inCall[0] ? BitmapLoadFrom.MEMORY_CACHE : BitmapLoadFrom.URI);
			}
		};
		if (container instanceof ImageView) {
			ImageLoader.getInstance().displayImage(source, (ImageView) container, options, listener);
		} else {
			ImageLoader.getInstance().loadImage(source, options, listener);
		}
		inCall[0] = false;
	}

	public void pauseTasks() {
		ImageLoader.getInstance().pause();
	}

	public void resumeTasks() {
		ImageLoader.getInstance().resume();
	}
}
