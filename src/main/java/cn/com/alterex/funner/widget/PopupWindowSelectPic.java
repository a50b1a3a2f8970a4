package cn.com.alterex.funner.widget;

import android.widget.PopupWindow;

/**
 * Picture-source popup. The code only declares a field of this type (UploadPicActivity) and never
 * creates one; picking a picture goes through SelectPictureActivity.
 */
public class PopupWindowSelectPic extends PopupWindow {
}
