// Stand-in for the Baidu location SDK's LocationClient: a location device giving one fix per request from system properties location.lat/lng/city/cityCode/street (default Shanghai).
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private boolean pending;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Starts the device; the first fix follows on the main looper. */
	public void start() {
		if (!started) {
			started = true;
			deliver();
		}
	}

	public void stop() {
		started = false;
	}

	/** Asks a started device for one more fix. */
	public void requestLocation() {
		if (started) {
			deliver();
		}
	}

	private void deliver() {
		if (pending) {
			return;
		}
		pending = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				pending = false;
				if (!started) {
					return;
				}
				BDLocation location = currentFix();
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
	}

	static BDLocation currentFix() {
		double lat = Double.parseDouble(System.getProperty("location.lat", "31.2304"));
		double lng = Double.parseDouble(System.getProperty("location.lng", "121.4737"));
		return new BDLocation(lat, lng, System.getProperty("location.city", "上海市"),
				System.getProperty("location.cityCode", "289"), System.getProperty("location.street", "人民大道"), 0f);
	}
}
