/*
 * The settings screen reached through the sliding menu, with one shared instance from getInstance.
 * initialized sets listeners for three controls: the top-left button toggles the menu, feedback
 * opens FeedbackActivity, and clear-cache measures and then cleans the cache. The contact, share
 * and logout rows are injected but get no listeners here. The menu reference is read from
 * HomeActivity.instance in setupViews, so the left button needs that call to have run first.
 */
package cn.com.alterex.funner.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.mine.FeedbackActivity;
import cn.com.alterex.funner.util.CacheUtil;
import cn.com.alterex.funner.util.ToastUtil;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.view.annotation.ViewInject;

public class SettingFragment extends BaseFragment {
	private SlidingMenu slidingmenu;
	private static SettingFragment instance;
	@ViewInject(R.id.btn_left)
	private ImageButton mLeft;
	@ViewInject(R.id.rl_contactus)
	RelativeLayout rl_contactus;
	@ViewInject(R.id.rl_sharefriends)
	RelativeLayout rl_sharefriends;
	@ViewInject(R.id.rl_clearcache)
	RelativeLayout rl_clearcache;
	@ViewInject(R.id.rl_logout)
	RelativeLayout rl_logout;
	@ViewInject(R.id.rl_feedback)
	RelativeLayout rl_feedback;
	
	public static SettingFragment getInstance() {
		if(null==instance){
			instance = new SettingFragment();
		}
		return instance;
	}
	
	public SettingFragment() {
		super();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_setting;
	}

	@Override
	protected void initialized() {
		mLeft.setOnClickListener(left_listener);
		rl_feedback.setOnClickListener(feedback_listener);
		rl_clearcache.setOnClickListener(clearCacheListener);
	}
	
	View.OnClickListener clearCacheListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Size is read before cleaning so the toast reports what was removed. "0K" is shown if
			// reading fails, and finally shows the toast even when cleaning throws.
			String cacheCount = "0K";
			try {
				cacheCount = CacheUtil.getCacheSize(getActivity());
				CacheUtil.cleanCache(getActivity());
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				ToastUtil.showShort(getActivity(), "已清除"+cacheCount);
			}
		}
	};
	
	View.OnClickListener feedback_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			startActivity(new Intent(ac, FeedbackActivity.class));
		}
	};
	
	View.OnClickListener left_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			slidingmenu.toggle();
		}
	};

	@Override
	protected void setupViews(View parentView) {
		// Needs HomeActivity.instance to be set before this fragment's views are set up.
		slidingmenu = HomeActivity.instance.getSlidingmenu();
	}

	@Override
	public void updateView() {
		
	}
	
}
