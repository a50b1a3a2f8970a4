package cn.com.alterex.funner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.google.gson.JsonParser;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.Model.*;
import cn.com.alterex.funner.activitys.*;
import cn.com.alterex.funner.activitys.common.InputTextActivity;
import cn.com.alterex.funner.activitys.common.imagechoose.ImageChooseActivity;
import cn.com.alterex.funner.activitys.mine.ChildAddActivity;
import cn.com.alterex.funner.activitys.mine.ChildDetailActivity;
import cn.com.alterex.funner.fragments.RecordFragment;
import cn.com.alterex.funner.models.ActivityTypeData;
import cn.com.alterex.funner.models.ChildInfo;
import cn.com.alterex.funner.models.db.ActivityTypeEntity;
import cn.com.alterex.funner.models.db.ChildInfoDBEntity;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.*;
import cn.com.alterex.funner.widget.refreshview.PullToRefreshWebView;
import cn.sharesdk.onekeyshare.OnekeyShare;

/** Issue 14, growth records: jobs 34–42 through the app's screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
	/** before the application starts, so that its own start-up requests reach the backend replacement */
	@BeforeClass
	public static void backend() {
		TestBackend.server();
	}

	/**
	 * Ends with "?", so parameters are appended right after it, starting with their own name.
	 */
	private static final String WEB = BackendServer.HOST + "/web/grow?";
	/**
	 * The same backend instance every test shares. Data changed on it must be restored, as
	 * job36a_pickedActivityDate does.
	 */
	private final BackendServer s = TestBackend.server();
	private ActivityController<HomeActivity> home;
	private View page;
	private WebView web;
	private String mobile, kid;

	@After
	public void tearDown() {
		if (home != null) home.destroy(); // the tab fragments are singletons: free them for the next HomeActivity
	}

	// ---- backend setup, as other clients would do it ----

	private String api(String token, String path, String body) throws Exception {
		// GET when there is no body, POST otherwise. The token is joined with & if the path
		// already has a query. For example, "/grow/add?child_id=5" becomes
		// "/testfunner/grow/add?child_id=5&access_token=T".
		return s.call(body == null ? "GET" : "POST", "/testfunner" + path + (path.contains("?") ? "&" : "?") + "access_token=" + token, body);
	}

	private String myToken() throws Exception {
		// NetURL.token is decoded before api() appends it to the path.
		return URLDecoder.decode(NetURL.token, "UTF-8");
	}

	private static String id(String reply) {
		return JsonParser.parseString(reply).getAsJsonObject().get("id").getAsString();
	}

	private String addChild(String token, String name) throws Exception {
		// The JSON is built by joining strings, so a name must contain no quote or backslash.
		return id(api(token, "/user/addchild", "{\"relation\":\"妈妈\",\"nickname\":\"" + name + "\",\"sex\":\"男\",\"birthday\":\"2015-05-05\"}"));
	}

	/** a logged-in account with one child of its own */
	private void loginWithChild() throws Exception {
		mobile = TestBackend.login();
		kid = addChild(myToken(), "小明");
	}

	/** my child becomes the active one, as ChildAddActivity leaves it after adding a child */
	private void makeActive() {
		// Sets the same preference key the app reads for its active child.
		SPUtil.saveString(RuntimeEnvironment.getApplication(), "activechildid", kid);
	}

	/** another account (logged in elsewhere); returns its token */
	private String other(String mobile) {
		s.createAccount(mobile, "secret1");
		// The device name "other-" plus the mobile makes this a sign-in from a second phone.
		return s.loginFrom(mobile, "secret1", "other-" + mobile);
	}

	/** a photo the backend holds, as an earlier upload left it */
	private String storedPhoto() throws Exception {
		FileData f = new FileData();
		// nanoTime keeps fids unique across calls and tests.
		f.fid = "p5-" + System.nanoTime();
		f.bytes = Files.readAllBytes(photoFile("stored").toPath());
		// PNG, matching what photoFile writes.
		f.contentType = "image/png";
		s.files.put(f.fid, f);
		return f.fid;
	}

	private String addGrow(String title, String fids) throws Exception {
		// Growtime is fixed and detail is "旧的", which job37 checks. fids is a comma-separated
		// list.
		return id(api(myToken(), "/grow/add?child_id=" + kid, "{\"title\":\"" + title + "\",\"growtime\":\"2016-03-01\",\"detail\":\"旧的\",\"fid\":\"" + fids + "\"}"));
	}

	/** a picture file on the device, where the album picker would find it */
	private static File photoFile(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + System.nanoTime() + ".png");
		// A black 40x30 PNG written with the JDK's ImageIO. nanoTime in the name keeps files from
		// colliding.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	// ---- the app ----

	/** HomeActivity, record tab, until the page of the active child is loaded */
	private void openRecordTab() {
		TestBackend.freshTabs();
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().rb_record.performClick();
		// The fragment's view exists only after the tab switch has been handled.
		TestBackend.waitFor(() -> RecordFragment.getInstance().getView() != null);
		page = RecordFragment.getInstance().getView();
		web = ((PullToRefreshWebView) page.findViewById(R.id.baseweb_webview)).getRefreshableView();
		// The first page load marks the tab as ready.
		TestBackend.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
	}

	/** the grow page (from the app config) with these parameters */
	private String growPage(String params) {
		// The base comes from the saved app config. Without one it is empty, and only the
		// parameters remain.
		return SPUtil.getString(home.get(), SPConstants.SP_APPCONFIG.GROWPAGE, "") + params;
	}

	private static String tok() {
		// The token as held, without decoding, exactly as the app puts it into links.
		return "&access_token=" + NetURL.token;
	}

	/** the page's part: its link as the WebView would hand it to the app */
	private void tapLink(WebView w, String url) {
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	/** what a started last (checked to be a c, unless c is null) */
	private static Intent assertStarted(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		if (c != null) assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private static <T extends Activity> T start(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus()); // Robolectric reports focus only when told
		return a;
	}

	private static <T extends Activity> T open(Activity from, Class<T> c) {
		return start(c, assertStarted(from, c));
	}

	/** the finished screen's result handed back to its caller, as Android does */
	private static void returnResult(Activity caller, Activity picker) {
		assertTrue(picker.isFinishing());
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void clickItem(AdapterView<?> list, int pos) {
		// Passes the row's real view, for click listeners that read from it.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the user taps into the field and types (or pastes) at the cursor */
	private static void type(Activity a, int id, String text) {
		EditText et = (EditText) a.findViewById(id);
		et.requestFocus();
		shadowOf(a).setCurrentFocus(et);
		// With no cursor, selectionStart is -1, so text goes in at 0. Inserting applies the
		// field's input filters, which is how job36b sees its length limit.
		et.getText().insert(Math.max(0, et.getSelectionStart()), text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** the new-record form, opened from the page's button for my active child */
	private RecordMessageActivity openForm() {
		// The new-record button shows only when the active child is one of the user's own.
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_right).getVisibility());
		page.findViewById(R.id.btn_right).performClick();
		return open(home.get(), RecordMessageActivity.class);
	}

	private void addPhotos(RecordMessageActivity form, File... files) {
		ArrayList<String> paths = new ArrayList<String>();
		for (File f : files) paths.add(f.getAbsolutePath());
		AdapterView<?> grid = (AdapterView<?>) form.findViewById(R.id.photos);
		clickItem(grid, grid.getAdapter().getCount() - 1); // the last cell opens the album picker
		// The picker's result is answered directly, without running the picker.
		shadowOf(form).receiveResult(assertStarted(form, ImageChooseActivity.class), Activity.RESULT_OK, new Intent().putStringArrayListExtra("extra_images", paths));
	}

	private void customTitle(RecordMessageActivity form, String title) {
		form.findViewById(R.id.rl_activity_title).performClick();
		ActivitySelectActivity sel = open(form, ActivitySelectActivity.class);
		// Waits for the list before using the custom box.
		TestBackend.waitFor(() -> ((AdapterView<?>) sel.findViewById(R.id.orderlistview)).getAdapter() != null);
		sel.findViewById(R.id.cb_define).performClick();
		type(sel, R.id.et_content, title);
		sel.findViewById(R.id.btn_right).performClick();
		returnResult(form, sel);
	}

	private Grow growTitled(String title) {
		// Returns null when no record has that title.
		for (Grow g : s.grows.values()) if (g.title.equals(title)) return g;
		return null;
	}

	// ---- the jobs ----

	/** 34: the drawer's three lists come from the backend; the page is the active child's; no new-record button for others' */
	@Test
	public void job34_growthPage() throws Exception {
		loginWithChild();
		String friend = TestBackend.newMobile(), tokB = other(friend);
		addChild(tokB, "小红");
		// Friendship runs both ways: a request from me, an agreement from B. createAccount is
		// called here only for the uid.
		api(myToken(), "/user/reqfriend?uid=" + s.createAccount(friend, "secret1").uid, "{}");
		api(tokB, "/user/agreefriend?uid=" + s.createAccount(mobile, "secret1").uid, "{}");
		openRecordTab();
		// The first load puts the token before child_id. Switching children (job35) puts child_id
		// first, and the string compare depends on that order.
		assertEquals(growPage(tok() + "&child_id=1"), shadowOf(web).getLastLoadedUrl()); // login's active child: the giraffe showcase
		String[] names = {"小明", "小红", "长颈鹿宝宝"};
		int[] lists = {R.id.my_child, R.id.friend_child, R.id.giraffe_child};
		for (int i = 0; i < 3; i++) {
			AdapterView<?> l = (AdapterView<?>) page.findViewById(lists[i]);
			assertEquals(1, l.getAdapter().getCount());
			assertEquals(names[i], ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.tv_childname)).getText());
		}
		// The child list is cached in the local database, with the user's own children marked "Y".
		ChildInfoDBEntity cached = FunnerDBUtils.getDB(home.get()).findFirst(Selector.from(ChildInfoDBEntity.class).where("childid", "=", kid));
		assertEquals("Y", cached.ismychild);
		// Hidden because the active child is the giraffe showcase, which is not the user's own.
		assertEquals(View.GONE, page.findViewById(R.id.btn_right).getVisibility());
	}

	/** 34: the page's links start the app's screens */
	@Test
	public void job34_pageLinks() throws Exception {
		mobile = TestBackend.login();
		openRecordTab();
		HomeActivity h = home.get();
		tapLink(web, WEB + "linker_app=friends");
		assertStarted(h, FriendManageActivity.class);
		tapLink(web, WEB + "linker_app=personinfo&child_id=1");
		Intent i = assertStarted(h, ChildDetailActivity.class);
		assertEquals("1", i.getStringExtra("childId"));
		// Type 0 marks a child that is not the user's own.
		assertEquals(0, i.getIntExtra("type", -1)); // not my child
		tapLink(web, WEB + "linker_app=add_child");
		assertStarted(h, ChildAddActivity.class);
		tapLink(web, WEB + "linker_app=alert");
		assertEquals("你已经点过赞了", toast());
		// Any other link opens the activity detail screen with the link as its url.
		String other = BackendServer.HOST + "/web/activity?activity_id=301";
		tapLink(web, other);
		assertEquals(other, assertStarted(h, ActivityDetailActivity.class).getStringExtra("url"));
	}

	/** 35: the drawer refreshes its lists when opened; a row shows that child's page, with the button for own children only */
	@Test
	public void job35_switchChild() throws Exception {
		loginWithChild();
		openRecordTab();
		// Added after the tab opened, so the drawer only shows it if it asks again.
		String second = addChild(myToken(), "小刚");
		page.findViewById(R.id.btn_left).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the drawer asks 200 ms after opening
		final AdapterView<?> mine = (AdapterView<?>) page.findViewById(R.id.my_child);
		TestBackend.waitFor(() -> mine.getAdapter().getCount() == 2);
		// Row 1 is the newly added 小刚. Tapping it makes that child active and shows its page.
		clickItem(mine, 1);
		assertEquals(second, SPUtil.getString(home.get(), "activechildid", ""));
		assertEquals(growPage("&child_id=" + second + tok()), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_right).getVisibility());
		clickItem((AdapterView<?>) page.findViewById(R.id.giraffe_child), 0);
		assertEquals(growPage("&child_id=1" + tok()), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.btn_right).getVisibility());
	}

	/** RecordFragment now hears CHILD_UPDATE_HEADIMG: a child's new avatar reaches the drawer and the page reloads */
	@Test
	public void newAvatarReachesPage() throws Exception {
		loginWithChild();
		openRecordTab();
		final String icon = storedPhoto();
		s.children.get(kid).iconFid = icon; // ChildDetailActivity's upload did this
		web.loadUrl("about:blank"); // marks the page, so a reload shows
		home.get().sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.CHILD_UPDATE_HEADIMG));
		final AdapterView<?> mine = (AdapterView<?>) page.findViewById(R.id.my_child);
		TestBackend.waitFor(() -> icon.equals(((ChildInfo) mine.getAdapter().getItem(0)).icon_id));
		assertEquals(growPage(tok() + "&child_id=1"), shadowOf(web).getLastLoadedUrl()); // reloaded with the new list
	}

	/** 36: new record with a title and two photos: uploaded, created, the page reloads */
	@Test
	public void job36_postRecordWithPhotos() throws Exception {
		loginWithChild();
		makeActive();
		openRecordTab();
		final RecordMessageActivity form = openForm();
		// Title set through the custom box, as in customTitle.
		customTitle(form, "第一次骑车");
		assertEquals("第一次骑车", text(form, R.id.activity_title));
		addPhotos(form, photoFile("a"), photoFile("b"));
		type(form, R.id.et_content, "骑了十米");
		web.loadUrl("about:blank"); // marks the page, so a reload shows
		form.findViewById(R.id.btn_right).performClick();
		assertFalse(form.findViewById(R.id.btn_right).isEnabled()); // until the reply
		TestBackend.waitFor(form::isFinishing);
		assertEquals("上传成功！", toast());
		Grow g = growTitled("第一次骑车");
		assertEquals(kid, g.childId);
		assertEquals("骑了十米", g.detail);
		assertEquals(2, g.fids.size());
		// With no organisation entered, the record's orgname is empty.
		assertEquals("", g.orgname);
		TestBackend.waitFor(() -> growPage(tok() + "&child_id=" + kid + tok()).equals(shadowOf(web).getLastLoadedUrl())); // reloaded
	}

	/** 36a: picking an activity the user collected fills organisation, type and date, and locks organisation and type */
	@Test
	public void job36a_pickActivity() throws Exception {
		loginWithChild();
		// Collecting 302 makes it the single entry in the favourites list.
		api(myToken(), "/activity/collect?activity_id=302", null);
		makeActive();
		openRecordTab();
		RecordMessageActivity form = openForm();
		form.findViewById(R.id.rl_activity_title).performClick();
		ActivitySelectActivity sel = open(form, ActivitySelectActivity.class);
		final AdapterView<?> favs = (AdapterView<?>) sel.findViewById(R.id.favoritelistview);
		TestBackend.waitFor(() -> favs.getAdapter() != null && favs.getAdapter().getCount() == 1);
		// The tap goes to the row's inner view, not through the list's item click.
		favs.getAdapter().getView(0, null, favs).findViewById(R.id.rl_activity).performClick();
		sel.findViewById(R.id.btn_right).performClick();
		returnResult(form, sel);
		assertEquals("陶艺小课堂", text(form, R.id.activity_title));
		assertEquals("泥巴工作室", text(form, R.id.activity_name));
		assertEquals("手工", text(form, R.id.activity_type));
		assertFalse(form.findViewById(R.id.rl_activity_orgname).isEnabled());
		assertFalse(form.findViewById(R.id.rl_activity_type).isEnabled());
		addPhotos(form, photoFile("c"));
		form.findViewById(R.id.btn_right).performClick();
		TestBackend.waitFor(form::isFinishing);
		Grow g = growTitled("陶艺小课堂");
		assertEquals("302", g.activityId);
		assertEquals("2", g.typeId);
		assertEquals("泥巴工作室", g.orgname);
	}

	/** 36a: the custom box and save work before the list has come */
	@Test
	public void job36a_selectBeforeList() throws Exception {
		loginWithChild();
		makeActive();
		openRecordTab();
		RecordMessageActivity form = openForm();
		form.findViewById(R.id.rl_activity_title).performClick();
		ActivitySelectActivity sel;
		synchronized (s) { // the backend answers one request at a time: the list's reply waits
			sel = open(form, ActivitySelectActivity.class);
			sel.findViewById(R.id.cb_define).performClick();
			// The second tap clears the box again. Saving then returns no title, so the
			// placeholder stays.
			sel.findViewById(R.id.cb_define).performClick();
			sel.findViewById(R.id.btn_right).performClick();
		}
		returnResult(form, sel);
		// The placeholder text is kept when nothing was chosen.
		assertEquals("添加活动标题", text(form, R.id.activity_title));
	}

	/** 36a: a past activity's date is the record's date; its type need not be cached */
	@Test
	public void job36a_pickedActivityDate() throws Exception {
		loginWithChild();
		api(myToken(), "/activity/collect?activity_id=301", null);
		backend.Model.Activity a = s.activities.get("301");
		String was = a.date;
		a.date = "2016-06-01"; // it took place
		// The shared backend's activity is restored in finally, so later tests see its old date.
		try {
			makeActive();
			openRecordTab();
			RecordMessageActivity form = openForm();
			FunnerDBUtils.getDB(form).deleteAll(ActivityTypeEntity.class); // the types are not cached yet
			form.findViewById(R.id.rl_activity_title).performClick();
			ActivitySelectActivity sel = open(form, ActivitySelectActivity.class);
			final AdapterView<?> favs = (AdapterView<?>) sel.findViewById(R.id.favoritelistview);
			TestBackend.waitFor(() -> favs.getAdapter() != null && favs.getAdapter().getCount() == 1);
			favs.getAdapter().getView(0, null, favs).findViewById(R.id.rl_activity).performClick();
			sel.findViewById(R.id.btn_right).performClick();
			returnResult(form, sel);
			assertEquals("2016-06-01", text(form, R.id.activity_growtime));
			addPhotos(form, photoFile("f"));
			form.findViewById(R.id.btn_right).performClick();
			TestBackend.waitFor(form::isFinishing);
			assertEquals("2016-06-01", growTitled("亲子农场采摘").growtime);
		} finally {
			a.date = was;
		}
	}

	/** 36b: the organisation is typed in InputTextActivity, held to 20 characters */
	@Test
	public void job36b_enterText() throws Exception {
		loginWithChild();
		makeActive();
		openRecordTab();
		RecordMessageActivity form = openForm();
		form.findViewById(R.id.rl_activity_orgname).performClick();
		InputTextActivity input = open(form, InputTextActivity.class);
		assertEquals(20, input.getIntent().getIntExtra("max_count", 0));
		assertEquals("活动机构名称", text(input, R.id.title));
		assertEquals("20", text(input, R.id.content_count));
		// 21 characters are typed. The limit keeps the first 20, and the counter shows 0 left.
		type(input, R.id.content_et, "北京市海淀区少年宫科技活动中心第二分部总部");
		assertEquals("北京市海淀区少年宫科技活动中心第二分部总", text(input, R.id.content_et));
		assertEquals("0", text(input, R.id.content_count));
		input.findViewById(R.id.btn_right).performClick();
		returnResult(form, input);
		assertEquals("北京市海淀区少年宫科技活动中心第二分部总", text(form, R.id.activity_name));
	}

	/** 36c: the type grid shows the cached activity types; a tap returns one */
	@Test
	public void job36c_chooseType() throws Exception {
		loginWithChild();
		makeActive();
		openRecordTab(); // the home screen's side menu caches the activity types
		RecordMessageActivity form = openForm();
		form.findViewById(R.id.rl_activity_type).performClick();
		ActivityTypeChoiceActivity types = open(form, ActivityTypeChoiceActivity.class);
		AdapterView<?> grid = (AdapterView<?>) types.findViewById(R.id.gv_gridview);
		assertTrue(grid.getAdapter().getCount() > 0);
		clickItem(grid, 1);
		returnResult(form, types);
		// The form shows the name of the type that was tapped.
		assertEquals(((ActivityTypeData) grid.getAdapter().getItem(1)).name, text(form, R.id.activity_type));
		assertEquals(View.VISIBLE, form.findViewById(R.id.ll_type).getVisibility());
	}

	/** 36: the form's checks */
	@Test
	public void job36_formChecks() throws Exception {
		loginWithChild();
		makeActive();
		openRecordTab();
		RecordMessageActivity form = openForm();
		View save = form.findViewById(R.id.btn_right);
		save.performClick();
		// The checks run in order: photos first, then the title.
		assertEquals("请上传图片！", toast());
		addPhotos(form, photoFile("d"));
		save.performClick();
		assertEquals("请为本次活动写个标题哦", toast());
		// date: tomorrow is refused
		form.findViewById(R.id.rl_activity_growtime).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Tomorrow is always after today. Calendar fields 1, 2 and 5 are YEAR, MONTH and
		// DAY_OF_MONTH.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) shadowOf(d).getView()).updateDate(c.get(1), c.get(2), c.get(5));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work so the toast is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("宝贝的出生日期不能超过当前日期", toast());
		// custom title left empty
		form.findViewById(R.id.rl_activity_title).performClick();
		ActivitySelectActivity sel = open(form, ActivitySelectActivity.class);
		TestBackend.waitFor(() -> ((AdapterView<?>) sel.findViewById(R.id.orderlistview)).getAdapter() != null);
		sel.findViewById(R.id.cb_define).performClick();
		sel.findViewById(R.id.btn_right).performClick();
		assertEquals("活动标题不能为空", toast());
		// An empty custom title keeps the selection screen open.
		assertFalse(sel.isFinishing());
		// back with a new photo asks first
		form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(form.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定放弃发布成长记录吗？", ((TextView) ask.findViewById(R.id.dialoginfo)).getText());
		ask.findViewById(R.id.btnconfirm).performClick();
		assertTrue(form.isFinishing());
		// Nothing was posted for the child.
		assertTrue(s.grows.values().stream().noneMatch(g -> g.childId.equals(kid)));
	}

	/** 37 and 42: the page's edit link opens the record; one old photo is removed in the viewer, a new one added */
	@Test
	public void job37_editRecord() throws Exception {
		loginWithChild();
		String p1 = storedPhoto(), p2 = storedPhoto();
		String grow = addGrow("去公园", p1 + "," + p2);
		makeActive();
		openRecordTab();
		tapLink(web, WEB + "linker_app=actedit&grow_id=" + grow);
		final RecordMessageActivity form = open(home.get(), RecordMessageActivity.class);
		assertTrue(form.getIntent().getBooleanExtra("isedit", false));
		TestBackend.waitFor(() -> "去公园".equals(text(form, R.id.activity_title)));
		assertEquals("旧的", text(form, R.id.et_content));
		AdapterView<?> grid = (AdapterView<?>) form.findViewById(R.id.photos);
		assertEquals(3, grid.getAdapter().getCount()); // two photos and the add cell
		// Cell 0 is p1.
		clickItem(grid, 0);
		ImagePagerActivity viewer = open(form, ImagePagerActivity.class);
		viewer.findViewById(R.id.btn_delete).performClick();
		// Deleting in the viewer removes p1 from the form's grid.
		TestBackend.waitFor(() -> ((AdapterView<?>) form.findViewById(R.id.photos)).getAdapter().getCount() == 2);
		addPhotos(form, photoFile("e"));
		((EditText) form.findViewById(R.id.et_content)).setText("");
		// The field was cleared first, so the detail becomes only the new text.
		type(form, R.id.et_content, "改过了");
		form.findViewById(R.id.btn_right).performClick();
		TestBackend.waitFor(form::isFinishing);
		assertEquals("更新成功！", toast());
		Grow g = s.grows.get(grow);
		assertEquals("改过了", g.detail);
		assertEquals(2, g.fids.size());
		assertEquals(p2, g.fids.get(0));
		// The saved order is the kept p2, then the new upload.
		assertNotEquals(p1, g.fids.get(1));
	}

	/** 36 and 37: a save the backend refuses, for the record or for a photo, closes the loading dialog */
	@Test
	public void job37_saveRefused() throws Exception {
		loginWithChild();
		String grow = addGrow("去公园", storedPhoto());
		openRecordTab();
		tapLink(web, WEB + "linker_app=actedit&grow_id=" + grow);
		final RecordMessageActivity form = open(home.get(), RecordMessageActivity.class);
		TestBackend.waitFor(() -> "去公园".equals(text(form, R.id.activity_title)));
		// Deleted behind the form's back, so the save is refused.
		api(myToken(), "/grow/delgrow?grow_id=" + grow, null); // deleted meanwhile elsewhere
		View save = form.findViewById(R.id.btn_right);
		save.performClick();
		TestBackend.waitFor(() -> "成长记录不存在".equals(toast()));
		// After a refused save, the dialog is closed and save can be pressed again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(save.isEnabled());
		addPhotos(form, photoFile("g"));
		// A sign-in on another device ends this session, so the photo upload is refused.
		s.loginFrom(mobile, "secret1", "other-" + mobile); // the account signs in on another phone
		save.performClick();
		TestBackend.waitFor(() -> toast().contains("其他设备"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(save.isEnabled());
	}

	/** 38: delete from the edit screen, after confirming */
	@Test
	public void job38_deleteRecord() throws Exception {
		loginWithChild();
		String grow = addGrow("要删的", storedPhoto());
		openRecordTab();
		tapLink(web, WEB + "linker_app=actedit&grow_id=" + grow);
		final RecordMessageActivity form = open(home.get(), RecordMessageActivity.class);
		form.findViewById(R.id.btn_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除成长记录吗？", ((TextView) ask.findViewById(R.id.dialoginfo)).getText());
		ask.findViewById(R.id.btnconfirm).performClick();
		TestBackend.waitFor(form::isFinishing);
		assertEquals("删除成功！", toast());
		assertNull(s.grows.get(grow));
	}

	/** 39: comments: read, write, reply to another's; the count goes back into the page */
	@Test
	public void job39_comments() throws Exception {
		loginWithChild();
		String grow = addGrow("学游泳", storedPhoto());
		String friend = TestBackend.newMobile(), tokB = other(friend);
		api(tokB, "/grow/comment", "{\"grow_id\":\"" + grow + "\",\"detail\":\"真棒\",\"comment_id\":\"\"}");
		// B's like through the page, which the praise line shows.
		s.call("GET", "/web/good?grow_id=" + grow + "&access_token=" + tokB, null); // B likes it on the page
		openRecordTab();
		tapLink(web, WEB + "linker_app=comments&grow_id=" + grow + "&comment_id=comments_" + grow);
		final CommentActivity c = open(home.get(), CommentActivity.class);
		final AdapterView<?> list = (AdapterView<?>) c.findViewById(R.id.listview);
		TestBackend.waitFor(() -> list.getAdapter() != null);
		assertEquals("学游泳", text(c, R.id.activity_title));
		// The praise line reads a space, then 用户 followed by the mobile from its eighth character.
		assertEquals(" 用户" + friend.substring(7), text(c, R.id.tv_praiseusers));
		type(c, R.id.comment_detail, "谢谢");
		c.findViewById(R.id.btn_send).performClick();
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 2);
		clickItem(list, 0); // B's comment
		EditText box = (EditText) c.findViewById(R.id.comment_detail);
		// Back with the field empty drops the reply target, and the hint goes blank.
		box.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); // back, field empty: no reply
		assertEquals("", box.getHint().toString());
		clickItem(list, 0);
		assertEquals("回复用户" + friend.substring(7), box.getHint().toString());
		type(c, R.id.comment_detail, "下次一起");
		c.findViewById(R.id.btn_send).performClick();
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 3);
		Comment reply = s.comments.get(s.comments.size() - 1);
		assertEquals("下次一起", reply.detail);
		// The comments are B's, then "谢谢", then this reply. The third from last, B's, is the
		// target.
		assertEquals(s.comments.get(s.comments.size() - 3).id, reply.replyToId);
		c.findViewById(R.id.btn_goback).performClick();
		returnResult(home.get(), c);
		// The new count, 3, is written into the page element named by the link's comment_id.
		assertEquals("javascript:$(document.getElementById('comments_" + grow + "')).html('3');", shadowOf(web).getLastLoadedUrl());
	}

	/** 40: the page's share link asks the backend for the share and opens the share sheet */
	@Test
	public void job40_shareRecord() throws Exception {
		loginWithChild();
		String grow = addGrow("看海", storedPhoto());
		openRecordTab();
		OnekeyShare.last = null;
		tapLink(web, WEB + "linker_app=actshare&grow_id=" + grow);
		TestBackend.waitFor(() -> OnekeyShare.last != null);
		assertEquals("看海", OnekeyShare.last.title);
		assertEquals(BackendServer.HOST + "/web/share?type=grow&grow_id=" + grow, OnekeyShare.last.url);
	}

	/** 41: quick share of the child's page */
	@Test
	public void job41_fastShare() throws Exception {
		loginWithChild();
		makeActive();
		openRecordTab();
		String link = WEB + "linker_app=fastshare&child_id=" + kid;
		tapLink(web, link);
		FastShareWebActivity fs = open(home.get(), FastShareWebActivity.class);
		assertEquals(kid, fs.getIntent().getStringExtra("child_id"));
		WebView w = (WebView) fs.findViewById(R.id.baseweb_webview);
		// The page is loaded as linked, with the token appended.
		assertEquals(link + tok(), shadowOf(w).getLastLoadedUrl());
		OnekeyShare.last = null;
		fs.findViewById(R.id.share).performClick();
		TestBackend.waitFor(() -> OnekeyShare.last != null);
		assertEquals("小明的成长记录", OnekeyShare.last.title);
		tapLink(w, "tel:01055550100");
		assertEquals(Intent.ACTION_DIAL, assertStarted(fs, null).getAction());
		// A photo link on the shared page opens the viewer.
		tapLink(w, WEB + "fid=" + storedPhoto() + "&position=0");
		assertStarted(fs, ImagePagerActivity.class);
	}

	/** 42: a photo link on the page opens the viewer on that photo, without delete */
	@Test
	public void job42_viewPhotos() throws Exception {
		mobile = TestBackend.login();
		openRecordTab();
		String a = storedPhoto(), b = storedPhoto();
		tapLink(web, WEB + "fid=" + a + "," + b + "&position=1");
		ImagePagerActivity v = open(home.get(), ImagePagerActivity.class);
		// Each fid becomes its original-size file url, in the link's order.
		assertEquals(Arrays.asList(NetURL.fileGet(a, "ori"), NetURL.fileGet(b, "ori")), Arrays.asList(v.getIntent().getStringArrayExtra("image_urls")));
		// Position 1 of two photos shows as 2/2.
		assertEquals("2/2", text(v, R.id.indicator));
		assertEquals(View.GONE, v.findViewById(R.id.btn_delete).getVisibility());
		final ViewGroup pager = (ViewGroup) v.findViewById(R.id.pager); // both pages show their photo
		// Both pages need a drawable, meaning the photo loaded into the page as well as the one
		// shown.
		TestBackend.waitFor(() -> pager.getChildCount() == 2 && shown(pager, 0) && shown(pager, 1));
	}

	private static boolean shown(ViewGroup pager, int i) {
		return ((ImageView) pager.getChildAt(i).findViewById(R.id.image)).getDrawable() != null;
	}
}
