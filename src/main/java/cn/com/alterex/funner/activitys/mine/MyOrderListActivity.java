/*
 * Shows the user's order list in a web view whose address comes from the intent's "url" extra,
 * with the access token appended. Every link tap is intercepted: tel: links open the dialer, and
 * any other link opens OrderDetailActivity with its order_number query value.
 */
package cn.com.alterex.funner.activitys.mine;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseWebActivity;
import cn.com.alterex.funner.activitys.OrderDetailActivity;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.UrlUtil;

import com.lidroid.xutils.view.annotation.ViewInject;

public class MyOrderListActivity extends BaseWebActivity {

    @ViewInject(R.id.btn_right)
    Button btn_right;

    /**
     * This default is overwritten in setupViews by the intent's "url" extra.
     */
    protected String url =  "http://www.app-host.example/";

    @Override
    protected void setupViews() {
        super.setupViews();
        setTitle(getResources().getString(R.string.my_order));
        btn_right.setVisibility(View.GONE);
        url = getIntent().getExtras().getString("url");
        if(!CheckUtil.isEmpty(url)) {
            // When no token is cached in NetURL.token, it is read from shared preferences and
            // stored back there for later use.
            if (CheckUtil.isEmpty(NetURL.token)) {
                NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "");
            }
            // The token is joined with "&", which assumes the URL already has a query; for
            // example, "…/orders?type=1" becomes "…/orders?type=1&access_token=<token>".
            url = url.trim() + "&access_token=" + NetURL.token;
            if (CommonUtils.isNetWorkConnected(this)) {
                // When offline, nothing is loaded and only a toast is shown.
                mWebView.loadUrl(url);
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
                String orderno;
                try {
                    // The order number is parsed before the tel: check, so a URL that fails to
                    // parse shows a toast with the URL and is not followed.
                    orderno = UrlUtil.getQueryParameter(url, "order_number");
                } catch (Exception e) {
                    showToast(url);
                    return true;
                }
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startActivity(intent);
                } else {
                    startActivity(new Intent(MyOrderListActivity.this, OrderDetailActivity.class)
                            .putExtra("orderno", orderno));
                }
                return true;
            }
        });
    }
}
