/*
 * A user-info screen with one shared instance from getInstance. Its only wired control is the
 * top-left button, which toggles the sliding menu that setupViews reads from
 * HomeActivity.instance. headimg is injected but not used here.
 */
package cn.com.alterex.funner.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.HomeActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.view.annotation.ViewInject;

public class UserInfoFragment extends BaseFragment {
	private SlidingMenu slidingmenu;
	private static UserInfoFragment instance;
	@ViewInject(R.id.btn_left)
	private ImageButton mLeft;
	@ViewInject(R.id.headimg)
	ImageView headimg;
	
	public static UserInfoFragment getInstance() {
		if(null==instance){
			instance = new UserInfoFragment();
		}
		return instance;
	}
	
	public UserInfoFragment() {
		super();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_userinfo;
	}

	@Override
	protected void initialized() {
		mLeft.setOnClickListener(left_listener);
	}
	
	View.OnClickListener left_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			slidingmenu.toggle();
		}
	};

	@Override
	protected void setupViews(View parentView) {
		slidingmenu = HomeActivity.instance.getSlidingmenu();
	}

	@Override
	public void updateView() {
		
	}
	
}
