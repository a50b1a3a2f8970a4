/*
 * Shows a web page in a ProgressWebView and decides, for each link the page follows, whether to
 * dial, close the screen, call a subclass hook or load the link again in the same view. setupViews
 * finds the views and enables JavaScript, and initialized then installs the title/progress client
 * and the page client on that view. The back button and the hardware back key share one rule,
 * driven by webUrl, which onPageFinished sets to the last loaded page. Subclasses plug in through
 * the empty dealWithPay, dealWithMap and doSomethingOnPageFinished hooks.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.UrlUtil;
import cn.com.alterex.funner.widget.ProgressWebView;

/**
 * 
 * @Description: 展示web界面Activity基类
 *
 */
public class BaseWebActivity extends BaseActivity {

    protected ProgressWebView mWebView;
    protected RelativeLayout webtitle;
    /**
     * Read from the "urltype" extra. The value "exturl" makes followed links load unchanged; any
     * other value, including null, gets the token parameter appended.
     */
    private String base_urltype;

    /**
     * Last URL reported by onPageFinished. It is null until the first page finishes, so until then
     * the back rule goes straight to canGoBack.
     */
    protected String webUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_baseweb;
    }

    @Override
    protected void setupViews() {
        // Both the intent and its extras are checked, so a launch without extras leaves
        // base_urltype null.
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            base_urltype = this.getIntent().getExtras().getString("urltype");
        }
        webtitle = (RelativeLayout) this.findViewById(R.id.webtitle);
        mWebView = (ProgressWebView) this.findViewById(R.id.baseweb_webview);

        // JavaScript is enabled on the view itself, so it stays on for every page loaded here and
        // in subclasses.
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void initGoback() {
        // btn_goback is null-checked after super runs, so a layout without that button is skipped.
        super.initGoback();
        if (btn_goback != null) {
            btn_goback.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same rule as onKeyDown: on a page whose URL has linker_home=1 the screen
                    // closes at once instead of stepping back through history.
                    if (!CheckUtil.isEmpty(webUrl) &&
                            webUrl.contains("linker_home=1")) {
                        finish();
                    } else {
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                        } else {
                            finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void initialized() {
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                BaseWebActivity.this.setTitle(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides. Any lower value first shows a hidden bar again, so a new
                // load after a finished one still shows its progress.
                if (newProgress == 100) {
                    // ProgressBar disappears once page is loaded
                    mWebView.getProgressbar().setVisibility(View.GONE);
                } else {
                    if (mWebView.getProgressbar().getVisibility() == View.GONE)
                        mWebView.getProgressbar().setVisibility(View.VISIBLE);
                    mWebView.getProgressbar().setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This method returns true on every path, so the WebView never follows a link on
                // its own; ordinary links are loaded again through mWebView with the adjusted URL.
                if (CheckUtil.isEmpty(url)) {
                    showToast("所点击的链接为空");
                } else {
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        // 启动
                        startActivity(intent);
                    } else {
                        // closeme is tested before linker_app, so a link carrying both
                        // linker_cmd=closeme and linker_app=order only closes the screen.
                        String linker = UrlUtil.getQueryParameter(url, "linker_app");
                        if (url.contains("linker_cmd=closeme")) {
                            BaseWebActivity.this.finish();
                        } else if ("order".equals(linker)) {
                            dealWithPay(view, url);
                        } else if ("map".equals(linker)) {
                            dealWithMap(url);
                        } else {
                            String newUrl = "";
                            if (!CheckUtil.isEmpty(base_urltype) && "exturl".equals(base_urltype)) {
                                newUrl = url.trim();
                            } else {
                                // Example: "a.html" becomes "a.html?access_token=" and
                                // "a.html?x=1" becomes "a.html?x=1&access_token="; with urltype
                                // exturl, " a.html " is only trimmed to "a.html".
                                newUrl = url.trim() + (url.contains("?") ? "&" : "?") + "access_token=";
                            }
                            mWebView.loadUrl(newUrl);
                        }
                    }
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load is cancelled on every certificate error.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The finished URL is recorded for the back rule before the subclass hook runs.
                webUrl = url;
                doSomethingOnPageFinished(view, url);
            }
        });
    }

    /**
     * Hook called after each page finishes loading. It is empty here.
     */
    protected void doSomethingOnPageFinished(WebView view, String url) {

    }

    /**
     * Called for links whose linker_app is "order". In this class it does nothing, so such links
     * load nothing.
     */
    protected void dealWithPay(WebView view, String url) {
    }

    protected void dealWithMap(String url) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back is always consumed, whether it steps back in history or finishes the screen. Other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!CheckUtil.isEmpty(webUrl) &&
                    webUrl.contains("linker_home=1")) {
                finish();
            } else {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

}
