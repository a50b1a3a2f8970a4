// Stand-in for the xUtils 2.x BitmapUtils: loads an http(s) URL (HttpURLConnection) or a local file path off the main
// thread, scaled down to the screen size, and shows it on the main thread in the ImageView (or view background), or
// hands it to the BitmapLoadCallBack. Only the latest display() on a view is delivered. No cache.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BitmapUtils {
	private static final ExecutorService LOADER = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "BitmapUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final BitmapDisplayConfig config = new BitmapDisplayConfig();
	/** The pending load of each view, touched on the main thread only. */
	private final Map<View, Object> pending = new WeakHashMap<View, Object>();

	public BitmapUtils(Context context) {
		this.context = context;
	}

	public <T extends View> void display(T container, String uri) {
		load(container, uri, new BitmapLoadCallBack<View>() {
			@Override
			public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
				if (container instanceof ImageView) {
					((ImageView) container).setImageBitmap(bitmap);
				} else {
					container.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
				}
			}

			@Override
			public void onLoadFailed(View container, String uri, Drawable drawable) {
			}
		});
	}

	public <T extends View> void display(T container, String uri, BitmapLoadCallBack<T> callBack) {
		load(container, uri, callBack);
	}

	private <T extends View> void load(final T container, final String uri, final BitmapLoadCallBack<? super T> callBack) {
		final Object token = new Object();
		pending.put(container, token);
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap loaded = null;
				try {
					loaded = decode(read(uri), Math.max(metrics.widthPixels, metrics.heightPixels));
				} catch (Exception e) {
					// delivered as a failure below
				}
				final Bitmap bitmap = loaded;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (pending.get(container) != token) {
							return;
						}
						pending.remove(container);
						if (bitmap != null) {
							callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.URI);
						} else {
							callBack.onLoadFailed(container, uri, null);
						}
					}
				});
			}
		});
	}

	private static byte[] read(String uri) throws Exception {
		InputStream in;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			in = connection.getInputStream();
		} else {
			in = new FileInputStream(uri);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Decodes the image, halving its size until its longer side fits maxSide; null when it is no image. */
	private static Bitmap decode(byte[] data, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		while (maxSide > 0 && Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
