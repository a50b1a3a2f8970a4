// Stand-in for the xUtils 2.x BitmapLoadFrom: where a bitmap BitmapUtils delivers came from (it always loads from the uri).
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	/**
	 * Only URI here; xUtils also has memory and disk cache sources.
	 */
	URI
}
