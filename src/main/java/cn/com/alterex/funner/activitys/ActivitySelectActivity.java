/*
 * Lets the user choose an activity title, either by typing a custom one or by picking an entry
 * from one of two lists fetched from the server, and returns the choice to the calling screen as a
 * result. The caller's "title" extra, if not empty, pre-fills the text box. initialized sends a
 * GET request, and onResponse builds both list adapters from the reply, links each adapter to the
 * other and gives both the custom checkbox. The save button checks which source is active, puts
 * the chosen fields into the result Intent and finishes.
 */
package cn.com.alterex.funner.activitys;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.adapters.SelectActivityAdapter;
import cn.com.alterex.funner.models.RecordActivityInfo;
import cn.com.alterex.funner.models.RecordActivityInfoJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.Tools;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class ActivitySelectActivity extends BaseActivity implements
		IRequest {
	@ViewInject(R.id.et_content)
	private EditText et_content;
	@ViewInject(R.id.cb_define)
	private CheckBox cb_define;
	@ViewInject(R.id.orderlistview)
	private ListView orderlistview;
	/**
	 * Stays null until the list reply arrives, which is why the listeners test it before using it.
	 */
	private SelectActivityAdapter orderadapter;
	@ViewInject(R.id.favoritelistview)
	private ListView favoritelistview;
	private SelectActivityAdapter favoritedapter;
	@ViewInject(R.id.btn_right)
	private Button btn_right;
	private String title;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_select_activity;
	}

	@Override
	protected void setupViews() {
		super.setTitle("添加活动标题");
		// BaseActivity.onCreate calls setupViews before initialized, so title is already read when
		// initialized fills the text box.
		title = getIntent().getExtras().getString("title");
	}

	@Override
	protected void initialized() {

		btn_right.setText("保存");
		btn_right.setOnClickListener(commitListener);
		if (!CheckUtil.isEmpty(title)) {
			et_content.setText(title);
		}
		cb_define.setOnCheckedChangeListener(defineCheckedListener);
		// Request key GROWLIST must match the case in onResponse that builds both lists.
		NetUtils.stringRequestGet(NetURL.GROWLIST, this, NetURL.growActivitList(),
				RecordActivityInfoJB.class);
	}

	/**
	 * 选择自定义
	 */
	CompoundButton.OnCheckedChangeListener defineCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking "custom" clears the selection in both lists so only one source is chosen.
			// Unchecking leaves both lists unselected. Before the list reply there is nothing to clear.
			if (isChecked && orderadapter != null) {
				orderadapter.positionChecked = -1;
				orderadapter.update(orderlist);
				favoritedapter.positionChecked = -1;
				favoritedapter.update(favoritelist);
			}
		}
	};

	/**
	 * Replaced by the server lists in initActivityList; on save, the adapters' positionChecked
	 * values index into these same references.
	 */
	List<RecordActivityInfo> orderlist = new ArrayList<RecordActivityInfo>();
	List<RecordActivityInfo> favoritelist = new ArrayList<RecordActivityInfo>();

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.GROWLIST:
			RecordActivityInfoJB jb = (RecordActivityInfoJB) t;
			// A non-zero errcode leaves both lists empty and both adapters null, so only a custom
			// title can then be saved.
			if (jb.errcode == 0) {
				initActivityList(jb);
			}
			break;
		}
	}

	private void initActivityList(RecordActivityInfoJB jb) {
		orderlist = jb.activitylist;
		orderadapter = new SelectActivityAdapter(this, orderlist, cb_define);
		orderlistview.setAdapter(orderadapter);
		Tools.setListViewHeight(orderlistview);

		favoritelist = jb.collectlist;
		favoritedapter = new SelectActivityAdapter(this, favoritelist,
				cb_define);
		favoritelistview.setAdapter(favoritedapter);
		Tools.setListViewHeight(favoritelistview);
		// The cross-links are set only after both adapters exist, because each one needs the
		// other's instance.
		orderadapter.setSelectadapter(favoritedapter);
		orderadapter.setActivitylist(favoritelist);
		favoritedapter.setSelectadapter(orderadapter);
		favoritedapter.setActivitylist(orderlist);
	}

	private View.OnClickListener commitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSoftKeyboard();
			// The checkbox decides the source: while it is checked, the typed text is returned
			// even if a list row was selected earlier.
			if (cb_define.isChecked()) {
				// A blank title shows a toast and returns before finish(), so the screen stays
				// open.
				if (checkNull(et_content, "活动标题"))
					return;
				setResult(
						RESULT_OK,
						new Intent().putExtra("selfdefine", true).putExtra(
								"activity_title",
								et_content.getText().toString().trim()));
			} else {
				// If neither list has a selection, or the lists have not arrived, no result is set
				// and finish() returns RESULT_CANCELED to the caller.
				if (orderadapter != null && orderadapter.positionChecked != -1) {
					// The order list is tested first, so if both adapters still held a selection,
					// the order list entry is returned.
					RecordActivityInfo picked = orderlist.get(orderadapter.positionChecked);
					setResult(RESULT_OK, new Intent().putExtra("selfdefine", false)
							.putExtra("activity_id", picked.id)
							.putExtra("activity_title", picked.title)
							.putExtra("activity_typeid", picked.type_id)
							.putExtra("activity_typename", picked.type_name)
							.putExtra("activity_orgname", picked.orgname)
							.putExtra("activity_date", picked.growtime));
				} else if (favoritedapter != null && favoritedapter.positionChecked != -1) {
					RecordActivityInfo picked = favoritelist.get(favoritedapter.positionChecked);
					setResult(RESULT_OK, new Intent().putExtra("selfdefine", false)
							.putExtra("activity_id", picked.id)
							.putExtra("activity_title", picked.title)
							.putExtra("activity_typeid", picked.type_id)
							.putExtra("activity_typename", picked.type_name)
							.putExtra("activity_orgname", picked.orgname)
							.putExtra("activity_date", picked.growtime));
				}
			}
			finish();
		}
	};

	void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter and D-pad centre key events, down and up alike, are consumed here, so no view in
		// the window receives them; all other keys are dispatched normally.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER: {
			return true;
		}
		default: {
			return super.dispatchKeyEvent(event);
		}
		}
	}
}
