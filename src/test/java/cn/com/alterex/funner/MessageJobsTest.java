/*
 * Robolectric tests for the app's messages: the list on the home screen's message tab and the push
 * broadcasts that turn into notifications. The backend replacement produces each message when
 * another account acts through call(), for example by asking to be a friend or a parent. launch()
 * runs GuideActivity and then HomeActivity. login() signs in through LoginActivity and waits until
 * the local DbUtils database holds as many unread rows (is_clicked "0") as the server has messages
 * waiting. messageTab() then opens the tab and waits for the first page. open() and opened() tap a
 * row of a given type, and started() consumes the next activity the application started. The
 * fields launched and home are set by launch(), so messageTab() must run after it.
 */
package cn.com.alterex.funner;

import static cn.com.alterex.funner.TestBackend.server;
import static cn.com.alterex.funner.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import backend.Model.Message;
import backend.Model.User;

import cn.com.alterex.funner.activitys.ActiveQuestionListActivity;
import cn.com.alterex.funner.activitys.ActivityDetailActivity;
import cn.com.alterex.funner.activitys.CommentActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.OrderDetailActivity;
import cn.com.alterex.funner.activitys.RecordMessageActivity;
import cn.com.alterex.funner.activitys.mine.PersonalInfoActivity;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.fragments.MessageFragment;
import cn.com.alterex.funner.models.db.MessageEntity;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.receiver.GetuiPushReceiver;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;

/** Issue 17, jobs 59–64: the messages the backend replacement makes, in the list and as pushes. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
	/** before the application starts, so that its own start-up requests reach the backend replacement */
	@BeforeClass
	public static void backend() {
		TestBackend.server();
	}

	/**
	 * Both the application and its message database are shared by all tests of this class.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final DbUtils db = FunnerDBUtils.getDB(app);

	/**
	 * launched and home are set by launch(); job64 tests set home directly.
	 */
	private ActivityController<HomeActivity> launched;
	private HomeActivity home;

	/**
	 * Each test stands for a fresh start of the app: the fragment singletons of an earlier test's home screen go, and
	 * the app start's message fetch, sent with the static token an earlier test left, is dropped.
	 */
	@Before
	public void freshStart() {
		TestBackend.freshTabs();
		// A predicate that is always true cancels every request still queued on NetUtils.queue.
		NetUtils.queue.cancelAll(r -> true);
	}

	/** Another registered account, logged in on its own device: {uid, token, nickname, mobile}. */
	private static String[] account() {
		// Each account gets a new mobile number and logs in from a device id built from it. The
		// array holds {uid, token, nickname, mobile} at indices 0 to 3.
		String m = TestBackend.newMobile();
		User u = server().createAccount(m, "pw1234");
		return new String[] {String.valueOf(u.uid), server().loginFrom(m, "pw1234", "dev" + m), u.nickname, m};
	}

	private static String call(String method, String token, String path, String body) {
		// The token is appended after any query already there: path "/user/reqfriend?uid=5" with
		// token T becomes "/testfunner/user/reqfriend?uid=5&access_token=T".
		return server().call(method, "/testfunner" + path + (path.contains("?") ? "&" : "?") + "access_token=" + token, body);
	}

	private static String get(String token, String path) {
		return call("GET", token, path, null);
	}

	/** the id a reply of the backend hands back */
	private static String id(String reply) {
		return JsonParser.parseString(reply).getAsJsonObject().get("id").getAsString();
	}

	private String myUid() {
		// Reads the uid that login stored in shared preferences; it is "0" when none is stored.
		return SPUtil.getString(app, "uid", "0");
	}

	private static String addChild(String token) {
		return id(call("POST", token, "/user/addchild", "{\"relation\":\"妈妈\",\"nickname\":\"小米\",\"sex\":\"女\",\"birthday\":\"2013-01-01\"}"));
	}

	private static String addGrow(String token, String child) {
		return id(call("POST", token, "/grow/add?child_id=" + child, "{\"title\":\"公园\",\"growtime\":\"2015-05-01\",\"fid\":\"\"}"));
	}

	private static int waiting(String uid) {
		int n = 0;
		// Counts the server's messages addressed to uid; login() and messageTab() wait until the
		// app matches this number.
		for (Message m : server().messages) if (String.valueOf(m.toUid).equals(uid)) n++;
		return n;
	}

	private long count(String isClicked, String uid) {
		try {
			// Counts local rows by read flag and owner; DbUtils' checked exception is rethrown
			// unchecked.
			return db.count(Selector.from(MessageEntity.class).where("is_clicked", "=", isClicked).and("myuid", "=", uid));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A depth-first search that returns the first view of class c, starting with v itself, or null
	 * if there is none.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}

	/** The launcher starts the push service, which hands over its client id. */
	private void guide() {
		Robolectric.buildActivity(GuideActivity.class).setup();
		// Finishes once the push client id has been stored in shared preferences, that is, once it
		// is no longer empty.
		waitFor(() -> !SPUtil.getString(app, SPConstants.SP_APPCONFIG.CLIENTID, "").isEmpty());
	}

	/** The app is launched: the launcher, then the home screen. */
	private HomeActivity launch() {
		guide();
		// visible() attaches the home screen's window, so the tests can dispatch touches and read
		// visibility.
		launched = Robolectric.buildActivity(HomeActivity.class).setup().visible();
		return home = launched.get();
	}

	/** Logs the account in through LoginActivity while the home screen runs: the login fetches its messages as unread. */
	private void login(String[] me) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_loginname)).setText(me[3]);
		((EditText) a.findViewById(R.id.et_password)).setText("pw1234");
		a.findViewById(R.id.login).performClick();
		// Waits both for the login screen to finish and for every message waiting on the server to
		// be stored locally as unread for this uid.
		waitFor(() -> a.isFinishing() && count("0", me[0]) == waiting(me[0]));
	}

	/** The message tab of the home screen, listing the first page. */
	private ListView messageTab() {
		home.findViewById(R.id.rb_message).performClick();
		waitFor(() -> MessageFragment.getInstance().getView() != null);
		ListView list = find(MessageFragment.getInstance().getView(), ListView.class);
		// The first page holds at most 20 rows: with 22 messages waiting the list should hold 20,
		// with 5 it should hold 5.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == Math.min(20, waiting(myUid())));
		return list;
	}

	/** The user launches the app, logs in with the messages waiting and opens the message tab. */
	private ListView messagesOf(String[] me) {
		launch();
		login(me);
		return messageTab();
	}

	/** Taps the first row of this type. */
	private static void open(ListView list, String type) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (type.equals(((MessageEntity) list.getAdapter().getItem(i)).type)) {
				// Taps by position with no row view; only the first row of the type is tapped.
				list.performItemClick(null, i, i);
				waitFor(() -> true);
				return;
			}
		// Also reached on an empty list.
		fail("no message " + type);
	}

	/** The screen started next (some rows start theirs once a reply is in). */
	private Intent started() {
		// peek waits without consuming the Intent; getNextStartedActivity then consumes it, so
		// each call returns a different Intent.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Taps the first row of this type; returns the screen it starts. */
	private Intent opened(ListView list, String type) {
		open(list, type);
		return started();
	}

	private static <T extends android.app.Activity> T start(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().visible().get();
	}

	private MessageEntity stored(String type) throws Exception {
		// The first stored row of that type that belongs to the signed-in uid, or null if there is
		// none.
		return db.findFirst(Selector.from(MessageEntity.class).where("type", "=", type).and("myuid", "=", myUid()));
	}

	private static boolean sent(String action) {
		// Looks through every broadcast the application has sent so far, not only the latest one.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
		return false;
	}

	@Test
	public void job59_messageListIsPagedNewestFirstForTheSignedInUserWithUnreadBadge() throws Exception {
		String[] me = account();
		// Each of 22 new accounts sends me a friend request, so the server holds 22 messages for
		// me.
		for (int i = 0; i < 22; i++) get(account()[1], "/user/reqfriend?uid=" + me[0]);
		int n = 0;
		String newest = null;
		for (Message m : server().messages)
			if (String.valueOf(m.toUid).equals(me[0])) {
				// Creation times go from second 00 to 21 in server order, so the last request gets
				// the newest time; its sender's nickname is kept for the check below.
				m.createtime = String.format("2015-06-01 10:00:%02d", n++); // made at different times
				newest = m.nickname;
			}
		MessageEntity other = new MessageEntity(); // a message of another account that used this phone
		other.id = "1";
		other.myuid = "999999";
		other.type = "friendreq";
		other.detail = "XXX请求加你为好友";
		other.createtime = "2015-06-02 00:00:00";
		// This row is already read and owned by another uid, so it must count neither in the badge
		// nor in my list.
		other.is_clicked = "1";
		db.save(other);
		launch();
		login(me);
		// All 22 requests are stored locally as unread after login.
		assertEquals(22, count("0", me[0]));
		launched.pause().stop().destroy(); // the user leaves; the next time the app opens, the tab shows the badge
		launch();
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_message).getVisibility());
		// On the second launch the badge shows the 22 unread messages.
		assertEquals("22", ((TextView) home.findViewById(R.id.unread_msg_number)).getText().toString());
		ListView list = messageTab();
		// Opening the tab hides the badge and marks every one of my stored messages read.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_message).getVisibility());
		assertEquals(0, count("0", me[0]));
		// Row 0 is the request with the newest creation time.
		assertEquals(newest + "请求加你为好友", ((TextView) list.getChildAt(0).findViewById(R.id.tv_activity)).getText().toString());
		// scrolling to the end loads the next page
		for (int i = 0; i < 20 && list.getAdapter().getCount() == 20; i++) drag(list);
		assertEquals(22, list.getAdapter().getCount());
		// Every row belongs to me, so the other account's stored message never appears.
		for (int i = 0; i < 22; i++) assertEquals(me[0], ((MessageEntity) list.getAdapter().getItem(i)).myuid);
	}

	/** The finger moves up the list and rests before it lifts (no fling). */
	private static void drag(View v) {
		long t = SystemClock.uptimeMillis();
		// The drag starts at 90% of the view's height and ends at 10%, in the middle horizontally.
		float x = v.getWidth() / 2f, top = v.getHeight() * 0.1f, bottom = v.getHeight() * 0.9f;
		// Each step is {action, y, ms after down}. The finger rests at the top from 100 to 1000 ms
		// and lifts at 1100 ms, so the list sees no speed at release.
		float[][] steps = {{MotionEvent.ACTION_DOWN, bottom, 0}, {MotionEvent.ACTION_MOVE, (top + bottom) / 2, 50}, {MotionEvent.ACTION_MOVE, top, 100},
				{MotionEvent.ACTION_MOVE, top, 1000}, {MotionEvent.ACTION_UP, top, 1100}};
		for (float[] s : steps) {
			MotionEvent e = MotionEvent.obtain(t, t + (long) s[2], (int) s[0], x, s[1], 0);
			v.dispatchTouchEvent(e);
			// Each obtained event is recycled once it has been dispatched.
			e.recycle();
		}
		waitFor(() -> true);
	}

	@Test
	public void job60_openAMessage() {
		String[] me = account(), friend = account();
		get(me[1], "/user/reqfriend?uid=" + friend[0]);
		get(friend[1], "/user/agreefriend?uid=" + me[0] + "&message_id=");
		Intent next = opened(messagesOf(me), "friendagree");
		assertEquals(PersonalInfoActivity.TYPE_FRIENDAGREE, next.getIntExtra("persontype", -1));
		PersonalInfoActivity p = start(PersonalInfoActivity.class, next);
		// The nickname is filled in after the profile reply arrives, so the test polls for it.
		waitFor(() -> friend[2].equals(((TextView) p.findViewById(R.id.tv_nickname)).getText().toString()));
		// A friendagree profile shows no action button.
		assertEquals(View.GONE, p.findViewById(R.id.btn_person).getVisibility());
	}

	@Test
	public void job61_agreeToFriendRequestFromTheList() throws Exception {
		String[] me = account(), asker = account();
		get(asker[1], "/user/reqfriend?uid=" + me[0]);
		PersonalInfoActivity p = start(PersonalInfoActivity.class, opened(messagesOf(me), "friendreq"));
		Button btn = p.findViewById(R.id.btn_person);
		assertEquals("同意好友请求", btn.getText().toString());
		btn.performClick();
		waitFor(() -> "已同意".equals(btn.getText().toString()));
		assertEquals("好友申请已同意", ShadowToast.getTextOfLatestToast());
		// The stored request is flagged as dealt with ("1").
		assertEquals("1", stored("friendreq").is_deal);
		assertTrue(sent(FunnerConstants.APPBROADCAST.FRIEND_AGREE) && sent(FunnerConstants.APPBROADCAST.MESSAGELISTUPDATE));
		// The server's friend map for me now holds the asker.
		assertTrue(server().friends.get(Integer.valueOf(me[0])).containsKey(Integer.valueOf(asker[0])));
	}

	@Test
	public void job62_agreeToParentRequest() throws Exception {
		String[] me = account(), asker = account();
		String child = addChild(me[1]);
		// The asker asks to become a parent of my child, which gives me a parentreq message.
		call("POST", asker[1], "/user/reqbecomeparent", "{\"child_id\":\"" + child + "\",\"relation\":\"爸爸\"}");
		Intent next = opened(messagesOf(me), "parentreq");
		// The parentreq row hands the child id to the profile screen.
		assertEquals(child, next.getStringExtra("childid"));
		PersonalInfoActivity p = start(PersonalInfoActivity.class, next);
		Button btn = p.findViewById(R.id.btn_person);
		assertEquals("同意成为父母", btn.getText().toString());
		btn.performClick();
		waitFor(() -> "已同意".equals(btn.getText().toString()));
		assertEquals("已同意成为父母", ShadowToast.getTextOfLatestToast());
		assertEquals("1", stored("parentreq").is_deal);
		assertEquals("爸爸", server().children.get(child).parents.get(Integer.valueOf(asker[0])));
		// Agreeing sends the asker a parentagree message.
		assertTrue(get(asker[1], "/message/messagelist").contains("\"type\":\"parentagree\""));
	}

	@Test
	public void job63_openRecommendedActivity() {
		String[] me = account();
		server().recommend(Integer.parseInt(me[0]), "302");
		Intent next = opened(messagesOf(me), "cjlactivitydetail");
		assertEquals(ActivityDetailActivity.class.getName(), next.getComponent().getClassName());
		// The recommended activity opens its web page with linker_app=share.
		assertEquals(BackendServer.HOST + "/web/activity?activity_id=302&linker_app=share", next.getStringExtra("url"));
	}

	@Test
	public void job64_pushStoresNotifiesAndOpensTarget() throws Exception {
		String[] me = account(), asker = account();
		guide();
		// Here login runs before the home screen is built, unlike in launch().
		login(me);
		home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
		String cid = SPUtil.getString(app, SPConstants.SP_APPCONFIG.CLIENTID, "");
		// Waits until the server has the push client id stored for my account.
		waitFor(() -> cid.equals(server().users.get(Integer.valueOf(me[0])).clientToken)); // sent as client_token
		String token = SPUtil.getString(app, NetURL.SP_ACCESSTOKEN, "");
		// The child is added with the token the app stored, which belongs to my account.
		String child = addChild(token);
		call("POST", asker[1], "/user/reqbecomeparent", "{\"child_id\":\"" + child + "\",\"relation\":\"爸爸\"}");
		// the push service hands the message over as its broadcast
		JsonElement msg = JsonParser.parseString(get(token, "/message/messagelist")).getAsJsonObject().getAsJsonArray("messagelist").get(0);
		// The broadcast is sent explicitly to GetuiPushReceiver, with action 10001 and the message
		// JSON as UTF-8 bytes.
		app.sendBroadcast(new Intent().setClassName(app, GetuiPushReceiver.class.getName()).putExtra("action", 10001)
				.putExtra("payload", msg.toString().getBytes(StandardCharsets.UTF_8)));
		// The pushed message is stored locally as my only unread row.
		waitFor(() -> count("0", me[0]) == 1);
		assertTrue(sent(FunnerConstants.APPBROADCAST.MESSAGELISTUPDATE));
		assertEquals("1", ((TextView) home.findViewById(R.id.unread_msg_number)).getText().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("长颈鹿", shadowOf(n).getContentTitle().toString());
		assertEquals(asker[2] + "申请成为小米的爸爸", shadowOf(n).getContentText().toString());
		// tapping it opens the parent request, which marks the message read
		n.contentIntent.send();
		Intent next = started();
		assertEquals(PersonalInfoActivity.TYPE_PARENTREQ, next.getIntExtra("persontype", -1));
		start(PersonalInfoActivity.class, next);
		// Opening the parent request marks the message read and hides the badge.
		assertEquals(0, count("0", me[0]));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_message).getVisibility());
	}

	@Test
	public void job64_eachNotificationOpensItsOwnMessage() throws Exception {
		String[] me = account(), a = account(), b = account();
		guide();
		login(me);
		home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
		get(a[1], "/user/reqfriend?uid=" + me[0]);
		get(b[1], "/user/reqfriend?uid=" + me[0]);
		JsonArray list = JsonParser.parseString(get(SPUtil.getString(app, NetURL.SP_ACCESSTOKEN, ""), "/message/messagelist")).getAsJsonObject().getAsJsonArray("messagelist");
		for (JsonElement m : new JsonElement[] {list.get(1), list.get(0)}) // a's request, then b's
			app.sendBroadcast(new Intent().setClassName(app, GetuiPushReceiver.class.getName()).putExtra("action", 10001)
					.putExtra("payload", m.toString().getBytes(StandardCharsets.UTF_8)));
		waitFor(() -> true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each pushed message gets its own notification, so there are two.
		assertEquals(2, shadowOf(nm).size());
		String older = list.get(1).getAsJsonObject().get("id").getAsString();
		// A notification's id is 100000 plus the message id modulo 100000: message id 42 gives
		// 100042.
		shadowOf(nm).getNotification(100000 + Integer.parseInt(older) % 100000).contentIntent.send();
		// The older notification opens the profile of a, whose request it carries.
		assertEquals(a[0], started().getStringExtra("uid"));
	}

	@Test
	public void messageRoutingByType() throws Exception {
		String[] me = account(), asker = account(), friend = account();
		// tok is my own token. The calls below make one message of each type for me; each line's
		// comment names the type.
		String tok = me[1];
		get(asker[1], "/user/reqfriend?uid=" + me[0]); // friendreq
		get(tok, "/user/reqfriend?uid=" + friend[0]);
		get(friend[1], "/user/agreefriend?uid=" + me[0] + "&message_id="); // friendagree
		String myChild = addChild(tok), itsChild = addChild(friend[1]);
		String myGrow = addGrow(tok, myChild), itsGrow = addGrow(friend[1], itsChild); // growadd
		call("POST", friend[1], "/grow/update?grow_id=" + itsGrow, "{\"title\":\"公园2\",\"growtime\":\"2015-05-02\",\"fid\":\"\"}"); // growupdate
		call("POST", friend[1], "/grow/comment", "{\"grow_id\":\"" + myGrow + "\",\"detail\":\"好\"}"); // growcomment
		server().call("GET", "/web/good?grow_id=" + myGrow + "&access_token=" + friend[1], null); // growgood
		call("POST", tok, "/grow/comment", "{\"grow_id\":\"" + itsGrow + "\",\"detail\":\"赞\"}");
		// The newest stored comment is mine, and the friend replies to it.
		String mine = server().comments.get(server().comments.size() - 1).id;
		call("POST", friend[1], "/grow/comment", "{\"grow_id\":\"" + itsGrow + "\",\"detail\":\"谢谢\",\"comment_id\":\"" + mine + "\"}"); // commentreply
		call("POST", asker[1], "/user/reqbecomeparent", "{\"child_id\":\"" + myChild + "\",\"relation\":\"爸爸\"}"); // parentreq
		call("POST", tok, "/user/reqbecomeparent", "{\"child_id\":\"" + itsChild + "\",\"relation\":\"爸爸\"}");
		get(friend[1], "/user/agreebecomeparent?req_uid=" + me[0] + "&child_id=" + itsChild); // parentagree
		get(asker[1], "/user/becomeparentbycode?code=" + server().children.get(myChild).inviteCode); // addchild
		String order = JsonParser.parseString(call("POST", tok, "/activity/addorder", "{\"activity_id\":\"301\",\"pay_type\":\"支付宝支付\",\"buyer_name\":\"王\","
				+ "\"buyer_phone\":\"13800000000\",\"total_fee\":\"80\",\"ticketlist\":[{\"ticket_id\":\"30101\",\"ticket_num\":\"1\"}]}")).getAsJsonObject()
				.get("order_no").getAsString();
		server().markPaid(order); // ordersuccess
		server().useTicket(order); // orderuse
		server().refund(order); // refund
		String question = id(call("POST", tok, "/activity/consult", "{\"activity_id\":\"301\",\"detail\":\"几点开始？\",\"consult_id\":\"\"}"));
		call("POST", friend[1], "/activity/consult", "{\"activity_id\":\"301\",\"detail\":\"九点\",\"consult_id\":\"" + question + "\"}"); // consultreply
		server().recommend(Integer.parseInt(me[0]), "303"); // cjlactivitydetail

		ListView list = messagesOf(me);
		// Each row is {message type, screen it opens, extra key, expected extra value}.
		Object[][] routes = {{"growcomment", CommentActivity.class, "growid", myGrow}, {"growgood", CommentActivity.class, "growid", myGrow},
				{"commentreply", CommentActivity.class, "growid", itsGrow}, {"friendagree", PersonalInfoActivity.class, "uid", friend[0]},
				{"friendreq", PersonalInfoActivity.class, "uid", asker[0]}, {"parentreq", PersonalInfoActivity.class, "childid", myChild},
				{"parentagree", PersonalInfoActivity.class, "persontype", PersonalInfoActivity.TYPE_PARENTAGREE},
				{"orderuse", RecordMessageActivity.class, "child_id", myChild}, {"ordersuccess", OrderDetailActivity.class, "orderno", order},
				{"refund", OrderDetailActivity.class, "orderno", order}, {"consultreply", ActiveQuestionListActivity.class, "activity_id", "301"}};
		for (Object[] r : routes) {
			Intent next = opened(list, (String) r[0]);
			// The message type is the assertion text, so a failure names the type.
			assertEquals(r[0].toString(), ((Class<?>) r[1]).getName(), next.getComponent().getClassName());
			assertEquals(r[0].toString(), r[3], next.getExtras().get((String) r[2]));
		}
		// For cjlactivitydetail only the opened class is checked.
		assertEquals(ActivityDetailActivity.class.getName(), opened(list, "cjlactivitydetail").getComponent().getClassName());
		for (String type : new String[] {"growadd", "growupdate", "addchild"}) {
			// These three types start no screen and switch the home screen to its record page, so
			// the message tab is selected again before each tap.
			home.findViewById(R.id.rb_message).performClick();
			open(list, type);
			assertEquals(type, null, shadowOf(app).getNextStartedActivity());
			assertEquals(type, "record", HomeActivity.currentPage);
		}
		Intent show = null;
		// Keeps the last MSG_SHOWRECORD broadcast sent so far.
		for (Intent i : shadowOf(app).getBroadcastIntents()) if (FunnerConstants.APPBROADCAST.MSG_SHOWRECORD.equals(i.getAction())) show = i;
		assertEquals(itsChild, show.getStringExtra("childid"));
	}
}
