/*
 * Robolectric tests that drive the Mine tab, profile editing, settings and the shared photo
 * pickers of the app against the backend served by TestBackend. Each test signs in with
 * TestBackend.login() or creates a guest, then opens screens through open, which records every
 * controller in started so tearDown can unwind them. A move to another screen is followed by
 * taking the intent the current activity started last (next) and building the target from it;
 * finished children hand their results back with back. Work that finishes later is awaited with
 * waitFor, polling views, toasts or the server's own collections. MediaProvider, registered under
 * the media store authority by device, gives the camera and album flows their photo rows and
 * files.
 */
package cn.com.alterex.funner;

import static cn.com.alterex.funner.TestBackend.server;
import static cn.com.alterex.funner.TestBackend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.Model.User;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.ImagePagerActivity;
import cn.com.alterex.funner.activitys.NormalWebActivity;
import cn.com.alterex.funner.activitys.RecordMessageActivity;
import cn.com.alterex.funner.activitys.SexActivity;
import cn.com.alterex.funner.activitys.common.InputTextActivity;
import cn.com.alterex.funner.activitys.common.SelectPictureActivity;
import cn.com.alterex.funner.activitys.common.imagechoose.ImageChooseActivity;
import cn.com.alterex.funner.activitys.common.imagechoose.ImageListActivity;
import cn.com.alterex.funner.activitys.mine.ChildrenListActivity;
import cn.com.alterex.funner.activitys.mine.FeedbackActivity;
import cn.com.alterex.funner.activitys.mine.MyCollectActivity;
import cn.com.alterex.funner.activitys.mine.MyFriendsActivity;
import cn.com.alterex.funner.activitys.mine.MyOrderListActivity;
import cn.com.alterex.funner.activitys.mine.PersonalInfoActivity;
import cn.com.alterex.funner.activitys.mine.SettingActivity;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.EnvironmentShare;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.zxing.CaptureActivity;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Jobs 65–79: the Mine tab, profile, settings and the shared pickers, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineJobsTest {
	/** before the application starts, so that its own start-up requests reach the backend replacement */
	@BeforeClass
	public static void backend() {
		TestBackend.server();
	}

	/**
	 * Every controller built by open, in the order opened, so that children always come after the
	 * screens that started them.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@After
	public void tearDown() {
		// Walks the list backwards so that each child is destroyed before its parent; setup()
		// leaves activities resumed, so pause and stop must come before destroy.
		for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
	}

	// ---- helpers ----

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs the whole start-up lifecycle up to resumed and visible, so the returned
		// activity already has its views laid out.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		// Runs the tasks the activity posted to the main looper while starting, so that callers
		// read views after that work is done.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** The activity `from` started last, asserted to be cls, opened from its intent. */
	private <T extends Activity> T next(Activity from, Class<T> cls) {
		// Takes the intent off the shadow's queue, so each started intent can be read only once; a
		// second call returns the intent started before it, if any.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return open(cls, i);
	}

	/** Hands a finished child's result back to the activity that started it for a result. */
	private static void back(Activity parent, Activity child) {
		// Only a finishing child has set its final result, so the hand-back is refused if the
		// child is still open.
		assertTrue(child.isFinishing());
		// receiveResult matches the result to the parent's request by intent, and
		// child.getIntent() is the very intent the parent started, because next built the child
		// from it; back therefore works only for children opened through next.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void waitToast(String text) {
		// Polls the latest toast, so an identical toast left by an earlier step also satisfies it;
		// tests call ShadowToast.reset() first when the same text is expected twice.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static User user(String mobile) {
		// Linear search over the server's users; the first user with that mobile in iteration
		// order wins, and an AssertionError carrying the mobile is thrown when there is none.
		for (User u : server().users.values()) if (mobile.equals(u.mobile)) return u;
		throw new AssertionError(mobile);
	}

	/** A guest, as the guide's 随便逛逛 makes one. */
	private void guest() {
		server();
		Activity guide = open(GuideActivity.class, null);
		guide.findViewById(R.id.btn_stroll).performClick();
		// The guest is ready only once an access token has been stored in shared preferences; an
		// empty string stands for no token yet.
		waitFor(() -> !SPUtil.getString(guide, NetURL.SP_ACCESSTOKEN, "").isEmpty());
	}

	/** Home with the 我 tab open, once the mine info has arrived. */
	private HomeActivity mineTab() {
		TestBackend.freshTabs();
		HomeActivity home = open(HomeActivity.class, null);
		home.findViewById(R.id.rb_mine).performClick();
		// The phone number shown in the header comes from the mine info, so its appearance is the
		// sign that the request has been answered.
		waitFor(() -> BackendServer.PHONE.equals(text(home, R.id.telephoneNum)));
		return home;
	}

	private SettingActivity settings() {
		SettingActivity s = open(SettingActivity.class, null);
		// The settings screen hides its progress bar when loading ends, so callers get a screen
		// whose rows are ready to click.
		waitFor(() -> s.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		return s;
	}

	private static File image(File dir, String name, int color) throws Exception {
		dir.mkdirs();
		// A 40×30 bitmap filled with one colour and written as JPEG at quality 90; mkdirs above
		// simply returns false when the folder already exists.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** The device's media store, as far as the app and the camera use it: rows of _data paths, the scan of a file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Row ids are positions in this list plus one: the first path added has id 1, so openFile
		 * subtracts one to index it.
		 */
		final List<String> paths = new ArrayList<String>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString(MediaStore.Images.Media.DATA));
			// The new row's id is the list size after the add; with two photos preloaded by
			// device, the next insert gets id 3 and openFile reads paths.get(2).
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
		}
		/**
		 * Every method name is handled the same way: the path in arg is inserted as a row and its
		 * content URI is returned under EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) { // "scan_file": the file becomes a row
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, insert(null, v));
			return out;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseMode turns the caller's mode string into flags; for "w" these include create
			// and truncate, so writing to a fresh row's URI creates the file at its stored path.
			return ParcelFileDescriptor.open(new File(paths.get((int) ContentUris.parseId(uri) - 1)), ParcelFileDescriptor.parseMode(mode));
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Selection, arguments and order are ignored: each stored path comes back in insertion
			// order as a single-value row. MatrixCursor.addRow requires the number of values to
			// match the number of columns, so callers must ask for exactly one column.
			MatrixCursor c = new MatrixCursor(projection);
			for (String p : paths) c.addRow(new Object[] {p});
			return c;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Nothing is removed or changed; both calls report zero affected rows.
		 */
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A device with its SD card mounted and these photos (oldest first) in its media store. */
	private static void device(File... photos) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each call registers a fresh provider, so paths from an earlier call or test do not carry
		// over.
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Paths are added in argument order, so the last photo given gets the highest row id.
		for (File f : photos) media.paths.add(f.getAbsolutePath());
	}

	private static File dcim(String album) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album);
	}

	/** Album pick from `from` (which started ImageChooseActivity for a result): first folder, then the given photos, then 完成. */
	private void pickFromAlbum(Activity from, int... photos) {
		// The caller must already have started ImageChooseActivity, because next takes the intent
		// it started last.
		ImageChooseActivity choose = next(from, ImageChooseActivity.class);
		AdapterView<?> groups = (AdapterView<?>) choose.findViewById(R.id.images_gv);
		// The folder grid fills after loading, so the first folder is tapped only once the adapter
		// has at least one entry.
		waitFor(() -> groups.getAdapter() != null && groups.getCount() > 0);
		groups.performItemClick(null, 0, 0);
		ImageListActivity list = next(choose, ImageListActivity.class);
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.gridview);
		// Each given position is tapped in turn with no item view; the position doubles as the row
		// id.
		for (int p : photos) grid.performItemClick(null, p, p);
		list.findViewById(R.id.btn_right).performClick();
		// The list's result must reach the chooser first: the chooser then finishes and has a
		// result of its own, which the second back hands to the caller.
		back(choose, list);
		back(from, choose);
	}

	// ---- 65 the Mine tab ----

	@Test
	public void mineTabGuestGoesToLoginForPersonalRows() {
		guest();
		HomeActivity home = mineTab();
		assertEquals(View.VISIBLE, home.findViewById(R.id.rl_mine_bg_unlogin).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.rl_mine_bg).getVisibility());
		// Every personal row, and the login button, must send a guest to LoginActivity; each
		// iteration takes its own started intent off the queue.
		for (int id : new int[] {R.id.btn_unlogin, R.id.discount, R.id.order, R.id.collect, R.id.rl_myfriend, R.id.rl_mychildren, R.id.rl_sweep}) {
			home.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		home.findViewById(R.id.rl_setting).performClick();
		SettingActivity s = next(home, SettingActivity.class);
		// Settings opens for a guest, but without the logout row.
		assertEquals(View.GONE, s.findViewById(R.id.rl_logout).getVisibility());
	}

	@Test
	public void mineTabSignedInShowsProfileAndOpensRows() {
		User me = user(TestBackend.login());
		HomeActivity home = mineTab();
		assertEquals(View.VISIBLE, home.findViewById(R.id.rl_mine_bg).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.rl_mine_bg_unlogin).getVisibility());
		assertEquals(me.nickname, text(home, R.id.nickName));
		// The id line is the formatted user_id string with the uid filled in, not the bare number.
		assertEquals(home.getString(R.string.user_id, String.valueOf(me.uid)), text(home, R.id.userId));
		// the header background named by the mine info (96 px), not the built-in one shown when loading fails
		View bg = home.findViewById(R.id.rl_mine_bg);
		waitFor(() -> bg.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) bg.getBackground()).getBitmap().getWidth() == 96);
		// Pairs of row view id and the activity class that row must start.
		Object[][] rows = {{R.id.order, MyOrderListActivity.class}, {R.id.collect, MyCollectActivity.class},
				{R.id.rl_myfriend, MyFriendsActivity.class}, {R.id.rl_mychildren, ChildrenListActivity.class},
				{R.id.rl_sweep, CaptureActivity.class}, {R.id.rl_setting, SettingActivity.class}};
		for (Object[] row : rows) {
			home.findViewById((Integer) row[0]).performClick();
			assertEquals(((Class<?>) row[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		home.findViewById(R.id.order).performClick();
		// A second tap on the order row, this time to check the url extra it passes: the host
		// followed by the order web path.
		assertEquals(BackendServer.HOST + "/web/orders?page=order", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
	}

	// ---- 66 edit my profile (78 date picker, 79 sex picker) ----

	@Test
	public void editProfileNicknameSexBirthday() {
		User me = user(TestBackend.login());
		HomeActivity home = mineTab();
		home.findViewById(R.id.rl_mine_bg).performClick();
		PersonalInfoActivity info = next(home, PersonalInfoActivity.class);
		// The personal info screen loads its fields after opening, so the test waits for the
		// nickname before editing.
		waitFor(() -> me.nickname.equals(text(info, R.id.tv_nickname)));

		info.findViewById(R.id.rl_nickname).performClick();
		InputTextActivity input = next(info, InputTextActivity.class);
		EditText name = (EditText) input.findViewById(R.id.content_et);
		name.requestFocus(); // the user taps into the field (Robolectric keeps the activity's focus apart)
		shadowOf(input).setCurrentFocus(name);
		name.setText("小鹿妈妈");
		input.findViewById(R.id.btn_right).performClick();
		back(info, input);
		// The save is confirmed by the success toast; the later assertions read me again, so they
		// follow the backend's record of the user.
		waitToast("个人资料更新成功");
		assertEquals("小鹿妈妈", me.nickname);
		waitFor(() -> "小鹿妈妈".equals(text(home, R.id.nickName)));

		info.findViewById(R.id.rl_sex).performClick();
		SexActivity sex = next(info, SexActivity.class);
		sex.findViewById(R.id.rl_sex_male).performClick();
		sex.findViewById(R.id.btn_right).performClick();
		// Clears the nickname's success toast, which has the same text, so that the wait below can
		// only be met by the sex update.
		ShadowToast.reset();
		back(info, sex);
		waitToast("个人资料更新成功");
		assertEquals("男", me.sex);
		assertEquals("男", text(info, R.id.tv_sex));

		info.findViewById(R.id.rl_birthday).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker picker = find((ViewGroup) dialog.getWindow().getDecorView(), DatePicker.class);
		// January 1 of next year is always after today, whatever the date, so the date must be
		// refused.
		picker.updateDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1, 0, 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitToast("出生日期不能超过当前日期");
		// A refused date leaves the stored birthday as the empty string.
		assertEquals("", me.birthday);
		// The second tap is expected to show the same dialog again, since dialog and picker are
		// reused rather than fetched anew.
		info.findViewById(R.id.rl_birthday).performClick();
		// Months are zero-based in updateDate: 5 is June, so the backend keeps 2015-06-01 and the
		// screen shows 2015年06月01日.
		picker.updateDate(2015, 5, 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "2015-06-01".equals(me.birthday));
		assertEquals("2015年06月01日", text(info, R.id.tv_birthday));

		info.findViewById(R.id.iv_header).performClick(); // the big avatar, no delete
		ImagePagerActivity big = next(info, ImagePagerActivity.class);
		assertEquals(View.GONE, big.findViewById(R.id.btn_delete).getVisibility());
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V find(ViewGroup g, Class<V> cls) {
		// Depth-first search of the view tree: the first child of class cls, or the first match
		// inside a child group, is returned, and null when the tree holds none.
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (cls.isInstance(v)) return (V) v;
			if (v instanceof ViewGroup && find((ViewGroup) v, cls) != null) return find((ViewGroup) v, cls);
		}
		return null;
	}

	// ---- 67 my QR card ----

	@Test
	public void qrCardDecodesToMyCode() throws Exception {
		User me = user(TestBackend.login());
		HomeActivity home = mineTab();
		home.findViewById(R.id.two_dimension).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(me.nickname, ((TextView) dialog.findViewById(R.id.tv_user)).getText().toString());
		Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		// Copies the QR bitmap row by row (stride equal to the width) into one int per pixel, the
		// ARGB form RGBLuminanceSource reads.
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// HybridBinarizer turns the pixels to black and white for QRCodeReader; decode throws if
		// no QR code is found, which fails the test.
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px))))
				.getText();
		assertEquals(BackendServer.HOST + "/web/qr?type=user&id=" + me.uid, decoded);
	}

	// ---- 68 call customer service ----

	@Test
	public void contactUsDialsTheServedNumber() {
		TestBackend.login();
		HomeActivity home = mineTab();
		home.findViewById(R.id.rl_contactus).performClick();
		// The contact row must only open the dialer with the number, not place a call.
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:" + BackendServer.PHONE), dial.getData());
	}

	// ---- 69 the discounts page ----

	@Test
	public void discountsPageLoadsWithToken() {
		TestBackend.login();
		HomeActivity home = mineTab();
		home.findViewById(R.id.discount).performClick();
		NormalWebActivity web = next(home, NormalWebActivity.class);
		WebView view = (WebView) web.findViewById(R.id.baseweb_webview);
		// The first load of the discounts page carries the current token as access_token.
		assertEquals(BackendServer.HOST + "/web/discount?page=discount&access_token=" + NetURL.token, shadowOf(view).getLastLoadedUrl());
		String link = BackendServer.HOST + "/web/activity?activity_id=1&linker_app=share";
		// A link the page follows is passed to the WebViewClient, and the page is expected to load
		// it with an empty access_token parameter added.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
		assertEquals(link + "&access_token=", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:" + BackendServer.PHONE);
		assertEquals(Intent.ACTION_DIAL, shadowOf(web).getNextStartedActivity().getAction());
		// A link carrying linker_cmd=closeme must close the web screen instead of loading.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, BackendServer.HOST + "/web/discount?linker_cmd=closeme");
		assertTrue(web.isFinishing());
	}

	// ---- 70–74 settings ----

	@Test
	public void settingsLoadsItsIcons() {
		TestBackend.login();
		HomeActivity home = mineTab();
		home.findViewById(R.id.rl_setting).performClick();
		SettingActivity s = next(home, SettingActivity.class);
		ImageView icon = (ImageView) s.findViewById(R.id.iv_share);
		// The built-in share icon, taken as the reference for the row's icon before its own image
		// has loaded.
		Bitmap framework = ((BitmapDrawable) s.getDrawable(android.R.drawable.ic_menu_share)).getBitmap();
		// sameAs compares pixels, so the wait ends when the shown bitmap differs from the built-in
		// one.
		waitFor(() -> !((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(framework));
		assertEquals(View.VISIBLE, s.findViewById(R.id.rl_logout).getVisibility());
	}

	@Test
	public void shareAppOpensShareSheet() {
		User me = user(TestBackend.login());
		// Clears the last share sheet so the wait below sees only the sheet this test opens.
		OnekeyShare.last = null;
		settings().findViewById(R.id.rl_share).performClick();
		waitFor(() -> OnekeyShare.last != null);
		assertEquals("长颈鹿APP", OnekeyShare.last.title);
		assertEquals(BackendServer.HOST + "/web/share?type=app&uid=" + me.uid, OnekeyShare.last.url);
		assertTrue(OnekeyShare.last.text.contains(me.nickname));
		// The backend logs each share request; its newest entry must name the settings screen as
		// its source.
		assertEquals("设置", server().shares.get(server().shares.size() - 1).get("from"));
	}

	@Test
	public void clearCacheReportsWhatWasCleared() throws Exception {
		SettingActivity s = settings();
		// One file in the internal cache and one in a subfolder of the external cache, so both
		// places and nested folders count toward the total.
		File a = new File(s.getCacheDir(), "a.bin"), b = new File(s.getExternalCacheDir(), "b/b.bin");
		b.getParentFile().mkdirs();
		Files.write(a.toPath(), new byte[3072]);
		Files.write(b.toPath(), new byte[2048]);
		s.findViewById(R.id.rl_clearcache).performClick();
		// 3072 + 2048 = 5120 bytes, and 5120 / 1024 gives 5.00K; both files must be gone
		// afterwards.
		assertEquals("已清除5.00K", ShadowToast.getTextOfLatestToast());
		assertFalse(a.exists() || b.exists());
		s.findViewById(R.id.rl_clearcache).performClick();
		// With nothing left, the second clear reports zero, written 0K without decimals.
		assertEquals("已清除0K", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackChecksContentAndIsKept() {
		User me = user(TestBackend.login());
		SettingActivity s = settings();
		s.findViewById(R.id.rl_feedback).performClick();
		FeedbackActivity f = next(s, FeedbackActivity.class);
		// Feedback count before submitting; the new entry is expected at this index.
		int kept = server().feedback.size();
		f.findViewById(R.id.btn_right).performClick();
		// The empty-content check answers with a toast before any wait, so it is done on the
		// device.
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) f.findViewById(R.id.et_content)).setText("希望增加周末活动");
		((EditText) f.findViewById(R.id.contact)).setText("qq 12345");
		f.findViewById(R.id.btn_right).performClick();
		waitToast("提交成功，感谢你的反馈！");
		assertTrue(f.isFinishing());
		assertEquals(kept + 1, server().feedback.size());
		java.util.Map<String, Object> last = server().feedback.get(kept);
		assertEquals(me.uid, last.get("uid"));
		assertEquals("希望增加周末活动", last.get("detail"));
		assertEquals("qq 12345", last.get("contact_way"));
	}

	@Test
	public void checkUpdateSaysLatest() {
		settings().findViewById(R.id.rl_update).performClick();
		waitToast("当前已为最新版本");
	}

	// ---- 75 photo source, 76 album, 77 viewer with delete ----

	@Test
	public void avatarFromCamera() throws Exception {
		User me = user(TestBackend.login());
		// No photos, but the SD card is mounted and the provider is registered for the camera's
		// output.
		device();
		PersonalInfoActivity info = open(PersonalInfoActivity.class, new Intent().putExtra("persontype", 0));
		info.findViewById(R.id.rl_header).performClick();
		SelectPictureActivity select = next(info, SelectPictureActivity.class);
		select.findViewById(R.id.btn_take_photo).performClick();
		// The source screen's choice goes back to the info screen, which then starts the camera
		// itself.
		back(info, select);
		Intent camera = shadowOf(info).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera app writes its photo to the output it was given
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.RED);
		// Opening the output URI for writing reaches MediaProvider.openFile, which creates the
		// file at the path stored for that row.
		try (OutputStream out = info.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		File photo = new File(EnvironmentShare.getImageCacheDir(info), "Camera_temp.jpg");
		// The camera answers RESULT_OK with no data intent; the photo is found only through the
		// output it was given.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		waitToast("上传头像成功");
		// The uploaded avatar must equal, byte for byte, the file read here from the image cache
		// folder.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), server().files.get(me.iconFid).bytes);
	}

	@Test
	public void avatarFromAlbumTakesOnePhoto() throws Exception {
		User me = user(TestBackend.login());
		File p1 = image(dcim("Camera"), "p1.jpg", Color.BLUE), p2 = image(dcim("Camera"), "p2.jpg", Color.GREEN);
		// p1 is added first and so is older; the album lists newest first, which puts p2 at
		// position 0.
		device(p1, p2);
		PersonalInfoActivity info = open(PersonalInfoActivity.class, new Intent().putExtra("persontype", 0));
		info.findViewById(R.id.rl_header).performClick();
		SelectPictureActivity select = next(info, SelectPictureActivity.class);
		select.findViewById(R.id.btn_pick_photo).performClick();
		back(info, select);
		// newest first; the second tap is refused since an avatar takes one photo
		pickFromAlbum(info, 0, 1);
		assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
		waitToast("上传头像成功");
		// Only the first tap counted, so the uploaded avatar is p2.
		assertArrayEquals(Files.readAllBytes(p2.toPath()), server().files.get(me.iconFid).bytes);
	}

	@Test
	public void avatarUploadsKeepTheUsersOwnPhotos() throws Exception {
		TestBackend.login();
		PersonalInfoActivity info = open(PersonalInfoActivity.class, new Intent().putExtra("persontype", 0));
		File big = new File(info.getCacheDir(), "big.jpg"), small = image(info.getCacheDir(), "small.jpg", Color.BLUE);
		Bitmap b = Bitmap.createBitmap(1500, 20, Bitmap.Config.ARGB_8888); // sent as a smaller copy, which goes once sent
		try (FileOutputStream out = new FileOutputStream(big)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		for (File photo : new File[] {big, small}) {
			ShadowToast.reset();
			info.findViewById(R.id.rl_header).performClick();
			// Answers the source screen and then the album picker directly through receiveResult,
			// without opening either screen.
			shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("clicked", 2));
			shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putStringArrayListExtra("extra_images", new ArrayList<String>(java.util.Collections.singletonList(photo.getPath()))));
			waitToast("上传头像成功");
		}
		// After both uploads the user's own files must still exist.
		assertTrue(big.exists() && small.exists());
	}

	@Test
	public void viewerDeletesPhotoFromGrowEditor() throws Exception {
		TestBackend.login();
		// Two photos in one DCIM album, which becomes the picker's first folder.
		device(image(dcim("Trip"), "a.jpg", Color.BLUE), image(dcim("Trip"), "b.jpg", Color.GREEN));
		RecordMessageActivity editor = open(RecordMessageActivity.class, new Intent().putExtra("child_id", "1"));
		AdapterView<?> photos = (AdapterView<?>) editor.findViewById(R.id.photos);
		photos.performItemClick(null, 0, 0); // the add cell
		pickFromAlbum(editor, 0, 1);
		// Two picked photos plus the add cell.
		assertEquals(3, photos.getAdapter().getCount());
		// Position 1 is the second photo, so the viewer shows 2/2.
		photos.performItemClick(null, 1, 1);
		Intent viewerIntent = shadowOf(editor).getNextStartedActivity();
		assertTrue(viewerIntent.getBooleanExtra("image_delete", false));
		// The viewer is built from the intent taken at the line above, since next would take it
		// again.
		ImagePagerActivity viewer = open(ImagePagerActivity.class, viewerIntent);
		assertEquals("2/2", text(viewer, R.id.indicator));
		viewer.findViewById(R.id.btn_delete).performClick();
		waitFor(() -> photos.getAdapter().getCount() == 2);
		// After one deletion the editor holds one photo and the add cell, and the viewer shows
		// 1/1.
		assertEquals("1/1", text(viewer, R.id.indicator));
		viewer.findViewById(R.id.btn_delete).performClick();
		// Deleting the last photo closes the viewer, leaving only the add cell in the grid.
		assertTrue(viewer.isFinishing());
		waitFor(() -> photos.getAdapter().getCount() == 1);
	}
}
