/*
 * Shows a web page whose URL comes from the intent. When the share button is pressed, it asks the
 * server for share details and then opens the share sheet with them. setupViews adds the access
 * token to the incoming URL and loads it only when the network is connected. initialized replaces
 * the inherited link handling: a link with fid and position opens the image pager, a tel link
 * opens the dialer, and other links load normally. After each page finishes, its URL is kept for
 * the share request and values are read from the page through window.handler calls.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @Description: 展示web界面Activity的基类，可以做一些本地化的处理
 * 
 */

public class FastShareWebActivity extends BaseWebActivity implements IRequest {

    /**
     * Page URL sent with the share request. It is overwritten first by the intent extra and then
     * by each finished page.
     */
    protected String url = "http://www.app-site.example/";
    /**
     * Latest SHARE response, read by showShare.
     */
    private ShareInfoJB shareinfo;
    protected ImageButton btn_share;
    /**
     * Taken from the "child_id" extra and sent as the share id.
     */
    private String child_id;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_baseweb;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // Pages are always fetched from the network instead of the cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        child_id = this.getIntent().getExtras().getString("child_id");
        btn_share = (ImageButton) findViewById(R.id.share);

        btn_share.setOnClickListener(shareListener);

        url = this.getIntent().getExtras().getString("url");
        if (!CheckUtil.isEmpty(url)) {
            // The token is read from shared preferences only when NetURL.token is empty, and the
            // value read is stored back into it for later requests.
            if (CheckUtil.isEmpty(NetURL.token)) {
                NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "");
            }
            // The token always joins with "&", so the incoming URL must already have a query. For
            // example, "p?x=1" becomes "p?x=1&access_token=" followed by the token.
            url = url.trim() + "&access_token=" + NetURL.token;
            if (CommonUtils.isNetWorkConnected(this)) {
                mWebView.loadUrl(url);
            } else {
                showToast("当前网络不可用,请检查");
            }
        }
    }

    View.OnClickListener shareListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Describes the share for the server. url is whichever page finished loading last.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("from", "web");
            map.put("to", "weixin");
            map.put("type", "fastshare");
            map.put("id", child_id);
            map.put("title", "长颈鹿");
            map.put("content", "http://www.app-site.example/");
            map.put("url", url);
            NetUtils.jsonObjectRequestPost(NetURL.SHARE, FastShareWebActivity.this,
                    NetURL.sharePost(), ShareInfoJB.class, map);
        }
    };

    @Override
    protected void initialized() {
        // super installs the title and progress client. The page client it sets is replaced right
        // after.
        super.initialized();
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (CheckUtil.isEmpty(url)) {
                    showToast("所点击的链接为空");
                } else {
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        // 启动
                        startActivity(intent);
                    } else if(UrlUtil.getQueryParameter(url, "fid") != null && UrlUtil.getQueryParameter(url, "position") != null) {
                        // Both fid and position must be present. The fids split on commas into
                        // original-size URLs, and position selects the first image shown; for
                        // example, fid "a,b" with position 1 opens on b.
                        String fidstr = UrlUtil.getQueryParameter(url, "fid");
                        String position = UrlUtil.getQueryParameter(url, "position");
                        String[] fids = fidstr.split(",");
                        List<String> urls = new ArrayList<String>();
                        for (String fid : fids) {
                            urls.add(NetURL.fileGet(fid, "ori"));
                        }
                        imageBrower(Integer.parseInt(position), urls.toArray(new String[0]));
                        return true;
                    } else {
                        // Returning false lets the WebView load the link itself, unlike the
                        // inherited client.
                        return false;
                    }
                }
                // Empty links and tel links are consumed here.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Kept for the inherited back rule before the page hook runs.
                webUrl = url;
                doSomethingOnPageFinished(view, url);
            }
        });
    }

    @Override
    protected void doSomethingOnPageFinished(WebView view, String url) {
        // Stores the finished URL, so a later share sends the page currently shown.
        this.url = url;
        // Each call reads an element with jQuery's $ and passes its html, or the image's src, to
        // window.handler's getTitle, getContent or getThumb.
        view.loadUrl("javascript:window.handler.getTitle($(\".title_app\").html());");
        view.loadUrl("javascript:window.handler.getContent($(\".content_app\").html());");
        view.loadUrl("javascript:window.handler.getThumb($(\".img_app\").attr(\"src\"));");
    }
    
    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        // Also passes image_delete as false, unlike CommentActivity's pager launch.
        intent.putExtra("image_delete", false);
        startActivity(intent);
    }

    @Override
    public <T> void onResponse(int key, T t) {
        switch (key) {
        case NetURL.SHARE:
            shareinfo = (ShareInfoJB) t;
            // Only errcode 0 opens the share sheet. Positive codes show the server message.
            if (shareinfo.errcode == 0) {
                showShare();
            } else if (shareinfo.errcode > 0) {
                showToast(shareinfo.errmsg);
            }
            break;

        default:
            break;
        }
    }

    private void showShare() {
        // ShareSDK is initialized before the share sheet is built.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(shareinfo.title);
        // titleUrl是标题的网络链接
        String shareurl = shareinfo.url;
        // The server-returned url serves as the title link, the shared link and the site link.
        oks.setTitleUrl(shareurl);
        // text是分享文本
        oks.setText(shareinfo.content);
        oks.setImageUrl(shareinfo.thumb_url);
        oks.setUrl(shareurl);
        // 我的评论
        oks.setComment("长颈鹿APP");
        // 分享的网站名字
        oks.setSite(getString(R.string.app_name));

        // 网址
        oks.setSiteUrl(shareurl);
        // Opens the one-key share sheet with the values set above.
        oks.show(this);
    }
}
