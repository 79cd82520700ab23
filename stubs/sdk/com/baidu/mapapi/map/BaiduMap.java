// Stand-in for the Baidu map SDK's BaiduMap: keeps map status, markers, info window and my-location data in memory; its MapView draws them and passes clicks on.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
	final MapView view;
	LatLng center = new LatLng(39.915, 116.404);
	float zoom = 12f;
	final List<Marker> markers = new ArrayList<Marker>();
	InfoWindow infoWindow;
	boolean myLocationEnabled;
	MyLocationData myLocationData;
	OnMapClickListener mapClickListener;
	OnMapLongClickListener mapLongClickListener;
	OnMarkerClickListener markerClickListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	double pixelsPerDegree() {
		return 256 * Math.pow(2, zoom) / 360;
	}

	public void animateMapStatus(MapStatusUpdate update) {
		if (update.zoom != null) {
			zoom = Math.max(3f, Math.min(19f, update.zoom));
		}
		if (update.target != null) {
			center = update.target;
		}
		if (update.bounds != null) {
			LatLng ne = update.bounds.northeast, sw = update.bounds.southwest;
			center = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
			double spanLat = ne.latitude - sw.latitude, spanLng = ne.longitude - sw.longitude;
			if (view.getWidth() > 0 && view.getHeight() > 0 && (spanLat > 0 || spanLng > 0)) {
				// the zoom at which the box fills at most four fifths of the view
				double fit = Math.min(view.getWidth() / Math.max(spanLng, 1e-9), view.getHeight() / Math.max(spanLat, 1e-9)) * 0.8;
				zoom = (float) Math.max(3, Math.min(19, Math.floor(Math.log(fit * 360 / 256) / Math.log(2))));
			}
		}
		view.refresh();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.invalidate();
	}

	/** Adds a marker (the only overlay this map draws). */
	public Marker addOverlay(OverlayOptions options) {
		MarkerOptions o = (MarkerOptions) options;
		Marker marker = new Marker(o.position, o.icon);
		markers.add(marker);
		view.refresh();
		return marker;
	}

	public void clear() {
		markers.clear();
		infoWindow = null;
		view.refresh();
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
		view.refresh();
	}

	public void hideInfoWindow() {
		infoWindow = null;
		view.refresh();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}
}
