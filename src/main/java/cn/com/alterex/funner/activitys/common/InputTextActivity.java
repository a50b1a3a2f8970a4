/*
 * Edits a text value that is passed in through intent extras and returns it to the caller.
 * setupViews reads max_count (default 30), title and content. Only when a title is given does it
 * show the remaining count, attach the length-limiting watcher, and return the trimmed text as an
 * OK result on save. Without a title, save only hides the keyboard and finishes.
 */
package cn.com.alterex.funner.activitys.common;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.util.Tools;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 提供输入文字的页面
 */
public class InputTextActivity  extends BaseActivity{
	/**
	 * The default is overwritten in setupViews by the "max_count" extra, which falls back to the
	 * same 30.
	 */
	int MAX_COUNT = 30;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.content_et)
	EditText content_et;
	@ViewInject(R.id.content_count)
	TextView content_count;
	String title;
	String content;
	@Override
	protected int getLayoutId() {
		return R.layout.common_input_text;
	}

	@Override
	protected void setupViews() {
		MAX_COUNT = getIntent().getIntExtra("max_count", 30);
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		setTitle(title);
		//取得内容并显示在输入框
		if(content!=null){
			content_et.setText(content);
			// Puts the cursor after the preset text so typing continues at its end.
			content_et.setSelection(content.length());
		}

		btn_right.setText("保存");
		btn_right.setOnClickListener(saveListener);

		if(title!=null){
			content_count.setVisibility(View.VISIBLE);
			setLeftCount();
			//限制字数
			content_et.addTextChangedListener(inputWatcher);
		}else {
			content_count.setVisibility(View.GONE);

		}
	}

	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//返回输入框的内容
			if(title!=null){
				// No result is set when title is null, so the caller then receives the default
				// canceled result.
				setResult(RESULT_OK, new Intent().putExtra("content", content_et.getText().toString().trim()));
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			finish();
		}
	};

	private TextWatcher inputWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = content_et.getSelectionStart();
			editEnd = content_et.getSelectionEnd();
			content_et.removeTextChangedListener(inputWatcher);  // 先去掉监听器，否则会出现栈溢出
			// Deletes the character before the cursor and moves the cursor back until
			// Tools.calculateLength fits MAX_COUNT; e.g. with MAX_COUNT 5, a length of 7 and the
			// cursor at 7, it deletes twice and leaves the cursor at 5.
			while (Tools.calculateLength(s.toString()) > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			content_et.setSelection(editStart);

			content_et.addTextChangedListener(inputWatcher); // 恢复监听器
			setLeftCount();

		}
	};

	@Override
	protected void initialized() {
	}

	/**
	 * The watcher is attached only after the preset content is shown, so preset text that is too
	 * long is not trimmed and gives a negative count until the next edit.
	 */
	private void setLeftCount() {
		content_count.setText(String
				.valueOf((MAX_COUNT - getInputCount()) ));
	}

	private long getInputCount() {
		return Tools.calculateLength(content_et.getText().toString());
	}
}
