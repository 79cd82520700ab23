package com.draratia.pkapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageUtil {
	/** Sizes the ImageView to the screen width, with the bitmap's proportions. */
	public void setScaleImage(Context context, Bitmap bitmap, ImageView img) {
		if (bitmap == null) {
			return;
		}
		int width = context.getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams lp = img.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(width, 0);
		}
		lp.width = width;
		lp.height = width * bitmap.getHeight() / bitmap.getWidth();
		img.setLayoutParams(lp);
		img.setImageBitmap(bitmap);
	}

	/** Shows the bitmap cut to a circle. */
	public void cicleImge(ImageView img, Bitmap bitmap) {
		if (bitmap != null) {
			img.setImageBitmap(new LhyUtils().toRoundBitmap(bitmap));
		}
	}
}
