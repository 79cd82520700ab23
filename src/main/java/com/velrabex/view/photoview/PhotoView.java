/*
 * Shows an image through an explicit Matrix. fit() resets the matrix to a centred placement that
 * fits inside the view. Pinch, double tap and drag each post a scale or a translate onto that
 * matrix and then call keepInside(), which slides the mapped image back so it is centred or covers
 * the view. The scale field tracks the zoom relative to the fitted size, from 1 to MAX_SCALE, and
 * must change in step with every postScale. While the image is zoomed, the parent is asked not to
 * intercept touches.
 */
package com.velrabex.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that starts fitted to the view; a pinch zooms it (1x to 4x), a double tap toggles
 * 2x and fit, and a drag moves the zoomed image within the view.
 */
public class PhotoView extends ImageView {

	/**
	 * Upper bound on the zoom relative to the fitted size, not to the image's own pixels.
	 */
	private static final float MAX_SCALE = 4f;

	/**
	 * Null until the constructor body runs. fit() checks for that case, because setImageDrawable,
	 * which calls fit(), can be reached from the superclass constructor.
	 */
	private Matrix matrix;
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		// MATRIX makes the view draw through setImageMatrix instead of applying its own scaling.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The per-event factor is multiplied into scale and clamped in zoom, so a pinch
				// cannot shrink the image below the fitted size.
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above fit snaps back to fit; otherwise the image zooms to 2x around the
				// tap point.
				if (scale > 1f) fit();
				else zoom(2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale > 1f) {
					// dx and dy are the distances the finger moved against the content, so the
					// image moves by their negatives. keepInside then removes any gap this opens.
					matrix.postTranslate(-dx, -dy);
					keepInside();
				}
				return true;
			}
		});
		// Before layout the width and height are 0, so this only resets the matrix; onSizeChanged
		// fits the image again once it has a size.
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed, the drag belongs to the image, not to a pager around it.
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		// Returning true keeps the rest of the gesture coming to this view, even when nothing is
		// zoomed.
		return true;
	}

	/** Centres the whole image in the view at the largest size that fits. */
	private void fit() {
		Drawable d = getDrawable();
		if (matrix == null) return;
		// A fit always resets the zoom level to 1.
		scale = 1f;
		matrix.reset();
		// With no drawable, no size yet, or an image without an intrinsic size, the matrix stays
		// the identity.
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// The smaller ratio keeps the whole image visible. A 200x100 image in a 400x400 view
			// gives s = min(2, 4) = 2, which makes it 400x200, and the translate then centres it
			// with an offset of (0, 100).
			float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
			matrix.setScale(s, s);
			matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2, (getHeight() - d.getIntrinsicHeight() * s) / 2);
		}
		setImageMatrix(matrix);
	}

	private void zoom(float factor, float focusX, float focusY) {
		// Clamps the resulting scale to 1..MAX_SCALE, then posts only the ratio to the current
		// scale, about the focus point, so that the matrix and the field agree. At scale 3, a
		// factor of 2 targets 4, so postScale uses 4/3.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		matrix.postScale(target / scale, target / scale, focusX, focusY);
		scale = target;
		keepInside();
	}

	/** Centres the image along a side where it is smaller than the view, else leaves no gap at the edges. */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d != null) {
			// Maps the drawable's intrinsic bounds through the matrix to find where the image
			// currently sits on screen.
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		// A side no longer than the view is centred. With start 10, end 110 and size 200, the
		// shift is (200 - 100) / 2 - 10 = 40, which moves the side to 50..150.
		if (end - start <= size) return (size - (end - start)) / 2 - start;
		// A side longer than the view is pulled back to close a gap at the start, or else at the
		// end. For example, a start of 30 returns -30.
		if (start > 0) return -start;
		if (end < size) return size - end;
		return 0;
	}
}
