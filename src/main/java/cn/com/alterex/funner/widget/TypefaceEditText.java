package cn.com.alterex.funner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.com.alterex.funner.FunnerApplication;

/**
 * EditText drawn in the app font (FunnerApplication.typeface) once that font is loaded.
 */
public class TypefaceEditText extends EditText {

	public TypefaceEditText(Context context) {
		this(context, null);
	}

	public TypefaceEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (FunnerApplication.typeface != null) {
			setTypeface(FunnerApplication.typeface);
		}
	}
}
