/*
 * Makes the list measure every one of its rows.
 */
package com.velrabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A list that is as tall as all its rows, for use inside a ScrollView. */
public class MyLv extends ListView {

	public MyLv(Context context) {
		super(context);
	}

	public MyLv(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A measure spec keeps its size in the low 30 bits, so MAX_VALUE shifted right by 2 is the
		// largest size AT_MOST can carry.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
