/*
 * Loads the page given by the required "url" extra into the inherited WebView, with the stored
 * access token appended, but only when the network is connected. The title is blanked and the
 * right button hidden.
 */
package cn.com.alterex.funner.activitys;

import android.view.View;
import android.widget.Button;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.SPUtil;

import com.lidroid.xutils.view.annotation.ViewInject;

public class NormalWebActivity extends BaseWebActivity {

	@ViewInject(R.id.btn_right)
	Button btn_right;
	protected String url = "http://www.funner.example/";

	@Override
	protected void setupViews() {
		super.setupViews();
		super.setTitle("");
		btn_right.setVisibility(View.GONE);
		// getExtras must be non-null, so the starting intent has to carry extras.
		url = getIntent().getExtras().getString("url");
		if (!CheckUtil.isEmpty(url)) {
			// A token missing in memory is reloaded from preferences into the shared NetURL.token.
			if(CheckUtil.isEmpty(NetURL.token)){//如果内存中没有保存accesstoken
				NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "");
			}
			url = url.trim() + "&access_token=" + NetURL.token;
			if (CommonUtils.isNetWorkConnected(NormalWebActivity.this)) {
				mWebView.loadUrl(url);
			} else {
				this.showToast("当前网络不可用,请检查");
			}
		}
	}

}
