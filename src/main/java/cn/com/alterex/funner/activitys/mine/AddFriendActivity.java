/*
 * Searches for users to add as friends. Pressing the keyboard's search action checks the field,
 * hides the keyboard and posts the trimmed text. onResponse routes the SEARCHFRIEND reply to
 * initSearchFriend, which shows either the result list or a no-result message. A text watcher
 * switches between the default add-friend panel and the search state. Tapping a result looks up
 * its uid in the local friend table to open PersonalInfoActivity in delete or invite mode.
 * Separate buttons open the QR scanner and the invite screen.
 */
package cn.com.alterex.funner.activitys.mine;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.activitys.InviteFriendActivity;
import cn.com.alterex.funner.adapters.FriendsSearchAdapter;
import cn.com.alterex.funner.models.FriendInfo;
import cn.com.alterex.funner.models.UserSearchInfoJB;
import cn.com.alterex.funner.models.db.FriendInfoDBEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.zxing.CaptureActivity;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加朋友
 *
 */
public class AddFriendActivity extends BaseActivity implements IRequest {

	FriendsSearchAdapter adapter;

	@ViewInject(R.id.et_search)
	EditText et_search;

	@ViewInject(R.id.ib_search_clear)
	ImageButton ib_search_clear;

	@ViewInject(R.id.ll_scan)
	LinearLayout ll_scan;

	@ViewInject(R.id.ll_addfriend)
	LinearLayout ll_addfriend;

	@ViewInject(R.id.ll_invitefriend)
	LinearLayout ll_invitefriend;

	@ViewInject(R.id.btn_right)
	Button btn_right;

	// 查询结果条目
	@ViewInject(R.id.listview)
	ListView listview;

	@ViewInject(R.id.nosearchresult)
	private TextView nosearchresult;

	// 查询结果结构体
	private List<FriendInfo> list;
	// 游标
	private String cursor = "";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_friend;
	}

	@Override
	protected void setupViews() {
		super.setTitle("添加好友");

		btn_right.setVisibility(View.GONE);
	}

	@Override
	protected void initialized() {
		ib_search_clear.setOnClickListener(searchClearclickListener);
		// 添加文本变化监听
		et_search.addTextChangedListener(textChangeListener);

		// 监听键盘搜索按钮事件
		et_search.setOnEditorActionListener(actionListener);

		ll_scan.setOnClickListener(scanListener);
		ll_invitefriend.setOnClickListener(inviteListener);
	}

	/**
	 * 获取查询结果
	 *
	 * @param search_text 查询条件
	 */
	private void getSearchResult(String search_text) {
		// The text travels in the POST body under search_text. The SEARCHFRIEND key lets
		// onResponse recognise the reply, which is parsed into UserSearchInfoJB.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("search_text", search_text);
		NetUtils.jsonObjectRequestPost(NetURL.SEARCHFRIEND, this, NetURL.searchFriend(cursor),
				UserSearchInfoJB.class, map);
	}

	// 隐藏软键盘
	void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// 键盘输入监听
	private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					// The search runs only when checkNull returns false for the field, which also
					// receives the message to show.
					if (!checkNull(et_search, "搜索内容不能为空")) {
						hideSoftKeyboard();
						getSearchResult(et_search.getText().toString().trim());
					}

					break;
			}
			// Returning true for every action, not just search, tells the editor each action was
			// consumed.
			return true;

		}
	};

	// 设置清除按钮显隐
	private TextWatcher textChangeListener = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// 根据输入框的文字长度来控制清除按钮显隐
			if (s.length() > 0) {
				ib_search_clear.setVisibility(View.VISIBLE);
				ll_addfriend.setVisibility(View.GONE);
			} else {
				ib_search_clear.setVisibility(View.GONE);
				listview.setVisibility(View.GONE);
				ll_addfriend.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	// 输入框清除内容，隐藏查询结果
	private View.OnClickListener searchClearclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the Editable fires onTextChanged with length 0, which also restores the
			// add-friend panel and hides the clear button.
			et_search.getText().clear();
			listview.setVisibility(View.GONE);
			hideSoftKeyboard();

		}
	};

	View.OnClickListener scanListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(AddFriendActivity.this, CaptureActivity.class));
		}
	};

	View.OnClickListener inviteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(), InviteFriendActivity.class)
					.putExtra("type", "invitefriend"));
			// Applies the custom open and close animations to the switch into the invite screen.
			overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
		}
	};
	/* 与结果条目绑定 */
	AdapterView.OnItemClickListener friendListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes list, which initSearchFriend sets from the same userlist the
			// adapter was built from, so rows and entries line up.
			FriendInfo friend = list.get(position);
			try {
				FriendInfoDBEntity entity = FunnerDBUtils.getDB(getApplicationContext()).findFirst(
						Selector.from(FriendInfoDBEntity.class).where("uid", "=", friend.uid));

				// A uid already in the local friend table opens the profile in delete mode, and an
				// unknown uid opens it in invite mode. A DbException is only logged, and no screen
				// opens.
				if (entity != null) {
					startActivity(new Intent(getApplicationContext(), PersonalInfoActivity.class).putExtra("uid",
							friend.uid).putExtra("persontype", PersonalInfoActivity.TYPE_DELETE));
				} else {
					startActivity(new Intent(getApplicationContext(), PersonalInfoActivity.class).putExtra("uid",
							friend.uid).putExtra("persontype", PersonalInfoActivity.TYPE_INVITE));
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
			case NetURL.SEARCHFRIEND:
				UserSearchInfoJB jb = (UserSearchInfoJB) t;
				// errcode 0 means success. Every other code, 99 included, shows the server's
				// errmsg and leaves the current results on screen.
				if (jb.errcode == 0) {
					initSearchFriend(jb);

				} else if (jb.errcode == 99) {
					showToast(jb.errmsg);
				} else {
					showToast(jb.errmsg);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * 解析结果集数据
	 */
	private void initSearchFriend(UserSearchInfoJB jb) {
		// A null or empty userlist shows the no-result text and hides both the list and the panel.
		// list keeps its earlier value, but with the list hidden it cannot be tapped.
		if (jb.userlist != null && jb.userlist.size() > 0) {
			list = jb.userlist;
			adapter = new FriendsSearchAdapter(getApplicationContext(), jb.userlist);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(friendListener);
			listview.setVisibility(View.VISIBLE);
			ll_addfriend.setVisibility(View.GONE);
			nosearchresult.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
		} else {
			nosearchresult.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			ll_addfriend.setVisibility(View.GONE);
		}

	}
}
