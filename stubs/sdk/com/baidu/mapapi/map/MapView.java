// Stand-in for the Baidu map SDK's MapView: a plain map renderer drawing the my-location circle, markers as clickable images and the info window at its point.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GestureDetector gestures;

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (map.mapClickListener != null) {
					map.mapClickListener.onMapClick(pointAt(e));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (map.mapLongClickListener != null) {
					map.mapLongClickListener.onMapLongClick(pointAt(e));
				}
			}
		});
	}

	private LatLng pointAt(MotionEvent e) {
		return map.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY()));
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		removeAllViews();
	}

	/** Rebuilds the marker and info-window children from the map's state. */
	void refresh() {
		removeAllViews();
		for (final Marker marker : map.markers) {
			ImageView icon = new ImageView(getContext());
			if (marker.icon != null) {
				icon.setImageResource(marker.icon.resId);
			}
			icon.setTag(marker);
			icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (map.markerClickListener != null) {
						map.markerClickListener.onMarkerClick(marker);
					}
				}
			});
			addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		final InfoWindow window = map.infoWindow;
		if (window != null) {
			if (window.view.getParent() != null) {
				((ViewGroup) window.view.getParent()).removeView(window.view);
			}
			if (!window.view.hasOnClickListeners() && window.listener != null) {
				window.view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						window.listener.onInfoWindowClick();
					}
				});
			}
			addView(window.view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		requestLayout();
		invalidate();
	}

	/** Each child stands with its bottom centre on its map point. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Projection projection = map.getProjection();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LatLng at = child.getTag() instanceof Marker ? ((Marker) child.getTag()).position
					: map.infoWindow != null && child == map.infoWindow.view ? map.infoWindow.position : null;
			if (at == null) {
				continue;
			}
			Point p = projection.toScreenLocation(at);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		MyLocationData data = map.myLocationData;
		if (!map.myLocationEnabled || data == null) {
			return;
		}
		Point p = map.getProjection().toScreenLocation(new LatLng(data.latitude, data.longitude));
		float radius = (float) (data.accuracy / 111320.0 * map.pixelsPerDegree());
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(0x40, 0x2F, 0x80, 0xED));
		canvas.drawCircle(p.x, p.y, radius, paint);
		paint.setColor(Color.rgb(0x2F, 0x80, 0xED));
		canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, paint);
	}
}
