/*
 * Shows an activity's consultation thread in one of two modes, chosen by whether the launching
 * intent carries "consult_id". Without it, the screen lists the activity's questions, and tapping
 * one opens this same screen in detail mode for that question. With it, the screen shows the reply
 * floors of one question. setupViews picks the layout and adapter; initialized marks an optional
 * message as read and then calls loadList; onResponse stores the rows in consults, which both the
 * item click and the reply-to-floor click index into. Sending posts to ADDCONSULT and, on success,
 * resets the input and reloads the list.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.adapters.ActiveQuestionDetailAdapter;
import cn.com.alterex.funner.adapters.ActiveQuestionListAdapter;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.ConsultJB;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.FunnerDBUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 活动咨询。extra "activity_id"（和可选的 "msgId"）：问题列表，可以提问；
 * 另带 "consult_id" 时是这个问题的回复楼层，可以回复问题或某一楼。
 */
public class ActiveQuestionListActivity extends BaseActivity implements IRequest, View.OnClickListener {

	private ListView listview;
	private EditText et_content;
	private String activity_id;
	private String consult_id;
	/**
	 * Target of the next reply in detail mode. It starts as the question's own id, a to_reply
	 * click switches it to a floor's id, and a successful post resets it.
	 */
	private String reply_id;
	/**
	 * The input box's original hint, kept so it can be restored after a reply to a floor has
	 * replaced it.
	 */
	private CharSequence hint;
	/**
	 * Rows of the last successful list response; null until the first one arrives.
	 */
	private List<ConsultJB.Consult> consults;
	private ActiveQuestionListAdapter listAdapter;
	private ActiveQuestionDetailAdapter detailAdapter;

	/**
	 * The mode depends only on whether the extra is present, not on its value, so even an empty
	 * consult_id selects the detail layout.
	 */
	private boolean isDetail() {
		return getIntent().hasExtra("consult_id");
	}

	@Override
	protected int getLayoutId() {
		return isDetail() ? R.layout.activity_active_question_detail : R.layout.activity_activequestion;
	}

	@Override
	protected void setupViews() {
		activity_id = getIntent().getStringExtra("activity_id");
		consult_id = getIntent().getStringExtra("consult_id");
		reply_id = consult_id;
		listview = (ListView) findViewById(R.id.listview);
		et_content = (EditText) findViewById(R.id.et_content);
		hint = et_content.getHint();
		((Button) findViewById(R.id.btn_send)).setOnClickListener(this);
		if (isDetail()) {
			setTitle("咨询详情");
			detailAdapter = new ActiveQuestionDetailAdapter(this);
			listview.setAdapter(detailAdapter);
		} else {
			setTitle("在线咨询");
			// Only list mode has an empty view; the nomore view shows while the list adapter has
			// no rows.
			listview.setEmptyView(findViewById(R.id.nomore));
			listAdapter = new ActiveQuestionListAdapter(this);
			listview.setAdapter(listAdapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions map straight onto consults, because onResponse feeds the list
					// adapter that same list.
					startActivity(new Intent(ActiveQuestionListActivity.this, ActiveQuestionListActivity.class)
							.putExtra("activity_id", activity_id).putExtra("consult_id", consults.get(position).id));
				}
			});
		}
	}

	@Override
	protected void initialized() {
		String msgId = getIntent().getStringExtra("msgId");
		// When opened from a message, the stored message is updated only if it is still unclicked.
		// The unread count is therefore refreshed once, and opening the message again changes
		// nothing.
		if (!CheckUtil.isEmpty(msgId)) {
			try {
				DbUtils db = FunnerDBUtils.getDB(this);
				MessageEntity message = db.findFirst(Selector.from(MessageEntity.class).where("id", "=", msgId)
						.and("is_clicked", "=", "0"));
				if (message != null) {
					message.is_clicked = "1";
					db.update(message, "is_clicked");
					HomeActivity.instance.unreadMsg();
				}
			} catch (DbException e) {
				// A database failure is reported, but the list still loads below.
				CrashReport.postCatchedException(new Throwable(e.getMessage()));
			}
		}
		loadList();
	}

	/**
	 * In list mode the parent id "0" asks for the top-level questions; in detail mode the
	 * question's id asks for its replies.
	 */
	private void loadList() {
		NetUtils.stringRequestGet(NetURL.GETCONSULTLIST, this,
				NetURL.getConsultList(activity_id, isDetail() ? consult_id : "0"), ConsultJB.class);
	}

	@Override
	public void onClick(View v) {
		// The reply button's tag is read as the row's position in consults.
		if (v.getId() == R.id.to_reply) {
			// 回复某一楼
			ConsultJB.Consult consult = consults.get((Integer) v.getTag());
			reply_id = consult.id;
			et_content.setHint("回复" + consult.nickname + ":");
			et_content.requestFocus();
		} else if (!checkNull(et_content, "内容")) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("activity_id", activity_id);
			map.put("consult_id", isDetail() ? reply_id : "");
			map.put("detail", et_content.getText().toString().trim());
			NetUtils.jsonObjectRequestPost(NetURL.ADDCONSULT, this, NetURL.addConsult(), BaseJB.class, map);
		}
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.GETCONSULTLIST:
			ConsultJB jb = (ConsultJB) t;
			// errcode 0 is success. A positive code shows the server message, and a negative one
			// is ignored here.
			if (jb.errcode == 0) {
				consults = jb.consultlist;
				if (isDetail()) {
					detailAdapter.update(consults);
				} else {
					listAdapter.update(consults);
				}
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;
		case NetURL.ADDCONSULT:
			BaseJB base = (BaseJB) t;
			if (base.errcode == 0) {
				showToast(isDetail() ? "回复成功" : "提问成功");
				et_content.setText("");
				et_content.setHint(hint);
				// The reply target falls back to the question itself, and the reload shows the new
				// entry.
				reply_id = consult_id;
				loadList();
			} else if (base.errcode > 0) {
				showToast(base.errmsg);
			}
			break;
		}
	}
}
