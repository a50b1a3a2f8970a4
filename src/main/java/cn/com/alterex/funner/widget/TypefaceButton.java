package cn.com.alterex.funner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import cn.com.alterex.funner.FunnerApplication;

/**
 * Button drawn in the app font (FunnerApplication.typeface) once that font is loaded.
 */
public class TypefaceButton extends Button {

	public TypefaceButton(Context context) {
		this(context, null);
	}

	public TypefaceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (FunnerApplication.typeface != null) {
			setTypeface(FunnerApplication.typeface);
		}
	}
}
