package cn.com.alterex.funner.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Press back twice to exit: after the first press a second one within a second exits.
 */
public class Exit {
	private boolean isExit = false;
	/**
	 * Main looper, so the reset runs on the UI thread that reads isExit.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable reset = new Runnable() {
		@Override
		public void run() {
			isExit = false;
		}
	};

	public boolean isExit() {
		return isExit;
	}

	public void doExitInOneSecond() {
		isExit = true;
		// Drops any pending reset first, so every press restarts the full one-second window.
		handler.removeCallbacks(reset);
		handler.postDelayed(reset, 1000);
	}
}
