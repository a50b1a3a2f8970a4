package cn.com.alterex.funner.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.com.alterex.funner.R;

/**
 * Draws an underline under the selected page of a ViewPager, one slot per page, following the
 * pager while it scrolls. It follows the pager's scroll position and does not take the pager's
 * OnPageChangeListener, so the screen keeps its own. With "fades" on, the line fades out
 * fadeDelay ms after the last scroll, over fadeLength ms.
 */
public class UnderlinePageIndicator extends View implements ViewTreeObserver.OnScrollChangedListener {

	private static final int FADE_FRAME_MS = 30;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean fades;
	private final int fadeDelay;
	private final int fadeLength;
	private ViewPager viewPager;

	private final Runnable fadeRunnable = new Runnable() {
		@Override
		public void run() {
			int alpha = Math.max(paint.getAlpha() - 0xFF * FADE_FRAME_MS / Math.max(fadeLength, 1), 0);
			paint.setAlpha(alpha);
			invalidate();
			if (alpha > 0) {
				postDelayed(this, FADE_FRAME_MS);
			}
		}
	};

	public UnderlinePageIndicator(Context context) {
		this(context, null);
	}

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UnderlinePageIndicator);
		paint.setColor(a.getColor(R.styleable.UnderlinePageIndicator_selectedColor,
				getResources().getColor(R.color.default_underline_indicator_selected_color)));
		fades = a.getBoolean(R.styleable.UnderlinePageIndicator_fades, true);
		fadeDelay = a.getInteger(R.styleable.UnderlinePageIndicator_fadeDelay, 300);
		fadeLength = a.getInteger(R.styleable.UnderlinePageIndicator_fadeLength, 400);
		a.recycle();
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.getViewTreeObserver().addOnScrollChangedListener(this);
		onScrollChanged();
	}

	public void setFades(boolean fades) {
		this.fades = fades;
		onScrollChanged();
	}

	@Override
	public void onScrollChanged() {
		removeCallbacks(fadeRunnable);
		paint.setAlpha(0xFF);
		if (fades) {
			postDelayed(fadeRunnable, fadeDelay);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() == 0) {
			return;
		}
		float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) viewPager.getAdapter().getCount();
		int pagerStep = viewPager.getWidth() + viewPager.getPageMargin();
		float position = pagerStep > 0 ? viewPager.getScrollX() / (float) pagerStep : viewPager.getCurrentItem();
		float left = getPaddingLeft() + pageWidth * position;
		canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
	}
}
