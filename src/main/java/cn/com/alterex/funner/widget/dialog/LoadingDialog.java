package cn.com.alterex.funner.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.alterex.funner.R;

/**
 * Modal "working" dialog: a spinner with a message. Every BaseActivity creates one; its layout is
 * inflated on the first show.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.loadingDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
	}

	public void show(String message) {
		show();
		((TextView) findViewById(R.id.loading_text)).setText(message);
	}
}
