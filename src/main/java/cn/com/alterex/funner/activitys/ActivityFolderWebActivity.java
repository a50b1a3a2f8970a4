/*
 * Web page for an activity folder that hands every link tapped inside it to the activity detail
 * screen. setupViews loads the "url" extra with the access token appended. initialized replaces
 * the web view client so that links never load in this view: tel: links open the dialer, and all
 * others open ActivityDetailActivity. webUrl is updated after each page finishes.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.SPUtil;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 活动专题页（首页中带 folder_id 的链接）：页内的活动链接在详情页中打开
 */
public class ActivityFolderWebActivity extends BaseWebActivity {

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@Override
	protected void setupViews() {
		super.setupViews();
		setTitle("");
		btn_right.setVisibility(View.GONE);
		String url = getIntent().getExtras().getString("url");
		if (!CheckUtil.isEmpty(url)) {
			// Falls back to the saved token when none is held in memory.
			if (CheckUtil.isEmpty(NetURL.token)) {
				NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "");
			}
			if (CommonUtils.isNetWorkConnected(this)) {
				// The token is joined with "&", so the folder URL is expected to carry a query
				// already.
				mWebView.loadUrl(url.trim() + "&access_token=" + NetURL.token);
			} else {
				showToast("当前网络不可用,请检查");
			}
		}
	}

	@Override
	protected void initialized() {
		super.initialized();
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (CheckUtil.isEmpty(url)) {
					showToast("所点击的链接为空");
				} else if (url.startsWith("tel:")) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				} else {
					startActivity(new Intent(ActivityFolderWebActivity.this, ActivityDetailActivity.class).putExtra("url", url));
				}
				// Returning true for every link keeps the web view on the folder page.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webUrl = url;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Pages with certificate errors are not loaded.
				handler.cancel();
			}
		});
	}
}
