/*
 * Overlay that shows either a progress indicator or a message text over a list. showLoading(false)
 * hides the whole overlay. showEmpty and showFailed both show the text without the progress bar
 * and differ only in the text passed.
 */
package cn.com.alterex.funner.activitys.common.imagechoose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;

/**
 * 盖在列表上的加载中 / 空 / 失败提示
 */
public class LoadingLayout extends FrameLayout {

	private View loading_pb;
	private TextView loading_fail_tv;

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is inflated into this view itself, so the two child views can be found right
		// after.
		LayoutInflater.from(context).inflate(R.layout.loading_layout, this);
		loading_pb = findViewById(R.id.loading_pb);
		loading_fail_tv = (TextView) findViewById(R.id.loading_fail_tv);
	}

	public void showLoading(boolean show) {
		setVisibility(show ? VISIBLE : GONE);
		loading_pb.setVisibility(VISIBLE);
		loading_fail_tv.setVisibility(GONE);
	}

	public void showEmpty(String text) {
		showText(text);
	}

	public void showFailed(String text) {
		showText(text);
	}

	private void showText(String text) {
		setVisibility(VISIBLE);
		loading_pb.setVisibility(GONE);
		loading_fail_tv.setVisibility(VISIBLE);
		loading_fail_tv.setText(text);
	}
}
