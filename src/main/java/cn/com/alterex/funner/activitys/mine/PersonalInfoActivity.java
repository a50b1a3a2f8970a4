/*
 * Shows a user's profile. Depending on the mode in the launching intent, it either lets the
 * signed-in user edit their own nickname, sex, birthday and avatar, or offers one action on
 * another user: send a friend request, accept a friend or parent request, or delete a friend.
 * setupViews reads the extras, and initialized fetches the profile, configures the mode and wires
 * the listeners. Every server reply, keyed by a NetURL constant, comes back through onResponse or
 * onError. Edits go out one field at a time through updateUserInfo, while avatar uploads start
 * from onActivityResult, so uid, icon_id, birthday and messageid are state shared across these
 * callbacks.
 */
package cn.com.alterex.funner.activitys.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.ImagePagerActivity;
import cn.com.alterex.funner.activitys.SexActivity;
import cn.com.alterex.funner.activitys.common.InputTextActivity;
import cn.com.alterex.funner.activitys.common.UploadPicActivity;
import cn.com.alterex.funner.adapters.MyChildRecordAdapter;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.db.FriendInfoDBEntity;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.models.mine.UserInfoJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.IRequest2;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.EnvironmentShare;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.ImageTools;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.TimeUtils;
import cn.com.alterex.funner.widget.DateTimeSelector.DateTimeSelectorDialogBuilder;
import cn.com.alterex.funner.widget.ExpandGridView;

import com.android.volley.VolleyError;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人资料
 */
public class PersonalInfoActivity extends UploadPicActivity implements
		IRequest, IRequest2, View.OnClickListener,
		DateTimeSelectorDialogBuilder.OnSaveListener {

	/**
	 * Request codes for startActivityForResult. They share one switch in onActivityResult with the
	 * inherited picture flags, so their values must differ from those flags, since duplicate case
	 * labels would not compile.
	 */
	static final int INPUT_NICKNAME = 3;
	static final int INPUT_SEX = 4;

	@ViewInject(R.id.iv_header)
	ImageView iv_header;
	@ViewInject(R.id.btn_person)
	Button btn_person;
	@ViewInject(R.id.tv_nickname)
	TextView tv_nickname;
	@ViewInject(R.id.tv_sex)
	TextView tv_sex;
	@ViewInject(R.id.tv_birthday)
	TextView tv_birthday;
	@ViewInject(R.id.arrow_header)
	ImageView arrow_header;
	@ViewInject(R.id.arrow_nickname)
	ImageView arrow_nickname;
	@ViewInject(R.id.arrow_sex)
	ImageView arrow_sex;
	@ViewInject(R.id.arrow_birthday)
	ImageView arrow_birthday;
	@ViewInject(R.id.rl_header)
	RelativeLayout rl_header;
	@ViewInject(R.id.rl_nickname)
	RelativeLayout rl_nickname;
	@ViewInject(R.id.rl_sex)
	RelativeLayout rl_sex;
	@ViewInject(R.id.rl_birthday)
	RelativeLayout rl_birthday;
	@ViewInject(R.id.gv_child)
	ExpandGridView gv_child;
	@ViewInject(R.id.ll_child)
	LinearLayout ll_child;
	@ViewInject(R.id.xxchild)
	TextView xxchild;

	/**
	 * uid is the profile being shown and the target of every request. icon_id is the avatar file
	 * id, replaced after a successful upload. birthday holds the raw server value used to seed the
	 * date picker and skip unchanged saves. messageid and childid come from the intent and are
	 * sent with the agree requests.
	 */
	String uid;
	String icon_id;
	String messageid;
	String childid;
	String birthday;
	/**
	 * Selects the screen mode from the TYPE_ constants below. It is read once in setupViews and
	 * consulted again in onClick, onResponse and the child grid click handler.
	 */
	private int persontype = TYPE_NONE;
	/**
	 * True only when image processing wrote a new file rather than returning the picked path;
	 * after a successful upload that generated file is deleted.
	 */
	private boolean fileDel = false;

	/**
	 * Holds the dialog layout inflated by myBuilder; it must be assigned by that call before the
	 * delete confirmation looks up its buttons.
	 */
	private View customView;

	/**
	 * Created on the first birthday tap and reused afterwards, so this activity registers as its
	 * save listener only once.
	 */
	DateTimeSelectorDialogBuilder dialogBuilder;

	/**
	 * Mode values passed as the "persontype" extra; an unknown value leaves the layout's own
	 * button and row states in place.
	 */
	public static int TYPE_NONE = 0;
	public static int TYPE_INVITE = 1;
	public static int TYPE_FRIENDREQ = 2;
	public static int TYPE_FRIENDAGREE = 3;
	public static int TYPE_DELETE = 4;
	public static int TYPE_PARENTREQ = 5;
	public static int TYPE_PARENTAGREE = 6;

	MyChildRecordAdapter adapter;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_personal_info;
	}

	@Override
	protected void setupViews() {

		// Every intent opening this screen must carry extras, since getExtras() returns null
		// otherwise. A missing persontype means the user's own editable profile.
		persontype = getIntent().getExtras().getInt("persontype", TYPE_NONE);
		uid = getIntent().getExtras().getString("uid", "");
		icon_id = getIntent().getExtras().getString("icon_id", "");

		// With no uid supplied, the stored uid of the signed-in user is shown, falling back to "0"
		// if none is stored.
		if (CheckUtil.isEmpty(uid)) {
			uid = SPUtil.getString(this, "uid", "0");
		}

		btn_goback.setVisibility(View.VISIBLE);
		setTitle(getResources().getString(R.string.personal_info));

		// The header image is loaded from icon_id straight away, before the profile request
		// returns.
		bitmapUtils.display(iv_header,
				NetURL.iconbyfid("user", icon_id),
				new RoundedBitmapLoadCallBack());
	}

	@Override
	protected void initialized() {

		// When opened from a message, that message is marked clicked only if it is still
		// unclicked, so unreadMsg on the home screen runs at most once per message.
		String msgId = getIntent().getExtras().getString("msgId");
		if (!CheckUtil.isEmpty(msgId)) {
			try {
				DbUtils dbUtils = FunnerDBUtils.getDB(this);
				MessageEntity message = dbUtils.findFirst(Selector.from(
						MessageEntity.class).where("id", "=", msgId)
						.and("is_clicked", "=", "0"));

				if (message != null) {
					message.is_clicked = "1";
					dbUtils.update(message, "is_clicked");
					// HomeActivity.instance is a static reference, so this line expects the home
					// screen to already exist.
					HomeActivity.instance.unreadMsg();
				}
			} catch (DbException e) {
				// A database failure here is reported and then ignored, and the profile still
				// loads.
				CrashReport.postCatchedException(new Throwable(e.getMessage()));
			}

		}

		// The request is asynchronous. The mode setup below runs first, and the USERINFO reply in
		// onResponse may later override the friend-request button.
		NetUtils.stringRequestGet(NetURL.USERINFO, this,
				NetURL.userInfo(uid), UserInfoJB.class);

		// 配置个人资料编辑查看
		if (persontype == TYPE_NONE) {
			setEditable(true);
			setArrowVisibility(true);
		} else if (persontype == TYPE_INVITE) {
			setEditable(false);
			setArrowVisibility(false);
			btn_person.setEnabled(true);
		} else if (persontype == TYPE_FRIENDREQ) {
			setEditable(false);
			setArrowVisibility(false);
			// isdeal "0" means the request is still pending; any value other than "0" or "1" keeps
			// the layout's default button text.
			String isdeal = getIntent().getExtras().getString("isdeal", "0");
			if ("0".equals(isdeal)) {
				btn_person.setText("同意好友请求");
				btn_person.setEnabled(true);
			} else if ("1".equals(isdeal)) {
				btn_person.setText("已同意");
				btn_person.setEnabled(false);
			}
		} else if (persontype == TYPE_DELETE) {
			String delable = getIntent().getExtras().getString("delable");
			setEditable(false);
			setArrowVisibility(false);
			// This re-enables the child grid that setEditable(false) just disabled, so a friend's
			// children can still be opened in delete mode.
			gv_child.setEnabled(true);
			btn_person.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_delete_bg));
			btn_person.setText("删除好友");
			if ("0".equals(delable)) {
				btn_person.setVisibility(View.GONE);
			} else {
				btn_person.setVisibility(View.VISIBLE);
			}
		} else if (persontype == TYPE_PARENTREQ) {
			childid = getIntent().getExtras().getString("childid");
			setEditable(false);
			setArrowVisibility(false);
			String isdeal = getIntent().getExtras().getString("isdeal", "0");
			if ("0".equals(isdeal)) {
				btn_person.setText("同意成为父母");
				btn_person.setEnabled(true);
			} else if ("1".equals(isdeal)) {
				btn_person.setText("已同意");
				btn_person.setEnabled(false);
			}
		} else if (persontype == TYPE_FRIENDAGREE) {
			setEditable(false);
			setArrowVisibility(false);
			// An accepted friend gets no action button, overriding the VISIBLE set by
			// setArrowVisibility(false).
			btn_person.setVisibility(View.GONE);
		}

		rl_header.setOnClickListener(this);
		rl_nickname.setOnClickListener(this);
		rl_sex.setOnClickListener(this);
		rl_birthday.setOnClickListener(this);
		iv_header.setOnClickListener(this);
		btn_person.setOnClickListener(this);
	}

	/**
	 * Editable mode shows the arrows and hides the action button, and view mode does the opposite,
	 * so the two are never shown together.
	 */
	private void setArrowVisibility(boolean b) {
		if (b) {
			arrow_header.setVisibility(View.VISIBLE);
			arrow_nickname.setVisibility(View.VISIBLE);
			arrow_sex.setVisibility(View.VISIBLE);
			arrow_birthday.setVisibility(View.VISIBLE);
			btn_person.setVisibility(View.GONE);
		} else {
			arrow_header.setVisibility(View.GONE);
			arrow_nickname.setVisibility(View.GONE);
			arrow_sex.setVisibility(View.GONE);
			arrow_birthday.setVisibility(View.GONE);
			btn_person.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns the four edit rows and the child grid on or off together; the header image stays
	 * clickable, so the big avatar is always viewable.
	 */
	private void setEditable(boolean b) {
		rl_header.setEnabled(b);
		rl_nickname.setEnabled(b);
		rl_sex.setEnabled(b);
		rl_birthday.setEnabled(b);
		gv_child.setEnabled(b);
	}

	@Override
	public <T> void onResponse(int key, T t) {
		// Every reply follows the same rule: errcode 0 is success, a positive code shows the
		// server's errmsg, and a negative code falls through with no message.
		switch (key) {

		case NetURL.USERUPDATEINFO:
			BaseJB jb = (BaseJB) t;
			if (jb.errcode == 0) {
				showToast("个人资料更新成功");
				// The UPDATEMINE broadcast lets other screens refresh after any saved field.
				sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.UPDATEMINE));
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;

		case NetURL.USERINFO:
			final UserInfoJB user = (UserInfoJB) t;
			if (user.errcode == 0) {
				if (user.userinfo != null) {
					tv_nickname.setText(user.userinfo.nickname);
					tv_sex.setText(user.userinfo.sex);

					// The birthday label is only replaced when the server sends a value, but the
					// raw value is stored even when empty.
					if (!CheckUtil.isEmpty(user.userinfo.birthday)) {
						tv_birthday.setText(TimeUtils
								.getBirthday(user.userinfo.birthday));
					}
					birthday = user.userinfo.birthday;
				}
				if (user.userinfo != null
						&& user.userinfo.childlist != null
						&& user.userinfo.childlist.size() > 0) {

					ll_child.setVisibility(View.VISIBLE);
					xxchild.setVisibility(View.VISIBLE);
					xxchild.setText(user.userinfo.nickname + "的孩子");
					adapter = new MyChildRecordAdapter(
							getApplicationContext(), user.userinfo.childlist);
					gv_child.setAdapter(adapter);
					gv_child.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去掉点击后的背景

					// Example: one child uses a single column, while two or three children use two
					// columns.
					if (user.userinfo.childlist.size() == 1) {
						gv_child.setNumColumns(1);
					} else {
						gv_child.setNumColumns(2);
					}

					gv_child.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Child details open with type 1 normally and type 0 when viewing a
							// friend from delete mode.
							int childtype = 1;
							if (persontype == TYPE_DELETE) {// 删除好友的操作的
								childtype = 0;
							}
							startActivity(new Intent(PersonalInfoActivity.this,
									ChildDetailActivity.class).putExtra(
									"childId",
									user.userinfo.childlist.get(position).id)
									.putExtra("type", childtype));
						}
					});
				} else {
					// 如果没有小孩信息设置小孩的布局
					ll_child.setVisibility(View.GONE);
				}
				// The server state can show a friend request as already accepted even when the
				// intent's isdeal said "0", so the button is switched to its disabled "agreed"
				// state, whether or not the user has children.
				if (user.userinfo != null && "yes".equals(user.userinfo.status_friend)
						&& persontype == TYPE_FRIENDREQ) { // 如果 和此用户成为好友则改变状态
					setEditable(false);
					setArrowVisibility(false);
					btn_person.setVisibility(View.VISIBLE);
					btn_person.setText("已同意");
					btn_person.setEnabled(false);
				}
			} else if (user.errcode > 0) {
				showToast(user.errmsg);
			}
			break;
		case NetURL.FRIENDREQ:
			BaseJB freqjb = (BaseJB) t;
			if (freqjb.errcode == 0) {
				showToast("申请好友成功");
				// After a successful request the button is disabled, so the same user cannot be
				// asked twice from this page.
				btn_person.setText("已申请");
				btn_person.setEnabled(false);

				Intent mIntent = new Intent(
						FunnerConstants.APPBROADCAST.FRIEND_REQ);
				sendBroadcast(mIntent);

			} else if (freqjb.errcode > 0) {
				showToast(freqjb.errmsg);
			}
			break;

		case NetURL.FRIENDAGREE:
			BaseJB fagreejb = (BaseJB) t;
			if (fagreejb.errcode == 0) {
				showToast("好友申请已同意");
				btn_person.setText("已同意");
				btn_person.setEnabled(false);

				Intent mIntent = new Intent(
						FunnerConstants.APPBROADCAST.FRIEND_AGREE);
				sendBroadcast(mIntent);

				// 更新消息状态(已处理)
				DbUtils db = FunnerDBUtils.getDB(getApplicationContext());
				try {
					// messageid is set only when the agree button is pressed, just before this
					// request is sent. findFirst returns null when no row has that id (or the
					// page was opened without one), and then there is no row to mark.
					MessageEntity messageentity = db.findFirst(Selector.from(
							MessageEntity.class).where("id", "=", messageid));
					if (messageentity != null) {
						messageentity.is_deal = "1";
						db.update(messageentity, "is_deal");
					}
					sendBroadcast(new Intent(
							FunnerConstants.APPBROADCAST.MESSAGELISTUPDATE));
				} catch (DbException e) {
					CrashReport.postCatchedException(new Throwable("更新消息状态错误"));
				}
			} else if (fagreejb.errcode > 0) {
				showToast(fagreejb.errmsg);
			}
			break;

		case NetURL.FRIENDDELETE:
			BaseJB deljb = (BaseJB) t;
			// On success the friend's cached row is removed by uid, and the screen closes. A
			// failed local delete is only printed, so finish still runs.
			if (deljb.errcode == 0) {
				showToast("好友已删除");
				btn_person.setText("已删除");
				btn_person.setEnabled(false);

				Intent mIntent = new Intent(
						FunnerConstants.APPBROADCAST.FRIEND_DELETE);
				sendBroadcast(mIntent);
				try {
					FunnerDBUtils
							.getDB(getApplicationContext())
							.delete(FriendInfoDBEntity.class,
									WhereBuilder.b("uid", "=", uid));
				} catch (DbException e) {
					e.printStackTrace();
				}
				finish();
			} else if (deljb.errcode > 0) {
				showToast(deljb.errmsg);
			}
			break;
		// This mirrors the friend-agree branch but sends no friend broadcast. It marks the
		// originating message as dealt with, then asks message lists to refresh.
		case NetURL.PARENTAGREE:
			BaseJB parentjb = (BaseJB) t;
			if (parentjb.errcode == 0) {
				showToast("已同意成为父母");
				btn_person.setText("已同意");
				btn_person.setEnabled(false);
				// 更新消息状态(已处理)
				DbUtils db = FunnerDBUtils.getDB(getApplicationContext());
				try {
					MessageEntity messageentity = db.findFirst(Selector.from(
							MessageEntity.class).where("id", "=", messageid));
					if (messageentity != null) {
						messageentity.is_deal = "1";
						db.update(messageentity, "is_deal");
					}
					sendBroadcast(new Intent(
							FunnerConstants.APPBROADCAST.MESSAGELISTUPDATE));
				} catch (DbException e) {
					CrashReport.postCatchedException(new Throwable("更新消息状态错误"));
				}
			} else if (parentjb.errcode > 0) {
				showToast(parentjb.errmsg);
			}
			break;

		case NetURL.UPLOADICON:

			BaseJB base = (BaseJB) t;
			if (base.errcode == 0) {
				showToast("上传头像成功");

				sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.UPDATEMINE));

				// The processed copy is deleted only after the server has the image; the user's
				// original file is never deleted here because fileDel is false when the paths
				// match.
				if (mTempPhotoFile != null && fileDel) {
					File file = new File(mTempPhotoFile);
					if (file.exists()) {
						file.delete();
					}
				}

				// The server's new file id replaces icon_id, so the header and a later tap on it
				// both use the new avatar.
				icon_id = base.fid;
				bitmapUtils.display(
						iv_header,
						NetURL.iconbyfid("user",
								icon_id), new RoundedBitmapLoadCallBack());
			} else if (base.errcode > 0) {
				showToast(base.errmsg);
			}

			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.iv_header:
			// The full-size variant is opened in the pager as a one-image list at index 0.
			imageBrower(0, new String[] { NetURL.iconbyfid(
					"user_big", icon_id) });
			break;
		case R.id.rl_birthday:

			if (dialogBuilder == null) {
				dialogBuilder = DateTimeSelectorDialogBuilder
						.getInstance(this);
				dialogBuilder.setOnSaveListener(this);
			}
			// The wheel starts at the current birthday when one is known; otherwise it keeps the
			// picker's own default.
			if (!CheckUtil.isEmpty(birthday)) {
				dialogBuilder.setWheelViewTime(birthday);
			}
			dialogBuilder.show();

			break;
		case R.id.rl_header:
			// The avatar picker allows one image with cropping; its result arrives in
			// onActivityResult under the inherited picture flags.
			setIs_single_choose(true);
			setIsneedZoom(true);
			showPopupWindow();
			break;
		case R.id.rl_nickname:
			// The current nickname is prefilled, and input is capped at 10 characters.
			startActivityForResult(
					new Intent(PersonalInfoActivity.this,
							InputTextActivity.class).putExtra("title", "更改昵称")
							.putExtra("content",
									tv_nickname.getText().toString())
							.putExtra("max_count", 10), INPUT_NICKNAME);
			break;
		case R.id.rl_sex:
			startActivityForResult(
					new Intent(getApplicationContext(), SexActivity.class)
							.putExtra("oldsex", tv_sex.getText().toString()
									.trim()), INPUT_SEX);
			break;

		case R.id.btn_person:
			if (persontype == TYPE_INVITE) {
				NetUtils.stringRequestGet(
						NetURL.FRIENDREQ, this,
						NetURL.friendReq(uid), BaseJB.class);
			} else if (persontype == TYPE_FRIENDREQ) {
				// messageid is read here, just before the agree request, because the FRIENDAGREE
				// reply uses it to mark the message as dealt with.
				messageid = getIntent().getExtras().getString("messageid");
				NetUtils.stringRequestGet(
						NetURL.FRIENDAGREE, this,
						NetURL.friendAgree(uid, messageid), BaseJB.class);
			} else if (persontype == TYPE_DELETE) {

				// myBuilder must run before the lookups below because it inflates the customView
				// they search; the dialog is shown first so that the handle for cancel exists.
				AlertDialog.Builder builder = myBuilder();
				final AlertDialog dialog = builder.show();

				RelativeLayout customviewlayTitle = (RelativeLayout) customView
						.findViewById(R.id.customviewlayTitle);
				customviewlayTitle.setVisibility(View.GONE);
				TextView dialoginfo = (TextView) customView
						.findViewById(R.id.dialoginfo);
				dialoginfo.setText("确定要删除吗？");

				Button btnconfirm = (Button) customView
						.findViewById(R.id.btnconfirm);
				btnconfirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Confirm sends the delete request only; a successful reply then closes
						// the activity in onResponse.
						NetUtils.stringRequestGet(
								NetURL.FRIENDDELETE,
								PersonalInfoActivity.this,
								NetURL.friendDelete(uid), BaseJB.class);

					}
				});
				Button btncnacel = (Button) customView
						.findViewById(R.id.btncancel);
				btncnacel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}
				});

			} else if (persontype == TYPE_PARENTREQ) {
				// Parent agreement also needs the childid captured in initialized.
				messageid = getIntent().getExtras().getString("messageid");
				NetUtils.stringRequestGet(NetURL.PARENTAGREE,
						this, NetURL.agreeParent(uid, childid, messageid),
						BaseJB.class);
			}

			break;
		default:
			break;
		}
	}

	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	/**
	 * Sends only the keys in the map, so each edit updates one field; the reply comes back as
	 * USERUPDATEINFO.
	 */
	private void updateUserInfo(Map<String, Object> map) {

		NetUtils.jsonObjectRequestPost(
				NetURL.USERUPDATEINFO, this,
				NetURL.userUpdateinfo(), BaseJB.class, map);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed child screen changes nothing, so data is only read after
		// RESULT_OK.
		if (resultCode != Activity.RESULT_OK)
			return;
		File file = null;
		switch (requestCode) {

		case INPUT_NICKNAME:
			Map<String, Object> map_nickname = new HashMap<String, Object>();
			map_nickname.put("nickname", data.getStringExtra("content"));
			// The label is updated before the server answers and is not rolled back if the update
			// fails.
			tv_nickname.setText(data.getStringExtra("content"));
			updateUserInfo(map_nickname);
			// The children heading embeds the nickname, so it is rebuilt to match the new name.
			xxchild.setText(tv_nickname.getText().toString() + "的孩子");
			break;
		case INPUT_SEX:
			Map<String, Object> map = new HashMap<String, Object>();
			String sex = data.getStringExtra("sex");
			map.put("sex", sex);
			updateUserInfo(map);
			tv_sex.setText(sex);
			break;
		case FLAG_CHOOSE_FROM_PHOTO:

			ArrayList<String> mImages = data
					.getStringArrayListExtra("extra_images");
			if (mImages != null && mImages.size() > 0) {
				// Only the first picked image is used.
				file = new File(mImages.get(0));
				mTempPhotoFile = file.getAbsolutePath();

				// imgProcess may return the same path or a new one. For example, a picked /a.jpg
				// returned as /a.jpg gives fileDel false, while a new path gives fileDel true so
				// the generated file is removed after upload.
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile,
						300,
						1080.0F);

				// 如果返回文件路径不一致，则需要删除生成文件
				fileDel = mTempPhotoFile != null
						&& !mTempPhotoFile.equals(file.getAbsolutePath());

				System.out.println("path:" + mTempPhotoFile);
				NetUtils.uploadFile(NetURL.UPLOADICON,
						this, this, NetURL.uploadiconforfid(
								"user", uid),
						BaseJB.class, mTempPhotoFile);
			}

			break;
		case FLAG_CHOOSE_FROM_CAMERA:
			// The camera writes to a fixed file name in the image cache directory, so each capture
			// overwrites the previous one.
			String fileName = "Camera_temp.jpg";
			file = new File(EnvironmentShare.getImageCacheDir(this), fileName);

			mTempPhotoFile = file.getAbsolutePath();

			mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile,
					300,
					1080.0F);

			// 如果返回文件路径不一致，则需要删除生成文件
			fileDel = mTempPhotoFile != null
					&& !mTempPhotoFile.equals(file.getAbsolutePath());

			NetUtils.uploadFile(NetURL.UPLOADICON, this,
					this, NetURL.uploadiconforfid(
							"user", uid),
					BaseJB.class, mTempPhotoFile);

			break;

		default:
			break;
		}
	}

	@Override
	public void onSaveSelectedDate(String selectedDate) {
		// An empty selection or the same date as before sends nothing.
		if (!CheckUtil.isEmpty(selectedDate) && !selectedDate.equals(birthday)) {

			// 判断出生日期是否大于当前日期
			if (TimeUtils.isOverToday(selectedDate)) {
				showToast("出生日期不能超过当前日期");
				return;
			}

			// birthday is updated locally before the server reply, which lets the next picker open
			// on the new date.
			birthday = selectedDate;
			tv_birthday.setText(TimeUtils.getBirthday(selectedDate));

			Map<String, Object> map_birthday = new HashMap<String, Object>();
			map_birthday.put("birthday", selectedDate);
			updateUserInfo(map_birthday);
		}
	}

	protected AlertDialog.Builder myBuilder() {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);

		// A new view is inflated on each call, replacing customView, so lookups always hit the
		// dialog just built.
		customView = inflater.inflate(R.layout.customdialog, null);

		return builder.setView(customView);
	}

	@Override
	public void onError(int key, VolleyError error) {
		// Only avatar upload errors are shown to the user; failures of other requests produce no
		// message here.
		switch (key) {
		case NetURL.UPLOADICON:
			showToast(error.getMessage());
			break;

		default:
			break;
		}

	}

}
