/*
 * Shows a child that was just created. The icon is loaded from icon_id at once, and the details
 * are fetched by childId to fill the nickname, sex icon, birthday and parent row. When the child
 * has exactly one parent, that parent's icon is shown along with an invite link for the other
 * parent, which opens InviteFriendActivity. The right button closes the screen.
 */
package cn.com.alterex.funner.activitys.mine;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.activitys.InviteFriendActivity;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.ChildDetailJB;
import cn.com.alterex.funner.models.ChildInfo;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.TimeUtils;
import cn.com.alterex.funner.widget.TypefaceTextView;

import com.lidroid.xutils.view.annotation.ViewInject;

public class ChildAddFinishActivity extends BaseActivity implements IRequest,
		View.OnClickListener {

	@ViewInject(R.id.iv_header)
	ImageView iv_header;
	@ViewInject(R.id.btn_right)
	TypefaceTextView btn_right;
	@ViewInject(R.id.ll_invite)
	LinearLayout ll_invite;
	@ViewInject(R.id.nickname)
	TypefaceTextView nickname;
	@ViewInject(R.id.birthday)
	TypefaceTextView birthday;
	@ViewInject(R.id.ll_father)
	LinearLayout ll_father;
	@ViewInject(R.id.iv_father)
	ImageView iv_father;
	@ViewInject(R.id.ll_mother)
	LinearLayout ll_mother;
	@ViewInject(R.id.iv_mother)
	ImageView iv_mother;

	@ViewInject(R.id.tv_invite)
	TypefaceTextView tv_invite;

	String childId;
	String icon_id;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_addchild_finish;
	}

	@Override
	protected void setupViews() {
		setTitle(getResources().getString(R.string.txt_child_add_success));
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setText(getResources().getString(R.string.txt_btn_finish));
		btn_right.setOnClickListener(this);
		ll_invite.setOnClickListener(this);
	}

	@Override
	protected void initialized() {
		// Both extras fall back to "" when absent. getExtras() must be non-null, and
		// ChildAddActivity always sets both extras.
		childId = getIntent().getExtras().getString("childId", "");
		icon_id = getIntent().getExtras().getString("icon_id", "");
		bitmapUtils.display(iv_header,
				NetURL.iconbyfid("child", icon_id),
				new RoundedBitmapLoadCallBack());
		NetUtils.stringRequestGet(NetURL.CHILDDETAIL, this,
				NetURL.childDetail(childId), ChildDetailJB.class);
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.CHILDDETAIL:
			Drawable sex;
			ChildDetailJB child = (ChildDetailJB) t;
			if (child.errcode == 0) {
				if (child.childinfo != null) {
					nickname.setText(child.childinfo.nickname);
					// Any value other than "男", null included, gets the female icon.
					if ("男".equals(child.childinfo.sex)) {
						sex = getResources().getDrawable(R.drawable.male);
					} else {
						sex = getResources().getDrawable(R.drawable.female);
					}
					// setCompoundDrawables draws using the drawable's bounds, so they are set to
					// its minimum size first.
					sex.setBounds(0, 0, sex.getMinimumWidth(),
							sex.getMinimumHeight());
					nickname.setCompoundDrawables(null, null, sex, null);
					birthday.setText(TimeUtils
							.getBirthday(child.childinfo.birthday));

					// 宝贝的父母信息
					if (child.childinfo.parentlist != null
							&& child.childinfo.parentlist.size() == 1) {
						// This runs only when there is exactly one parent. With no parents or with
						// two, the parent and invite rows keep their layout defaults.
						ChildInfo.PARENT parent = child.childinfo.parentlist.get(0);
						// Any relation other than "爸爸" is shown as the mother, and the invite text
						// names the parent who is missing.
						if ("爸爸".equals(parent.relation)) {
							// 爸爸
							ll_father.setVisibility(View.VISIBLE);
							ll_mother.setVisibility(View.GONE);
							bitmapUtils.display(iv_father, NetURL.iconbyfid(
									"user", parent.icon_id),
									new RoundedBitmapLoadCallBack());
							tv_invite.setText(getResources().getString(
									R.string.invite_parent, "妈妈"));
						} else {
							ll_father.setVisibility(View.GONE);
							ll_mother.setVisibility(View.VISIBLE);
							bitmapUtils.display(iv_mother, NetURL.iconbyfid(
									"user", parent.icon_id),
									new RoundedBitmapLoadCallBack());
							tv_invite.setText(getResources().getString(
									R.string.invite_parent, "爸爸"));
						}
						ll_invite.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Only positive error codes show the server message. Other non-zero codes fail
				// silently.
				if (child.errcode > 0)
					showToast(child.errmsg);
			}
			break;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_invite:
			// Passes "inviteparent" as the type together with this child's id.
			startActivity(new Intent(this, InviteFriendActivity.class)
					.putExtra("type", "inviteparent").putExtra("childId",
							childId));
			break;
		case R.id.btn_right:
			finish();
			break;
		}
	}



}
