package cn.com.alterex.funner.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.alterex.funner.FunnerApplication;
import cn.com.alterex.funner.R;
import cn.com.alterex.funner.fragments.ActivityFragment;
import cn.com.alterex.funner.fragments.BaseFragment;
import cn.com.alterex.funner.fragments.MessageFragment;
import cn.com.alterex.funner.fragments.MineFragment;
import cn.com.alterex.funner.fragments.RecordFragment;
import cn.com.alterex.funner.fragments.RightFragment;
import cn.com.alterex.funner.models.MessageInfoJB;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.Exit;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.widget.TypefaceTextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.update.UmengUpdateAgent;

import java.util.List;

/**
 * Main screen with four tabs, each backed by a fragment from getInstance(), plus a left sliding
 * menu. The static instance lets other screens reach this activity.
 */
public class HomeActivity extends FragmentActivity implements IRequest{

	@ViewInject(R.id.home_tab_radio)
	RadioGroup home_tab_radio;
	@ViewInject(R.id.rb_activity)
	RadioButton rb_activity;
	
	@ViewInject(R.id.rb_record)
	public RadioButton rb_record;
	
	@ViewInject(R.id.rb_message)
	RadioButton rb_message;
	@ViewInject(R.id.unread_msg_number)
	TypefaceTextView unread_msg_number;
	
	@ViewInject(R.id.rb_mine)
	RadioButton rb_mine;
	
	@ViewInject(R.id.btn_activity)
	Button btn_activity;
	
	@ViewInject(R.id.btn_record)
	RelativeLayout btn_record;
	
	@ViewInject(R.id.btn_message)
	RelativeLayout btn_message;
	
	@ViewInject(R.id.btn_mine)
	RelativeLayout btn_mine;
	
	private RightFragment right_fragment = RightFragment.getInstance();
	private SlidingMenu slidingmenu;
	private Exit exit = new Exit();
	/**
	 * Name of the visible tab. unreadMsg hides the badge while this is "message".
	 */
	public static String currentPage = "";
	public static HomeActivity instance = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		// Must be set first, because unreadMsg, getMessage and the receivers use instance as their
		// Context.
		instance = this;
		ViewUtils.inject(this);
		home_tab_radio.setOnCheckedChangeListener(homeTabListener);
		// Must come after ViewUtils.inject. Checking this button fires homeTabListener, which adds
		// ActivityFragment.
		rb_activity.setChecked(true);
		initSlidingMenu();
		initTypeface();
		IntentFilter myIntentFilter = new IntentFilter(); 
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.MULTIUSER_LOGINED); 
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		IntentFilter msgFilter = new IntentFilter(); 
		msgFilter.addAction(FunnerConstants.APPBROADCAST.USER_LOGINED); 
		msgFilter.addAction(FunnerConstants.APPBROADCAST.USER_LOGINOUT); 
		registerReceiver(receiver, msgFilter);
		
		unreadMsg();
		UmengUpdateAgent.update(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// "0" is the uid used when none is stored. The same default scopes the message queries
		// below.
		CrashReport.setUserId(SPUtil.getString(instance, "uid", "0"));
	}
	/**
	 * Counts messages for the current uid whose is_clicked is "0". The badge shows only when the
	 * count is above 0 and the message tab is not current. On DbException the error is reported
	 * and the badge keeps its state.
	 */
	public void unreadMsg(){
		DbUtils dbUtils = FunnerDBUtils.getDB(instance);
		try {
			long count = dbUtils.count(Selector.from(MessageEntity.class).where("myuid", "=", SPUtil.getString(instance, "uid", "0")).and("is_clicked", "=", "0"));
			if(!"message".equals(currentPage) && count > 0){
				btn_message.setVisibility(View.VISIBLE);
				unread_msg_number.setText(String.valueOf(count));
			}else{
				btn_message.setVisibility(View.INVISIBLE);
			}
		} catch (DbException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
	}
	/**
	 * Marks every unread message of the current uid as clicked, writing only the is_clicked
	 * column.
	 */
	public void updateMsg(){
		DbUtils dbUtils = FunnerDBUtils.getDB(instance);
		try {
			List<MessageEntity> list = dbUtils.findAll(Selector.from(MessageEntity.class).where("myuid", "=", SPUtil.getString(this, "uid", "0")).and("is_clicked", "=", "0"));
			if(list!=null && list.size() > 0){
				for (MessageEntity message : list) {
					message.is_clicked = "1";
				}
				dbUtils.updateAll(list, "is_clicked");
			}
		} catch (DbException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
	}
	/**
	 * Fetches only when no client id is stored. Messages whose id is new locally are saved as
	 * already clicked ("1"), unlike the login receiver, which saves them as "0". Ids already
	 * stored are skipped. A failure on one message is reported and the loop goes on.
	 */
	private void getMessage(){

		String cid = SPUtil.getString(instance, SPConstants.SP_APPCONFIG.CLIENTID, "");
		if(CheckUtil.isEmpty(cid)){
			NetUtils.stringRequestGet(NetURL.MESSAGELIST, new IRequest() {
				@Override
				public <T> void onResponse(int key, T t) {
					MessageInfoJB mjb = (MessageInfoJB) t;
					if (mjb.errcode == 0
							&& mjb.messagelist != null) {
						if (mjb.messagelist != null
								&& mjb.messagelist.size() > 0) {
							DbUtils dbUtils = FunnerDBUtils.getDB(instance);
							for (MessageEntity message : mjb.messagelist) {
								try {
									MessageEntity msgEntity = dbUtils.findFirst(Selector.from(MessageEntity.class).where("id", "=", message.id));
									if(msgEntity == null){
										message.is_clicked = "1";
										message.myuid = SPUtil.getString(instance, "uid", "0");
										dbUtils.save(message);
									}
								} catch (DbException e) {
									CrashReport.postCatchedException(new Throwable(e.getMessage()));
								}
							}
							MessageFragment.getInstance().initData();
						}
					}

				}
			}, NetURL.messageList(), MessageInfoJB.class);
		}
	}
	public void updateBtnMine(boolean isVisible){
		if(isVisible){
			btn_mine.setVisibility(View.VISIBLE);
		}else{
			btn_mine.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent!=null && intent.getExtras()!=null){
			String page = intent.getExtras().getString("page");
			final String msgId = intent.getExtras().getString("msgId");
			if("record".equals(page)){
				String childid = intent.getExtras().getString("childid","");
				instance.rb_record.setChecked(true);
				if(!CheckUtil.isEmpty(childid)){
					// The child id is appended with "&", so the base URL is taken to already hold
					// a query. For example, base "…?a=1" with childid 42 gives
					// "…?a=1&child_id=42".
					String url = new StringBuilder(RecordFragment.getInstance().baseUrl.trim()).append("&child_id=").append(childid).toString();
					RecordFragment.getInstance().loadURL(url);
					sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.MSG_SHOWRECORD).putExtra("childid", childid));
				}
				try {
					DbUtils dbUtils = FunnerDBUtils.getDB(this);
					// Matching only is_clicked "0" means a repeated intent for an already-read
					// message leaves the badge alone.
					MessageEntity message = dbUtils.findFirst(Selector.from(MessageEntity.class).where("id", "=", msgId).and("is_clicked", "=", "0"));
					if(message!=null){
						message.is_clicked = "1";
						dbUtils.update(message, "is_clicked");
						unreadMsg();
					}
				} catch (DbException e) {
					CrashReport.postCatchedException(new Throwable(e.getMessage()));
				}
			}
		}
	}
	private void initTypeface(){
		Typeface face = FunnerApplication.typeface;
		rb_activity.setTypeface(face);
		rb_record.setTypeface(face);
		rb_message.setTypeface(face);
		rb_mine.setTypeface(face);
	}
	public void initSlidingMenu() {
		slidingmenu = new SlidingMenu(this);
		slidingmenu.setMode(SlidingMenu.LEFT);
		slidingmenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// The menu leaves 35% of the screen height visible. For example, 1920 px gives an offset
		// of (int)(1920 × 0.35) = 672.
		int offheight = (int) (wm.getDefaultDisplay().getHeight() * 0.35);
		slidingmenu.setBehindOffset(offheight);
		slidingmenu.setFadeDegree(0.35f);
		slidingmenu.attachToActivity(this,
				SlidingMenu.SLIDING_CONTENT);
		slidingmenu.setMenu(R.layout.menu_frame);
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		t.replace(R.id.menu_frame, right_fragment);
		t.commit();
	}

	/**
	 * Back closes the menu if it is open, otherwise it goes through the press-again exit. Other
	 * keys fall through to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (slidingmenu.isMenuShowing()) {
				slidingmenu.toggle();
			} else {
				pressAgainExit();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	public BaseFragment fragment = null;
	public BaseFragment preFragment = null;
	
	/**
	 * Hides the previous tab, then shows the new fragment if the manager already holds it, or adds
	 * it otherwise. Fragments are therefore added once and kept alive across tab switches.
	 */
	public void switchContent() {
		FragmentTransaction beginTran = getSupportFragmentManager()
				.beginTransaction();
		if (preFragment != null) {
			beginTran.hide(preFragment);
		}
		// getFragments() can be null before any fragment has been added.
		if (getSupportFragmentManager().getFragments() != null
				&& getSupportFragmentManager().getFragments().contains(fragment)) {
			beginTran.show(fragment);
		} else {
			beginTran.add(R.id.home_frame, fragment);
		}
		preFragment = fragment;
		beginTran.commit();
	}
	private android.widget.RadioGroup.OnCheckedChangeListener homeTabListener = new android.widget.RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkId) {
			switch (checkId) {
			case R.id.rb_activity:
				// the first tab is checked in onCreate before the sliding menu exists
				if (slidingmenu != null) {
					slidingmenu.setSlidingEnabled(true);
				}
				fragment = ActivityFragment.getInstance();
				currentPage = "activity";
				break;
			case R.id.rb_record:
				slidingmenu.setSlidingEnabled(false);
				fragment = RecordFragment.getInstance();
				currentPage = "record";
				break;
			case R.id.rb_message:
				slidingmenu.setSlidingEnabled(false);
				fragment = MessageFragment.getInstance();
				currentPage = "message";
				// Order matters. updateMsg marks all unread messages as read, then unreadMsg
				// recounts and hides the badge because currentPage is already "message".
				// getMessage replies asynchronously and saves its messages as read.
				getMessage();
				updateMsg();
				unreadMsg();
				break;
			case R.id.rb_mine:
				slidingmenu.setSlidingEnabled(false);
				fragment = MineFragment.getInstance();
				currentPage = "mine";
				break;
			default:
				slidingmenu.setSlidingEnabled(true);
				fragment = ActivityFragment.getInstance();
				currentPage = "activity";
				break;

			}

			if (fragment != null) {
				switchContent();
				fragment.updateView();
			}
		}
	};

	/**
	 * finish() runs only when exit.isExit() holds. Otherwise a toast is shown and
	 * doExitInOneSecond is called.
	 */
	private void pressAgainExit() {
		if (exit.isExit()) {
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "再按一次退出",
					Toast.LENGTH_SHORT).show();
			exit.doExitInOneSecond();
		}
	}

	/**
	 * Only stores the fragment. Nothing is shown until switchContent runs.
	 */
	public void setFragment(int menu, BaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public <T> void onResponse(int key, T t) {

	}

	public SlidingMenu getSlidingmenu() {
		return this.slidingmenu;
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {           
			String action = intent.getAction(); 
			if(action.equals(FunnerConstants.APPBROADCAST.MULTIUSER_LOGINED)){
				// getExtras() is assumed non-null for this action.
				String errormsg = intent.getExtras().getString("errormsg");
				startActivity(new Intent(HomeActivity.instance,OtherDeviceLoginActivity.class).putExtra("errormsg", errormsg));
			}
		} 
	};
	/**
	 * On login or logout, fetches the message list and stores ids not yet in the table as unread
	 * ("0") under the current uid. Neither the badge nor MessageFragment is refreshed here.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetUtils.stringRequestGet(NetURL.MESSAGELIST, new IRequest() {
				@Override
				public <T> void onResponse(int key,
						T t) {
					MessageInfoJB mjb = (MessageInfoJB) t;
					if (mjb.errcode == 0
							&& mjb.messagelist != null) {
						if (mjb.messagelist != null
								&& mjb.messagelist.size() > 0) {
							DbUtils dbUtils = FunnerDBUtils
									.getDB(HomeActivity.this);
							for (MessageEntity message : mjb.messagelist) {
								try {
									MessageEntity msgEntity = dbUtils
											.findFirst(Selector
													.from(MessageEntity.class)
													.where("id", "=",
															message.id));
									if (msgEntity == null) {
										message.is_clicked = "0";
										message.myuid = SPUtil
												.getString(HomeActivity.this,
														"uid",
														"0");
										dbUtils.save(message);
									}
								} catch (DbException e) {
									CrashReport
											.postCatchedException(new Throwable(e
													.getMessage()));
								}
							}
						}
					}
				}
			}, NetURL.messageList(), MessageInfoJB.class);
		}
	};
	
	@Override
	protected void onDestroy() {
		// Both receivers registered in onCreate are unregistered before super.onDestroy.
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

}
