// Stand-in for the SlidingMenu library's SlidingMenu: a real menu/content container, without animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Takes the activity's content and puts a menu behind it; showing the menu moves the content right, leaving behindOffset
 * pixels of it in view.
 */
public class SlidingMenu extends FrameLayout {
	/** The menu is on the left. */
	public static final int LEFT = 0;
	/** A swipe opens the menu only when it starts at the left edge of the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** attachToActivity wraps the activity's content view (not its title bar). */
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int touchSlop;
	private final int edgeWidth;
	private int mode;
	private int touchModeAbove;
	private int behindOffset;
	private boolean slidingEnabled = true;
	private boolean menuShowing;
	private float downX;
	private float downY;
	private boolean fromEdge;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		edgeWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
		applyState();
	}

	public void setMode(int mode) {
		this.mode = mode;
		applyState();
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/** Pixels of the content left in view while the menu shows. */
	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		applyState();
	}

	/** The menu is not faded (nothing animates), so the degree has no effect. */
	public void setFadeDegree(float fadeDegree) {
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		above.addView(content);
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		menuShowing = !menuShowing;
		applyState();
	}

	public void setSlidingEnabled(boolean slidingEnabled) {
		this.slidingEnabled = slidingEnabled;
	}

	private void applyState() {
		if (mode == LEFT) {
			behind.setPadding(0, 0, behindOffset, 0);
		}
		behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
		above.setTranslationX(menuShowing ? getWidth() - behindOffset : 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyState();
	}

	/**
	 * While the menu shows, a touch on the visible part of the content is taken (its release closes the menu). While it is
	 * hidden, a rightward swipe (from the left edge in TOUCHMODE_MARGIN) is taken and opens the menu on release.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!slidingEnabled) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			fromEdge = touchModeAbove != TOUCHMODE_MARGIN || downX < edgeWidth;
		}
		if (menuShowing) {
			return ev.getX() >= above.getTranslationX();
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isOpeningSwipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!slidingEnabled) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP
				&& (menuShowing ? downX >= above.getTranslationX() : isOpeningSwipe(ev))) {
			toggle();
		}
		return true;
	}

	private boolean isOpeningSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		return fromEdge && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
	}
}
