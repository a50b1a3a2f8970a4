/*
 * Runs the WeChat login callback. The SDK hands the auth result to onResp, which trades the code
 * for a WeChat access token, fetches the WeChat profile, and posts it to the app's third-party
 * login endpoint. Each network reply comes back through onResponse, keyed by request, and starts
 * the next step, while onError ends the flow. On login the token, uid and flags are saved to
 * preferences and a login broadcast is sent. For new accounts the WeChat avatar is downloaded on a
 * worker thread and then uploaded, with the handler bringing the result back to the main thread.
 */
package cn.com.alterex.funner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.LoginJB;
import cn.com.alterex.funner.models.WeChatTokenJB;
import cn.com.alterex.funner.models.WeChatUserJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.IRequest2;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.GsonUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;

import com.android.volley.VolleyError;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler,
        IRequest, IRequest2 {

    /**
     * Created in onCreate; handleIntent routes WeChat's result to onReq or onResp on this
     * activity.
     */
    private IWXAPI api;

    /**
     * Kept from the WECHATUSER reply because the later THRIDLOGIN branch reads nickname and
     * headimgurl from it, so that reply must arrive first.
     */
    private WeChatUserJB ujb;
    /**
     * Set by the login reply and by imageDownload, then read by the handler to build the avatar
     * upload URL.
     */
    private String uid;
    /**
     * The avatar is written here as head.jpg, and the handler uploads that same path.
     */
    private String mDirectory = Environment.getExternalStorageDirectory() + "/funner/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent);
        api = WXAPIFactory.createWXAPI(this, FunnerConstants.WECHAT.APPID);
        // Passes the launching intent to the SDK, which decodes it and calls back into this
        // activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Only shows the request's openId; unlike onResp, this path does not finish the activity.
        String openid = req.openId;
        Toast.makeText(getApplicationContext(), openid, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onResp(BaseResp resp) {
        int result = resp.errCode;
        // Cancel and denial show a message and finish, and any other non-OK code finishes
        // silently.
        switch (result) {
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            Toast.makeText(getApplicationContext(), "您取消了微信登录",
                    Toast.LENGTH_SHORT).show();
            finish();
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            Toast.makeText(getApplicationContext(), "您拒绝了微信登录",
                    Toast.LENGTH_SHORT).show();
            finish();
            break;
        case BaseResp.ErrCode.ERR_OK:
            // Only an auth response carries a code; other successful responses just close.
            if (resp instanceof SendAuth.Resp) {
                SendAuth.Resp re = (SendAuth.Resp) resp;
                String code = re.code;
                String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                        + FunnerConstants.WECHAT.APPID + "&secret="
                        + FunnerConstants.WECHAT.SECRETID + "&code=" + code
                        + "&grant_type=authorization_code";
                // First network step; the reply is parsed as WeChatTokenJB and returns to
                // onResponse under WECHATLOGIN.
                NetUtils.stringRequestGet(NetURL.WECHATLOGIN, this, this, url,
                        WeChatTokenJB.class, "");
            } else {
                finish();
            }
            break;
        default:
            finish();
            break;

        }
    }

    @Override
    public void onError(int key, VolleyError error) {
        Toast.makeText(getApplicationContext(), "网络错误，请稍后再试",
                Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public <T> void onResponse(int key, T t) {
        // Steps run in this order: WECHATLOGIN, then WECHATUSER, then THRIDLOGIN, then UPLOADICON
        // for new accounts only.
        switch (key) {
        case NetURL.WECHATLOGIN:
            WeChatTokenJB jb = (WeChatTokenJB) t;
            getWechatUserInfo(jb);
            break;
        case NetURL.WECHATUSER:
            ujb = (WeChatUserJB) t;
            uploadUserInfo(ujb);
            break;
        case NetURL.THRIDLOGIN:
            LoginJB ljb = (LoginJB) t;
            uid = String.valueOf(ljb.uid);
            //将token进行URL编码后保存
            try {
                // The token is URL-encoded so it can be appended to request URLs; if encoding
                // threw, NetURL.token would keep its previous value.
                NetURL.token = URLEncoder.encode(ljb.access_token, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SPUtil.saveString(getApplicationContext(), "uid",
                    String.valueOf(ljb.uid));
            SPUtil.saveString(getApplicationContext(), "username",
                    String.valueOf(ujb.nickname));

            //save data when login success
            SPUtil.saveString(this, "activechildid",
                    String.valueOf(ljb.active_child_id));
            SPUtil.saveboolean(this, SPConstants.SP_USER.LOGINSTATUS, true);
            // Stores the encoded form, not the raw token from the reply.
            SPUtil.saveString(this, NetURL.SP_ACCESSTOKEN, NetURL.token);
            int currentcode = CommonUtils.getVersionCode(this);
            SPUtil.saveInteger(this, SPConstants.VERSIONCODE, currentcode);

            //发送已登录广播
            Intent mIntent = new Intent(FunnerConstants.APPBROADCAST.USER_LOGINED);
            sendBroadcast(mIntent);

            //上传客户端标识
            String cid = SPUtil.getString(this,
                    SPConstants.SP_APPCONFIG.CLIENTID, "");
            // The client id falls back to "" when none is stored. USERUPDATEINFO has no case in
            // this switch, so any reply routed here is ignored.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("client_token", cid);
            NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, this,
                    NetURL.userUpdateinfo(), BaseJB.class, map);

            // Only when is_new is "1" is the avatar fetched, and finishing then waits for the
            // upload reply or a download failure. Otherwise the mine page is refreshed and the
            // activity closes at once.
            if ("1".equals(ljb.is_new)) {
                imageDownload(String.valueOf(ljb.uid), ujb.headimgurl);
            } else {
                sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.UPDATEMINE));
                // The "fromguide" flag decides whether HomeActivity is opened before closing.
                if (SPUtil.getBoolean(getApplicationContext(), "fromguide",
                        false)) {
                    Intent homeIntent = new Intent(this, HomeActivity.class);
                    startActivity(homeIntent);
                }
                finish();
            }
            break;
        case NetURL.UPLOADICON: {
            BaseJB base = (BaseJB) t;
            // errcode 0 means the upload succeeded; otherwise the server's errmsg is shown.
            if (base.errcode == 0) {
                sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.UPDATEMINE));
                if (SPUtil.getBoolean(getApplicationContext(), "fromguide",
                        false)) {
                    Intent homeIntent = new Intent(this, HomeActivity.class);
                    startActivity(homeIntent);
                }
                finish();
            } else {
                Toast.makeText(getApplicationContext(), base.errmsg,
                        Toast.LENGTH_SHORT).show();
                finish();
            }

            break;
        }
        default:
            break;
        }
    }

    /**
     * Builds the third-party login body from device details and the WeChat identity. A sex of "1"
     * maps to one label, and any other value, null included, maps to the other. The same getUUID
     * token goes in both the body and the login URL.
     */
    private void uploadUserInfo(WeChatUserJB ujb) {
        Map<String, Object> map = new HashMap<String, Object>();
        String phoneInfo = CommonUtils.getPhoneInfo();
        String versionName = CommonUtils.getVersionName(this);
        String guest_token=CommonUtils.getUUID(this);
        map.put("client_type", "android");
        map.put("client_ver", versionName);
        map.put("client_build", getResources().getString(R.string.app_build_version));
        map.put("client_os", Build.VERSION.RELEASE);
        map.put("client_info", phoneInfo);
        map.put("third_code", ujb.openid);
        map.put("third_type", "微信");
        map.put("nickname", ujb.nickname);
        map.put("sex", "1".equals(ujb.sex) ? "男" : "女");
        map.put("app_token", guest_token);
        NetUtils.jsonObjectRequestPost(NetURL.THRIDLOGIN, this, this,
                NetURL.thirdLogin(guest_token), LoginJB.class, GsonUtils.bean2json(map), "");

    }

    private void getWechatUserInfo(WeChatTokenJB jb) {
        // Second step: uses the access token and openid from the token reply.
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token="
                + jb.access_token + "&openid="
                + jb.openid;
        NetUtils.stringRequestGet(NetURL.WECHATUSER, this, this, url,
                WeChatUserJB.class, "");
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there. what 0 means
     * head.jpg was written and can be uploaded; any other value means the download failed.
     */
    Handler   handler=new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                NetUtils.uploadFile(NetURL.UPLOADICON, WXEntryActivity.this, WXEntryActivity.this,
                        NetURL.uploadiconforfid("user", uid), BaseJB.class, mDirectory + "head.jpg");
            } else {
                Toast.makeText(getApplicationContext(), "头像获取失败",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };
    public void imageDownload(final String uid,final String url) {
        // Stored before the thread starts so the handler sees it when building the upload URL.
        this.uid=uid;
        new Thread() {

            public void run(){
                try {
                    String urlPath = url;
                    URL url = new URL(urlPath);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setConnectTimeout(6000);
                    // A non-200 code is only reported to crash reporting. For 4xx and 5xx codes
                    // getInputStream throws, which ends in the catch.
                    if (conn.getResponseCode() != 200)
                        CrashReport.postCatchedException(new Throwable("请求url失败"));
                    InputStream inSream = conn.getInputStream();
                    // The directory is created first because FileOutputStream fails when the
                    // parent is missing.
                    File file = new File(mDirectory);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    readAsFile(inSream,
                            new File(mDirectory + "head.jpg"));
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }

            }
        }.start();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Both streams are closed in finally,
     * including the caller's input stream, even when a read or write throws.
     */
    public static void readAsFile(InputStream inSream, File file)
            throws Exception {
        FileOutputStream outStream = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            while ((len = inSream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } finally {
            outStream.close();
            inSream.close();
        }
    }
}
