/*
 * Collects a new child's photo, nickname, sex, birthday and the user's relation to the child, then
 * creates the child on the server in two chained requests. create() checks the fields and posts
 * the profile. When that CHILDADD response succeeds, the returned id is used to upload the
 * processed photo. Only when the upload succeeds does the screen open the finish screen, broadcast
 * CHILD_ADD_SUCCESS, save the id as the active child and close. The photo path mTempPhotoFile is
 * set in onActivityResult and is shared by the checks, the upload and deleteFile. The radio and
 * date listeners fill sex, relation and birthday, which stay null until the user picks them.
 */
package cn.com.alterex.funner.activitys.mine;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.common.UploadPicActivity;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.net.IRequest2;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.EnvironmentShare;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.GsonUtils;
import cn.com.alterex.funner.util.ImageTools;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.TimeUtils;
import cn.com.alterex.funner.widget.DateTimeSelector.DateTimeSelectorDialogBuilder;
import cn.com.alterex.funner.widget.TypefaceEditText;
import cn.com.alterex.funner.widget.TypefaceTextView;

import com.android.volley.VolleyError;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChildAddActivity extends UploadPicActivity implements IRequest2, View.OnClickListener,
		DateTimeSelectorDialogBuilder.OnSaveListener {
	@ViewInject(R.id.btn_right)
	TypefaceTextView btn_right;

	@ViewInject(R.id.iv_child)
	ImageView iv_child;
	@ViewInject(R.id.et_childNick)
	TypefaceEditText et_childNick;

	@ViewInject(R.id.rg_parent)
	RadioGroup rg_parent;
	@ViewInject(R.id.mother)
	RadioButton mother;
	@ViewInject(R.id.father)
	RadioButton father;

	@ViewInject(R.id.rg_sex)
	RadioGroup rg_sex;
	@ViewInject(R.id.boy)
	RadioButton boy;
	@ViewInject(R.id.girl)
	RadioButton girl;
	@ViewInject(R.id.rl_birthday)
	RelativeLayout rl_birthday;
	@ViewInject(R.id.tv_birthday)
	TypefaceTextView tv_birthday;

	@ViewInject(R.id.loading_text)
	TypefaceTextView loading_text;
	@ViewInject(R.id.progressbar)
	LinearLayout progressbar;

	/**
	 * Raw date string from the date selector. It is sent as-is and checked by
	 * TimeUtils.isOverToday, while the label shows the TimeUtils.getBirthday form.
	 */
	String birthday;
	String sex;
	String relation;
	/**
	 * Server id from a successful create. It goes into the upload URL, the finish screen's extras
	 * and the saved active child id.
	 */
	String childId;
	String icon_id;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_child_add;
	}

	@Override
	protected void setupViews() {
		setTitle(getResources().getString(R.string.toadd_mychildren));
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setText(getResources().getString(R.string.create));
		btn_goback.setVisibility(View.VISIBLE);
		btn_goback.setOnClickListener(this);
		progressbar.setVisibility(View.GONE);
		// The progress bar stays hidden until create() sends the request.
		loading_text.setText("正在创建孩子");
	}

	@Override
	protected void initialized() {
		iv_child.setOnClickListener(this);
		rg_sex.setOnCheckedChangeListener(sexListener);
		rg_parent.setOnCheckedChangeListener(parentListener);
		rl_birthday.setOnClickListener(this);
		btn_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_child:
			// Configures the inherited picker before opening it. The chosen image comes back
			// through onActivityResult.
			setIs_single_choose(true);
			setIsneedZoom(true);
			showPopupWindow();
			break;
		case R.id.rl_birthday:
			// The dialog is built on the first tap and reused, so the save listener is registered
			// only once.
			if (dialogBuilder == null) {
				dialogBuilder = DateTimeSelectorDialogBuilder
						.getInstance(this);
				dialogBuilder.setOnSaveListener(this);
			}
			dialogBuilder.show();
			break;
		case R.id.btn_right:
			create();
			break;
		case R.id.btn_goback:
			// The back key in onKeyDown runs the same cleanup as this button.
			deleteFile();
			finish();
			break;
		}
	}

	/**
	 * The checks run in order, and the first one that fails shows its toast and returns without
	 * sending anything. The nickname is trimmed first, so a name of only spaces counts as empty.
	 * The birthday must also not be later than today.
	 */
	void create() {
		if (CheckUtil.isEmpty(mTempPhotoFile)) {
			showToast("请上传宝贝头像");
			return;
		}

		if (CheckUtil.isEmpty(et_childNick.getText().toString().trim())) {
			showToast("宝贝昵称不能为空");
			return;
		}

		if (CheckUtil.isEmpty(sex)) {
			showToast("请选择宝贝的性别");
			return;
		}
		if (CheckUtil.isEmpty(birthday)) {
			showToast("请选择宝贝的出生日期");
			return;
		}
		if (TimeUtils.isOverToday(birthday)) {
			showToast("宝贝的出生日期不能超过当前日期");
			return;
		}
		if (CheckUtil.isEmpty(relation)) {
			showToast("请选择您与宝贝的关系");
			return;
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("nickname", et_childNick.getText().toString().trim());
		map.put("birthday", birthday);
		map.put("sex", sex);
		map.put("relation", relation);
		map.put("app_token", CommonUtils.getUUID(NetURL.mcontext));

		// The request key 10103 is what onResponse and onError switch on. Changing it here means
		// changing the cases there too. This overload passes this screen as IRequest2, so network
		// errors reach onError.
		NetUtils.jsonObjectRequestPost(NetURL.CHILDADD, this, this,
				NetURL.childAdd(), BaseJB.class, GsonUtils.bean2json(map), "");

		// Disabled so a second tap cannot send a duplicate create while the first is pending.
		// A failed create or upload re-enables it.
		btn_right.setEnabled(false);
		progressbar.setVisibility(View.VISIBLE);
	}

	/**
	 * True only when imgProcess returned a different path from the source image. deleteFile then
	 * removes only that processed copy, never the image it was made from.
	 */
	boolean fileDel = false;

	/**
	 * Runs on the back button, on the back key and after a successful upload.
	 */
	void deleteFile() {
		if (mTempPhotoFile != null && fileDel) {
			File file = new File(mTempPhotoFile);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Maps the checked button to the value sent as "sex". Any other id leaves sex as it was.
	 */
	RadioGroup.OnCheckedChangeListener sexListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.boy:
				sex = "男";
				break;
			case R.id.girl:
				sex = "女";
				break;
			}
		}
	};

	/**
	 * Maps the checked button to the value sent as "relation". Any other id leaves relation as it
	 * was.
	 */
	RadioGroup.OnCheckedChangeListener parentListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.father:
				relation = "爸爸";
				break;
			case R.id.mother:
				relation = "妈妈";
				break;
			}
		}
	};

	DateTimeSelectorDialogBuilder dialogBuilder;

	@Override
	public void onSaveSelectedDate(String selectedDate) {
		birthday = selectedDate;
		tv_birthday.setText(TimeUtils.getBirthday(selectedDate));
	}

	/**
	 * Returning true stops the default back handling, so the processed photo is deleted before the
	 * screen closes.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			deleteFile();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick keeps the earlier photo and its fileDel flag.
		if (Activity.RESULT_OK != resultCode) {
			return;
		}

		File f = null;

		switch (requestCode) {
		case FLAG_CHOOSE_FROM_PHOTO:
			ArrayList<String> mImages = data
					.getStringArrayListExtra("extra_images");
			// Only the first returned path is used. A null or empty list leaves the current photo
			// unchanged.
			if (mImages != null && mImages.size() > 0) {
				f = new File(mImages.get(0));
				mTempPhotoFile = f.getAbsolutePath();
				// The path is replaced by whatever imgProcess returns, and fileDel below compares
				// that result with the source path.
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300,
						1080);
				fileDel = mTempPhotoFile != null
						&& !mTempPhotoFile.equals(f.getAbsolutePath());
				System.out.println("path:" + mTempPhotoFile);
				bitmapUtils.display(iv_child, mTempPhotoFile,
						new RoundedBitmapLoadCallBack());
			}
			break;
		case FLAG_CHOOSE_FROM_CAMERA:
			// Reads the fixed file Camera_temp.jpg in the image cache dir. This name must match
			// the file the camera capture wrote to.
			String fileName = "Camera_temp.jpg";
			f = new File(EnvironmentShare.getImageCacheDir(this), fileName);
			mTempPhotoFile = ImageTools.imgProcess(f.getAbsolutePath(),
					300, 1080);
			fileDel = mTempPhotoFile != null
					&& !mTempPhotoFile.equals(f.getAbsolutePath());
			bitmapUtils.display(iv_child, mTempPhotoFile,
					new RoundedBitmapLoadCallBack());
			break;

		default:
			break;
		}
	};

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.CHILDADD:
			BaseJB baseJB = (BaseJB) t;
			// The child now exists on the server. The button stays disabled while the photo upload
			// runs, and only a failure re-enables it.
			if (baseJB.errcode == 0) {
				childId = baseJB.id;
				NetUtils.uploadFile(NetURL.UPLOADICON, this, this,
						NetURL.uploadiconforfid("child", childId),
						BaseJB.class, mTempPhotoFile);
			} else {
				// Only positive error codes show the server message. Zero means success, and
				// negative codes show nothing. Either way the user can send the create again.
				if (baseJB.errcode > 0)
					showToast(baseJB.errmsg);
				btn_right.setEnabled(true);
				progressbar.setVisibility(View.GONE);
			}
			break;
		case NetURL.UPLOADICON:
			BaseJB base = (BaseJB) t;
			// The upload succeeded. The processed copy is deleted, and the icon is shown from the
			// server using the returned id.
			if (base.errcode == 0) {
				deleteFile();
				icon_id = base.id;
				bitmapUtils.display(iv_child,
						NetURL.iconbyfid("child", icon_id),
						new RoundedBitmapLoadCallBack());
				// The finish screen reads childId and icon_id from these extras.
				startActivity(new Intent(this, ChildAddFinishActivity.class)
						.putExtra("childId", childId).putExtra("icon_id",
								icon_id));
				// 通知宝贝列表 刷新列表
				Intent mIntent = new Intent(
						FunnerConstants.APPBROADCAST.CHILD_ADD_SUCCESS);
				sendBroadcast(mIntent);
				// 保存刚添加宝贝ID到sp
				SPUtil.saveString(getApplicationContext(),
						"activechildid", childId);
				finish();
			} else {
				if (base.errcode > 0)
					showToast(base.errmsg);
				btn_right.setEnabled(true);
				progressbar.setVisibility(View.GONE);
			}
			break;
		}
	};

	@Override
	public void onError(int key, VolleyError error) {
		switch (key) {
		// A failed create or upload shows the error and lets the user send the create again.
		case NetURL.CHILDADD:
		case NetURL.UPLOADICON:
			showToast(error.getMessage());
			btn_right.setEnabled(true);
			progressbar.setVisibility(View.GONE);
			break;
		// This case only shows the error. The button and progress bar are left as they are.
		case NetURL.FILEUPLOAD:
			showToast(error.getMessage());
			break;
		}
	}

}
