/*
 * Side menu that highlights the current entry and tells HomeActivity which content fragment to
 * show. getLayoutId gives the layout, setupViews fetches the sliding menu from the host, and
 * initialized wires the click listeners and registers a login receiver. Each switching listener
 * only closes the menu when its entry is already highlighted; otherwise it shrinks and greys the
 * old entry, enlarges and whitens the new one, closes the menu and has HomeActivity.instance
 * switch content. A "userlogined" broadcast reveals the user entries and hides the login entry.
 */
package cn.com.alterex.funner.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.LocationMapActivity;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.util.FunnerConstants;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.view.annotation.ViewInject;

public class LeftFragment extends BaseFragment {

	/**
	 * getInstance creates this once on first call and returns the same object afterwards.
	 */
	private static LeftFragment instance;
	@ViewInject(R.id.home)
	TextView home;
	@ViewInject(R.id.mine)
	TextView mine;
	@ViewInject(R.id.userinfo)
	TextView userinfo;
	@ViewInject(R.id.mypreserve)
	TextView mypreserve;
	@ViewInject(R.id.myactivity)
	TextView myactivity;
	@ViewInject(R.id.setting)
	TextView setting;
	@ViewInject(R.id.login)
	TextView login;
	private SlidingMenu slidingmenu;
	/**
	 * Highlighted entry, set to home in initialized; listeners call methods on it, so it must be
	 * set before any click.
	 */
	private TextView lastview;
	/**
	 * Passed to setTextSize, which reads plain numbers as scaled pixels.
	 */
	private int bigtextsize = 24;
	private int smalltextsize = 20;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action is ignored.
			if(intent.getAction().equals("userlogined")){
				userinfo.setVisibility(View.VISIBLE);
				mypreserve.setVisibility(View.VISIBLE);
				myactivity.setVisibility(View.VISIBLE);
				login.setVisibility(View.GONE);
			} 
		}
	};
	public static LeftFragment getInstance() {
		if (instance == null) {
			instance = new LeftFragment();
		}
		return instance;

	}
	View.OnClickListener homeListener = new View.OnClickListener() {

		public void onClick(View v) {
			if(lastview == home)
			{
				slidingmenu.toggle();
			}
			else{
				// The old entry is restyled before lastview is replaced, since afterwards the old
				// reference is gone.
				lastview.setTextSize(smalltextsize);
				lastview.setTextColor(getResources().getColor(R.color.grey_circle_stroke));
				lastview = home;
				home.setTextSize(bigtextsize);
				home.setTextColor(getResources().getColor(R.color.white));
				slidingmenu.toggle();
				HomeActivity.instance.setFragment(FunnerConstants.MENU.HOME,
						ActivityFragment.getInstance());
				HomeActivity.instance.switchContent();
			}
		}

	};

	View.OnClickListener mapListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Opens the map without changing the highlight or closing the menu.
			getActivity().startActivity(new Intent(getActivity(),LocationMapActivity.class));
		}

	};

	View.OnClickListener loginListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Closes the menu if login is the highlighted entry, otherwise opens the login screen.
			if(lastview == login)
				slidingmenu.toggle();
			else
				startActivity(new Intent(ac,LoginActivity.class));
		}

	};

	View.OnClickListener settingListener = new View.OnClickListener() {

		public void onClick(View v) {
			if(lastview == setting)
			{
				slidingmenu.toggle();
			}
			else{
				// Shared by three entries, but the setting entry is always the one highlighted,
				// whichever was tapped.
				lastview.setTextSize(smalltextsize);
				lastview.setTextColor(getResources().getColor(R.color.grey_circle_stroke));
				lastview = setting;
				setting.setTextSize(bigtextsize);
				setting.setTextColor(getResources().getColor(R.color.white));
				slidingmenu.toggle();
				HomeActivity.instance.setFragment(
						FunnerConstants.MENU.HOME, SettingFragment.getInstance());
				HomeActivity.instance.switchContent();
			}
			
		}
	};

	
	View.OnClickListener userinfoListener = new View.OnClickListener() {

		public void onClick(View v) {
			if(lastview == userinfo)
			{
				slidingmenu.toggle();
			}
			else{
				lastview.setTextSize(smalltextsize);
				lastview.setTextColor(getResources().getColor(R.color.grey_circle_stroke));
				lastview = userinfo;
				userinfo.setTextSize(bigtextsize);
				userinfo.setTextColor(getResources().getColor(R.color.white));
				slidingmenu.toggle();
				HomeActivity.instance.setFragment(
						FunnerConstants.MENU.USERINFO, UserInfoFragment.getInstance());
				HomeActivity.instance.switchContent();
			}
		}

	
	};

	protected int getLayoutId() {
		return R.layout.fragment_leftmenu;
	}

	protected void setupViews(View parentView) {
		// The cast requires the host activity to be a HomeActivity.
		slidingmenu = ((HomeActivity) getActivity()).getSlidingmenu();
	}

	protected void initialized() {
		lastview = home;
		home.setOnClickListener(homeListener);
		mine.setOnClickListener(mapListener);
		userinfo.setOnClickListener(userinfoListener);
		// mypreserve, myactivity and setting all lead to the settings content.
		mypreserve.setOnClickListener(settingListener);
		myactivity.setOnClickListener(settingListener);
		setting.setOnClickListener(settingListener);
		login.setOnClickListener(loginListener);
		//获取登陆信息注册广播
		IntentFilter myIntentFilter = new IntentFilter(); 
	    myIntentFilter.addAction("userlogined");
	    // Registered through ac; onDestroy unregisters through the same ac.
	    ac.registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * No work is done here.
	 */
	public void updateView() {

	}
	
	public void onDestroy(){
		// Pairs with the registration in initialized.
		ac.unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

}
