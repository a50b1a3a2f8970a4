// Stand-in for the ShareSDK OnekeyShare share sheet: holds what the app sets; show() records the sheet in the
// static `last` for tests to read (a test may click the custom tile through customerLogoListener).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class OnekeyShare {
	public static volatile OnekeyShare last;

	public boolean ssoDisabled;
	public String title;
	public String titleUrl;
	public String text;
	public String imageUrl;
	public String url;
	public String comment;
	public String site;
	public String siteUrl;
	public String customerLogoLabel;
	public View.OnClickListener customerLogoListener;

	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
		// Both logo bitmaps are dropped here.
		customerLogoLabel = label;
		customerLogoListener = listener;
	}

	public void show(Context context) {
		// This only records the sheet; no sheet is shown, unlike OnekeyShare.
		last = this;
	}
}
