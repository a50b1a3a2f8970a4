// Stand-in for the xUtils 2.x BitmapLoadCallBack: decides how a bitmap BitmapUtils loaded is shown, on the main thread.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public abstract class BitmapLoadCallBack<T extends View> {

	public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from);

	/** drawable is the failure image of the config; BitmapUtils has none, so it is null. */
	public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
