/*
 * Scans QR codes from the camera preview and opens the matching profile. surfaceCreated opens the
 * camera and asks for a single preview frame. onPreviewFrame decodes that frame and asks for the
 * next one whenever no code is found. open reads type and id from the decoded text's query string,
 * then either starts the profile screen and finishes, or shows a toast and arms a new frame after
 * two seconds. surfaceDestroyed cancels any pending rescan and releases the camera, and rescan
 * checks for a null camera, so a late post does nothing.
 */
package cn.com.alterex.funner.util.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.activitys.common.QRCodeGuideActivity;
import cn.com.alterex.funner.activitys.mine.ChildDetailActivity;
import cn.com.alterex.funner.activitys.mine.PersonalInfoActivity;
import cn.com.alterex.funner.models.db.FriendInfoDBEntity;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.UrlUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 扫一扫：从相机预览中识别二维码。宝贝的码（type=child&id=宝贝id）打开宝贝资料（type 2，可申请成为父母），
 * 用户的码（type=user&id=uid，可带 icon_id=头像）打开该用户的资料。extra "type"="child" 时只接受宝贝的码。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	@ViewInject(R.id.preview_view)
	SurfaceView preview_view;
	@ViewInject(R.id.btn_right)
	Button btn_right;

	private Camera camera;
	private Handler handler = new Handler();
	private Runnable rescan = new Runnable() {
		@Override
		public void run() {
			if (camera != null) {
				camera.setOneShotPreviewCallback(CaptureActivity.this);
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.twodimcode;
	}

	@Override
	protected void setupViews() {
		setTitle("扫一扫");
		preview_view.getHolder().addCallback(this);
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CaptureActivity.this, QRCodeGuideActivity.class));
			}
		});
	}

	@Override
	protected void initialized() {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// Rotates only the on-screen preview for portrait display; the frame data keeps the
			// sensor's orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// A one-shot callback delivers a single frame, so each decode attempt has to arm the
			// next one.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			showToast("无法打开相机");
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cancelling the pending rescan before the release stops it from arming a callback on a
		// camera that is going away.
		handler.removeCallbacks(rescan);
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The whole frame is the decode area, with no crop, so the luminance plane is read from
		// offset 0 at the full preview size.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			open(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
		} catch (ReaderException e) {
			// No readable code in this frame, so ask for the next one.
			camera.setOneShotPreviewCallback(this);
		}
	}

	private void open(String code) {
		String type = UrlUtil.getQueryParameter(code, "type");
		String id = UrlUtil.getQueryParameter(code, "id");
		boolean forChild = "child".equals(getIntent().getStringExtra("type"));
		// The && binds first, so a code passes only with a non-empty id and either type child, or
		// type user when the screen was not opened for a child. For example, "?type=user&id=7" is
		// rejected when the extra type is child.
		if (CheckUtil.isEmpty(id) || !"child".equals(type) && (forChild || !"user".equals(type))) {
			showToast(forChild ? "请扫描宝贝的二维码" : "无法识别的二维码");
			// The delay keeps the same rejected code, still in view, from raising a toast on every
			// frame.
			handler.postDelayed(rescan, 2000);
			return;
		}
		if ("child".equals(type)) {
			startActivity(new Intent(this, ChildDetailActivity.class).putExtra("childId", id).putExtra("type", 2));
		} else {
			startActivity(new Intent(this, PersonalInfoActivity.class).putExtra("uid", id)
					.putExtra("icon_id", UrlUtil.getQueryParameter(code, "icon_id"))
					.putExtra("persontype", personType(id)));
		}
		// Finishing takes the scanner off the back stack, so leaving the profile does not return
		// here.
		finish();
	}

	// 自己的码打开自己的资料，好友的可删除，其他人的可加为好友
	private int personType(String uid) {
		// This compares strings, so the scanned id must equal the stored uid exactly.
		if (uid.equals(SPUtil.getString(this, "uid", "0"))) {
			return PersonalInfoActivity.TYPE_NONE;
		}
		try {
			if (FunnerDBUtils.getDB(this).findFirst(Selector.from(FriendInfoDBEntity.class).where("uid", "=", uid)) != null) {
				return PersonalInfoActivity.TYPE_DELETE;
			}
		} catch (DbException e) {
			// A database error is only logged and counts as "not a friend", which gives
			// TYPE_INVITE.
			e.printStackTrace();
		}
		return PersonalInfoActivity.TYPE_INVITE;
	}
}
