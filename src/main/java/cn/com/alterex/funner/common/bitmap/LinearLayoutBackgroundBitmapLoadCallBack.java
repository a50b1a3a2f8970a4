/*
 * An image-loader callback that puts a downloaded bitmap behind a LinearLayout as its background.
 * If the load fails it shows the app's mine_bg drawable there instead, so the layout always ends
 * up with a background.
 */
package cn.com.alterex.funner.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import cn.com.alterex.funner.FunnerApplication;
import cn.com.alterex.funner.R;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

public class LinearLayoutBackgroundBitmapLoadCallBack extends BitmapLoadCallBack<LinearLayout> {

    @Override
    public void onLoadCompleted(LinearLayout container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
                                BitmapLoadFrom from) {
    	// The bitmap is wrapped in a drawable because the background setter takes a drawable, not
    	// a bitmap.
    	Drawable drawable = new BitmapDrawable(bitmap);  
    	container.setBackgroundDrawable(drawable);  
    	
    }

    @Override
    public void onLoadFailed(LinearLayout container, String uri, Drawable drawable) {
    	// The callback holds no context of its own, so the fallback drawable is fetched through
    	// the application's static context.
    	container.setBackgroundDrawable(FunnerApplication.context.getResources().getDrawable(R.drawable.mine_bg));
    }
}
