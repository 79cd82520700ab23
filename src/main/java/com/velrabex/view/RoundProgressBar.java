/*
 * Draws a circular progress indicator. A full ring is drawn in the base colour, and the progress
 * is drawn over it from the top, clockwise, either as an arc on that ring or as a filled pie
 * slice; in ring mode the percentage is shown as centred text. Attributes are read once in the
 * constructor. setProgress clamps the value to 0..max and posts an invalidate, so onDraw repaints
 * everything from the stored fields.
 */
package com.velrabex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velrabex.R;

/**
 * A ring with the progress drawn over it as an arc (style STROKE) or a filled sector (FILL),
 * and the percentage in the middle when textIsDisplayable.
 */
public class RoundProgressBar extends View {

	/**
	 * Values of the style attribute. Any other value is drawn like STROKE, except that no text is
	 * shown, because the text check tests for STROKE exactly.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;

	/**
	 * One Paint is reused for the ring, the progress and the text, so each draw step sets again
	 * the style, width and colour it needs.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int roundColor, roundProgressColor, textColor, max, style;
	private float roundWidth, textSize;
	private boolean textIsDisplayable;
	/**
	 * Starts at 0, and setProgress keeps it within 0..max.
	 */
	private int progress;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Defaults apply to any attribute missing from the XML. The roundWidth and textSize
		// fallbacks are raw pixels, because getDimension returns the default value as given.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		// Returns the TypedArray to the shared pool, so it must not be read after this call.
		a.recycle();
	}

	/**
	 * Clamps to 0..max: with max 100, an input of 150 stores 100 and -3 stores 0. postInvalidate
	 * lets this be called from a thread other than the UI thread.
	 */
	public synchronized void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only the width is used, for both centre coordinates and the radius. The radius is inset
		// by half the stroke so the ring's outer edge meets the bounds: a width of 100 and a
		// roundWidth of 5 give centre 50 and radius 47.5.
		float centre = getWidth() / 2f;
		float radius = centre - roundWidth / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(centre, centre, radius, paint);

		// Long arithmetic keeps 100 * progress from overflowing, and a max of zero or less gives 0
		// instead of dividing by zero. Progress 3 of max 7 gives 300 / 7 = 42 after truncation, so
		// the sweep moves in whole-percent steps.
		int percent = max > 0 ? (int) (100L * progress / max) : 0;
		paint.setColor(roundProgressColor);
		oval.set(centre - radius, centre - radius, centre + radius, centre + radius);
		if (style == FILL) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// The ring's stroke width is still set, so the sector's edge is widened by it. At zero
			// progress the sector is skipped.
			if (progress != 0) canvas.drawArc(oval, -90, 360f * percent / 100, true, paint);
		} else {
			canvas.drawArc(oval, -90, 360f * percent / 100, false, paint);
		}

		if (textIsDisplayable && style == STROKE) {
			// A stroke width of 0 with FILL draws solid glyphs rather than outlined ones.
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			String text = percent + "%";
			// x moves left by half the measured width to centre the text horizontally. y adds half
			// the text size to the centre, as a rough vertical centring of the baseline.
			canvas.drawText(text, centre - paint.measureText(text) / 2, centre + textSize / 2, paint);
		}
	}
}
