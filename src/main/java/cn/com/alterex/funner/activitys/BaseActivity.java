/*
 * Base class for the app's screens. onCreate sets the layout from getLayoutId, injects the
 * @ViewInject fields, creates the loading dialog and the bitmap loader, wires the back button, and
 * then calls setupViews and initialized in that order. It also offers helpers for setting the
 * title, for empty-field checks that show a toast, and for a custom alert dialog whose two button
 * rows are revealed separately.
 */
package cn.com.alterex.funner.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.funner.FunnerApplication;
import cn.com.alterex.funner.R;
import cn.com.alterex.funner.util.ToastUtil;
import cn.com.alterex.funner.widget.dialog.LoadingDialog;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 
 * Activity父类，配置baseActivity 视图加载 数据加载，样式嵌入
 */
public abstract class BaseActivity extends Activity {

	protected LoadingDialog loadingDialog;
	protected AlertDialog actionDialog;
	protected BitmapUtils bitmapUtils;
	@ViewInject(R.id.title)
	protected TextView title;
	@ViewInject(R.id.btn_goback)
	protected ImageButton btn_goback;

	/**
	 * 初始化视图
	 */
	protected abstract void setupViews();

	/**
	 * 初始化数据
	 */
	protected abstract void initialized();

	/**
	 * 初始化布局ID
	 */
	protected abstract int getLayoutId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// Injection has to come after setContentView, because the annotated fields are looked up
		// in the layout just set.
		ViewUtils.inject(this);
		loadingDialog = new LoadingDialog(this);
		bitmapUtils = new BitmapUtils(this);
		// Subclasses can rely on views and helpers being ready in setupViews, and on setupViews
		// having run before initialized.
		initGoback();
		setupViews();
		initialized();
	}

	/**
	 * Looks the title view up again instead of relying on the injected field; if a layout has no
	 * R.id.title, nothing happens.
	 */
	protected void setTitle(String text) {
		title = (TextView) findViewById(R.id.title);
		if (title != null) {
			title.setText(text);
			title.setTypeface(FunnerApplication.typeface);
		}
	}

	protected void initGoback() {
		// If the layout has no back button, the lookup returns null and no listener is attached.
		btn_goback = (ImageButton) findViewById(R.id.btn_goback);
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Returns true when the text is blank after trimming; for example, "   " counts as empty and
	 * shows "<name>不能为空". Callers return early on true.
	 */
	protected boolean checkNull(EditText e, String name) {
		if ("".equals(e.getText().toString().trim())) {
			showToast(name + "不能为空");
			return true;
		}
		return false;
	}
	
	protected boolean checkNull(TextView e, String name) {
		if ("".equals(e.getText().toString().trim())) {
			showToast(name + "不能为空");
			return true;
		}
		return false;
	}

	protected void showToast(String msg) {
		ToastUtil.showShort(this, msg);
	}

	protected void showMyDialog(String title) {
		actionDialog = new AlertDialog.Builder(this).create();
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_alert,
				null);
		LinearLayout ll_title = (LinearLayout) view
				.findViewById(R.id.ll_title);
		// A null title hides the whole title row.
		if (title == null) {
			ll_title.setVisibility(View.GONE);
		}
		TextView dialogTitle = (TextView) view.findViewById(R.id.title);
		dialogTitle.setText(title);
		// The custom view is set after show(), because AlertDialog builds its own content when it
		// is first shown and would replace a view set earlier.
		actionDialog.show();
		actionDialog.setContentView(view);
	}

	/**
	 * Must be called after showMyDialog, which creates actionDialog and its content. The row is
	 * made visible and returned so the caller can attach a click handler.
	 */
	protected LinearLayout showMyDialogBtn1(String name) {
		LinearLayout ll_btn = (LinearLayout) actionDialog
				.findViewById(R.id.ll_btn1);
		TextView btn_text = (TextView) ll_btn.findViewById(R.id.btn_text1);
		btn_text.setText(name);
		ll_btn.setVisibility(View.VISIBLE);
		return ll_btn;
	}

	protected LinearLayout showMyDialogBtn2(String name) {
		LinearLayout ll_btn = (LinearLayout) actionDialog
				.findViewById(R.id.ll_btn2);
		TextView btn_text = (TextView) ll_btn.findViewById(R.id.btn_text2);
		btn_text.setText(name);
		ll_btn.setVisibility(View.VISIBLE);
		return ll_btn;
	}
}
