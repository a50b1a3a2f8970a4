package cn.com.alterex.funner.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.mine.PersonalInfoActivity;
import cn.com.alterex.funner.adapters.FriendsAdapter;
import cn.com.alterex.funner.models.FriendInfo;
import cn.com.alterex.funner.models.FriendInfoJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.FunnerConstants;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * Screen listing followed friends. The list is loaded once on start and reloaded whenever a
 * FRIEND_DELETE broadcast arrives.
 */
public class FriendManageActivity extends BaseActivity implements IRequest {

	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.invite)
	Button invite;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	
	private FriendsAdapter adapter;
	private List<FriendInfo> friendlist;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_friend_manage;
	}

	@Override
	protected void setupViews() {
		super.setTitle("关注");
		btn_right.setVisibility(View.GONE);
	}

	@Override
	protected void initialized() {
		IntentFilter myIntentFilter = new IntentFilter(); 
		myIntentFilter.addAction(FunnerConstants.APPBROADCAST.FRIEND_DELETE); 
		// This is paired with unregisterReceiver in onDestroy. Both must stay matched, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		
		invite.setOnClickListener(invitelistener);
		NetUtils.stringRequestGet(NetURL.FRIENDLIST, this, NetURL.friendList("createtime"),
				FriendInfoJB.class);
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.FRIENDLIST:
			FriendInfoJB jb = (FriendInfoJB) t;
			// errcode 0 means success. Any other value shows the server's message and leaves the
			// current list as it is.
			if (jb.errcode == 0) {
				initFriendList(jb);
			}else{
				showToast(jb.errmsg);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * A non-empty list gets a new adapter and click listener. A null or empty list only reaches an
	 * adapter built earlier, through update; if none exists, the ListView is left unset.
	 */
	private void initFriendList(FriendInfoJB jb) {
		friendlist = jb.friendlist;
		if (friendlist != null && friendlist.size() > 0) {
			adapter = new FriendsAdapter(getApplicationContext(), friendlist);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(itemClickListener);
		} else if (adapter != null) {
			adapter.update(friendlist);
		}
	}

	View.OnClickListener invitelistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(),InviteFriendActivity.class).putExtra("type", "invitefriend"));
			overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes friendlist directly, so this field must be the same list the
			// adapter was last given.
			FriendInfo friend = friendlist.get(position);
			startActivity(new Intent(
					getApplicationContext(),
					PersonalInfoActivity.class)
					.putExtra("uid", friend.uid)
					.putExtra("icon_id", friend.icon_id)
					.putExtra("persontype", PersonalInfoActivity.TYPE_DELETE)
					.putExtra("delable", friend.delable));
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		
	}
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {           
			String action = intent.getAction(); 
			// Reloads through the same request as initialized(), so the reply is handled in
			// onResponse under FRIENDLIST.
			if(action.equals(FunnerConstants.APPBROADCAST.FRIEND_DELETE)){
				NetUtils.stringRequestGet(NetURL.FRIENDLIST, FriendManageActivity.this, NetURL.friendList("createtime"),
						FriendInfoJB.class);
			}
		} 
	};
}
