/*
 * Runs the settings screen. On start it requests a settings descriptor whose items supply the row
 * icons, and each row click starts a share request, clears the cache, opens feedback, checks for
 * updates or asks to confirm logout. Every network result comes back through onResponse, keyed by
 * request code (SETTING, SHARE, GUESTLOGIN). Share data waits in shareinfo between its response
 * and showShare. Logging out clears the user, requests a guest login, and on success stores the
 * new token and ids, reloads config, sends broadcasts and closes the screen.
 */
package cn.com.alterex.funner.activitys.mine;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.LoginJB;
import cn.com.alterex.funner.models.ShareInfoJB;
import cn.com.alterex.funner.models.mine.MineSetInfoItem;
import cn.com.alterex.funner.models.mine.SettingInfoJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.AppConfigUtil;
import cn.com.alterex.funner.util.CacheUtil;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.ToastUtil;
import cn.com.alterex.funner.util.UserUtils;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 类介绍:设置
 */
public class SettingActivity extends BaseActivity implements IRequest,View.OnClickListener {

    @ViewInject(R.id.lastView)
    View lastView;
    @ViewInject(R.id.rl_share)
    RelativeLayout rl_share;
    @ViewInject(R.id.rl_clearcache)
    RelativeLayout rl_clearcache;
    @ViewInject(R.id.rl_feedback)
    RelativeLayout rl_feedback;
    @ViewInject(R.id.rl_update)
    RelativeLayout rl_update;
    @ViewInject(R.id.rl_logout)
    RelativeLayout rl_logout;

    @ViewInject(R.id.iv_share)
    ImageView iv_share;
    @ViewInject(R.id.iv_clearcache)
    ImageView iv_clearcache;
    @ViewInject(R.id.iv_feedback)
    ImageView iv_feedback;
    @ViewInject(R.id.iv_update)
    ImageView iv_update;
    @ViewInject(R.id.iv_logout)
    ImageView iv_logout;
    @ViewInject(R.id.progressbar)
    LinearLayout progressbar;

    /**
     * Assigned only when a SHARE response arrives and read by showShare, so it stays null until
     * the first share request returns.
     */
    private ShareInfoJB shareinfo;





    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void setupViews() {
        setTitle(getResources().getString(R.string.setting));
        btn_goback.setVisibility(View.VISIBLE);
        // Checked once at setup, so the logout row and lastView are hidden together for guests and
        // do not reappear if the login state changes while this screen is open.
        if (!UserUtils.isUserLogined(this)) {
            rl_logout.setVisibility(View.GONE);
            lastView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initialized() {
        // Sent before the click listeners are attached; the reply comes back to onResponse under
        // SETTING, which hides the progress bar.
        NetUtils.stringRequestGet(NetURL.SETTING, SettingActivity.this,
                NetURL.setting(), SettingInfoJB.class);
        //分享
        rl_share.setOnClickListener(this);
        //清除缓存
        rl_clearcache.setOnClickListener(this);
        //意见反馈
        rl_feedback.setOnClickListener(this);
        //检查更新
        rl_update.setOnClickListener(this);
        //退出
        rl_logout.setOnClickListener(this);
    }


    @Override
    public <T> void onResponse(int whatjb, T jb) {
        switch (whatjb) {
            case NetURL.SETTING:
                SettingInfoJB setInfo = (SettingInfoJB) jb;
                // Only errcode 0 applies the icons; a positive code shows the server message, and
                // a negative code does neither.
                if (setInfo.errcode == 0) {
                    init(setInfo);
                } else if (setInfo.errcode > 0) {
                    showToast(setInfo.errmsg);
                }
                // Hidden on every SETTING reply, whatever its errcode.
                progressbar.setVisibility(View.GONE);
                break;
            case NetURL.GUESTLOGIN:
                LoginJB loginjb = (LoginJB) jb;
                if (loginjb.errcode == 0) {
                    guestloginSuccess(loginjb);
                } else if (loginjb.errcode > 0) {
                    // A guest-login failure is both shown and reported to Bugly as a caught
                    // exception carrying the server message, and the screen stays open.
                    ToastUtil.showShort(this, loginjb.errmsg);

                    //BUGLY
                    Throwable tr = new Throwable(loginjb.errmsg);
                    CrashReport.postCatchedException(tr);
                }

                break;

            case NetURL.SHARE:
                // Kept in the field before errcode is checked so that showShare can read the
                // reply's title, url, content and thumbnail.
                shareinfo = (ShareInfoJB) jb;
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
		// The SDK is initialised on every share, just before the dialog is built.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// An empty server title falls back to a fixed app title; the same url serves as the title
		// link, content link and site link.
		oks.setTitle(CheckUtil.isEmpty(shareinfo.title)?"长颈鹿":shareinfo.title);
		String shareurl = shareinfo.url;
		oks.setTitleUrl(shareurl);
		oks.setText(shareinfo.content);
		String imageurl = shareinfo.thumb_url;
		oks.setImageUrl(imageurl);
		oks.setUrl(shareurl);
		oks.setComment("长颈鹿APP");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(shareurl);
		// 启动分享GUI
		oks.show(this);
	}
	
	
	@SuppressWarnings("deprecation")
	void init(SettingInfoJB setInfo) {
        // Both base_url and the list are required; without either, every icon keeps its layout
        // default.
        if (CheckUtil.isEmpty(setInfo.base_url) || setInfo.setlist == null) {
            return;
        }
        // Each item is matched by id, and its icon URL is plain concatenation, e.g. base_url
        // "img/" with thumb_name "a.png" gives "img/a.png", so base_url must carry its own
        // trailing separator. Unknown ids are ignored, and a repeated id issues a second display
        // call on the same view.
        for (MineSetInfoItem item : setInfo.setlist) {
            if (!CheckUtil.isEmpty(item.thumb_name) && "share".equals(item.id)) {
                bitmapUtils.display(iv_share, setInfo.base_url + item.thumb_name);
            }
            if (!CheckUtil.isEmpty(item.thumb_name) && "clean".equals(item.id)) {
                bitmapUtils.display(iv_clearcache, setInfo.base_url + item.thumb_name);
            }
            if (!CheckUtil.isEmpty(item.thumb_name) && "feedback".equals(item.id)) {
                bitmapUtils.display(iv_feedback, setInfo.base_url + item.thumb_name);
            }
            if (!CheckUtil.isEmpty(item.thumb_name) && "update".equals(item.id)) {
                bitmapUtils.display(iv_update, setInfo.base_url + item.thumb_name);
            }
            if (!CheckUtil.isEmpty(item.thumb_name) && "logout".equals(item.id)) {
                bitmapUtils.display(iv_logout, setInfo.base_url + item.thumb_name);
            }
        }
    }

    /**
     * Filled by myBuilder and read by the logout branch of onClick to find the dialog's buttons
     * and text.
     */
    private View customView;

    /**
     *  触发各点击监听事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_share:
                // This does not open the share UI directly: it posts fixed parameters, and the
                // SHARE reply reaches onResponse, which calls showShare on success.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("from", "设置");
                map.put("to", "weixin");
                map.put("type", "sharetofriend");
                map.put("id", "0");
                map.put("title", "长颈鹿APP");
                map.put("content", "");
                map.put("url", "");
                String urlstr = NetURL.sharePost();
                NetUtils.jsonObjectRequestPost(NetURL.SHARE, this,
                        urlstr, ShareInfoJB.class, map);
                break;
            case R.id.rl_clearcache:
                // "0K" is shown if reading the size or cleaning throws, so a failed clean does
                // not report the size as cleared.
                String cacheCount="0K";
                try {
                    // The size is read before cleaning so that the toast reports the amount
                    // removed.
                    cacheCount = CacheUtil.getCacheSize(this);
                    CacheUtil.cleanCache(this);
                    
                } catch (Exception e) {
                    cacheCount = "0K";
                    e.printStackTrace();
                }finally{
                    ToastUtil.showShort(this,"已清除" + cacheCount); 
                }
                break;
            case R.id.rl_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.rl_update:
                //打开更新提示
                UmengUpdateAgent.forceUpdate(SettingActivity.this);
                //注册回调
                UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                    @Override
                    public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
                        // Status codes 0 to 3 are handled; any other value gives the user no
                        // feedback.
                        switch (updateStatus) {
                        case 0: // has update
                            UmengUpdateAgent.showUpdateDialog(SettingActivity.this,
                                    updateInfo);
                            break;
                        case 1: // has no update
                            Toast.makeText(SettingActivity.this, "当前已为最新版本", Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case 2: // none wifi
                            Toast.makeText(SettingActivity.this, "没有wifi连接， 只在wifi下更新",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 3: // time out
                            Toast.makeText(SettingActivity.this, "检查超时，请稍候再试",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                });
               
                break;
            case R.id.rl_logout:
                AlertDialog.Builder builder = myBuilder();
                // myBuilder must run first because it inflates customView, whose children are
                // looked up below; the dialog is final so that the button listeners can dismiss
                // it.
                final AlertDialog dialog=builder.show();
                RelativeLayout llayout=(RelativeLayout)customView.findViewById(R.id.customviewlayTitle);
                llayout.setVisibility(View.GONE);
                TextView tvService=(TextView)customView.findViewById(R.id.dialoginfo);
                tvService.setText("确定要退出吗？");
                
                Button btnconfirm=(Button)customView.findViewById(R.id.btnconfirm);
                btnconfirm.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The login state is checked again at confirm time; the local logout and
                        // the server logout request run only for a logged-in user, but stroll runs
                        // in every case, so a guest login is always requested.
                        if (UserUtils.isUserLogined(SettingActivity.this)) {
                            UserUtils.userLogout(SettingActivity.this);
                            NetUtils.stringRequestGet(NetURL.LOGINOUT, SettingActivity.this, NetURL.userLogout(),BaseJB.class);
                        }
                        stroll();
                    }
                });
                
                Button btncnacel=(Button)customView.findViewById(R.id.btncancel);
                btncnacel.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
        }
    }
    
    protected AlertDialog.Builder myBuilder(){
        LayoutInflater inflater = getLayoutInflater();  
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        // Inflated with no parent and kept in the field so that the caller can find the dialog's
        // views after show().
        customView= inflater.inflate(R.layout.customdialog, null);//获得自定义布局  
        return builder.setView(customView);
    }

    
    
    private void stroll() {
        // 开始请求游客登录
        // 获取uuid
        String guest_token = CommonUtils.getUUID(SettingActivity.this);
        // The device UUID serves both as app_token in the body and as the argument of the
        // guest-login URL; client_token is sent empty.
        Map<String, Object> map = new HashMap<String, Object>();
        String phoneInfo = CommonUtils.getPhoneInfo();
        String versionName = CommonUtils.getVersionName(SettingActivity.this);
        map.put("coordtype", NetURL.coordtype);
        map.put("client_type", "android");
        map.put("client_ver", versionName);
        map.put("client_build",
                getResources().getString(R.string.app_build_version));
        map.put("client_os", Build.VERSION.RELEASE);
        map.put("client_info", phoneInfo);
        map.put("client_token", "");
        map.put("app_token", guest_token);

        // The reply is routed to onResponse under GUESTLOGIN, which calls guestloginSuccess on
        // errcode 0.
        NetUtils.jsonObjectRequestPost(NetURL.GUESTLOGIN,
                SettingActivity.this, NetURL.guestLogin(guest_token),
                LoginJB.class, map);
    }
    
    /**
     * 请求游客登录返回成功
     * @param jb 登录JB
     */
    private void guestloginSuccess(LoginJB jb) {
        if (!CheckUtil.isEmpty(jb.api)) {
            // The api string loses its last character before it becomes the new base, e.g. "abc/"
            // becomes "abc"; an empty api keeps the current base.
            String api = jb.api.substring(0,
                    jb.api.length() - 1);
            NetURL.setNewBase(api);
        }
        try {
            // The token is URL-encoded before it is stored, so both NetURL.token and the saved
            // preference hold the encoded form. If encoding throws, none of the three preferences
            // is written, yet the config reload, the broadcasts and finish still run.
            NetURL.token = URLEncoder
                    .encode(jb.access_token,
                            "UTF-8");
            SPUtil.saveString(
                    this,
                    NetURL.SP_ACCESSTOKEN,
                    NetURL.token);
            SPUtil.saveString(this,
                    "uid",
                    String.valueOf(jb.uid));
            SPUtil.saveString(
                    this,
                    "activechildid",
                    String.valueOf(jb.active_child_id));
        } catch (UnsupportedEncodingException e) {
            //BUGLY
            Throwable tr = new Throwable(e.getMessage());
            CrashReport.postCatchedException(tr);
        }
        
        //登录成功后请求配置表
        AppConfigUtil config = new AppConfigUtil(this);
        // Runs only after the new base and token have been set, so the config request is made with
        // the guest credentials.
        config.initAppConfig(true);
        
      //发广播
        sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.UPDATEMINE));
        
      //发送退出登录广播
      Intent mIntent = new Intent(FunnerConstants.APPBROADCAST.USER_LOGINOUT);
      // The UPDATEMINE broadcast goes out first and the logout broadcast second, and then the
      // screen closes.
      sendBroadcast(mIntent);
                   
        finish();
    }
    
}
