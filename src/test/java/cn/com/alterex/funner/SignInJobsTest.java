/*
 * Robolectric tests drive the app's launch and sign-in screens against the local test backend from
 * TestBackend, then check shared preferences, the backend's users, tokens and files maps, and
 * which activity each screen starts next. Each test builds activities with Robolectric, clicks
 * their views, and waits with waitFor for replies coming back through the Volley queue in
 * NetUtils. It advances the main looper's clock with idleFor for delayed steps. The helpers share
 * the application context, the static NetURL token and base, and the backend's maps, so tests that
 * need a fresh account first remove the old one with forgetAccount.
 */
package cn.com.alterex.funner;

import static cn.com.alterex.funner.TestBackend.server;
import static cn.com.alterex.funner.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;
import backend.WeChat;
import backend.Model.Token;
import backend.Model.User;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.OtherDeviceLoginActivity;
import cn.com.alterex.funner.activitys.mine.SettingActivity;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.activitys.user.PasswordForgotActivity;
import cn.com.alterex.funner.activitys.user.PasswordResetActivity;
import cn.com.alterex.funner.activitys.user.RegisterActivity;
import cn.com.alterex.funner.activitys.user.RegisterSetPassActivity;
import cn.com.alterex.funner.activitys.user.WeiboLoginActivity;
import cn.com.alterex.funner.fragments.ActivityFragment;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.util.UserUtils;
import cn.com.alterex.funner.wxapi.WXEntryActivity;

/** Start and sign-in: jobs 1–10 of notes/jobs.md. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
	/** before the application starts, so that its own start-up requests reach the backend replacement */
	@BeforeClass
	public static void backend() {
		// Only started for its side effect; the returned server is reached again through the
		// static import wherever a test needs its maps.
		TestBackend.server();
	}

	/**
	 * The preferences read by sp() and written by the app under test both live in this context.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Moves the paused main looper's clock forward and runs every posted task that falls due
	 * within ms. Launch uses two steps, 1900 then 100, to show the delayed start fires after 1900
	 * ms but by 2000 ms.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Defaults to null, so waitFor(() -> sp(key) != null) keeps polling until the app has written
	 * the key.
	 */
	private String sp(String key) {
		return SPUtil.getString(app, key, null);
	}

	/** the URLs of the requests Volley finishes from now on */
	private static List<String> finishedRequests() {
		// A copy-on-write list, because Volley calls the listener on its own threads while the
		// test thread calls contains on the same list.
		List<String> urls = new CopyOnWriteArrayList<>();
		// Only requests that finish after this registration are recorded, so callers register just
		// before the click they measure.
		NetUtils.queue.addRequestFinishedListener(r -> urls.add(r.getUrl()));
		return urls;
	}

	/**
	 * Resolves token, then Token, then the uid's User. An unknown token, for example one removed
	 * by a sign-out, gives null.
	 */
	private static User userOf(String token) {
		Token t = server().tokens.get(token);
		return t == null ? null : server().users.get(t.uid);
	}

	/**
	 * getNextStartedActivity consumes the intent, so a second call sees the following start. The
	 * returned intent is passed to buildActivity to open that screen as the app would.
	 */
	private static Intent next(Activity a, Class<?> expected) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	// ---- job 1: launch ----

	@Test
	public void launchShowsGuideFirstThenLaunchPageAndHome() {
		server();
		// Preferences start empty here, so the first launch shows the guide pager with its three
		// sign-in buttons.
		GuideActivity first = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertNotNull(first.mViewPager.getAdapter());
		for (int id : new int[] {R.id.btn_stroll, R.id.btn_weibo, R.id.btn_wechat}) {
			assertEquals(View.VISIBLE, first.findViewById(id).getVisibility());
		}
		// what a guest login leaves behind: the version code and the base its reply named (restored at launch)
		NetURL.setNewBase(NetURL.base_backup);
		// With the current version code and a saved API base in preferences, the next launch takes
		// the launch-page path instead of the guide.
		SPUtil.saveInteger(app, SPConstants.VERSIONCODE, CommonUtils.getVersionCode(app));
		SPUtil.saveString(app, SPConstants.APPBASEURL, BackendServer.API);
		GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// No viewpager in the hierarchy means the launch layout was set instead of the guide.
		assertNull(again.findViewById(R.id.viewpager));
		// The launch restores NetURL's base from the APPBASEURL preference written above.
		assertEquals(BackendServer.API, NetURL.getNewBase());
		idleFor(1900);
		// At 1900 ms nothing has started yet, and after 100 ms more HomeActivity has, which places
		// the delay inside that window.
		assertNull(shadowOf(again).getNextStartedActivity());
		idleFor(100);
		next(again, HomeActivity.class);
		assertTrue(again.isFinishing());
	}

	// ---- job 2: guest login ("stroll") ----

	@Test
	public void strollLogsInAsGuestAndOpensHome() throws Exception {
		server();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		List<String> done = finishedRequests();
		// The click swaps to the launch layout at once and sends the guest login; the token
		// arrives later from the backend.
		guide.findViewById(R.id.btn_stroll).performClick();
		assertNull(guide.findViewById(R.id.viewpager)); // the launch page while the login runs
		// The access token is written only when the login reply is handled, so its presence marks
		// the end of login.
		waitFor(() -> sp(NetURL.SP_ACCESSTOKEN) != null);
		User guest = userOf(sp(NetURL.SP_ACCESSTOKEN));
		assertTrue(guest.guest);
		// The config request is sent with the new token after login. Waiting for its URL to finish
		// ensures the home page preference below has been stored.
		waitFor(() -> done.contains(BackendServer.API + "/app/config?access_token=" + NetURL.token));
		assertEquals(BackendServer.HOST + "/web/home?page=home", sp(SPConstants.SP_APPCONFIG.HOMEPAGE));
		assertEquals(String.valueOf(guest.uid), sp("uid"));
		assertEquals("1", sp("activechildid"));
		assertEquals(BackendServer.API, sp(SPConstants.APPBASEURL)); // set from the reply's api (preferences start empty)
		assertEquals(CommonUtils.getVersionCode(app), SPUtil.getInteger(app, SPConstants.VERSIONCODE, 0));
		// HomeActivity is started on a delay, so the clock must pass it before next() can see the
		// intent.
		idleFor(2000);
		next(guide, HomeActivity.class);
		assertTrue(guide.isFinishing());
		// Built fresh so its tab fragment is new, which lets the test check the default tab
		// selection.
		HomeActivity h = freshHome();
		assertTrue(((RadioButton) h.findViewById(R.id.rb_activity)).isChecked());
		assertTrue(h.fragment instanceof ActivityFragment);
	}

	@Test
	public void strollWithoutNetworkShowsToastAndSendsNothing() {
		server();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// With no active network the app's connectivity check reports offline before any request
		// is built.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int seq = NetUtils.queue.getSequenceNumber(); // each call counts one up, as each request added does
		guide.findViewById(R.id.btn_stroll).performClick();
		assertEquals("当前网络不可用,请检查", ShadowToast.getTextOfLatestToast());
		// Taking n before the click and then reading n + 1 means only the checking call itself
		// counted. A request added in between would have made it n + 2.
		assertEquals(seq + 1, NetUtils.queue.getSequenceNumber());
		// The guide stays on screen, and nothing is started even after the launch delay has
		// passed.
		assertNotNull(guide.findViewById(R.id.viewpager));
		idleFor(2000);
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	// ---- job 3: WeChat login ----

	@Test
	public void wechatLoginSignsInNewUserThenFindsTheSameAccount() {
		// Removing the account for this openid makes the login below create a new user, which is
		// the branch that downloads and uploads an avatar.
		forgetAccount(WeChat.OPENID);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.btn_wechat).performClick();
		// The WeChat button starts WXEntryActivity. Building it from that same intent runs the
		// login reply handling against the test backend.
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, next(guide, WXEntryActivity.class)).setup().get();
		waitFor(wx::isFinishing); // a new user's avatar is downloaded and uploaded first
		next(wx, HomeActivity.class);
		User u = userOf(sp(NetURL.SP_ACCESSTOKEN));
		assertEquals("微信", u.thirdType);
		assertEquals(WeChat.OPENID, u.thirdCode);
		assertEquals(WeChat.NICKNAME, u.nickname);
		assertEquals("男", u.sex);
		// The downloaded avatar is written to funner/head.jpg under external storage before it is
		// uploaded.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "funner/head.jpg").length() > 0);
		assertFalse(u.iconFid.isEmpty());
		assertEquals(String.valueOf(u.uid), sp("uid"));
		assertEquals(WeChat.NICKNAME, sp("username"));
		assertTrue(UserUtils.isUserLogined(app));
		assertEquals(CommonUtils.getVersionCode(app), SPUtil.getInteger(app, SPConstants.VERSIONCODE, 0));
		List<String> sent = new ArrayList<>();
		// Collects the actions of every broadcast the application has sent so far in this test.
		for (Intent b : shadowOf((Application) app).getBroadcastIntents()) sent.add(b.getAction());
		assertTrue(sent.containsAll(Arrays.asList(FunnerConstants.APPBROADCAST.USER_LOGINED, FunnerConstants.APPBROADCAST.UPDATEMINE)));

		// again from the login screen: the same account is found and nothing is uploaded
		int files = server().files.size();
		// The second login reuses the account made above, so the backend finds it by openid.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.rl_wechat).performClick();
		WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class, next(login, WXEntryActivity.class)).setup().get();
		waitFor(again::isFinishing);
		assertEquals(u, userOf(sp(NetURL.SP_ACCESSTOKEN)));
		// An unchanged file count shows no second avatar upload for an existing user.
		assertEquals(files, server().files.size());
		// Finishing the WeChat screen also closes the login screen that started it.
		assertTrue(login.isFinishing());
	}

	@Test
	public void wechatCancelAndRefusalToastAndClose() {
		// Each error code is expected to map to its own toast, and each one closes the screen
		// without signing in.
		for (int errCode : new int[] {-2, -4}) {
			// The response extras are put straight on the intent, so no real WeChat round trip is
			// needed.
			Intent resp = new Intent(app, WXEntryActivity.class).putExtra("_wxapi_command_type", 1)
					.putExtra("_wxapi_baseresp_errcode", errCode);
			WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, resp).setup().get();
			assertEquals(errCode == -2 ? "您取消了微信登录" : "您拒绝了微信登录", ShadowToast.getTextOfLatestToast());
			assertTrue(wx.isFinishing());
		}
		assertFalse(UserUtils.isUserLogined(app));
	}

	@Test
	public void wechatNetworkErrorAndUnsavableAvatarToastAndClose() throws Exception {
		forgetAccount(WeChat.OPENID);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.btn_wechat).performClick();
		Intent resp = next(guide, WXEntryActivity.class);
		// Port 0 asks for a free port; the socket closes when the try block ends, leaving a port
		// where no one listens.
		try (ServerSocket s = new ServerSocket(0)) {
			// Pointing HTTP requests at that port makes the login's network call fail, which
			// drives the network-error toast.
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort())); // closed below: nothing answers
		}
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, resp).setup().get();
		waitFor(wx::isFinishing);
		server();
		assertEquals("网络错误，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertFalse(UserUtils.isUserLogined(app));

		// A plain file named funner stands where the avatar's directory would go, so head.jpg
		// cannot be written.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "funner").createNewFile()); // the avatar cannot be saved
		guide.findViewById(R.id.btn_wechat).performClick();
		WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class, next(guide, WXEntryActivity.class)).setup().get();
		waitFor(again::isFinishing);
		assertEquals("头像获取失败", ShadowToast.getTextOfLatestToast());
		// The sign-in itself still completes, even though saving the avatar fails and shows a
		// toast.
		assertTrue(UserUtils.isUserLogined(app));
	}

	/** Forgets the stand-in's third-party account, so that its next login makes a new user. */
	private static void forgetAccount(String thirdCode) {
		// Holds the server object's lock while removing, so the removal does not interleave with
		// code that locks the same object.
		synchronized (server()) {
			// removeIf on the values view deletes the matching entries from the users map itself.
			server().users.values().removeIf(u -> thirdCode.equals(u.thirdCode));
		}
	}

	// ---- job 4: Weibo login ----

	@Test
	public void weiboLoginOpensHomeForStandInAccount() {
		// A new user is forced for this third-party code so the avatar-upload branch runs, the
		// same as for WeChat.
		forgetAccount("5000000001");
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.btn_weibo).performClick();
		Intent i = next(guide, WeiboLoginActivity.class);
		WeiboLoginActivity w = Robolectric.buildActivity(WeiboLoginActivity.class, i).setup().get();
		// Polls with peek so the intent is still there for next() to consume and check.
		waitFor(() -> shadowOf(w).peekNextStartedActivity() != null); // a new user's avatar is uploaded first
		next(w, HomeActivity.class);
		assertTrue(w.isFinishing());
		User u = userOf(sp(NetURL.SP_ACCESSTOKEN));
		assertEquals("新浪微博", u.thirdType);
		assertEquals("5000000001", u.thirdCode);
		assertFalse(u.iconFid.isEmpty());
		assertEquals(String.valueOf(u.uid), sp("uid"));
		// The stored username is built from the fixed prefix plus the account's third-party code.
		assertEquals("微博用户5000000001", sp("username"));
		assertTrue(UserUtils.isUserLogined(app));
	}

	@Test
	public void weiboUnsavableAvatarToastsAndCloses() throws Exception {
		forgetAccount("5000000001");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "funner").createNewFile()); // the avatar cannot be saved
		// Built without an intent: the screen starts its login as soon as it is created.
		WeiboLoginActivity w = Robolectric.buildActivity(WeiboLoginActivity.class).setup().get();
		waitFor(w::isFinishing);
		assertEquals("头像获取失败", ShadowToast.getTextOfLatestToast());
		// No start at all: after the avatar toast the screen only finishes.
		assertNull(shadowOf(w).getNextStartedActivity());
		assertTrue(UserUtils.isUserLogined(app));
	}

	// ---- job 5: phone login ----

	@Test
	public void phoneLoginLogsInRegisteredAccount() {
		// Signs in a newly registered phone account and returns its mobile number.
		String mobile = TestBackend.login();
		User u = userOf(sp(NetURL.SP_ACCESSTOKEN));
		assertEquals(mobile, u.mobile);
		assertEquals(mobile, sp(SPConstants.SP_USER.USER_MOBILE));
		assertEquals(String.valueOf(u.uid), sp("uid"));
		assertEquals(BackendServer.API, sp(SPConstants.APPBASEURL));
		// The stored password is the backend's secret, so it must equal u.secret and not the plain
		// text.
		assertEquals(u.secret, sp(SPConstants.SP_USER.USER_PASSWORD)); // its hash, not the typed password
	}

	@Test
	public void phoneLoginRejectsEmptyFieldAndWrongPassword() {
		String mobile = TestBackend.newMobile();
		server().createAccount(mobile, "secret1");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(a, R.id.et_loginname, mobile);
		// With only the mobile filled in, the empty-field check toasts before any request is sent.
		a.findViewById(R.id.login).performClick();
		assertEquals("手机号或密码不能为空", ShadowToast.getTextOfLatestToast());
		text(a, R.id.et_password, "secret2");
		a.findViewById(R.id.login).performClick();
		// The wrong-password toast comes from the server's reply, so it is polled instead of
		// asserted at once.
		waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		assertFalse(UserUtils.isUserLogined(app));
	}

	// ---- job 6: register ----

	@Test
	public void registerVerifiesSmsCodeAndSetsPassword() {
		String mobile = TestBackend.newMobile();
		// smsStep leaves the register screen after the code check has started
		// RegisterSetPassActivity.
		Activity r = smsStep(R.id.goto_register, RegisterActivity.class, mobile);
		Intent i = next(r, RegisterSetPassActivity.class);
		// The default is true, so reading false proves the register path set the extra explicitly.
		assertFalse(i.getBooleanExtra("fromforgot", true));
		Activity p = setPassword(i, "abc123");
		next(p, HomeActivity.class);
		// BackendServer.secretOf gives the secret expected for this mobile and password pair.
		assertEquals(BackendServer.secretOf(mobile, "abc123"), userOf(sp(NetURL.SP_ACCESSTOKEN)).secret);
		assertEquals(BackendServer.secretOf(mobile, "abc123"), sp(SPConstants.SP_USER.USER_PASSWORD));
		assertTrue(UserUtils.isUserLogined(app));
	}

	@Test
	public void registerChecksPhoneCodeAndPasswords() {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		r.findViewById(R.id.btn_send_code).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// This number fails the app's format check, so sending the code stops at a toast.
		text(r, R.id.et_mobile, "2391234567");
		r.findViewById(R.id.btn_send_code).performClick();
		assertEquals("手机号格式不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
		// The code check runs on its own when Next is pressed, even though the phone number is
		// already invalid.
		r.findViewById(R.id.register_next).performClick();
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		Intent i = new Intent(app, RegisterSetPassActivity.class).putExtra("fromforgot", false);
		RegisterSetPassActivity p = Robolectric.buildActivity(RegisterSetPassActivity.class, i).setup().get();
		// Five characters is below the accepted length, so this pair fails the length check before
		// the match check.
		text(p, R.id.et_pwd, "abc12");
		text(p, R.id.et_pwd_repeat, "abc12");
		p.findViewById(R.id.register).performClick();
		assertEquals("密码的长度为6到16位，请重新输入", ShadowToast.getTextOfLatestToast());
		text(p, R.id.et_pwd, "abc123");
		// Valid lengths that differ by one character reach the match check.
		text(p, R.id.et_pwd_repeat, "abc124");
		p.findViewById(R.id.register).performClick();
		assertEquals("两次输入的密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	// ---- job 7: forgotten password ----

	@Test
	public void forgottenPasswordIsResetBySms() {
		String mobile = TestBackend.newMobile();
		// The account keeps its uid, so after the reset the stored uid must be this user's.
		User u = server().createAccount(mobile, "secret1");
		Activity f = smsStep(R.id.forgetpass, PasswordForgotActivity.class, mobile);
		Intent i = next(f, RegisterSetPassActivity.class);
		// The default is false, so true proves the forgot-password path set it.
		assertTrue(i.getBooleanExtra("fromforgot", false));
		Activity p = setPassword(i, "newpass1");
		// The same set-password screen changes its title when opened from the forgot-password
		// path.
		assertEquals("重置密码", ((TextView) p.findViewById(R.id.title)).getText().toString());
		next(p, HomeActivity.class);
		assertEquals(String.valueOf(u.uid), sp("uid"));
		assertNotNull(sp("activechildid"));
		// u is the object the backend keeps, so the reset is visible on it without another lookup.
		assertNotEquals(BackendServer.secretOf(mobile, "secret1"), u.secret);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(a, R.id.et_loginname, mobile);
		text(a, R.id.et_password, "newpass1");
		a.findViewById(R.id.login).performClick();
		// The screen finishes only when the login with the new password succeeds.
		waitFor(a::isFinishing);
		assertEquals(u, userOf(sp(NetURL.SP_ACCESSTOKEN)));
	}

	// ---- job 8: set a new password ----

	@Test
	public void passwordResetScreenSubmitsNewPassword() {
		String mobile = TestBackend.login();
		PasswordResetActivity p = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
		// The title bar's right-hand button acts as submit on this screen.
		TextView submit = p.findViewById(R.id.btn_right);
		assertEquals(View.VISIBLE, submit.getVisibility());
		assertEquals("完成", submit.getText().toString());
		text(p, R.id.et_pwd, "newpass2");
		text(p, R.id.et_pwd_repeat, "newpass2");
		submit.performClick();
		waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
		next(p, HomeActivity.class);
		assertEquals(BackendServer.secretOf(mobile, "newpass2"), userOf(sp(NetURL.SP_ACCESSTOKEN)).secret);
		assertEquals(BackendServer.secretOf(mobile, "newpass2"), sp(SPConstants.SP_USER.USER_PASSWORD));
	}

	/** From LoginActivity's link to the SMS screen: sends the code, enters the one the replacement kept, goes on. */
	private Activity smsStep(int link, Class<? extends Activity> screen, String mobile) {
		// Both register and forgot-password screens are reached from the login screen's links, as
		// a user would reach them.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(link).performClick();
		Activity a = Robolectric.buildActivity(screen, next(login, screen)).setup().get();
		text(a, R.id.et_mobile, mobile);
		TextView send = a.findViewById(R.id.btn_send_code);
		send.performClick();
		// The button switches to a seconds countdown only after the send-code reply arrives, and
		// it stays disabled while counting.
		waitFor(() -> send.getText().toString().matches("剩余\\(\\d+\\)秒"));
		assertFalse(send.isEnabled());
		assertEquals("验证码已发送至" + mobile, ((TextView) a.findViewById(R.id.send_code_message)).getText().toString());
		// lastSmsCode returns the code the backend recorded for this number, so no real SMS is
		// needed.
		text(a, R.id.et_code, server().lastSmsCode(mobile));
		a.findViewById(R.id.register_next).performClick();
		// Peeked, not consumed, so the caller can check the started intent with next().
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return a;
	}

	/**
	 * Enters the same password twice, submits, and waits until the screen has started its next
	 * activity.
	 */
	private Activity setPassword(Intent i, String password) {
		RegisterSetPassActivity p = Robolectric.buildActivity(RegisterSetPassActivity.class, i).setup().get();
		text(p, R.id.et_pwd, password);
		text(p, R.id.et_pwd_repeat, password);
		p.findViewById(R.id.register).performClick();
		waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
		return p;
	}

	/**
	 * Throws ClassCastException if the view with that id is not an EditText.
	 */
	private static void text(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	// ---- job 9: forced sign-out ----

	@Test
	public void loginElsewhereForcesSignOutToGuest() throws Exception {
		String mobile = TestBackend.login();
		String old = sp(NetURL.SP_ACCESSTOKEN);
		HomeActivity home = freshHome();
		// A login from another device replaces this session on the backend, so the old token no
		// longer passes.
		server().loginFrom(mobile, "secret1", "another-phone");
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Any request works here: its reply reports the login from another device.
		s.findViewById(R.id.rl_share).performClick(); // the next JSON POST
		// HomeActivity, not SettingActivity, reacts to that reply by starting the notice screen.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		OtherDeviceLoginActivity o = Robolectric.buildActivity(OtherDeviceLoginActivity.class, next(home, OtherDeviceLoginActivity.class)).setup().get();
		assertEquals("您的账号已在其他设备登录，如非本人操作请及时修改密码", ((TextView) o.findViewById(R.id.tv_content)).getText().toString());
		o.findViewById(R.id.tv_confirm).performClick();
		// The old token is removed from the backend during sign-out, and the screen finishes.
		waitFor(() -> o.isFinishing() && !server().tokens.containsKey(old));
		next(o, LoginActivity.class);
		// After sign-out the app holds a fresh guest token, not no token at all.
		assertTrue(userOf(sp(NetURL.SP_ACCESSTOKEN)).guest);
		assertFalse(UserUtils.isUserLogined(app));
	}

	// ---- job 10: log out from Settings ----

	@Test
	public void settingsLogoutFallsBackToGuestAndUpdatesTabs() throws Exception {
		TestBackend.login();
		String old = sp(NetURL.SP_ACCESSTOKEN);
		HomeActivity home = freshHome();
		ActivityFragment tab = (ActivityFragment) home.fragment;
		// While signed in, the activity tab's page URL carries no unlogined marker.
		assertFalse(shadowOf(tab.mWebView).getLastLoadedUrl().contains("unlogined"));
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.rl_logout).performClick();
		// The logout button shows a confirmation dialog first; nothing is sent until confirm is
		// pressed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", ((TextView) dialog.findViewById(R.id.dialoginfo)).getText().toString());
		dialog.findViewById(R.id.btnconfirm).performClick();
		// Both must hold: the settings screen closes and the backend drops the old token.
		waitFor(() -> s.isFinishing() && !server().tokens.containsKey(old));
		assertTrue(userOf(sp(NetURL.SP_ACCESSTOKEN)).guest);
		assertFalse(UserUtils.isUserLogined(app));
		// The tab reloads with the unlogined flag and the new guest token taken from NetURL.
		assertTrue(shadowOf(tab.mWebView).getLastLoadedUrl().contains("&unlogined=1&access_token=" + NetURL.token + "&"));
	}

	/** HomeActivity with new tabs: the tab fragments are singletons in statics, which outlive a test's activities. */
	private static HomeActivity freshHome() {
		// freshTabs resets those statics, so the tabs of earlier tests are not reused.
		TestBackend.freshTabs();
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}
}
