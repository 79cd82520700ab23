/*
 * Each constructor starts an asynchronous load through the shared ImageLoader instance, and a
 * per-Loader listener post-processes the bitmap. The mode chosen at construction decides what
 * follows a successful load: 0 only fades the image in, 1 also crops and frames it, and 2 also
 * signals CoachSpecialColumn's handler. The fade-in runs only the first time a URI is shown in the
 * process.
 */
package com.draratia.pkapp.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.velrabex.CoachSpecialColumn;
import com.velrabex.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Loader {
	/**
	 * DO_SOMETHING belongs to this Loader and is read by its own listener, so a load finishing
	 * later still sees the mode its Loader was created with.
	 */
	private int DO_SOMETHING = 0;
	// 加载图片
	private DisplayImageOptions options = new DisplayImageOptions.Builder()// options
			.showStubImage(R.drawable.ic_error)
			.showImageForEmptyUri(R.drawable.ic_error)
			.showImageOnFail(R.drawable.ic_error).cacheInMemory()
			.cacheOnDisc().displayer(new SimpleBitmapDisplayer()).build();

	

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public Loader(DisplayImageOptions options, String uri, ImageView imageView) {
		DO_SOMETHING = 0;
		imageLoader.displayImage(uri, imageView, options, animateFirstListener);
	}
	
	public Loader(DisplayImageOptions options, String uri, ImageView imageView,int do_something) {
		DO_SOMETHING = do_something;
		imageLoader.displayImage(uri, imageView, options, animateFirstListener);
	}

	public Loader(String uri, ImageView imageView) {
		DO_SOMETHING = 0;
		imageLoader.displayImage(uri, imageView, options, animateFirstListener);
	}
	
	public Loader(String uri, ImageView imageView,int do_something) {
		DO_SOMETHING = do_something;
		imageLoader.displayImage(uri, imageView, options, animateFirstListener);
	}

	private class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * The list is static, so one first-display record is shared by every Loader and lasts for
		 * the process, and entries are only ever added.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap skips the fade and all modes.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				
				if(DO_SOMETHING == 1){
					LhyUtils lhy= new LhyUtils();
					// The bitmap is read back from the view, so the view must hold a
					// BitmapDrawable; the cropped, framed result at 78 by 78 with corner value 5
					// replaces the displayed image.
					Bitmap bg =((BitmapDrawable) imageView.getDrawable()).getBitmap();
					bg = lhy.centerSquareScaleBitmap(bg, 78);
					bg = lhy.createFramedPhoto(78,78, bg, 5);// 四个参数：边长，边长，图片，圆角
					imageView.setImageBitmap(bg);
				}
				
				if(DO_SOMETHING == 2){
					CoachSpecialColumn.han.sendEmptyMessage(0);
				}
			}
		}
	}
}
