// Stand-in for the Umeng update UmengUpdateAgent: the app-update service. Every check answers "no update"
// (status 1, UpdateStatus.No) to the listener set at answer time, on the main thread.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void update(Context context) {
		answerNoUpdate();
	}

	public static void forceUpdate(Context context) {
		answerNoUpdate();
	}

	/**
	 * Shows no dialog here, unlike the Umeng agent.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}

	private static void answerNoUpdate() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onUpdateReturned(1, null);
				}
			}
		});
	}
}
