/*
 * Callback that a background task uses to report success, a message and its result object.
 */
package cn.com.alterex.funner.activitys.common.imagechoose;

/**
 * 图片加载回调
 *
 */
public interface OnTaskResultListener {
    public void onResult(boolean result, String msg, Object data);
}
