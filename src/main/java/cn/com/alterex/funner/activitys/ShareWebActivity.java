/*
 * Shows a web page that the intent names, with the saved access token appended, and lets the user
 * share it. When a page finishes loading, the visible URL is stored, the share button is shown
 * only if that URL's linker_app query value is "share", and three JavaScript calls fill webtitle,
 * webcontent and webthumb through Handler. Tapping share posts those values to NetURL.SHARE, and
 * only a response with errcode 0 opens the OnekeyShare dialog built by showShare. If sharing
 * happens before the page scripts report back, the fixed fallback title and content are used.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.models.ShareInfoJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.UrlUtil;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.HashMap;
import java.util.Map;

public class ShareWebActivity extends BaseWebActivity implements IRequest  {

	protected ImageButton btn_share;
	/**
	 * Replaced in setupViews by the intent's "url" extra, and again by each finished page's URL.
	 */
	protected String url = "http://www.sample-app.example/";
	private ShareInfoJB shareinfo;
	protected final static int SHARE_TO_FRIEND = 0X67;
	private String webtitle;
	private String webcontent;
	private String webthumb;


	@Override
	protected int getLayoutId() {
		return R.layout.activity_share_baseweb;
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		mWebView.addJavascriptInterface(new Handler(), "handler");
		btn_share = (ImageButton) findViewById(R.id.share);
		btn_share.setOnClickListener(shareListener);
		url = getIntent().getExtras().getString("url");

		if(!CheckUtil.isEmpty(url)){ //判断是否为空必须在赋值通盘之前
            // The token is cached in the static NetURL.token and read from shared preferences only
            // when that cache is empty; the default is the empty string.
            if (CheckUtil.isEmpty(NetURL.token))
                NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "");
            url = new StringBuilder(url.trim()).append("&access_token=").append(NetURL.token).toString();
			if (CommonUtils.isNetWorkConnected(this)) mWebView.loadUrl(url);
            else showToast("当前网络不可用,请检查");
		}
	}

	/**
	 * Only asks the server for share data; the dialog itself opens later from onResponse.
	 */
	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//分享
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("from", "web");
			map.put("to", "weixin");
			map.put("type", "url");
			map.put("id", "0");
			map.put("title", CheckUtil.isEmpty(webtitle) ? "长颈鹿" : webtitle);
			map.put("content", CheckUtil.isEmpty(webcontent) ? "http://www.sample-app.example/" : webcontent);
			// The URL of the last finished page, so it includes any navigation done inside the
			// WebView.
			map.put("url", url);
			NetUtils.jsonObjectRequestPost(NetURL.SHARE, ShareWebActivity.this, NetURL.sharePost(), ShareInfoJB.class, map);
		}
	};

	@Override
	protected void doSomethingOnPageFinished(WebView view, String url) {
		// Stored so the share request uses the page now on screen rather than the start URL.
		this.url = url;
		String linker = UrlUtil.getQueryParameter(url, "linker_app");
		if("share".equals(linker)){
			btn_share.setVisibility(View.VISIBLE);
		}else {
			btn_share.setVisibility(View.GONE);
		}
		// Each javascript: URL runs in the page and passes the matched element's HTML or src to
		// Handler; this works only if the page defines the $ selector function and elements with
		// these classes.
		view.loadUrl("javascript:window.handler.getTitle($(\".title_app\").html());");
		view.loadUrl("javascript:window.handler.getContent($(\".content_app\").html());");
		view.loadUrl("javascript:window.handler.getThumb($(\".img_app\").attr(\"src\"));");
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.SHARE:
			shareinfo = (ShareInfoJB)t;
			// Only errcode 0 opens the dialog; a positive code shows the server message, and a
			// negative one is ignored.
			if(shareinfo.errcode==0) {
				showShare();
			}else if (shareinfo.errcode > 0) showToast(shareinfo.errmsg);
			break;

		default:
			break;
		}
	}

	//取得标题和简介的回调类
	class Handler {
		/**
		 * Called from page JavaScript through the "handler" interface name registered in
		 * setupViews; each method only stores the value for the share request and dialog.
		 */
		@JavascriptInterface
		public void getTitle(String title) {
			webtitle = title;
		}

		@JavascriptInterface
		public void getContent(String content) {
			webcontent = content;
		}

		@JavascriptInterface
		public void getThumb(String thumb) {
			webthumb = thumb;
		}
	}

	/**
	 * The server-returned url serves as title link, share link and site link, while the image
	 * prefers the page's thumbnail over the server's thumb_url.
	 */
	private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle(CheckUtil.isEmpty(webtitle) ? "长颈鹿" : webtitle);
		// titleUrl QQ和QQ空间跳转链接
		String nurl = shareinfo.url;
		oks.setTitleUrl(nurl);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(webcontent);
		// imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
		oks.setImageUrl(CheckUtil.isEmpty(webthumb) ? shareinfo.thumb_url : webthumb);
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(nurl);
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment("长颈鹿APP");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(nurl);
		Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.logo_giraffe);
		final String SHARE_TO_FRIEND_LABEL="分享给朋友";
		// Adds an extra dialog entry that opens SelectShareFriendsActivity with request code
		// SHARE_TO_FRIEND.
		oks.setCustomerLogo(bitmap, null, SHARE_TO_FRIEND_LABEL, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ShareWebActivity.this, SelectShareFriendsActivity.class), SHARE_TO_FRIEND);
			}
		});
		// 启动分享GUI
		oks.show(this);
	}


}
