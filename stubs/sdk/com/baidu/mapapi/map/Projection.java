// Stand-in for the Baidu map SDK's Projection: converts between map points and screen pixels of the MapView.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	public Point toScreenLocation(LatLng point) {
		double scale = map.pixelsPerDegree();
		int x = (int) Math.round(map.view.getWidth() / 2.0 + (point.longitude - map.center.longitude) * scale);
		int y = (int) Math.round(map.view.getHeight() / 2.0 - (point.latitude - map.center.latitude) * scale);
		return new Point(x, y);
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = map.pixelsPerDegree();
		double lng = map.center.longitude + (point.x - map.view.getWidth() / 2.0) / scale;
		double lat = map.center.latitude - (point.y - map.view.getHeight() / 2.0) / scale;
		return new LatLng(lat, lng);
	}
}
