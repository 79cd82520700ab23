// Stand-in for the Baidu map SDK's MyLocationConfiguration: how the my-location layer behaves.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode {
		NORMAL
	}
}
