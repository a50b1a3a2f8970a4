/*
 * Signs the user in with a phone number and password, and also offers WeChat and Weibo sign-in,
 * password recovery and registration. A click on the login button hashes the credentials and posts
 * them with a map describing the client. The network layer calls back into onResponse with the key
 * NetURL.LOGIN. On success, loginSuccess switches the API base URL, saves the token and user
 * fields in shared preferences, reloads the app config, broadcasts the change and closes the
 * screen. A global-layout listener scrolls the root view so the login button stays above the soft
 * keyboard.
 */
package cn.com.alterex.funner.activitys.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.LoginJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.AppConfigUtil;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.Tools;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 登陆
 *
 */
public class LoginActivity extends BaseActivity implements IRequest{
	@ViewInject(R.id.et_loginname)		EditText et_loginname;
	@ViewInject(R.id.et_password)		EditText et_password;
	
	@ViewInject(R.id.btn_left)			private ImageButton mLeft;
	@ViewInject(R.id.rl_weibo)			private RelativeLayout rl_weibo;
	@ViewInject(R.id.rl_wechat)			private RelativeLayout rl_wechat;
	@ViewInject(R.id.forgetpass)		TextView forgetpass;
	@ViewInject(R.id.login)				Button btn_login;
	@ViewInject(R.id.goto_register)		TextView goto_register;

	@ViewInject(R.id.ib_search_clear_name)  ImageButton ib_search_clear_name;
	@ViewInject(R.id.ib_search_clear_pass)  ImageButton ib_search_clear_pass;
	@ViewInject(R.id.root)			RelativeLayout root;
	
	/**
	 * Holds the trimmed phone number from the most recent login click; loginSuccess stores this
	 * value, so it always matches the attempt that produced the response.
	 */
	private String mobile;
	/**
	 * Closes this screen when an intent with action "userlogined" arrives. It is registered in
	 * initialized and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (action.equals("userlogined")) {
				LoginActivity.this.finish();
			}
		}
	};
	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	private IWXAPI api;
	@Override
	protected void setupViews() {
		// api must exist before initialized runs, because initialized calls isWXAppInstalled on
		// it.
		api = WXAPIFactory.createWXAPI(this, FunnerConstants.WECHAT.APPID);
		api.registerApp(FunnerConstants.WECHAT.APPID);
		
		controlKeyboardLayout(root, btn_login);
	}
	
	/**
	 * 输入框聚焦到可见位置
	 * @param root
	 * @param scrollToView
	 */
	private void controlKeyboardLayout(final View root, final View scrollToView) {
		// Runs on every layout pass, so it reacts each time the keyboard opens or closes.
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect rect = new Rect();
						root.getWindowVisibleDisplayFrame(rect);
						// 获取root在窗体的可视化区域，即去掉标题栏的高度
						int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
						if (rootInvisibleHeight > 100) {
							// 根布局显示的大小是窗体的高度减去键盘的高度，键盘显示后
							int[] location = new int[2];
							scrollToView.getLocationInWindow(location);
							// 计算root滚动的高度，使scrollToView在可见区域
							int srollHeight = (location[1] + scrollToView.getHeight()+Tools.dip2px(LoginActivity.this, 10))
									- rect.bottom;
							root.scrollTo(0, srollHeight);
						} else {
							// Restores the unscrolled position once the hidden height falls to 100
							// pixels or less.
							root.scrollTo(0, 0);
						}
					}
				});
	}

	@Override
	protected void initialized() {
		// The WeChat entry gets a click listener only when the app is installed; otherwise it is
		// removed from the layout.
		if (api.isWXAppInstalled()) {
			rl_wechat.setVisibility(View.VISIBLE);
			rl_wechat.setOnClickListener(wechat_listener);
		} else {
			rl_wechat.setVisibility(View.GONE);
		}
		
		mLeft.setOnClickListener(left_listener);
		rl_weibo.setOnClickListener(weibo_listener);
		forgetpass.setOnClickListener(forget_listener);
		goto_register.setOnClickListener(register_listener);
		btn_login.setOnClickListener(loginListener);
		et_loginname.addTextChangedListener(nametextChangeListener);
		et_password.addTextChangedListener(passtextChangeListener);
		
		ib_search_clear_name.setOnClickListener(searchClearNameclickListener);
		ib_search_clear_pass.setOnClickListener(searchClearPassclickListener);
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("userlogined");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	OnClickListener left_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	OnClickListener weibo_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(LoginActivity.this, WeiboLoginActivity.class));
		}
	};
	
	OnClickListener wechat_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			wechatLogin();
		}
	};

	OnClickListener forget_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(), PasswordForgotActivity.class));
		}
	};
	
	OnClickListener register_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
		}
	};
	
	/**
	 * 微信登录
	 */
	private void wechatLogin() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		api.sendReq(req);
	}
	
	OnClickListener loginListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both fields must be non-empty before any hashing or network work starts.
			if (CheckUtil.checkNull(et_loginname)||CheckUtil.checkNull(et_password)) {
				showToast("手机号或密码不能为空");
				return;
			}
			
			hideSoftKeyboard();
			mobile = et_loginname.getText().toString().trim();
			String pwd = et_password.getText().toString().trim();
			// The password is never sent in plain form; for mobile "m" and password "p" the hash
			// input is "m^p". The hash is saved before the server answers, so it stays stored even
			// when the login fails.
			String pwdSHA1 = Tools.SHA1(mobile+"^"+pwd);
			SPUtil.saveString(LoginActivity.this, SPConstants.SP_USER.USER_PASSWORD, pwdSHA1);
			
			Map<String, Object> map = new HashMap<String, Object>();
			String phoneInfo = CommonUtils.getPhoneInfo();
			String versionName = CommonUtils.getVersionName(LoginActivity.this);
			String app_token = CommonUtils.getUUID(LoginActivity.this);
			//UUID 与 app_token 同一值
			map.put("client_type", "android");
			map.put("client_ver", versionName);
			map.put("client_build", getResources().getString(R.string.app_build_version));
			map.put("client_os", Build.VERSION.RELEASE);
			map.put("client_info", phoneInfo);
			map.put("app_token", app_token);
			
			// The reply is parsed as LoginJB and comes back to onResponse under the key
			// NetURL.LOGIN.
			NetUtils.jsonObjectRequestPost(NetURL.LOGIN, LoginActivity.this, NetURL.login(mobile,pwdSHA1),LoginJB.class, map);
		}
	};

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.LOGIN:
			LoginJB jb = (LoginJB) t;
			// A zero errcode means success and a positive one shows the server message; a negative
			// errcode produces no feedback.
			if(jb.errcode == 0){
				loginSuccess(jb);
			}else if (jb.errcode>0) {
				showToast(jb.errmsg);
			}
			break;
		}
	}
	
	private void loginSuccess(LoginJB jb) {
		// Drops the last character of the returned api string, e.g. "x/" becomes "x", before it
		// becomes the new base URL.
		NetURL.setNewBase(jb.api.substring(0, jb.api.length()-1));
		
		try {
			// The token is URL-encoded once here, and the encoded form is what later requests and
			// preferences receive. If encoding throws, NetURL.token keeps its previous value.
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		SPUtil.saveString(this, SPConstants.SP_USER.USER_MOBILE, this.mobile);
		SPUtil.saveString(this, "uid", String.valueOf(jb.uid));
		SPUtil.saveString(this, "activechildid", String.valueOf(jb.active_child_id));
		SPUtil.saveboolean(this, SPConstants.SP_USER.LOGINSTATUS, true);
		SPUtil.saveString(this, NetURL.SP_ACCESSTOKEN, NetURL.token);
		AppConfigUtil appConfig = new AppConfigUtil(this);
		appConfig.initAppConfig(true);
		// Settings are saved before these broadcasts, so receivers that read preferences see the
		// new login.
		sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.UPDATEMINE));
		
		Intent mIntent = new Intent(FunnerConstants.APPBROADCAST.USER_LOGINED);  
		sendBroadcast(mIntent);
		
		// Sends the stored client id, or "" if none is saved. onResponse has no case for
		// USERUPDATEINFO, so its reply is ignored.
		String cid = SPUtil.getString(this, SPConstants.SP_APPCONFIG.CLIENTID, "");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("client_token", cid);
		NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, this, NetURL.userUpdateinfo(), BaseJB.class, map);
		
		finish();
		
	}
	/**
	 * 隐藏软键盘
	 */
	void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in this window supplies the token needed to hide the keyboard.
		imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
	}
	
	
	@Override
	public void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every finish, including the one from the broadcast receiver, plays the close animation
		// with no enter animation.
		overridePendingTransition(0, R.anim.activity_close);
	}
	
	private TextWatcher nametextChangeListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// INVISIBLE keeps the clear button's space, so the field does not shift as text
			// appears or vanishes.
			if(s.length()>0){
				ib_search_clear_name.setVisibility(View.VISIBLE);
			}else{
				ib_search_clear_name.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private TextWatcher passtextChangeListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length()>0){
				ib_search_clear_pass.setVisibility(View.VISIBLE);
			}else{
				ib_search_clear_pass.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};

	private OnClickListener searchClearNameclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clearing the text fires the watcher, which hides the clear button again.
			et_loginname.getText().clear();
		}
	};
	
	private OnClickListener searchClearPassclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			et_password.getText().clear();
		}
	};
}
