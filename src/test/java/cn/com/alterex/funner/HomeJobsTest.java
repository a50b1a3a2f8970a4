/*
 * Robolectric tests that drive the home screen's tabs, side menus, category and text search, and
 * the web pages it opens (detail, folder, collection, question list, friend picker) against the
 * in-process backend that TestBackend provides. Each test starts activities through start or open,
 * which record their controllers in started so tearDown can destroy them, newest first. Tests
 * share app state through SharedPreferences (SPUtil), the database from FunnerDBUtils and the
 * fragments' static getInstance singletons, so a test seeds what it needs before starting
 * HomeActivity through home. Asynchronous results are awaited with TestBackend.waitFor conditions
 * rather than fixed delays.
 */
package cn.com.alterex.funner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer;
import backend.Model;
import cn.com.alterex.funner.activitys.ActiveQuestionListActivity;
import cn.com.alterex.funner.activitys.ActivityDetailActivity;
import cn.com.alterex.funner.activitys.ActivityFolderWebActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.LocationMapActivity;
import cn.com.alterex.funner.activitys.OrderActivity;
import cn.com.alterex.funner.activitys.SelectShareFriendsActivity;
import cn.com.alterex.funner.activitys.mine.FeedbackActivity;
import cn.com.alterex.funner.activitys.mine.MyCollectActivity;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.fragments.ActivityFragment;
import cn.com.alterex.funner.fragments.LeftFragment;
import cn.com.alterex.funner.fragments.MessageFragment;
import cn.com.alterex.funner.fragments.MineFragment;
import cn.com.alterex.funner.fragments.RecordFragment;
import cn.com.alterex.funner.fragments.RightFragment;
import cn.com.alterex.funner.fragments.SettingFragment;
import cn.com.alterex.funner.fragments.UserInfoFragment;
import cn.com.alterex.funner.models.ActivityTypeData;
import cn.com.alterex.funner.models.LocationInfo;
import cn.com.alterex.funner.models.db.ActivityTypeEntity;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lidroid.xutils.db.sqlite.Selector;

/**
 * Runs under Robolectric, so activities, views, toasts and WebViews are shadowed objects that the
 * tests inspect through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/** before the application starts, so that its own start-up requests reach the backend replacement */
	@BeforeClass
	public static void backend() {
		// Calling server here, before any activity starts, makes the backend ready for the
		// requests the application sends while starting.
		TestBackend.server();
	}

	/**
	 * The home page URL the test backend's config reply stores; every expected home-page load
	 * starts with it and adds parameters.
	 */
	static final String HOME = BackendServer.HOST + "/web/home?page=home";
	/**
	 * A detail URL carrying linker_app=share, the marker job18 relies on for the share button to
	 * appear.
	 */
	static final String DETAIL = BackendServer.HOST + "/web/activity?activity_id=301&linker_app=share";
	/**
	 * Suffix matching the lat and lng that setUp saves, so expected home URLs end with these exact
	 * values.
	 */
	static final String WHERE = "&lat=39.9&lng=116.4";
	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of every activity a test started, newest at index 0, so started.get(0) is the
	 * most recent one.
	 */
	final List<ActivityController<?>> started = new ArrayList<>();

	/**
	 * Each test waits for the stored home-page setting, then saves a fixed location fix so the lat
	 * and lng parameters in loaded URLs are predictable.
	 */
	@Before
	public void setUp() {
		// the app start's config reply
		TestBackend.waitFor(() -> HOME.equals(SPUtil.getString(ctx, SPConstants.SP_APPCONFIG.HOMEPAGE, "")));
		// the location fix the app start stored
		SPUtil.saveString(ctx, "lat", "39.9");
		SPUtil.saveString(ctx, "lng", "116.4");
	}

	@After
	public void tearDown() {
		// Pausing, stopping and destroying in list order tears activities down in the reverse of
		// their start order.
		for (ActivityController<?> c : started) c.pause().stop().destroy();
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible, as a
		// normal launch would.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		// Inserting at 0 rather than appending keeps the newest controller first for tearDown and
		// for newIntent calls.
		started.add(0, c);
		return c.get();
	}

	/** the activity the intent names, started as the system would */
	<T extends Activity> T open(Class<T> cls, Intent intent) {
		// Asserts the intent really targets cls before starting it, so a wrongly routed intent
		// fails here instead of starting the wrong screen.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	static Intent detailIntent(String url) {
		return new Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity.class).putExtra("url", url);
	}

	static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.baseweb_webview);
	}

	static WebView homeWeb() {
		return ActivityFragment.getInstance().mWebView;
	}

	/**
	 * The URL most recently passed to loadUrl on this WebView, as recorded by its shadow; tests
	 * compare it against expected URLs with their parameters.
	 */
	static String loaded(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	/**
	 * Hands url to the WebView's own client as a tapped link; the result is that client's answer,
	 * true meaning the app handled the link itself.
	 */
	static boolean link(WebView w, String url) {
		return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	/**
	 * Takes the next intent the activity started from the shadow's queue, so each call consumes
	 * one intent and returns null once none are left.
	 */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Takes the next started intent and asserts it targets cls, failing if it names another class.
	 */
	static Intent next(Activity a, Class<?> cls) {
		Intent i = next(a);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Text of the most recent toast shown anywhere in the app, not just by one activity.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String title(View root) {
		return ((TextView) root.findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Whether the home screen's sliding menu, left or right, is currently open.
	 */
	static boolean menuShowing(HomeActivity h) {
		return h.getSlidingmenu().isMenuShowing();
	}

	/**
	 * Sends a Back key-down straight to onKeyDown, bypassing dispatch, so the activity's own Back
	 * handling runs.
	 */
	static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Collects the ActivityTypeData names from the grid's adapter; because it is a set, duplicate
	 * names count once and order is ignored.
	 */
	static Set<String> names(GridView g) {
		Set<String> s = new HashSet<>();
		for (int i = 0; i < g.getAdapter().getCount(); i++) s.add(((ActivityTypeData) g.getAdapter().getItem(i)).name);
		return s;
	}

	static void clickItem(GridView g, String name) {
		// Searches from the last item back, so when two items share a name the later one is
		// clicked; the view comes from the adapter because a test grid may not have laid out its
		// children.
		for (int i = g.getAdapter().getCount() - 1; i >= 0; i--) {
			if (name.equals(((ActivityTypeData) g.getAdapter().getItem(i)).name)) {
				g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
				return;
			}
		}
		// Reached only when no item has that name.
		fail("no item " + name);
	}

	/**
	 * Root view of the right-hand category menu fragment, used to find its grids, search field and
	 * buttons.
	 */
	static View rightMenu() {
		return RightFragment.getInstance().getView();
	}

	// ---- 11. tabs, unread badge, leaving the app ----

	@Test
	public void job11_tabsBadgeAndDoubleBack() throws Exception {
		// Seeds two unread growgood messages directly in the database before HomeActivity starts,
		// so the badge has at least two to count.
		for (String id : new String[] {"9101", "9102"}) {
			MessageEntity m = new MessageEntity();
			m.id = id;
			m.myuid = "0";
			m.is_clicked = "0";
			m.type = "growgood";
			m.nickname = "长颈鹿";
			m.detail = "XXX赞了你的成长记录";
			FunnerDBUtils.getDB(ctx).save(m);
		}
		// home clears tab state through TestBackend.freshTabs before starting, so each test sees
		// the home screen as on a new launch.
		HomeActivity h = home();
		View badge = h.findViewById(R.id.btn_message);
		assertEquals(View.VISIBLE, badge.getVisibility()); // (the app start's own message fetch may add rows)
		assertTrue(Integer.parseInt(((TextView) h.findViewById(R.id.unread_msg_number)).getText().toString()) >= 2);

		// a notification's intent (page=record): the record tab, its message read
		started.get(0).newIntent(new Intent(ctx, HomeActivity.class).putExtra("page", "record").putExtra("msgId", "9101"));
		// newIntent delivers the notification intent to the running home activity (index 0); the
		// record tab must show and only message 9101 becomes clicked.
		TestBackend.waitFor(() -> RecordFragment.getInstance().isVisible());
		assertEquals("1", clicked("9101"));
		assertEquals("0", clicked("9102"));
		// Opening the message tab marks the remaining message read, which hides the badge; later
		// tab switches must not bring it back.
		h.findViewById(R.id.rb_message).performClick();
		TestBackend.waitFor(() -> MessageFragment.getInstance().isVisible() && !RecordFragment.getInstance().isVisible());
		assertEquals(View.INVISIBLE, badge.getVisibility());
		assertEquals("1", clicked("9102"));
		h.findViewById(R.id.rb_mine).performClick();
		TestBackend.waitFor(() -> MineFragment.getInstance().isVisible());
		h.findViewById(R.id.rb_activity).performClick();
		TestBackend.waitFor(() -> ActivityFragment.getInstance().isVisible() && !MineFragment.getInstance().isVisible());
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// Back sequence: first press closes the open menu, second shows the exit hint toast
		// without finishing, third within the window finishes the activity.
		h.findViewById(R.id.btn_right).performClick(); // the side menu: Back closes it first
		assertTrue(menuShowing(h));
		back(h);
		assertFalse(menuShowing(h));
		back(h);
		assertEquals("再按一次退出", toast());
		assertFalse(h.isFinishing());
		back(h);
		assertTrue(h.isFinishing());
	}

	/**
	 * Starts HomeActivity with no intent after resetting tab fragments, so the activity tab is the
	 * one shown.
	 */
	HomeActivity home() {
		TestBackend.freshTabs();
		return start(HomeActivity.class, null);
	}

	/**
	 * Reads the is_clicked flag stored for one message id, "1" once the app has marked it read and
	 * "0" before.
	 */
	String clicked(String messageId) throws Exception {
		return FunnerDBUtils.getDB(ctx).<MessageEntity>findFirst(Selector.from(MessageEntity.class).where("id", "=", messageId)).is_clicked;
	}

	// ---- 12. left side menu ----

	@Test
	public void job12_leftMenu() {
		// While logged out the left menu offers login; its mine entry opens the map screen, and
		// setting and home switch fragments and close the menu.
		HomeActivity h = home();
		h.findViewById(R.id.btn_left).performClick();
		TestBackend.waitFor(() -> LeftFragment.getInstance().isVisible());
		assertTrue(menuShowing(h));
		View menu = LeftFragment.getInstance().getView();
		menu.findViewById(R.id.login).performClick();
		next(h, LoginActivity.class);
		menu.findViewById(R.id.mine).performClick();
		next(h, LocationMapActivity.class);

		menu.findViewById(R.id.setting).performClick();
		TestBackend.waitFor(() -> SettingFragment.getInstance().isVisible() && !ActivityFragment.getInstance().isVisible());
		assertFalse(menuShowing(h));
		// The setting click closed the menu, so toggle reopens it before the home entry can be
		// clicked.
		h.getSlidingmenu().toggle();
		menu.findViewById(R.id.home).performClick();
		TestBackend.waitFor(() -> ActivityFragment.getInstance().isVisible() && !SettingFragment.getInstance().isVisible());
		assertFalse(menuShowing(h));

		// After login the left menu swaps its entries: user info, bookings and my activities
		// appear and login disappears, with no restart.
		TestBackend.login(); // a user logs in: the user entries appear, login goes
		TestBackend.waitFor(() -> menu.findViewById(R.id.userinfo).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.mypreserve).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.myactivity).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.login).getVisibility());
		menu.findViewById(R.id.userinfo).performClick();
		TestBackend.waitFor(() -> UserInfoFragment.getInstance().isVisible() && !ActivityFragment.getInstance().isVisible());
	}

	// ---- 13. side-menu settings page ----

	@Test
	public void job13_settingsPage() {
		// The settings fragment's own left button opens the menu again, feedback starts
		// FeedbackActivity and clearing the cache reports with a toast.
		HomeActivity h = home();
		h.findViewById(R.id.btn_left).performClick();
		TestBackend.waitFor(() -> LeftFragment.getInstance().isVisible());
		LeftFragment.getInstance().getView().findViewById(R.id.setting).performClick();
		TestBackend.waitFor(() -> SettingFragment.getInstance().isVisible());
		View page = SettingFragment.getInstance().getView();
		page.findViewById(R.id.btn_left).performClick();
		assertTrue(menuShowing(h));
		page.findViewById(R.id.rl_feedback).performClick();
		next(h, FeedbackActivity.class);
		page.findViewById(R.id.rl_clearcache).performClick();
		// Only the toast's prefix is checked, since the amount cleared that follows it can vary.
		assertTrue(toast(), toast().startsWith("已清除"));
	}

	// ---- 14. the activity home page ----

	@Test
	public void job14_homePageForGuestThenUser() {
		// As a guest the page carries unlogined=1 before the token; after login it reloads with
		// the new token and without the guest flag.
		HomeActivity h = home();
		assertEquals("活动", title(ActivityFragment.getInstance().getView()));
		assertEquals(HOME + "&unlogined=1&access_token=" + NetURL.token + WHERE, loaded(homeWeb()));
		TestBackend.login();
		// The reload happens asynchronously after login, so the test waits for the guest flag to
		// vanish before checking the full URL.
		TestBackend.waitFor(() -> !loaded(homeWeb()).contains("unlogined"));
		assertEquals(HOME + "&access_token=" + NetURL.token + WHERE, loaded(homeWeb())); // the new token alone
	}

	@Test
	public void job14_pullDownRefresh() {
		home();
		String page = loaded(homeWeb());
		// Loading about:blank first shows the refresh really reloaded, and that the page's
		// parameters are not appended a second time.
		homeWeb().loadUrl("about:blank");
		pullDown();
		assertEquals(page, loaded(homeWeb())); // the same page, its parameters once
		// With no active network the pull must show the offline toast and return the header to its
		// idle hint rather than stay refreshing.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pullDown();
		assertEquals("当前网络不可用,请检查", toast());
		assertEquals("下拉刷新", ((TextView) ActivityFragment.getInstance().getView()
				.findViewById(R.id.pull_to_refresh_header_hint_textview)).getText().toString()); // not left refreshing
	}

	/** a finger drags the home page down from its top and lets go */
	static void pullDown() {
		// Touches go to the web view inside the pull-to-refresh layout so the layout sees the drag
		// from its top.
		View v = ActivityFragment.getInstance().getView().findViewById(R.id.baseweb_webview);
		long t = SystemClock.uptimeMillis();
		// Each row is action and y: down at 10, moves to 100 and 400, up at 400, a 390-pixel
		// downward drag at x = 10, all with the same time t.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}})
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
	}

	// ---- 15. filter by category; the city button ----

	@Test
	public void job15_filterByCategory() throws Exception {
		// The right menu lists five activity types and four special conditions; picking either
		// kind closes the menu and reloads the home page filtered by that entry's type_id.
		HomeActivity h = home();
		h.findViewById(R.id.btn_right).performClick();
		assertTrue(menuShowing(h));
		GridView types = (GridView) rightMenu().findViewById(R.id.gv_category);
		GridView special = (GridView) rightMenu().findViewById(R.id.gv_specialcategory);
		TestBackend.waitFor(() -> special.getAdapter() != null);
		assertEquals(set("户外", "手工", "科普", "运动", "演出"), names(types));
		assertEquals(set("低价优惠", "适合新妈妈", "适合周末", "适合寒暑假"), names(special));
		assertEquals(10, typeRows()); // all types and conditions cached

		// 科普 maps to type_id=3 and the page title becomes the picked name.
		clickItem(types, "科普");
		assertFalse(menuShowing(h));
		assertEquals(HOME + "&type_id=3&access_token=" + NetURL.token + WHERE, loaded(homeWeb()));
		assertEquals("科普", title(ActivityFragment.getInstance().getView()));
		// Special conditions use the same type_id parameter, here 9 for 适合周末.
		clickItem(special, "适合周末");
		assertEquals(HOME + "&type_id=9&access_token=" + NetURL.token + WHERE, loaded(homeWeb()));
		assertEquals("适合周末", title(ActivityFragment.getInstance().getView()));

		// The city button only explains with a toast that Beijing alone is open.
		rightMenu().findViewById(R.id.city).performClick();
		assertEquals("目前只开通北京地区", toast());
	}

	static Set<String> set(String... s) {
		return new HashSet<>(java.util.Arrays.asList(s));
	}

	// ---- 16. search by text ----

	@Test
	public void job16_searchByText() {
		// RightFragment.lasttypeid is static and outlives earlier tests, so it is reset to reach
		// the empty type_id= case.
		RightFragment.lasttypeid = null; // as at a fresh start: no category picked yet
		HomeActivity h = home();
		h.findViewById(R.id.btn_right).performClick();
		EditText field = (EditText) rightMenu().findViewById(R.id.content_et);
		field.requestFocus(); // the user taps into the field (Robolectric's window does not track focus itself)
		shadowOf(h).setCurrentFocus(field);
		// Leading and trailing spaces are trimmed before searching; the remaining text is
		// percent-encoded as UTF-8 in search_text and also becomes the title.
		field.setText("  农场 ");
		// IME_ACTION_SEARCH triggers the same path as the keyboard's search key.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertFalse(menuShowing(h));
		assertEquals(HOME + "&type_id=&search_text=%E5%86%9C%E5%9C%BA&access_token=" + NetURL.token + WHERE,
				loaded(homeWeb()));
		assertEquals("农场", title(ActivityFragment.getInstance().getView()));

		// Reopening the menu and pressing cancel empties the field; searching empty text then
		// shows the empty-content toast and keeps the menu open.
		h.findViewById(R.id.btn_right).performClick();
		rightMenu().findViewById(R.id.cancel).performClick();
		assertEquals("", field.getText().toString());
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("搜索内容不能为空不能为空", toast());
		assertTrue(menuShowing(h));
	}

	// ---- 17. an activity's detail page: collect, book, map, consult ----

	@Test
	public void job17_detailCollectBookMapConsult() {
		// Logged in, so the detail page gains the user's token and favoriting is stored under this
		// uid on the backend.
		TestBackend.login();
		int uid = Integer.parseInt(SPUtil.getString(ctx, "uid", "0"));
		// The detail URL gets only the access_token appended, not the home page's location
		// parameters.
		ActivityDetailActivity d = start(ActivityDetailActivity.class, detailIntent(DETAIL));
		assertEquals(DETAIL + "&access_token=" + NetURL.token, loaded(web(d)));
		link(web(d), BackendServer.HOST + "/web/home"); // a link with no query: the parameter starts one
		assertEquals(BackendServer.HOST + "/web/home?access_token=", loaded(web(d)));

		// Favoriting reports through a toast once the backend answers; the backend's favorites for
		// this uid must then contain activity 301.
		d.findViewById(R.id.activity_title_favorite).performClick();
		TestBackend.waitFor(() -> "收藏成功".equals(toast()));
		assertTrue(TestBackend.server().favorites.get(uid).contains("301"));

		// Booking opens OrderActivity for activity 301 as a new order, with isedit false.
		d.findViewById(R.id.activity_title_order).performClick();
		Intent order = next(d, OrderActivity.class);
		assertEquals("301", order.getStringExtra("activity_id"));
		assertFalse(order.getBooleanExtra("isedit", true));

		// A linker_app=map link opens the map with a LocationInfo built from the link's name and
		// lat parameters, the name percent-decoded.
		link(web(d), BackendServer.HOST + "/web/activity?linker_app=map&activity_id=301&lat=40.13&lng=116.65&name=%E7%BB%BF%E9%87%8E%E5%86%9C%E5%9C%BA&address=x");
		LocationInfo place = next(d).getParcelableExtra("locInfo");
		assertEquals("绿野农场", place.name);
		assertEquals("40.13", place.location.lat);

		// Consult opens the question list for the same activity id.
		d.findViewById(R.id.consult).performClick();
		Intent consult = next(d, ActiveQuestionListActivity.class);
		assertEquals("301", consult.getStringExtra("activity_id"));
	}

	// ---- 18. share a web page ----

	@Test
	public void job18_shareWebPage() throws Exception {
		// Reads the page's title, content and thumbnail through the script interface, then checks
		// that the share sheet uses them and the loaded page URL.
		TestBackend.login();
		ActivityDetailActivity d = start(ActivityDetailActivity.class, detailIntent(DETAIL));
		String page = loaded(web(d));
		pageFinished(d, "亲子农场采摘", "绿野农场 · 周六", BackendServer.HOST + "/static/activity/301.png");
		assertEquals(View.VISIBLE, d.findViewById(R.id.share).getVisibility());
		// OnekeyShare.last is static; clearing it lets the wait detect the sheet created by this
		// click, not an earlier one.
		OnekeyShare.last = null;
		// Recording the share count first lets get(shares) pick the entry this click added.
		int shares = TestBackend.server().shares.size();
		d.findViewById(R.id.share).performClick();
		TestBackend.waitFor(() -> OnekeyShare.last != null);
		OnekeyShare sheet = OnekeyShare.last;
		assertEquals("亲子农场采摘", sheet.title);
		assertEquals("绿野农场 · 周六", sheet.text);
		assertEquals(page, sheet.url);
		assertEquals(BackendServer.HOST + "/static/activity/301.png", sheet.imageUrl);
		assertEquals("分享给朋友", sheet.customerLogoLabel);
		assertEquals("url", TestBackend.server().shares.get(shares).get("type"));
		// Finishing a page without linker_app=share hides the share button again.
		shadowOf(web(d)).getWebViewClient().onPageFinished(web(d), BackendServer.HOST + "/web/activity?activity_id=302");
		assertEquals(View.GONE, d.findViewById(R.id.share).getVisibility()); // only linker_app=share pages offer sharing
	}

	/** the WebView finishes loading the detail page, and the page answers the app's script calls */
	static void pageFinished(Activity a, String title, String content, String thumb) throws Exception {
		// Reports the current URL as finished first, the step after which the app asks the page
		// for its share data.
		shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), loaded(web(a)));
		// The app registers its script bridge under the name handler; its methods take one String
		// and are called here as the page would call them.
		Object handler = shadowOf(web(a)).getJavascriptInterface("handler");
		for (String[] call : new String[][] {{"getTitle", title}, {"getContent", content}, {"getThumb", thumb}}) {
			Method m = handler.getClass().getMethod(call[0], String.class);
			// setAccessible lets the call go through even if the handler's class is not public.
			m.setAccessible(true);
			m.invoke(handler, call[1]);
		}
	}

	// ---- 19. pick a friend to share with ----

	@Test
	public void job19_shareToFriend() throws Exception {
		// Creates a second account, logs it in from another device and makes the two users friends
		// with one request and one acceptance, so the picker lists exactly one friend.
		BackendServer s = TestBackend.server();
		String mobile = TestBackend.newMobile();
		Model.User friend = s.createAccount(mobile, "secret2");
		String friendToken = s.loginFrom(mobile, "secret2", "another-phone");
		TestBackend.login();
		// The friend sends the request with their own token to the logged-in user's uid; the
		// logged-in user then agrees with NetURL.token.
		s.call("GET", "/testfunner/user/reqfriend?access_token=" + friendToken + "&uid=" + SPUtil.getString(ctx, "uid", ""), null);
		s.call("GET", "/testfunner/user/agreefriend?access_token=" + NetURL.token + "&uid=" + friend.uid, null);

		ActivityDetailActivity d = start(ActivityDetailActivity.class, detailIntent(DETAIL));
		pageFinished(d, "亲子农场采摘", "", "");
		OnekeyShare.last = null;
		d.findViewById(R.id.share).performClick();
		TestBackend.waitFor(() -> OnekeyShare.last != null);
		// Calling the custom tile's listener directly stands in for tapping it on the sheet.
		OnekeyShare.last.customerLogoListener.onClick(null); // the sheet's 分享给朋友 tile
		// The friend picker is started for a result, so it is read from the result queue rather
		// than next.
		ShadowActivity.IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(0x67, pick.requestCode);
		// The picker is started from the captured intent, as the system would do for the result
		// request.
		SelectShareFriendsActivity p = open(SelectShareFriendsActivity.class, pick.intent);
		assertEquals("选择好友", title(p.getWindow().getDecorView()));
		ListView list = (ListView) p.findViewById(R.id.listview);
		TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(friend.nickname, ((TextView) row.findViewById(R.id.nickname)).getText().toString());
		// Checking the friend's box and confirming finishes the picker with that friend's uid in
		// the result.
		row.findViewById(R.id.checkbox).performClick();
		p.findViewById(R.id.btn_right).performClick();
		assertTrue(p.isFinishing());
		Intent result = shadowOf(p).getResultIntent();
		assertEquals(String.valueOf(friend.uid), result.getStringExtra("uid"));

		// Delivers the picker's result back to the detail activity; the app then sends the share
		// as a message to the friend.
		shadowOf(d).receiveResult(pick.intent, shadowOf(p).getResultCode(), result);
		TestBackend.waitFor(() -> "分享成功".equals(toast()));
		// The newest backend message must be a detail-type message to the friend about activity
		// 301.
		Model.Message m = s.messages.get(s.messages.size() - 1);
		assertEquals(friend.uid, m.toUid);
		assertEquals("cjlactivitydetail", m.type);
		assertEquals("301", m.targetId);
	}

	// ---- 20. an activity folder page ----

	@Test
	public void job20_folderPage() {
		// A folder link on the home page opens ActivityFolderWebActivity, whose page adds the
		// token; its own links open details, dial tel: numbers and reject empty links with a
		// toast.
		HomeActivity h = home();
		String folder = BackendServer.HOST + "/web/folder?folder_id=1";
		link(homeWeb(), folder);
		ActivityFolderWebActivity f = open(ActivityFolderWebActivity.class, next(h));
		assertEquals(folder + "&access_token=" + NetURL.token, loaded(web(f)));
		// link returning true shows the folder page's client handled the detail link itself by
		// starting the detail screen.
		assertTrue(link(web(f), DETAIL));
		assertEquals(DETAIL, next(f, ActivityDetailActivity.class).getStringExtra("url"));
		link(web(f), "tel:" + BackendServer.PHONE);
		assertEquals(Intent.ACTION_DIAL, next(f).getAction());
		// An empty URL is caught before any navigation and reported with a toast.
		link(web(f), "");
		assertEquals("所点击的链接为空", toast());
	}

	// ---- 21. ask about an activity and read the questions ----

	@Test
	public void job21_askAndReadQuestions() {
		// Sending with empty content is refused with a toast; a real question appears first in the
		// list after the backend confirms.
		TestBackend.login();
		ActiveQuestionListActivity q = start(ActiveQuestionListActivity.class,
				new Intent(ctx, ActiveQuestionListActivity.class).putExtra("activity_id", "303"));
		assertEquals("在线咨询", title(q.getWindow().getDecorView()));
		ListView list = (ListView) q.findViewById(R.id.listview);
		q.findViewById(R.id.btn_send).performClick();
		assertEquals("内容不能为空", toast());
		((EditText) q.findViewById(R.id.et_content)).setText("下雨还开放吗？");
		q.findViewById(R.id.btn_send).performClick();
		TestBackend.waitFor(() -> "提问成功".equals(toast()) && list.getAdapter().getCount() > 0
				&& "下雨还开放吗？".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.question_content)).getText().toString()));

		// Tapping the first row opens the same activity class again as a detail view, which lists
		// the question's replies.
		list.performItemClick(null, 0, 0);
		Intent i = next(q);
		ActiveQuestionListActivity detail = open(ActiveQuestionListActivity.class, i);
		assertEquals("咨询详情", title(detail.getWindow().getDecorView()));
		ListView replies = (ListView) detail.findViewById(R.id.listview);
		// The detail view starts with one entry, the question; a reply makes it two.
		TestBackend.waitFor(() -> replies.getAdapter().getCount() == 1);
		((EditText) detail.findViewById(R.id.et_content)).setText("开放，室内观测");
		detail.findViewById(R.id.btn_send).performClick();
		TestBackend.waitFor(() -> "回复成功".equals(toast()) && replies.getAdapter().getCount() == 2);
		// The last stored consult must be this reply, linked to the consult_id the list passed in
		// its intent.
		Model.Consult reply = TestBackend.server().consults.get(TestBackend.server().consults.size() - 1);
		assertEquals(i.getStringExtra("consult_id"), reply.replyToId);
		assertEquals("开放，室内观测", reply.detail);
	}

	// ---- 22. my collected activities ----

	@Test
	public void job22_myCollect() {
		// Collecting from the mine tab opens MyCollectActivity; favoriting and then unfavoriting
		// from a detail opened there must reload the collection page.
		TestBackend.login();
		HomeActivity h = home();
		h.findViewById(R.id.rb_mine).performClick();
		// A one-element array lets the lambda store the intent it found; this local shadows the
		// started field within the method.
		Intent[] started = new Intent[1];
		// Clicks are retried inside the wait because a click before the mine info arrives starts
		// nothing and next returns null.
		TestBackend.waitFor(() -> { // the tap does nothing until the mine info has arrived
			MineFragment.getInstance().getView().findViewById(R.id.collect).performClick();
			return (started[0] = next(h)) != null;
		});
		MyCollectActivity c = open(MyCollectActivity.class, started[0]);
		String page = started[0].getStringExtra("url") + "&access_token=" + NetURL.token;
		assertEquals(page, loaded(web(c)));
		link(web(c), "");
		assertEquals("所点击的链接为空", toast());
		link(web(c), DETAIL);
		ActivityDetailActivity d = open(ActivityDetailActivity.class, next(c));
		d.findViewById(R.id.activity_title_favorite).performClick();
		TestBackend.waitFor(() -> "收藏成功".equals(toast()));
		web(c).loadUrl("about:blank"); // marks the collect page's load, to see it reload
		d.findViewById(R.id.activity_title_favorite).performClick();
		// Unfavoriting reloads the collection page with its original URL, replacing the
		// about:blank marker.
		TestBackend.waitFor(() -> "已取消收藏".equals(toast()) && page.equals(loaded(web(c))));
	}

	// ---- the rules those jobs rest on ----

	@Test
	public void rules_homePageLinks() {
		// Home-page link rules: tel: links open the dialer with that number, linker_app=tologin
		// opens login, and detail URLs open the detail screen with the URL passed unchanged.
		HomeActivity h = home();
		assertTrue(link(homeWeb(), "tel:" + BackendServer.PHONE));
		Intent i = next(h);
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:" + BackendServer.PHONE, i.getDataString());
		assertTrue(link(homeWeb(), BackendServer.HOST + "/web/home?linker_app=tologin"));
		next(h, LoginActivity.class);
		assertTrue(link(homeWeb(), DETAIL));
		assertEquals(DETAIL, next(h, ActivityDetailActivity.class).getStringExtra("url"));
	}

	/**
	 * Types are fetched when the refresh flag is set, cached in the database and then read from
	 * the cache on later starts until the flag is set again.
	 */
	@Test
	public void rules_categoriesFromCacheUntilRefreshFlagged() throws Exception {
		GridView types = openRightMenu(); // the app config flagged the types for fetching: they come from the backend
		TestBackend.waitFor(() -> typeRows() == 10);
		assertFalse(SPUtil.getBoolean(ctx, SPConstants.SP_UPDATE.ACTIVITYTYPE_REFRESH, true));
		assertEquals(BackendServer.HOST + "/static/activitytype/", SPUtil.getString(ctx, SPConstants.SP_CATEGORY.BASEURL, ""));

		// Rows added straight to the cache with position 1 are shown; a position 2 row stays
		// hidden.
		cacheType("90", "全部", "1", "1");
		cacheType("91", "生活", "2", "1"); // a grow-type-only position: cached, not shown
		types = openRightMenu(); // next start: the cached rows
		assertTrue(names(types).contains("全部"));
		assertFalse(names(types).contains("生活"));
		assertEquals(set("低价优惠", "适合新妈妈", "适合周末", "适合寒暑假"), names((GridView) rightMenu().findViewById(R.id.gv_specialcategory)));
		// A cached type with id 90 filters by type_id=90, while its name 全部 leaves the title as
		// 活动.
		clickItem(types, "全部");
		assertEquals("活动", title(ActivityFragment.getInstance().getView()));
		assertEquals(HOME + "&type_id=90&access_token=" + NetURL.token + WHERE, loaded(homeWeb()));

		// Setting the flag forces a new fetch that replaces the whole table, so the cached 全部 row
		// is gone and the flag is cleared again.
		SPUtil.saveboolean(ctx, SPConstants.SP_UPDATE.ACTIVITYTYPE_REFRESH, true); // as a new type version in the app config does
		GridView fresh = openRightMenu(); // fetched again; the table and the grid are replaced
		TestBackend.waitFor(() -> typeRows() == 10 && names(fresh).contains("户外"));
		assertNull(FunnerDBUtils.getDB(ctx).findFirst(Selector.from(ActivityTypeEntity.class).where("name", "=", "全部")));
		assertFalse(SPUtil.getBoolean(ctx, SPConstants.SP_UPDATE.ACTIVITYTYPE_REFRESH, true));
	}

	/** a new start of the home screen with the category menu open */
	GridView openRightMenu() {
		// Destroys every started activity and clears the list so tearDown does not destroy them a
		// second time, then starts a fresh home screen.
		for (ActivityController<?> c : started) c.pause().stop().destroy();
		started.clear();
		home().findViewById(R.id.btn_right).performClick();
		return (GridView) rightMenu().findViewById(R.id.gv_category);
	}

	/**
	 * Counts the activity type rows cached in the database.
	 */
	int typeRows() {
		try {
			return FunnerDBUtils.getDB(ctx).findAll(ActivityTypeEntity.class).size();
		} catch (Exception e) {
			// The checked database exception is rethrown unchecked so the count can sit inside
			// waitFor conditions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves one activity type row directly in the cache, the way the app's own fetch would store
	 * it.
	 */
	void cacheType(String id, String name, String position, String order) throws Exception {
		ActivityTypeEntity e = new ActivityTypeEntity();
		e.setTypeid(id);
		e.setName(name);
		e.setPosition(position);
		e.setTypeorder(order);
		FunnerDBUtils.getDB(ctx).save(e);
	}
}
