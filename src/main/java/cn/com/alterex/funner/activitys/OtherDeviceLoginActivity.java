/*
 * Shown when the user is told their account logged in elsewhere: it displays the errormsg extra
 * and blocks the back key. On confirm it logs out a logged-in user, then logs in as a guest; a
 * successful guest login stores the new token and ids, reloads app config, sends two broadcasts,
 * opens LoginActivity and closes this screen.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.LoginJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.AppConfigUtil;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.ToastUtil;
import cn.com.alterex.funner.util.UserUtils;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class OtherDeviceLoginActivity extends BaseActivity implements IRequest {

	@ViewInject(R.id.tv_confirm)
	TextView tv_confirm;

	@ViewInject(R.id.tv_content)
	TextView tv_content;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_other_device_login;
	}

	@Override
	protected void setupViews() {
		tv_confirm.setOnClickListener(confirmListener);
	}

	@Override
	protected void initialized() {
		String errormsg = getIntent().getExtras().getString(
				"errormsg");
		tv_content.setText(errormsg);
	}

	View.OnClickListener confirmListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The logout reply comes back under LOGINOUT, which onResponse has no case for, and
			// stroll runs at once without waiting for it.
			if(UserUtils.isUserLogined(OtherDeviceLoginActivity.this)){
				UserUtils.userLogout(OtherDeviceLoginActivity.this);
				NetUtils.stringRequestGet(NetURL.LOGINOUT,
						OtherDeviceLoginActivity.this, NetURL.userLogout(), BaseJB.class);
			}
			stroll();
			
		}
	};

	/****
	 * 游客模式
	 */
	private void stroll() {
		// The device UUID goes into the request URL as the guest token; the body carries client
		// details with an empty client_token.
		String guest_token = CommonUtils.getUUID(this);
		Map<String, Object> map = new HashMap<String, Object>();
		String phoneInfo = CommonUtils.getPhoneInfo();
		String versionName = CommonUtils.getVersionName(this);
		map.put("coordtype", NetURL.coordtype);
		map.put("client_type", "android");
		map.put("client_ver", versionName);
		map.put("client_build",
				getResources().getString(R.string.app_build_version));
		map.put("client_os", Build.VERSION.RELEASE);
		map.put("client_info", phoneInfo);
		map.put("client_token", "");
		NetUtils.jsonObjectRequestPost(NetURL.GUESTLOGIN, this,
				NetURL.guestLogin(guest_token), LoginJB.class,map);

	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.GUESTLOGIN:
			LoginJB jb = (LoginJB) t;
			// errcode 0 succeeds and a positive code is shown and reported; a negative code does
			// nothing, leaving the screen open.
			if (jb.errcode == 0) {
				guestloginSuccess(jb);
			} else if (jb.errcode > 0) {
				ToastUtil.showShort(OtherDeviceLoginActivity.this,
						jb.errmsg);
				CrashReport.postCatchedException(new Throwable(jb.errmsg));
			}
			break;
		}
	}

	private void guestloginSuccess(LoginJB jb) {
		if (!CheckUtil.isEmpty(jb.api)) {
			// Drops the last character of api before it becomes the new base, e.g. "abc/" becomes
			// "abc".
			String api = jb.api.substring(0, jb.api.length() - 1);
			NetURL.setNewBase(api);
		}
		try {
			// The token is URL-encoded once here, and that encoded form is what is both kept in
			// memory and saved.
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
			SPUtil.saveString(this, NetURL.SP_ACCESSTOKEN, NetURL.token);
			SPUtil.saveString(this, "uid", String.valueOf(jb.uid));
			SPUtil.saveString(this, "activechildid",
					String.valueOf(jb.active_child_id)); // 活跃(默认)孩子ID
		} catch (UnsupportedEncodingException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
		new AppConfigUtil(this).initAppConfig(true);
		sendBroadcast(new Intent(
				FunnerConstants.APPBROADCAST.UPDATEMINE));
		sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.USER_LOGINOUT));
		// finish follows the start, so this screen does not stay behind LoginActivity.
		startActivity(new Intent(this, LoginActivity.class));
		overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
		finish();
		
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key down events are consumed here; only the ACTION_UP event reaches the default
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK // 拦截返回事件
				&& event.getAction() != KeyEvent.ACTION_UP) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
