package cn.com.alterex.funner.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import cn.com.alterex.funner.FunnerApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image file and bitmap processing.
 */
public class ImageTools {

	/**
	 * Makes an image fit for upload: a picture no longer than maxSide on its long side and no larger than
	 * maxSizeKB is returned as its own path; otherwise a scaled JPEG copy, written to the image cache
	 * directory, whose path is returned. Null when the file is not a readable image or the copy fails.
	 */
	public static String imgProcess(String path, int maxSizeKB, float maxSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Bounds only: the size is read without allocating pixels, and an unreadable file leaves
		// the sizes non-positive.
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int longSide = Math.max(opts.outWidth, opts.outHeight);
		// Both limits must hold to skip the copy; the 1024L makes the product a long.
		if (longSide <= maxSide && new File(path).length() <= maxSizeKB * 1024L) {
			return path;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Largest power-of-two sample that keeps the long side at least maxSide. With 4000 px and
		// maxSide 1280, 4000/4 = 1000 is too small, so the sample stays 2 and 2000 px are decoded.
		while (longSide / (opts.inSampleSize * 2f) >= maxSide) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		// Exact scale after the coarse sampling: 1280 / 2000 = 0.64.
		float scale = maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
			// Frees the larger decode at once instead of waiting for collection.
			bitmap.recycle();
			bitmap = scaled;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality steps down by 10 to a floor of 10, so the result can still exceed maxSizeKB.
		while (out.size() > maxSizeKB * 1024L && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		bitmap.recycle();
		try {
			// A unique name on every call, so copies never overwrite one another.
			File file = File.createTempFile("img_", ".jpg",
					EnvironmentShare.getImageCacheDir(FunnerApplication.context));
			FileOutputStream fos = new FileOutputStream(file);
			try {
				out.writeTo(fos);
			} finally {
				fos.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}

	/** The bitmap with corners rounded by half its short side (a circle for a square picture). */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Half the short side: a 200x100 bitmap gets radius 50, a pill shape.
		float radius = Math.min(w, h) / 2f;
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		// SRC_IN keeps the bitmap only where the shape was drawn, so the shape must be drawn
		// first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
