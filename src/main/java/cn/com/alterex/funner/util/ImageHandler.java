package cn.com.alterex.funner.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.alterex.funner.GuideActivity;

import java.lang.ref.WeakReference;

/**
 * Auto-scrolls the guide pager. Messages from GuideActivity: 1 advance one page (and again after 4 s),
 * 2 pause (the user drags), 3 start, 4 page selected (arg1; the pager itself keeps the page).
 */
public class ImageHandler extends Handler {
	private static final long DELAY = 4000;
	/**
	 * Weak, so queued messages do not keep a closed GuideActivity in memory.
	 */
	private final WeakReference<GuideActivity> activityRef;

	public ImageHandler(WeakReference<GuideActivity> activityRef) {
		super(Looper.getMainLooper());
		this.activityRef = activityRef;
	}

	@Override
	public void handleMessage(Message msg) {
		GuideActivity activity = activityRef.get();
		// Messages still queued after the activity closes are dropped here.
		if (activity == null || activity.isFinishing() || activity.mViewPager == null) {
			return;
		}
		switch (msg.what) {
		case 1:
			// Clears any pending advance, so only one timer runs at a time.
			removeMessages(1);
			activity.mViewPager.setCurrentItem(activity.mViewPager.getCurrentItem() + 1);
			sendEmptyMessageDelayed(1, DELAY);
			break;
		case 2:
			removeMessages(1);
			break;
		case 3:
			removeMessages(1);
			sendEmptyMessageDelayed(1, DELAY);
			break;
		// Code 4 and any other code do nothing here.
		default:
			break;
		}
	}
}
