/*
 * Runs the app's child screens end to end under Robolectric against an in-process backend
 * replacement from TestBackend. Each test logs an account in, seeds data either with direct API
 * calls or by working the UI, then checks both the screens and the backend's stored model objects.
 * The helpers sign requests with the app's token and simulate album picks, date dialog choices and
 * QR camera frames. Tests chain screens by taking the intent an activity just started and building
 * the next activity from it. The backend is shared by every test in the class, so children created
 * by one test stay in its children map.
 */
package cn.com.alterex.funner;

import static cn.com.alterex.funner.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.Model;
import cn.com.alterex.funner.activitys.InviteFriendActivity;
import cn.com.alterex.funner.activitys.SexActivity;
import cn.com.alterex.funner.activitys.common.InputTextActivity;
import cn.com.alterex.funner.activitys.mine.AddChildActivity;
import cn.com.alterex.funner.activitys.mine.ChildAddActivity;
import cn.com.alterex.funner.activitys.mine.ChildAddFinishActivity;
import cn.com.alterex.funner.activitys.mine.ChildDetailActivity;
import cn.com.alterex.funner.activitys.mine.ChildrenListActivity;
import cn.com.alterex.funner.activitys.mine.InviteCodeActivity;
import cn.com.alterex.funner.activitys.mine.PersonalInfoActivity;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.zxing.CaptureActivity;
import cn.sharesdk.framework.Platform;

/** Jobs 43–52: children, their invite codes, QR codes and parent requests. */
@RunWith(RobolectricTestRunner.class)
public class ChildrenJobsTest {
	/** before the application starts, so that its own start-up requests reach the backend replacement */
	@BeforeClass
	public static void backend() {
		// The returned server is discarded; only the side effect of the call matters here.
		TestBackend.server();
	}


	private static BackendServer b() {
		// Each call goes through TestBackend.server(), so all helpers and tests talk to whatever
		// instance it hands out.
		return TestBackend.server();
	}

	private static JsonObject api(String token, String path, String body) {
		// The token is appended with "&" when the path already has a query and with "?" otherwise,
		// so "delchild?child_id=7" becomes "/testfunner/user/delchild?child_id=7&access_token=T".
		String url = "/testfunner/user/" + path + (path.contains("?") ? "&" : "?") + "access_token=" + token;
		// A null body means GET and any other body means POST. The reply must be a JSON object, or
		// getAsJsonObject throws.
		return JsonParser.parseString(b().call(body == null ? "GET" : "POST", url, body)).getAsJsonObject();
	}

	private static String addChild(String token, String nick, String relation) {
		// Adds a boy born 2014-03-05 with the given nickname and relation, and returns the id
		// field of the reply. Both values are pasted into the JSON as they are, so they must not
		// contain quotes.
		return api(token, "addchild", "{\"nickname\":\"" + nick + "\",\"sex\":\"男\",\"birthday\":\"2014-03-05\",\"relation\":\"" + relation + "\"}")
				.get("id").getAsString();
	}

	/** Logs a fresh account in through the app; returns its token. */
	private static String login() {
		TestBackend.login();
		// The token is read from the static NetURL.token, so it is whatever the app stored after
		// its own login.
		return NetURL.token;
	}

	private static int myUid() {
		// The uid comes from the app's shared preferences, with "0" when none is stored; parseInt
		// throws on a non-numeric value.
		return Integer.parseInt(SPUtil.getString(RuntimeEnvironment.getApplication(), "uid", "0"));
	}

	/** A child of another account, with that account as its one parent. */
	private static Model.Child othersChild(String relation) {
		// A separate mobile and device name make a second account, so the app's signed-in user is
		// not a parent of this child.
		String m = TestBackend.newMobile();
		b().createAccount(m, "pw");
		// Returns the backend's own model object, which tests read later to see changes such as a
		// new parent.
		return b().children.get(addChild(b().loginFrom(m, "pw", "dev" + m), "乐乐", relation));
	}

	private static <T extends Activity> T start(Class<T> c, Intent i) {
		// setup() drives the activity through creation and resume, so its views and first requests
		// exist on return.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static Intent detail(String childId, int type) {
		// Type 1 is what the children list sends for the user's own child (job43), and type 2 is
		// what the scanner sends for someone else's (job47).
		return new Intent(RuntimeEnvironment.getApplication(), ChildDetailActivity.class).putExtra("childId", childId).putExtra("type", type);
	}

	private static void toast(String text) {
		// Only the latest toast is compared, so a later toast hides an earlier match.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The user taps the avatar and picks a photo from the album; the picker's result comes back as the app expects. */
	private static File pickPhoto(Activity a, int trigger) throws Exception {
		return pickPhoto(a, trigger, 64);
	}

	/** As above, with a photo this wide (one wider than 1080 is sent as a smaller copy). */
	private static File pickPhoto(Activity a, int trigger, int width) throws Exception {
		// The nanoTime name keeps two picks in one test from sharing a file, which job48 relies on
		// when it checks both photos still exist.
		File f = new File(a.getCacheDir(), "pick" + System.nanoTime() + ".png");
		BufferedImage img = new BufferedImage(width, 64, BufferedImage.TYPE_INT_RGB);
		// The image is 64 pixels high whatever its width, e.g. 1500×64 for the wide case.
		img.setRGB(5, 5, 0xff0000);
		ImageIO.write(img, "png", f);
		a.findViewById(trigger).performClick();
		ShadowActivity s = shadowOf(a);
		// The first screen opened is a chooser, answered with clicked = 2, the choice that leads
		// on to the album here.
		Intent select = s.getNextStartedActivity();
		// Each receiveResult answers the intent just taken from the queue, so these steps must
		// stay in this order.
		s.receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("clicked", 2));
		Intent album = s.getNextStartedActivity();
		// The album screen must be asked for exactly one photo.
		assertEquals(1, album.getIntExtra("extra_photo_num", 0));
		s.receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("extra_images", new ArrayList<>(Collections.singletonList(f.getPath()))));
		return f;
	}

	/** Picks a date in the app's date dialog and confirms it. */
	private static void pickDate(Activity a, int row, int y, int m, int d) {
		a.findViewById(row).performClick();
		// The click must open the dialog first, as the latest dialog is read straight after.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) shadowOf(dialog).getView()).updateDate(y, m - 1, d);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work queued on the main looper so the confirmed date reaches the screen before the
		// caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the scanner and shows the camera a preview frame holding the given text as a QR code. */
	private static CaptureActivity scan(String text, String type) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
		// A null type adds no extra, which is how job47 scans a user code and job51 scans a child
		// code.
		if (type != null) i.putExtra("type", type);
		CaptureActivity a = start(CaptureActivity.class, i);
		SurfaceView preview = a.findViewById(R.id.preview_view);
		// The fake surface never reports itself, so each registered callback is told by hand that
		// the surface exists before the activity's camera field is read.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(preview.getHolder());
		Camera camera = ReflectionHelpers.getField(a, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square on the shorter side; a 640×480 preview gives side 480, left 80 and
		// top 0.
		int side = Math.min(size.width, size.height);
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 holds width*height luma bytes followed by half as many chroma bytes, hence the
		// factor of 3/2.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// 0xff makes every luma byte white.
		Arrays.fill(nv21, (byte) 0xff);
		int left = (size.width - side) / 2, top = (size.height - side) / 2;
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++) if (m.get(x, y)) nv21[(top + y) * size.width + left + x] = 0;
		// Hands the frame to the activity's preview callback as if the camera had produced it.
		shadowOf(camera).invokePreviewCallback(nv21);
		return a;
	}

	@Test
	public void job43_myChildren() {
		String token = login();
		ChildrenListActivity a = start(ChildrenListActivity.class, new Intent());
		// Waiting for the empty state first makes sure the later count comes from the reload and
		// not from the first load.
		waitFor(() -> a.findViewById(R.id.ll_nochild).getVisibility() == View.VISIBLE);
		String id = addChild(token, "豆豆", "爸爸");
		// The child was added behind the app's back, so this broadcast is what makes the list
		// reload.
		a.sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.CHILD_ADD_SUCCESS));
		ListView list = a.findViewById(R.id.my_children);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_childlist).getVisibility());
		// Builds the rows so that getChildAt(0) returns a view.
		shadowOf(list).populateItems();
		assertEquals("豆豆", ((TextView) list.getChildAt(0).findViewById(R.id.tv_childname)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ChildDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("childId"));
		assertEquals(1, next.getIntExtra("type", 0));
		// The child is deleted on the backend before the detail screen's delete=true result is
		// delivered, so the reload finds nothing.
		api(token, "delchild?child_id=" + id, null);
		shadowOf(a).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("delete", true));
		waitFor(() -> list.getAdapter().getCount() == 0);
		a.findViewById(R.id.btn_right).performClick();
		assertEquals(AddChildActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void job44_addChild() throws Exception {
		login();
		AddChildActivity chooser = start(AddChildActivity.class, new Intent());
		// The chooser finishes itself when it opens the add screen.
		chooser.findViewById(R.id.btn_add).performClick();
		assertTrue(chooser.isFinishing());
		ChildAddActivity a = start(ChildAddActivity.class, shadowOf(chooser).getNextStartedActivity());
		File photo = pickPhoto(a, R.id.iv_child);
		((EditText) a.findViewById(R.id.et_childNick)).setText("  果果 ");
		a.findViewById(R.id.girl).performClick();
		pickDate(a, R.id.rl_birthday, 2013, 9, 12);
		assertEquals("2013年09月12日", ((TextView) a.findViewById(R.id.tv_birthday)).getText().toString());
		a.findViewById(R.id.mother).performClick();
		a.findViewById(R.id.btn_right).performClick();
		// The button turns off at once after the tap, before the request completes.
		assertFalse(a.findViewById(R.id.btn_right).isEnabled());
		waitFor(a::isFinishing);
		Intent finish = shadowOf(a).getNextStartedActivity();
		assertEquals(ChildAddFinishActivity.class.getName(), finish.getComponent().getClassName());
		Model.Child c = b().children.get(finish.getStringExtra("childId"));
		// Parents are keyed by uid with the relation as value.
		assertEquals("果果|女|2013-09-12|妈妈", c.nickname + "|" + c.sex + "|" + c.birthday + "|" + c.parents.get(myUid()));
		assertEquals(c.iconFid, finish.getStringExtra("icon_id"));
		// A 64-pixel-wide photo is uploaded byte for byte unchanged.
		assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()), b().files.get(c.iconFid).bytes));
		// The new child becomes the active child in preferences.
		assertEquals(c.id, SPUtil.getString(a, "activechildid", ""));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> FunnerConstants.APPBROADCAST.CHILD_ADD_SUCCESS.equals(i.getAction())));
	}

	@Test
	public void job45_summaryAndInvite() {
		String id = addChild(login(), "豆豆", "爸爸");
		// An empty icon_id is passed.
		Intent i = new Intent().putExtra("childId", id).putExtra("icon_id", "");
		ChildAddFinishActivity a = start(ChildAddFinishActivity.class, i);
		TextView nick = a.findViewById(R.id.nickname);
		waitFor(() -> "豆豆".equals(nick.getText().toString()));
		// Index 2 of the compound drawables is the right-hand one.
		assertNotNull(nick.getCompoundDrawables()[2]); // the sex icon
		assertEquals("2014年03月05日", ((TextView) a.findViewById(R.id.birthday)).getText().toString());
		// Relation 爸爸 shows the father row, hides the mother row and makes the invite text ask for
		// 妈妈.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_father).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll_mother).getVisibility());
		assertEquals(a.getString(R.string.invite_parent, "妈妈"), ((TextView) a.findViewById(R.id.tv_invite)).getText().toString());
		a.findViewById(R.id.ll_invite).performClick();
		Intent invite = shadowOf(a).getNextStartedActivity();
		assertEquals(InviteFriendActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals("inviteparent|" + id, invite.getStringExtra("type") + "|" + invite.getStringExtra("childId"));
		a.findViewById(R.id.btn_right).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void job46_joinByInviteCode() {
		// The other account holds the 妈妈 role.
		Model.Child c = othersChild("妈妈");
		login();
		InviteCodeActivity a = start(InviteCodeActivity.class, new Intent());
		((EditText) a.findViewById(R.id.et_code)).setText(c.inviteCode);
		a.findViewById(R.id.btn_agree).performClick();
		toast("恭喜您，添加孩子成功");
		assertTrue(a.isFinishing());
		// The backend records the joining user as 爸爸.
		assertEquals("爸爸", c.parents.get(myUid()));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> FunnerConstants.APPBROADCAST.CHILD_ADD_SUCCESS.equals(i.getAction())));
	}

	@Test
	public void job47_scanQrCode() throws Exception {
		Model.Child c = othersChild("妈妈");
		String token = login();
		// The QR text is the qrcodedata the backend itself issues for this child, so the scan
		// reads exactly what the app would show.
		String qr = api(token, "childdetail?child_id=" + c.id, null).getAsJsonObject("childinfo").get("qrcodedata").getAsString();
		AddChildActivity chooser = start(AddChildActivity.class, new Intent());
		chooser.findViewById(R.id.sweep).performClick();
		Intent sweep = shadowOf(chooser).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), sweep.getComponent().getClassName());
		// The chooser's type extra is passed on, just as the scanner would receive it.
		CaptureActivity a = scan(qr, sweep.getStringExtra("type"));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ChildDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(c.id + "|2", next.getStringExtra("childId") + "|" + next.getIntExtra("type", 0));
		assertTrue(a.isFinishing());
		// a user's code opens that user's profile, to add a friend
		String uid = String.valueOf(c.parents.keySet().iterator().next());
		qr = api(token, "info?uid=" + uid, null).getAsJsonObject("userinfo").get("qrcodedata").getAsString();
		next = shadowOf(scan(qr, null)).getNextStartedActivity();
		assertEquals(PersonalInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(uid + "|" + PersonalInfoActivity.TYPE_INVITE, next.getStringExtra("uid") + "|" + next.getIntExtra("persontype", -1));
	}

	@Test
	public void job48_viewAndEditChild() throws Exception {
		String id = addChild(login(), "豆豆", "爸爸");
		Model.Child c = b().children.get(id);
		ChildDetailActivity a = start(ChildDetailActivity.class, detail(id, 1));
		TextView nick = a.findViewById(R.id.tv_nickname);
		waitFor(() -> "豆豆".equals(nick.getText().toString()));
		assertEquals("男", ((TextView) a.findViewById(R.id.tv_sex)).getText().toString());
		assertEquals("2014年03月05日", ((TextView) a.findViewById(R.id.tv_birthday)).getText().toString());
		// sex, through the sex screen
		a.findViewById(R.id.rl_sex).performClick();
		Intent sx = shadowOf(a).getNextStartedActivity();
		SexActivity sex = start(SexActivity.class, sx);
		sex.findViewById(R.id.rl_sex_female).performClick();
		sex.findViewById(R.id.btn_right).performClick();
		// Hands the sex screen's result back to the detail screen as if it had returned.
		shadowOf(a).receiveResult(sx, shadowOf(sex).getResultCode(), shadowOf(sex).getResultIntent());
		// The change is checked on the backend model, not only on screen.
		waitFor(() -> "女".equals(c.sex));
		// birthday
		pickDate(a, R.id.rl_birthday, 2015, 1, 20);
		waitFor(() -> "2015-01-20".equals(c.birthday));
		// Going back reports update=true so the caller knows to reload.
		a.findViewById(R.id.btn_goback).performClick();
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("update", false));
		// opened again: avatar and nickname
		ChildDetailActivity again = start(ChildDetailActivity.class, detail(id, 1));
		TextView nickAgain = again.findViewById(R.id.tv_nickname);
		waitFor(() -> "豆豆".equals(nickAgain.getText().toString()));
		again.findViewById(R.id.iv_header).performClick();
		assertTrue(shadowOf(again).getNextStartedActivity().getStringArrayExtra("image_urls")[0].contains("type=child_big"));
		// 1500 is wider than 1080, so this upload is sent as a smaller copy.
		File big = pickPhoto(again, R.id.rl_header, 1500);
		toast("上传头像成功");
		// Clears the toast so the next wait cannot match the one from the first upload.
		ShadowToast.reset();
		File photo = pickPhoto(again, R.id.rl_header);
		toast("上传头像成功");
		// The stored icon is the second, 64-wide photo, byte for byte.
		assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()), b().files.get(c.iconFid).bytes));
		assertTrue(big.exists() && photo.exists()); // the user's own photos stay
		// nickname, through the text input screen
		again.findViewById(R.id.rl_nickname).performClick();
		Intent in = shadowOf(again).getNextStartedActivity();
		InputTextActivity input = start(InputTextActivity.class, in);
		EditText field = input.findViewById(R.id.content_et);
		shadowOf(input).setCurrentFocus(field); // the user taps into the field
		field.setText("小豆");
		input.findViewById(R.id.btn_right).performClick();
		shadowOf(again).receiveResult(in, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		waitFor(() -> "小豆".equals(c.nickname));
		toast("个人资料更新成功");
		// Each field is checked after the reload, so all three edits must have stuck.
		assertEquals("小豆|女|2015年01月20日", nickAgain.getText() + "|" + ((TextView) again.findViewById(R.id.tv_sex)).getText() + "|"
				+ ((TextView) again.findViewById(R.id.tv_birthday)).getText());
		again.findViewById(R.id.btn_goback).performClick();
		assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("update", false));
	}

	@Test
	public void job49_childQrCode() throws Exception {
		String id = addChild(login(), "豆豆", "爸爸");
		ChildDetailActivity a = start(ChildDetailActivity.class, detail(id, 1));
		waitFor(() -> "豆豆".equals(((TextView) a.findViewById(R.id.tv_nickname)).getText().toString()));
		a.findViewById(R.id.rl_code).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("豆豆", ((TextView) dialog.findViewById(R.id.tv_user)).getText().toString());
		// The QR bitmap is read back into ARGB pixels and decoded with ZXing to check its content.
		Bitmap bm = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		int w = bm.getWidth(), h = bm.getHeight();
		int[] px = new int[w * h];
		bm.getPixels(px, 0, w, 0, 0, w, h);
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
		// A child code is HOST + "/web/qr?type=child&id=" + id; inviteCodeAndScanRules builds a
		// user code the same way with type=user.
		assertEquals(BackendServer.HOST + "/web/qr?type=child&id=" + id, text);
	}

	@Test
	public void job50_deleteChild() {
		String id = addChild(login(), "豆豆", "爸爸");
		ChildDetailActivity a = start(ChildDetailActivity.class, detail(id, 1));
		View del = a.findViewById(R.id.btn_del_child);
		// The delete button shows only once the detail has loaded for a parent.
		waitFor(() -> del.getVisibility() == View.VISIBLE);
		del.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除孩子吗？", ((TextView) dialog.findViewById(R.id.dialoginfo)).getText().toString());
		dialog.findViewById(R.id.btnconfirm).performClick();
		toast("删除孩子已成功");
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("delete", false));
		// The child is gone from the backend, not only from the screen.
		assertNull(b().children.get(id));
	}

	@Test
	public void job51_askToBecomeParent() throws Exception {
		Model.Child c = othersChild("妈妈");
		String token = login();
		String qr = api(token, "childdetail?child_id=" + c.id, null).getAsJsonObject("childinfo").get("qrcodedata").getAsString();
		// Opening from the scanner's intent gives type 2, the non-parent view.
		ChildDetailActivity a = start(ChildDetailActivity.class, shadowOf(scan(qr, null)).getNextStartedActivity());
		View be = a.findViewById(R.id.btn_beparent);
		waitFor(() -> be.getVisibility() == View.VISIBLE);
		// A non-parent cannot delete the child.
		assertEquals(View.GONE, a.findViewById(R.id.btn_del_child).getVisibility());
		be.performClick();
		// The button stays off while the request is pending.
		assertFalse(be.isEnabled());
		toast("申请成为父母的请求已发出");
		Model.ParentRequest p = b().parentRequests.stream().filter(r -> r.childId.equals(c.id)).findFirst().get();
		assertEquals(myUid() + "|爸爸", p.reqUid + "|" + p.relation);
		// Advances the main looper clock by 3 seconds, after which the button is on again.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(be.isEnabled());
	}

	@Test
	public void job52_inviteByWechatOrSms() {
		String id = addChild(login(), "豆豆", "爸爸");
		String code = b().children.get(id).inviteCode;
		Intent i = new Intent().putExtra("type", "inviteparent").putExtra("childId", id);
		// Clears the static so the wait only sees this share.
		Platform.last = null;
		InviteFriendActivity wx = start(InviteFriendActivity.class, i);
		wx.findViewById(R.id.ll_wechat).performClick();
		waitFor(() -> Platform.last != null);
		// The shared text names the missing parent (妈妈) and carries the child's invite code.
		assertTrue(Platform.last.shared.text.contains("妈妈") && Platform.last.shared.text.contains(code));
		assertTrue(wx.isFinishing());
		// friends, by SMS
		InviteFriendActivity sms = start(InviteFriendActivity.class, new Intent().putExtra("type", "invitefriend"));
		sms.findViewById(R.id.ll_message).performClick();
		waitFor(sms::isFinishing);
		Intent composer = shadowOf(sms).getNextStartedActivity();
		// The SMS composer opens with no number.
		assertEquals(Intent.ACTION_SENDTO + "|smsto:", composer.getAction() + "|" + composer.getDataString());
		// The friend invite carries the user's uid as "ID <uid>".
		assertTrue(composer.getStringExtra("sms_body").contains("ID " + myUid()));
	}

	@Test
	public void job44_failedCreateCanBeSentAgain() throws Exception {
		login();
		ChildAddActivity a = start(ChildAddActivity.class, new Intent());
		// A wide pick followed by a normal pick, so the second photo replaces the first.
		pickPhoto(a, R.id.iv_child, 1500);
		File photo = pickPhoto(a, R.id.iv_child);
		((EditText) a.findViewById(R.id.et_childNick)).setText("果果果果果果果果果果果"); // 11 characters
		a.findViewById(R.id.boy).performClick();
		pickDate(a, R.id.rl_birthday, 2014, 1, 1);
		a.findViewById(R.id.father).performClick();
		View create = a.findViewById(R.id.btn_right), progress = a.findViewById(R.id.progressbar);
		create.performClick();
		toast("昵称应为1到10个字");
		// A refused check leaves the button on and the progress bar hidden.
		assertTrue(create.isEnabled() && progress.getVisibility() == View.GONE);
		// the network is down
		((EditText) a.findViewById(R.id.et_childNick)).setText("果果");
		// The proxy port is set to 1, the test's way to make the create request fail.
		System.setProperty("http.proxyPort", "1");
		try {
			create.performClick();
			// The button coming back on marks the end of the failed attempt.
			waitFor(create::isEnabled);
		} finally {
			// b() runs whether or not the wait succeeds.
			b();
		}
		assertEquals(View.GONE, progress.getVisibility());
		a.findViewById(R.id.btn_goback).performClick();
		// Leaving the screen after a failure keeps the user's photo.
		assertTrue(photo.exists()); // leaving removes no photo of the user's
	}

	@Test
	public void addChildChecks_inOrder() throws Exception {
		login();
		ChildAddActivity a = start(ChildAddActivity.class, new Intent());
		View create = a.findViewById(R.id.btn_right);
		// The checks run in a fixed order: avatar, nickname, sex, birthday set, birthday not in
		// the future, relation. Each one is reached only once the ones before it pass.
		create.performClick();
		assertEquals("请上传宝贝头像", ShadowToast.getTextOfLatestToast());
		pickPhoto(a, R.id.iv_child);
		create.performClick();
		assertEquals("宝贝昵称不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_childNick)).setText("果果");
		create.performClick();
		assertEquals("请选择宝贝的性别", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.boy).performClick();
		create.performClick();
		assertEquals("请选择宝贝的出生日期", ShadowToast.getTextOfLatestToast());
		// January 1 of next year is always later than today.
		java.util.Calendar next = java.util.Calendar.getInstance();
		next.add(java.util.Calendar.YEAR, 1);
		pickDate(a, R.id.rl_birthday, next.get(java.util.Calendar.YEAR), 1, 1);
		create.performClick();
		assertEquals("宝贝的出生日期不能超过当前日期", ShadowToast.getTextOfLatestToast());
		pickDate(a, R.id.rl_birthday, 2014, 1, 1);
		create.performClick();
		assertEquals("请选择您与宝贝的关系", ShadowToast.getTextOfLatestToast());
		// A failed check leaves the button enabled.
		assertTrue(create.isEnabled());
		// No child was created for this user.
		assertTrue(b().children.values().stream().noneMatch(c -> c.parents.containsKey(myUid())));
	}

	@Test
	public void inviteCodeAndScanRules() throws Exception {
		login();
		InviteCodeActivity a = start(InviteCodeActivity.class, new Intent());
		a.findViewById(R.id.btn_agree).performClick();
		// The empty-code check answers at once, so it is read directly; the invalid code below
		// needs the backend, so toast() waits for it.
		assertEquals("邀请码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_code)).setText("x1");
		a.findViewById(R.id.btn_agree).performClick();
		toast("邀请码无效");
		assertFalse(a.isFinishing());
		// a user's code does not add a child
		CaptureActivity s = scan(BackendServer.HOST + "/web/qr?type=user&id=" + myUid(), "child");
		assertEquals("请扫描宝贝的二维码", ShadowToast.getTextOfLatestToast());
		// Nothing is opened and the scanner stays open.
		assertNull(shadowOf(s).getNextStartedActivity());
		assertFalse(s.isFinishing());
	}
}
