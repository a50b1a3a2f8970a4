/*
 * Shows a static guide page for the QR-code feature: it uses its own layout, sets the title and
 * reveals the back button from BaseActivity.
 */
package cn.com.alterex.funner.activitys.common;

import android.view.View;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;

/**
 * 提供二维码操作说明页面
 */
public class QRCodeGuideActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_qrcode_guide;
	}

	@Override
	protected void setupViews() {
		setTitle("二维码操作");
		btn_goback.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initialized() {

	}
}
