// Stand-in for xUtils 2's BitmapDisplayConfig: the display settings an image was shown with (none kept here).
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
