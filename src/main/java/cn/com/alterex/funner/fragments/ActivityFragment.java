/*
 * Shows the app's activity home page in a pull-to-refresh web view and sends each link the page
 * follows to a native screen. The base class inflates the layout and injects views. setupViews
 * then wires the menu buttons and registers for login and logout broadcasts, and initialized sets
 * up refresh and the web view. Each load trims the stored address and appends the access token
 * plus the stored latitude and longitude. currenturl keeps the address without those extras, so
 * refreshes and login changes can rebuild them.
 */
package cn.com.alterex.funner.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.funner.FunnerApplication;
import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.ActivityDetailActivity;
import cn.com.alterex.funner.activitys.ActivityFolderWebActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.UrlUtil;
import cn.com.alterex.funner.util.UserUtils;
import cn.com.alterex.funner.widget.ProgressWebView;
import cn.com.alterex.funner.widget.refreshview.PullToRefreshBase;
import cn.com.alterex.funner.widget.refreshview.PullToRefreshWebView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.view.annotation.ViewInject;

public class ActivityFragment extends BaseFragment {

    /**
     * Created lazily by getInstance and returned on every later call, so all callers share one
     * fragment.
     */
    private static ActivityFragment instance;
    private SlidingMenu slidingmenu;

    /**
     * Both menu fragments are fetched once at construction, and the buttons swap these same
     * objects into the sliding menu.
     */
    private LeftFragment left_fragment = LeftFragment.getInstance();
    private RightFragment right_fragment = RightFragment.getInstance();
    /**
     * ViewInject fields are filled by ViewUtils.inject in BaseFragment.onCreateView, so they can
     * be used from setupViews onward.
     */
    @ViewInject(R.id.btn_left)
    private ImageButton mLeft;
    @ViewInject(R.id.btn_right)
    private ImageButton mRight;
    @ViewInject(R.id.baseweb_webview)
    private PullToRefreshWebView pullweb;
    /**
     * Built-in home page. initWebView replaces it with the stored homepage setting, and the login
     * receiver adds or removes the unlogined flag on it.
     */
    protected String webUrl = "http://www.funner-home.example/cms/views/mobile/h5/giraffe/index.html?home";
    @ViewInject(R.id.loading_text)
    TextView loading_text;
    @ViewInject(R.id.progressbar)
    private LinearLayout progressbar;


    public static ActivityFragment getInstance() {
        if (instance == null) {
            instance = new ActivityFragment();
        }
        return instance;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void setupViews(View parentView) {
        // Reads the sliding menu from the static HomeActivity instance, so that activity must
        // already exist when this view is built.
        slidingmenu = HomeActivity.instance.getSlidingmenu();

        mLeft.setOnClickListener(left_listener);
        mRight.setOnClickListener(right_listener);
        loading_text.setTypeface(FunnerApplication.typeface);
        // The registration is undone in onDestroy.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(FunnerConstants.APPBROADCAST.USER_LOGINED);
        myIntentFilter.addAction(FunnerConstants.APPBROADCAST.USER_LOGINOUT);
        //注册广播
        ac.registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void initialized() {
        super.setTitle("活动");

        pullweb.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ProgressWebView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ProgressWebView> refreshView) {// 手动刷新
                // A pull reloads currenturl, which has no token or location, so loadURL appends
                // fresh values instead of stacking duplicates.
                if (CommonUtils.isNetWorkConnected(getActivity())) {
                    loadURL(currenturl);
                    // The pull indicator closes at once in both branches; load progress is shown
                    // by onPageStarted and onPageFinished instead.
                    pullweb.onPullDownRefreshComplete();
                } else {
                    Toast.makeText(getActivity(), "当前网络不可用,请检查", Toast.LENGTH_SHORT).show();
                    pullweb.onPullDownRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ProgressWebView> refreshView) {
            }
        });

        initWebView();

    }

    public ProgressWebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView = pullweb.getRefreshableView();
        mWebView.getSettings().setJavaScriptEnabled(true);

        // A missing setting yields the built-in address; an empty stored value skips loading, but
        // the web view client below is still installed.
        webUrl = SPUtil.getString(ac,
                SPConstants.SP_APPCONFIG.HOMEPAGE,
                "http://www.funner-home.example/cms/views/mobile/h5/giraffe/index.html?home");
        if (!CheckUtil.isEmpty(webUrl)) {
            // NetURL.token is shared static state read from preferences only when empty, so a
            // token already in memory takes precedence.
            if (CheckUtil.isEmpty(NetURL.token)) {
                NetURL.token = SPUtil.getString(getActivity(), NetURL.SP_ACCESSTOKEN, "");
            }
            String lat = SPUtil.getString(ac, "lat", "-1");
            String lng = SPUtil.getString(ac, "lng", "-1");
            webUrl = webUrl.trim();
            // For a logged-out user "index.html?home" becomes "index.html?home&unlogined=1", then
            // loads as "...&unlogined=1&access_token=T&lat=-1&lng=-1" when no location is stored.
            if (!UserUtils.isUserLogined(ac)) {
                webUrl += "&unlogined=1";
            }
            if (CommonUtils.isNetWorkConnected(getActivity())) {
                currenturl = webUrl;
                mWebView.loadUrl(webUrl + "&access_token=" + NetURL.token + "&lat=" + lat
                        + "&lng=" + lng);
            } else {
                showToast("当前网络不可用,请检查");
            }
        }
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked first, so any URL containing folder_id opens the folder screen whatever
                // else it holds.
                boolean isfolder = url.contains("folder_id");
                if (isfolder) {
                    startActivity(new Intent(getActivity(), ActivityFolderWebActivity.class).putExtra("url", url));
                    return true;
                }
                // Remaining links route in order: tel: opens the dialer, linker_app=tologin opens
                // login with a custom transition, and anything else opens the detail screen.
                String param = UrlUtil.getQueryParameter(url, "linker_app");
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);

                } else if ("tologin".equals(param)) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    ac.overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
                } else {
                    startActivity(new Intent(getActivity(), ActivityDetailActivity.class).putExtra("url", url));
                }
                // Every branch returns true, so the web view never follows a clicked link itself.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Cancelling aborts the load on any certificate error.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The web view stays hidden behind the progress layout until onPageFinished swaps
                // them back.
                pullweb.setVisibility(View.GONE);
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pullweb.setVisibility(View.VISIBLE);
                progressbar.setVisibility(View.GONE);
            }

        });

    }

    @Override
    public void updateView() {

    }


    /**
     * 左按钮点击事件
     */
    View.OnClickListener left_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons replace the same menu_frame, so only one menu fragment is present at a
            // time before the menu toggles.
            FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
            t.replace(R.id.menu_frame, left_fragment);
            t.commit();

            slidingmenu.toggle();
        }
    };
    /**
     * 右按钮点击事件
     */
    View.OnClickListener right_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
            t.replace(R.id.menu_frame, right_fragment);
            t.commit();

            slidingmenu.toggle();
        }
    };

    public String currenturl = "http://www.funner-home.example/cms/views/mobile/h5/giraffe/index.html?home";

    /**
     * Ignores an empty URL and toasts when offline; otherwise it loads like initWebView but adds
     * no unlogined flag, leaving that to the caller.
     */
    public void loadURL(String url) {
        if (!CheckUtil.isEmpty(url)) {
            if (CheckUtil.isEmpty(NetURL.token)) {
                NetURL.token = SPUtil.getString(getActivity(), NetURL.SP_ACCESSTOKEN, "");
            }
            String lat = SPUtil.getString(ac, "lat", "-1");
            String lng = SPUtil.getString(ac, "lng", "-1");
            url = url.trim();
            if (CommonUtils.isNetWorkConnected(getActivity())) {
                currenturl = url;
                mWebView.loadUrl(url + "&access_token=" + NetURL.token + "&lat=" + lat
                        + "&lng=" + lng);
            } else {
                showToast("当前网络不可用,请检查");
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(FunnerConstants.APPBROADCAST.USER_LOGINED)) {//已登录
                webUrl = webUrl.replace("&unlogined=1", "");
                // Set here as well as in loadURL so a later refresh uses the new address even if
                // this load happens offline.
                currenturl = webUrl;
                loadURL(webUrl);

            } else if (action.equals(FunnerConstants.APPBROADCAST.USER_LOGINOUT)) {//未登录
                // Any existing flag is removed before one is appended, so repeated logouts leave
                // exactly one "&unlogined=1".
                webUrl = webUrl.replace("&unlogined=1", "") + "&unlogined=1";
                currenturl = webUrl;
                loadURL(webUrl);
            }

        }
    };

    @Override
    public void onDestroy() {
        // ac holds the activity stored in onAttach.
        ac.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

}
