package cn.com.alterex.funner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key before the input method consumes it, so the screen learns
 * when the soft keyboard is closed with back.
 */
public class EditTextPreIme extends EditText {

	public interface KeyBackListener {
		void onKeyBack();
	}

	private KeyBackListener listener;

	public EditTextPreIme(Context context) {
		this(context, null);
	}

	public EditTextPreIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(KeyBackListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
			listener.onKeyBack();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
