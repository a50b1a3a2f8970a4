/*
 * First screen at launch. It closes at once unless it is the task root; otherwise it starts a
 * domain check and compares the stored version code with the installed one. If the installed code
 * is higher, it shows an endless two-image pager with WeChat (only when that app is installed),
 * Weibo and guest-login buttons. If not, it shows the launch page and opens HomeActivity after 2
 * s. The guest-login reply stores the token and ids, reloads the app config and saves the current
 * version code, so this screen skips the guide on later launches.
 */
package cn.com.alterex.funner;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.user.WeiboLoginActivity;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.LoginJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.IRequest2;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.AppConfigUtil;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.GsonUtils;
import cn.com.alterex.funner.util.ImageHandler;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.ToastUtil;

import com.android.volley.VolleyError;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideActivity extends Activity implements IRequest,IRequest2,ViewPager.OnPageChangeListener {
	
	public ViewPager mViewPager;
	@ViewInject(R.id.tv_slogan)
	public TextView tv_slogan;
	/**
	 * Holds the activity only weakly, so the activity can be collected while delayed messages are
	 * still queued.
	 */
	public ImageHandler handler = new ImageHandler(
			new WeakReference<GuideActivity>(this));
	private List<Integer> imageResIds = new ArrayList<Integer>();
	private IWXAPI api;
    @ViewInject(R.id.btn_wechat)
    private LinearLayout btn_wechat;
    @ViewInject(R.id.btn_weibo)
    private LinearLayout btn_weibo;
	@ViewInject(R.id.btn_stroll)
	private TextView btn_stroll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushManager.getInstance().initialize(getApplicationContext());
		// 不是任务栈的根时直接结束，避免重复启动
		if (!isTaskRoot()) {
			finish();
		} else {
			// Domain check under TESTDOMAIN; onResponse falls back to the backup base URL when the check
			// reports an error.
			NetUtils.stringRequestGet(NetURL.TESTDOMAIN, this,this, NetURL.testDomain(),BaseJB.class,null);
			// Defaults to 0, so a first install with no stored code takes the guide branch for any
			// positive version code.
			int oldcode = SPUtil.getInteger(getApplicationContext(),SPConstants.VERSIONCODE, 0);
			int currentCode = CommonUtils.getVersionCode(getApplicationContext());
			if(currentCode> oldcode){
				setContentView(R.layout.guide_layout);
				ViewUtils.inject(this);
				initView();
			}else{
				setContentView(R.layout.launchpage);
				// The saved base URL is applied here. The hard-coded value is used only when none
				// has been stored.
				String newbase=SPUtil.getString(getApplicationContext(), SPConstants.APPBASEURL, "http://api.app.example/base");
				NetURL.setNewBase(newbase);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						startActivity(new Intent(GuideActivity.this,HomeActivity.class));
						finish();
					}
				}, 2000);		
			}
		}
	}

	/**
	 * Called only after a successful guest login, so the guide keeps showing until that path
	 * completes.
	 */
	private void changeVersionCode(int currentcode) {
		SPUtil.saveInteger(getApplicationContext(), SPConstants.VERSIONCODE,currentcode);
	}
	
	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		imageResIds.add(R.drawable.welcome01);
		imageResIds.add(R.drawable.welcome02);
		mViewPager.setAdapter(new ViewPagerAdapter());
		mViewPager.setOnPageChangeListener(this);
		// The pager reports Integer.MAX_VALUE pages, so it starts near the middle to allow swiping
		// both ways. The start is aligned to a multiple of the image count: 2147483647/2 =
		// 1073741823, 1073741823 % 2 = 1, start 1073741822, and 1073741822 % 2 = 0 selects the
		// first image.
		int n = Integer.MAX_VALUE / 2;
		n %= imageResIds.size();
		mViewPager.setCurrentItem(Integer.MAX_VALUE / 2 - n);
		// Messages sent to handler drive the pager: code 3 here after 4000 ms, code 4 on page
		// selection, code 1 when scrolling goes idle and code 2 when dragging starts.
		handler.sendEmptyMessageDelayed(3, 4000);
		api = WXAPIFactory.createWXAPI(this, FunnerConstants.WECHAT.APPID);
		api.registerApp(FunnerConstants.WECHAT.APPID);
		if(api.isWXAppInstalled()){
			btn_wechat.setVisibility(View.VISIBLE);
			btn_wechat.setOnClickListener(wechatListener);
		}else{
			btn_wechat.setVisibility(View.GONE);
		}
		btn_stroll.setOnClickListener(strollListener);
		btn_weibo.setOnClickListener(weiboListener);		
	}
	
	/**
	 * Guest login keyed by a device UUID; the reply arrives in onResponse under key GUESTLOGIN.
	 */
	private void stroll() {
		// The same device UUID is sent twice, once in the request URL and once as app_token in the
		// JSON body.
		String guest_token=CommonUtils.getUUID(this);
		Map<String, Object> map = new HashMap<String, Object>();
		String phoneInfo = CommonUtils.getPhoneInfo();
		String versionName=CommonUtils.getVersionName(this);
		map.put("coordtype", NetURL.coordtype);
		map.put("client_type", "android");
		map.put("client_ver", versionName);
		map.put("client_build", getResources().getString(R.string.app_build_version));
		map.put("client_os", Build.VERSION.RELEASE);
		map.put("client_info", phoneInfo);
		map.put("client_token", "");
		map.put("app_token", guest_token);
		NetUtils.jsonObjectRequestPost(NetURL.GUESTLOGIN, this, this, NetURL.guestLogin(guest_token), LoginJB.class, GsonUtils.bean2json(map), "");
	}
	
	View.OnClickListener strollListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		boolean conn=CommonUtils.isNetWorkConnected(GuideActivity.this);
		if(conn){
			MobclickAgent.onEvent(GuideActivity.this, FunnerConstants.EVENT.GUIDE_STROLL);
			// Switches to the launch layout while the reply is pending. On error the activity
			// finishes instead of returning to the guide.
			setContentView(R.layout.launchpage);
			stroll();
		}else{
			Toast.makeText(getApplicationContext(), "当前网络不可用,请检查", Toast.LENGTH_SHORT).show();
		}	
		}
	};
	View.OnClickListener weiboListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		boolean conn=CommonUtils.isNetWorkConnected(GuideActivity.this);
		if(conn){
			MobclickAgent.onEvent(GuideActivity.this, FunnerConstants.EVENT.GUIDE_WEIBO);
			startActivity(new Intent(GuideActivity.this,WeiboLoginActivity.class));
		}else{
			Toast.makeText(getApplicationContext(), "当前网络不可用,请检查", Toast.LENGTH_SHORT).show();
		}
		}
	};

	View.OnClickListener wechatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean conn=CommonUtils.isNetWorkConnected(GuideActivity.this);
			if(conn){
				MobclickAgent.onEvent(GuideActivity.this, FunnerConstants.EVENT.GUIDE_WECHAT);
				// Records in preferences that the auth request began on this screen, before the
				// request is sent.
				SPUtil.saveboolean(getApplicationContext(),"fromguide",true);
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "wechat_sdk_demo_test";
				api.sendReq(req);
			}else{
				Toast.makeText(getApplicationContext(), "当前网络不可用,请检查", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Effectively endless; instantiateItem maps each position back onto the two images.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the inflated view itself as the page key.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Wraps any position onto the image list. For example, position 1073741823 gives index
			// 1, the second image.
			int i = position % imageResIds.size();
			View imageLayout = LayoutInflater.from(GuideActivity.this).inflate(R.layout.guide_image_item, null);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			imageView.setImageResource(imageResIds.get(i));
			container.addView(imageLayout, 0);
			return imageLayout;
		}

	}
	
	private void guestloginSuccess(LoginJB jb){
		// The statements below run on this same pass before the 2 s delayed navigation fires.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(GuideActivity.this,HomeActivity.class));
				finish();
			}
		}, 2000);
		// 服务器返回了api地址时，去掉最后一个字符后作为新的base
		if(!CheckUtil.isEmpty(jb.api)){
			NetURL.setNewBase(jb.api.substring(0, jb.api.length()-1));
		}
		try {
			// The token is stored already URL-encoded, both in NetURL.token and in preferences.
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
			SPUtil.saveString(GuideActivity.this, NetURL.SP_ACCESSTOKEN,NetURL.token);
			SPUtil.saveString(GuideActivity.this, "uid",String.valueOf(jb.uid));
			SPUtil.saveString(GuideActivity.this,"activechildid",String.valueOf(jb.active_child_id));
		} catch (UnsupportedEncodingException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
		// Passes true here, while FunnerApplication passes false at process start.
		new AppConfigUtil(getApplicationContext()).initAppConfig(true);//初始化程序基本信息，如webapp地址，userapi地址
		changeVersionCode(CommonUtils.getVersionCode(getApplicationContext()));
	}

	@Override
	public void onError(int key, VolleyError error) {
		// A failed domain check is ignored and the current base is kept. A failed guest login
		// shows a toast, is reported and closes the screen.
		switch (key) {
		case NetURL.TESTDOMAIN:
			break;
		case NetURL.GUESTLOGIN:
			ToastUtil.showShort(this, "网络错误，请稍后再试");
			CrashReport.postCatchedException(new Throwable(error));
			finish();
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.TESTDOMAIN:
			BaseJB tjb=(BaseJB)t;
			// Switches to the backup base only when errcode is nonzero and errmsg is not "ok". For
			// example, errcode 0, or errcode 5 with errmsg "ok", keeps the current base.
			if(tjb.errcode!=0 && !"ok".equals(tjb.errmsg)){
				NetURL.setNewBase(NetURL.base_backup);
			}
			break;
		case NetURL.GUESTLOGIN:
			LoginJB jb = (LoginJB) t;
			// Only errcode 0 proceeds to HomeActivity. A positive code shows the server message,
			// reports it and finishes.
			if (jb.errcode == 0) {
				guestloginSuccess(jb);
			} else if (jb.errcode > 0) {
				ToastUtil.showShort(this, jb.errmsg);
				CrashReport.postCatchedException(new Throwable(jb.errmsg));
				finish();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so each visible period is
		// counted once.
		MobclickAgent.onPageStart("引导页面"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("引导页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Passes the selected position to the handler in arg1.
		handler.sendMessage(Message.obtain(handler, 4, position, 0));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Scroll state 0 is idle and 1 is dragging. Any other state, such as settling, sends
		// nothing.
		switch (state) {
		case 0:
			handler.sendEmptyMessageDelayed(1, 4000);
			break;
		case 1:
			handler.sendEmptyMessage(2);
			break;
		}
	}
}
