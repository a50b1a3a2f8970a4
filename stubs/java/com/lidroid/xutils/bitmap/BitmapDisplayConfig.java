// Stand-in for the xUtils 2.x BitmapDisplayConfig: the display settings BitmapUtils passes to BitmapLoadCallBack
// (the app reads none of them).
package com.lidroid.xutils.bitmap;

/**
 * Holds no settings, unlike the xUtils class.
 */
public class BitmapDisplayConfig {
}
