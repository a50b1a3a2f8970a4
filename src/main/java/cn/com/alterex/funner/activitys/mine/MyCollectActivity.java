/*
 * Shows the user's collection page in the WebView provided by BaseWebActivity. The page address
 * comes from the "url" intent extra, gets the access token appended, and is loaded only when a
 * network connection is available. Every link tapped inside the page is intercepted and opened in
 * ActivityDetailActivity instead of navigating in place. An ACTIVITY_UNCOLLECT broadcast reloads
 * the stored address, and pages with SSL errors are cancelled.
 */
package cn.com.alterex.funner.activitys.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.ActivityDetailActivity;
import cn.com.alterex.funner.activitys.BaseWebActivity;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.SPUtil;

import com.lidroid.xutils.view.annotation.ViewInject;

public class MyCollectActivity extends BaseWebActivity
{

    // 浏览的链接
    protected String url = "http://www.kidsapp.example/";

    @ViewInject(R.id.btn_right)
    Button btn_right;

    @Override
    protected void setupViews()
    {
        super.setupViews();
        setTitle(getResources().getString(R.string.my_collect));
        btn_right.setVisibility(View.GONE);

        // 接收相关数值
        url = getIntent().getExtras().getString("url");

        // The "url" extra replaces the default address, so the intent must carry extras, and an
        // empty value leaves the WebView unloaded.
        if (!CheckUtil.isEmpty(url))
        {
            // The static token is filled from shared preferences only when empty, and the loaded
            // value stays in NetURL.token for later use.
            if (CheckUtil.isEmpty(NetURL.token))
                NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "");

            // The token is joined with "&", so the passed URL must already contain a query string;
            // for example "x?a=1" becomes "x?a=1&access_token=T".
            url = url.trim() + "&access_token=" + NetURL.token;
            if (CommonUtils.isNetWorkConnected(this))
                mWebView.loadUrl(url);
            else
                showToast("当前网络不可用,请检查");
        }
    }

    @Override
    protected void initialized()
    {
        super.initialized();

        // Installed after super.initialized, this client takes the place of any WebViewClient the
        // base class may have set.
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (CheckUtil.isEmpty(url))
                {
                    showToast("所点击的链接为空");
                } else
                {
                    Intent intent = new Intent(MyCollectActivity.this, ActivityDetailActivity.class);
                    intent.putExtra("url", url);
                    MyCollectActivity.this.startActivity(intent);
                }
                // Returning true in both branches stops the WebView from loading the link itself,
                // including an empty one.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Records the address of the last page that finished loading in the inherited
                // webUrl field.
                webUrl = url;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Cancelling aborts loading of any page whose certificate fails validation.
                handler.cancel();
            }
        });

        // 注册广播
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(FunnerConstants.APPBROADCAST.ACTIVITY_UNCOLLECT);
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    // 广播的监听
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reloads the address built in setupViews, which already carries the access token.
            mWebView.loadUrl(url);
        }
    };

    @Override
    public void onDestroy()
    {
        // Unregistered before super.onDestroy, balancing the registration made in initialized.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

}
