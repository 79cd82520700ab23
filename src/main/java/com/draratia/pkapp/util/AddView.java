package com.draratia.pkapp.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** Places the cells of the week timetable at pixel positions in a RelativeLayout. */
public class AddView {

	public int dip2px(Context context, float dipValue) {
		return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** A text cell at left/top with the given size, text, colours and click listener. */
	public void addViewPx(Context context, RelativeLayout parent, int left, int top, int width, int height,
			String text, int textSize, int textColor, int bgColor, View.OnClickListener listener) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		tv.setTextColor(textColor);
		tv.setBackgroundColor(bgColor);
		tv.setGravity(Gravity.CENTER);
		tv.setOnClickListener(listener);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.setMargins(left, top, 0, 0);
		parent.addView(tv, lp);
	}

	/** An empty view width x height that gives the timetable its full height. */
	public void addBasicView(Context context, RelativeLayout parent, int width, int height) {
		parent.addView(new View(context), new RelativeLayout.LayoutParams(width, height));
	}

	/**
	 * A lesson block from startHour for hours rows, in the column of weekday (1 = Monday .. 7 =
	 * Sunday; Sunday is the first column, as the header runs 日 一 .. 六).
	 */
	public void addLesson(Context context, RelativeLayout parent, int startHour, int hours, int weekday,
			String text, int textColor, int bgColor, int cellWidth, int cellHeight, int left, int top,
			int textSize, View.OnClickListener listener) {
		addViewPx(context, parent, left + (weekday % 7) * cellWidth, top + Math.max(0, startHour - 1) * cellHeight,
				cellWidth, hours * cellHeight, text, textSize, textColor, bgColor, listener);
	}
}
