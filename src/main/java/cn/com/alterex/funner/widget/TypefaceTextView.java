package cn.com.alterex.funner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.com.alterex.funner.FunnerApplication;

/**
 * TextView drawn in the app font (FunnerApplication.typeface) once that font is loaded.
 */
public class TypefaceTextView extends TextView {

	public TypefaceTextView(Context context) {
		this(context, null);
	}

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (FunnerApplication.typeface != null) {
			setTypeface(FunnerApplication.typeface);
		}
	}
}
