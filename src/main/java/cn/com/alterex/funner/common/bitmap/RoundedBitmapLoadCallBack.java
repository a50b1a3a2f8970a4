/*
 * An image-loader callback for avatars: a loaded bitmap is shown with rounded corners through
 * ImageTools, and a failed load shows the default_hv image. SelectShareFriendsAdapter passes it
 * when it loads friend icons.
 */
package cn.com.alterex.funner.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.util.ImageTools;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

public class RoundedBitmapLoadCallBack extends BitmapLoadCallBack<ImageView> {

    @Override
    public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
                                BitmapLoadFrom from) {
    	// The rounded copy is what gets shown; the loaded bitmap is not set on the view.
    	Bitmap roundbitmap = ImageTools.getRoundedCornerBitmap(bitmap);
    	container.setImageBitmap(roundbitmap);
    }

    @Override
    public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
    	// On failure the view gets a fixed placeholder, so a recycled row never keeps another
    	// friend's avatar.
    	container.setImageResource(R.drawable.default_hv);
    }
}
