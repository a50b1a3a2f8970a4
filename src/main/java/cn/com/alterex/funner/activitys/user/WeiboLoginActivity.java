/*
 * Signs the user in through Weibo OAuth and then into the app's own server. initialized starts SSO
 * authorization as soon as the screen opens, and onActivityResult hands the result back to the
 * same SsoHandler so that AuthListener runs; a valid token is stored and used to fetch the Weibo
 * profile through UsersAPI. mListener passes the parsed profile to uploadWeiboUserInfo, which
 * posts a third-party login. onResponse then saves the returned session and either opens
 * HomeActivity or, for a new user, downloads the Weibo avatar on a worker thread and uploads it
 * through the handler before opening HomeActivity. Authorization, network and download failures
 * show a toast and finish the activity.
 */
package cn.com.alterex.funner.activitys.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.LoginJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.IRequest2;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.GsonUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.WeiboAccessTokenKeeper;

import com.android.volley.VolleyError;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 新浪微博登录
 */
public class WeiboLoginActivity extends BaseActivity implements IRequest, IRequest2{

    /** 微博 Web 授权类，提供登陆等功能  */
    private SsoHandler mSsoHandler;

    /** 授权信息 */
    private AuthInfo mAuthInfo;

    /** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能  */
    private Oauth2AccessToken mAccessToken;

    /** 用户信息接口 */
    private UsersAPI mUsersAPI;

    /**
     * Folder for the downloaded avatar; imageDownload writes head.jpg here and the handler uploads
     * the same path. It is computed once, when the activity object is constructed.
     */
    private String mDirectory = Environment.getExternalStorageDirectory()+"/funner/";

    @Override
    protected int getLayoutId() {
        return R.layout.transparent;
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void initialized() {
        // 创建微博实例
        mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

        // The handler must be a field because onActivityResult has to forward results to this same
        // instance.
        mSsoHandler = new SsoHandler(this, mAuthInfo);
        // Authorization starts immediately on open; its outcome reaches AuthListener either
        // directly or through onActivityResult after the SSO screen returns.
        mSsoHandler.authorize(new AuthListener());
    }

    /**
     * 当 SSO 授权 Activity 退出时，该函数被调用。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        if (mSsoHandler != null) {
            // The SsoHandler needs this result to call back AuthListener; without the forward,
            // sign-in stalls after the SSO screen closes.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Handles the outcome of Weibo authorization. Cancel, error and an invalid token close this
     * screen; a valid token goes on to fetch the Weibo user profile.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // An invalid session is neither stored nor used; no further request is made and the
            // screen closes in that case.
            if (mAccessToken.isSessionValid()) {
                // The token is persisted before any profile request, so it stays stored even if
                // the later steps fail.
                WeiboAccessTokenKeeper.writeAccessToken(WeiboLoginActivity.this, mAccessToken);

                //获取用户信息接口
                mUsersAPI = new UsersAPI(WeiboLoginActivity.this, "YOUR_WEIBO_APP_KEY", mAccessToken);
                // The uid string is parsed as a long for UsersAPI.show; a non-numeric uid throws
                // NumberFormatException here.
                long uid = Long.parseLong(mAccessToken.getUid());
                mUsersAPI.show(uid, mListener);
            } else {
                Toast.makeText(WeiboLoginActivity.this, "授权失败", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(WeiboLoginActivity.this,
                    "授权已取消", Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(WeiboLoginActivity.this,
                    "授权出现问题 : " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private User user;
    private RequestListener mListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            // A null or empty response does nothing: no toast, and the screen stays open.
            if (!TextUtils.isEmpty(response)) {
                // 调用 User#parse 将JSON串解析成User对象
                user = User.parse(response);
                if (user != null) {
                    uploadWeiboUserInfo(user);

                } else {
                    // An unparseable profile shows the raw response, and the activity is not
                    // finished here.
                    Toast.makeText(WeiboLoginActivity.this, response, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // The exception message is parsed as an error body only to build the toast text.
            ErrorInfo info = ErrorInfo.parse(e.getMessage());
            Toast.makeText(WeiboLoginActivity.this, info.toString(), Toast.LENGTH_LONG).show();
            finish();
        }
    };

    /**
     * Set by imageDownload and read by the handler when it builds the avatar upload URL.
     */
    private  String uid;
    /**
     * Builds the third-party login request from device info and the Weibo profile. The reply is
     * handled under request id THRIDLOGIN in onResponse.
     */
    private void uploadWeiboUserInfo(User user)
    {

        // Serialized to a JSON request body with GsonUtils.bean2json.
        Map<String, Object> params = new HashMap<String, Object>();//组合参数

       String phoneInfo = CommonUtils.getPhoneInfo();
       String version_name = CommonUtils.getVersionName(this);
       // The same device UUID goes both into the body as app_token and into the thirdLogin URL.
       String guest_token = CommonUtils.getUUID(this);

        params.put("client_type", "android");
        params.put("client_ver", version_name);

        params.put("client_build", getResources().getString(R.string.app_build_version));
        params.put("client_os", Build.VERSION.RELEASE);
        params.put("client_info", phoneInfo);

        params.put("third_code", user.id);
        params.put("third_type", "新浪微博");

        String nickname =user.screen_name;
        params.put("nickname", nickname);

        // Only "m" and "f" map to a gender; any other value, null included, sends the default.
        // Calling equals on the literal keeps a null gender from throwing.
        String sex = "未知";
        if("m".equals(user.gender))
            sex="男";
        else if("f".equals(user.gender))
            sex="女";
        params.put("sex",sex);
        params.put("app_token", guest_token);


        // Request id THRIDLOGIN must match the case in onResponse that finishes login.
        NetUtils.jsonObjectRequestPost(NetURL.THRIDLOGIN, this, this, NetURL.thirdLogin(guest_token), LoginJB.class, GsonUtils.bean2json(params), "");


    }
    /**
     * Both ids end on HomeActivity: THRIDLOGIN completes login, and UPLOADICON follows the avatar upload
     * made only for new users.
     */
    @Override
    public <T> void onResponse(int requestId, T jb) {
        // Request ids other than the two cases are ignored.
        switch (requestId) {
            case NetURL.THRIDLOGIN:
                LoginJB ljb = (LoginJB) jb;

                try {
                    // The server token is URL-encoded as UTF-8 before it is kept in the static
                    // NetURL.token and saved below. If encoding throws, NetURL.token keeps its
                    // earlier value.
                    NetURL.token = URLEncoder.encode(ljb.access_token, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // uid, username and active child id are all saved as strings.
                SPUtil.saveString(getApplicationContext(), "uid", String.valueOf(ljb.uid));
                SPUtil.saveString(getApplicationContext(), "username", user.screen_name);
                SPUtil.saveString(this, "activechildid", String.valueOf(ljb.active_child_id));

                SPUtil.saveboolean(this, SPConstants.SP_USER.LOGINSTATUS, true);

                SPUtil.saveString(this, NetURL.SP_ACCESSTOKEN, NetURL.token);

                // The current version code is saved together with the login.
                int currentcode=CommonUtils.getVersionCode(getApplicationContext());
                SPUtil.saveInteger(getApplicationContext(), SPConstants.VERSIONCODE, currentcode);
                // If no push client id was stored, an empty string is sent.
                String clienttoken = SPUtil.getString(this, SPConstants.SP_APPCONFIG.CLIENTID,"");
                Map<String, Object> maps = new HashMap<String, Object>();
                maps.put("client_token", clienttoken);
                // Request USERUPDATEINFO registers the push client id with the server; its reply has no
                // case in onResponse.
                NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, this, NetURL.userUpdateinfo(), BaseJB.class, maps);
                // Sent before the new/returning split, so both paths announce the login.
                Intent mIntent = new Intent(FunnerConstants.APPBROADCAST.USER_LOGINED);
                sendBroadcast(mIntent);
                // 新用户先下载并上传微博头像
                if ("1".equals(ljb.is_new))
                {
                    // New users stay on this screen until the avatar is downloaded and uploaded;
                    // the UPLOADICON reply then opens HomeActivity.
                    imageDownload(String.valueOf(ljb.uid),user.avatar_hd);
                }else {
                    // Returning users go straight to HomeActivity without touching the avatar.
                    sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.UPDATEMINE));
                    startActivity(new Intent(this, HomeActivity.class));
                    finish();
                }

                break;

            case NetURL.UPLOADICON:
                BaseJB base = (BaseJB) jb;
                // errcode 0 means the avatar upload succeeded; any other code shows errmsg and
                // closes the screen without opening HomeActivity.
                if (base.errcode == 0) {
                    sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.UPDATEMINE));
                    startActivity(new Intent(this, HomeActivity.class));
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), base.errmsg, Toast.LENGTH_SHORT).show();
                    finish();

                }
                break;

        }
    }



    @Override
    public void onError(int requestId, VolleyError error) {
        // The same toast and finish for every request id.
        Toast.makeText(getApplicationContext(), "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Runs on the thread that created the activity. Message 0 means head.jpg is fully written, so
     * the upload may start; any other means the download failed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                // Uploads mDirectory/head.jpg for the uid saved by imageDownload; the reply comes
                // back to onResponse as UPLOADICON.
                NetUtils.uploadFile(NetURL.UPLOADICON,WeiboLoginActivity.this,WeiboLoginActivity.this, NetURL.uploadiconforfid("user",uid), BaseJB.class,mDirectory+"head.jpg");
            } else {
                Toast.makeText(getApplicationContext(), "头像获取失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    /**
     * Downloads the avatar at path on a background thread into mDirectory/head.jpg, then posts
     * message 0 to the handler. Any exception is printed and message 1 is sent instead.
     */
    public void imageDownload(String id,final String path)
    {
        // Stored before the thread starts, so the handler has it when message 0 arrives.
        uid = id;
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Only the connect timeout is set, at 6 × 1000 = 6000 ms.
                    conn.setConnectTimeout(6 * 1000);
                    // A non-200 status is only reported to the crash reporter; execution goes on
                    // to the read below.
                    if (conn.getResponseCode() != 200)
                    {
                        CrashReport.postCatchedException( new Throwable("请求url失败"));
                    }
                    InputStream inSream = conn.getInputStream();
                    File dir = new File(mDirectory);

                    // Creates the folder and any missing parents on first use.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    readAsFile(inSream, new File(mDirectory + "head.jpg"));  //将图片流写入文件
                    Message msg = new Message();
                    msg.what = 0;
                    // Sent only after readAsFile has written and closed the file.
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Every exception, including a failed connect, read or write, becomes message
                    // 1.
                    handler.sendEmptyMessage(1);
                }
            }

        }.start();
    }

    /**
     * Copies the stream into file in 1024-byte chunks until read returns -1, replacing any earlier
     * contents; a 2500-byte image is written as 1024 + 1024 + 452. The finally block closes both
     * streams even when a read or write throws.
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
