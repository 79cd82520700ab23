// Stand-in for xUtils 2's BitmapLoadFrom: where a loaded image came from.
package com.lidroid.xutils.bitmap.callback;

/**
 * No DISK_CACHE constant here, unlike xUtils.
 */
public enum BitmapLoadFrom {
	MEMORY_CACHE, URI
}
