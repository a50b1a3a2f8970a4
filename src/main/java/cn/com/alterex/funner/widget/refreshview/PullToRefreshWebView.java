package cn.com.alterex.funner.widget.refreshview;

import android.content.Context;
import android.util.AttributeSet;

import cn.com.alterex.funner.widget.ProgressWebView;

/**
 * ProgressWebView with pull-down-to-refresh.
 */
public class PullToRefreshWebView extends PullToRefreshBase<ProgressWebView> {

	public PullToRefreshWebView(Context context) {
		this(context, null);
	}

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ProgressWebView createRefreshableView(Context context) {
		return new ProgressWebView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return getRefreshableView().getScrollY() == 0;
	}
}
