/*
 * Picture source chooser in which every click ends the screen. Take-photo returns RESULT_OK with
 * "clicked" 1 and pick-photo returns 2. Cancel and a tap on the root layout set no result, so the
 * caller gets the default cancelled result.
 */
package cn.com.alterex.funner.activitys.common;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 选择图片来源：拍照返回 "clicked"=1，相册返回 2；取消或点空白处不返回结果
 */
public class SelectPictureActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.btn_take_photo)
	Button btn_take_photo;
	@ViewInject(R.id.btn_pick_photo)
	Button btn_pick_photo;
	@ViewInject(R.id.btn_cancel)
	Button btn_cancel;

	@Override
	protected int getLayoutId() {
		return R.layout.popwindow_select_pic;
	}

	@Override
	protected void setupViews() {
		btn_take_photo.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		findViewById(R.id.rl_root).setOnClickListener(this);
	}

	@Override
	protected void initialized() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			setResult(RESULT_OK, new Intent().putExtra("clicked", 1));
			break;
		case R.id.btn_pick_photo:
			setResult(RESULT_OK, new Intent().putExtra("clicked", 2));
			break;
		}
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Done in finish, so the close animation also plays when Back finishes the screen.
		overridePendingTransition(0, R.anim.activity_close);
	}
}
