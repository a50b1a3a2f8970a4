/*
 * Exercises friends and friend requests against the in-process backend replacement. Each test logs
 * the app user in, makes other accounts with account() that act through direct backend calls under
 * their own tokens, then drives the activities. It checks both the rendered rows and the server
 * state: the friends map, request statuses and message lists. freshStart runs before each test so
 * the home tabs and queued requests of an earlier test do not leak into the next.
 */
package cn.com.alterex.funner;

import static cn.com.alterex.funner.TestBackend.server;
import static cn.com.alterex.funner.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

import backend.BackendServer;
import backend.Model.FriendRequest;
import backend.Model.User;

import cn.com.alterex.funner.activitys.FriendManageActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.mine.AddFriendActivity;
import cn.com.alterex.funner.activitys.mine.MyFriendsActivity;
import cn.com.alterex.funner.activitys.mine.PersonalInfoActivity;
import cn.com.alterex.funner.fragments.RecordFragment;
import cn.com.alterex.funner.models.db.FriendInfoDBEntity;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.receiver.GetuiPushReceiver;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.FunnerDBUtils;
import cn.com.alterex.funner.util.SPUtil;

/** Issue 16, jobs 53–58: friends and friend requests between two accounts on the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
	/** before the application starts, so that its own start-up requests reach the backend replacement */
	@BeforeClass
	public static void backend() {
		// The returned server is discarded; only the side effect of the call matters here.
		TestBackend.server();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each test stands for a fresh start of the app: the fragment singletons of an earlier test's home screen go, and
	 * the app start's message fetch, sent with the static token an earlier test left, is dropped.
	 */
	@Before
	public void freshStart() {
		TestBackend.freshTabs();
		// The filter accepts every request, so the whole queue is cancelled.
		NetUtils.queue.cancelAll(r -> true);
	}

	/** Another registered account, logged in on its own device: {uid, token, nickname}. */
	private static String[] account() {
		String m = TestBackend.newMobile();
		User u = server().createAccount(m, "pw1234");
		// Element order is relied on everywhere: x[0] uid, x[1] token, x[2] nickname. Each account
		// gets its own device name built from its mobile.
		return new String[] {String.valueOf(u.uid), server().loginFrom(m, "pw1234", "dev" + m), u.nickname};
	}

	/** A GET the way the app sends it, for the holder of token. */
	private static String get(String token, String path) {
		// The path must already contain "?", since the token is joined with "&"; callers pass
		// "/message/messagelist?" with a trailing "?".
		return server().call("GET", "/testfunner" + path + "&access_token=" + token, null);
	}

	private String myUid() {
		// The uid is kept as a string and is "0" when none is stored.
		return SPUtil.getString(app, "uid", "0");
	}

	private String myToken() {
		return SPUtil.getString(app, NetURL.SP_ACCESSTOKEN, "");
	}

	/** x befriends the signed-in user (x asks, the user agrees). */
	private void befriend(String[] x) {
		get(x[1], "/user/reqfriend?uid=" + myUid());
		get(myToken(), "/user/agreefriend?uid=" + x[0] + "&message_id=");
	}

	private static boolean sent(String action) {
		// Looks through every broadcast the application recorded in this test and returns true on
		// the first matching action.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
		return false;
	}

	private static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().visible().get();
	}

	private FriendRequest request(String from, String to) {
		// Compares uids as strings and returns the first matching request, or null when there is
		// none.
		for (FriendRequest f : server().friendRequests) if (String.valueOf(f.fromUid).equals(from) && String.valueOf(f.toUid).equals(to)) return f;
		return null;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the meta state is 0.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event goes back to the pool after dispatch, so it must not be used again.
		e.recycle();
	}

	/** The push service hands the signed-in user's newest message to the app's receiver. */
	private void pushNewest() {
		// Element 0 of the server's message list is taken as the newest message.
		JsonElement m = JsonParser.parseString(get(myToken(), "/message/messagelist?")).getAsJsonObject().getAsJsonArray("messagelist").get(0);
		// An explicit broadcast to GetuiPushReceiver with action 10001, carrying the message JSON
		// as UTF-8 bytes in payload, just as the push service would.
		app.sendBroadcast(new Intent().setClassName(app, GetuiPushReceiver.class.getName()).putExtra("action", 10001)
				.putExtra("payload", m.toString().getBytes(StandardCharsets.UTF_8)));
		waitFor(() -> true);
	}

	@Test
	public void job53_myFriendsShowsFriendsAndRequestsAndClearsBadges() throws Exception {
		TestBackend.login();
		// Only friend is befriended; asker stays a pending request.
		String[] asker = account(), friend = account();
		befriend(friend);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
		home.findViewById(R.id.rb_mine).performClick();
		// Waits for the mine tab's view to exist before anything is pushed to it.
		waitFor(() -> home.findViewById(R.id.rl_myfriend) != null);
		get(asker[1], "/user/reqfriend?uid=" + myUid());
		pushNewest(); // the request arrives by push and raises the badges
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_mine).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.unread_friend).getVisibility());
		home.findViewById(R.id.rl_myfriend).performClick();
		// Opening the friends entry hides both badges.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_mine).getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.unread_friend).getVisibility());
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MyFriendsActivity.class.getName(), next.getComponent().getClassName());

		MyFriendsActivity a = start(MyFriendsActivity.class, next);
		ListView requests = a.findViewById(R.id.newfriendlistview), friends = a.findViewById(R.id.listview);
		// One request row and one friend row.
		waitFor(() -> requests.getChildCount() == 1 && friends.getChildCount() == 1);
		assertEquals(asker[2], ((TextView) requests.getChildAt(0).findViewById(R.id.nickname)).getText().toString());
		assertEquals(friend[2], ((TextView) friends.getChildAt(0).findViewById(R.id.nickname)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.nofriend).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.nonewfriend).getVisibility());
		// the friends are kept locally, which tells friends from strangers in a search
		List<FriendInfoDBEntity> kept = FunnerDBUtils.getDB(app).findAll(FriendInfoDBEntity.class);
		// The friend's uid is in the local database after the list loads.
		assertEquals(friend[0], kept.get(0).uid);
	}

	private MyFriendsActivity myFriendsWithRequestFrom(String[] asker) {
		get(asker[1], "/user/reqfriend?uid=" + myUid());
		MyFriendsActivity a = start(MyFriendsActivity.class, new Intent(app, MyFriendsActivity.class));
		ListView requests = a.findViewById(R.id.newfriendlistview);
		// Expects exactly one request row, so the user must have no other pending request.
		waitFor(() -> requests.getChildCount() == 1);
		return a;
	}

	@Test
	public void job54_acceptRequestFromNewFriendsList() {
		TestBackend.login();
		String[] asker = account();
		ListView requests = myFriendsWithRequestFrom(asker).findViewById(R.id.newfriendlistview);
		Button accept = requests.getChildAt(0).findViewById(R.id.accept);
		accept.performClick();
		// The button text changes once the server accepts.
		waitFor(() -> "已接受".equals(accept.getText().toString()));
		assertTrue(sent(FunnerConstants.APPBROADCAST.FRIEND_AGREE));
		// The server's friends map is keyed by Integer uid.
		assertTrue(server().friends.get(Integer.valueOf(myUid())).containsKey(Integer.valueOf(asker[0])));
		assertEquals("agreed", request(asker[0], myUid()).status);
		// The asker receives a friendagree message.
		assertTrue(get(asker[1], "/message/messagelist?").contains("\"type\":\"friendagree\""));
	}

	/** Swipes the row left to open its menu, then taps the menu's ignore button. */
	private static void swipeIgnore(ListView requests, int i) {
		ViewGroup row = (ViewGroup) requests.getChildAt(i);
		// Rows are addressed by their vertical centre.
		float w = requests.getWidth(), y = row.getTop() + row.getHeight() / 2f;
		// The gesture starts 20 pixels from the right edge and moves left by 60, then by 380 in
		// all, before lifting.
		touch(requests, MotionEvent.ACTION_DOWN, w - 20, y);
		touch(requests, MotionEvent.ACTION_MOVE, w - 80, y);
		touch(requests, MotionEvent.ACTION_MOVE, w - 400, y);
		touch(requests, MotionEvent.ACTION_UP, w - 400, y);
		// The opened menu is child 0 of the row.
		View menu = row.getChildAt(0);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// A tap at the starting point, now over the opened menu.
		touch(requests, MotionEvent.ACTION_DOWN, w - 20, y);
		touch(requests, MotionEvent.ACTION_UP, w - 20, y);
	}

	@Test
	public void job55_ignoreRequestBySwipingItsRow() {
		TestBackend.login();
		String[] asker = account();
		ListView requests = myFriendsWithRequestFrom(asker).findViewById(R.id.newfriendlistview);
		swipeIgnore(requests, 0);
		// The ignored row leaves the list and its request is marked ignored.
		waitFor(() -> requests.getAdapter().getCount() == 0);
		assertEquals("ignored", request(asker[0], myUid()).status);
	}

	private static String accept(ListView requests, int i) {
		// Reads the accept button's label on row i.
		return ((Button) requests.getChildAt(i).findViewById(R.id.accept)).getText().toString();
	}

	@Test
	public void job54_eachRequestRowShowsItsOwnState() {
		TestBackend.login();
		String[] a = account(), b = account(), c = account();
		for (String[] x : new String[][] {a, b, c}) get(x[1], "/user/reqfriend?uid=" + myUid());
		MyFriendsActivity m = start(MyFriendsActivity.class, new Intent(app, MyFriendsActivity.class));
		ListView requests = m.findViewById(R.id.newfriendlistview);
		waitFor(() -> requests.getChildCount() == 3); // newest first: c, b, a
		// Accepts b, the middle row.
		requests.getChildAt(1).findViewById(R.id.accept).performClick();
		waitFor(() -> "已接受".equals(accept(requests, 1)));
		swipeIgnore(requests, 0); // c goes, b and a move up into the rows c and b had
		waitFor(() -> requests.getAdapter().getCount() == 2 && requests.getChildCount() == 2);
		// b keeps its accepted label and a its plain one after moving up, so each row's state
		// follows its request and not its position.
		waitFor(() -> "已接受|接受".equals(accept(requests, 0) + "|" + accept(requests, 1)));
	}

	@Test
	public void job61_62_agreeOnTheAskersPageWithNoStoredMessage() {
		TestBackend.login();
		String[] asker = account(), parent = account();
		// a request opened from the friends list carries no message id
		MyFriendsActivity m = myFriendsWithRequestFrom(asker);
		ListView requests = m.findViewById(R.id.newfriendlistview);
		// Tapping a request row opens the asker's profile.
		requests.performItemClick(requests.getChildAt(0), 0, 0);
		// The profile button agrees to the request without a message id.
		start(PersonalInfoActivity.class, shadowOf(m).getNextStartedActivity()).findViewById(R.id.btn_person).performClick();
		waitFor(() -> "好友申请已同意".equals(ShadowToast.getTextOfLatestToast()));
		// a parent request whose message this phone does not keep
		String child = JsonParser.parseString(server().call("POST", "/testfunner/user/addchild?access_token=" + myToken(),
				"{\"relation\":\"妈妈\",\"nickname\":\"小米\",\"sex\":\"女\",\"birthday\":\"2013-01-01\"}")).getAsJsonObject().get("id").getAsString();
		// The second account asks to become 爸爸 of the user's child.
		server().call("POST", "/testfunner/user/reqbecomeparent?access_token=" + parent[1], "{\"child_id\":\"" + child + "\",\"relation\":\"爸爸\"}");
		// The id of the newest message, which is the parent request.
		String msg = JsonParser.parseString(get(myToken(), "/message/messagelist?")).getAsJsonObject().getAsJsonArray("messagelist").get(0)
				.getAsJsonObject().get("id").getAsString();
		// TYPE_PARENTREQ together with the child and message ids makes the profile button answer
		// the parent request.
		Intent i = new Intent(app, PersonalInfoActivity.class).putExtra("uid", parent[0]).putExtra("persontype", PersonalInfoActivity.TYPE_PARENTREQ)
				.putExtra("childid", child).putExtra("messageid", msg);
		start(PersonalInfoActivity.class, i).findViewById(R.id.btn_person).performClick();
		waitFor(() -> "已同意成为父母".equals(ShadowToast.getTextOfLatestToast()));
		// The requester is now a parent with relation 爸爸.
		assertEquals("爸爸", server().children.get(child).parents.get(Integer.valueOf(parent[0])));
	}

	@Test
	public void job56_findUserAndSendRequest() {
		TestBackend.login();
		String[] other = account();
		AddFriendActivity a = start(AddFriendActivity.class, new Intent(app, AddFriendActivity.class));
		EditText search = a.findViewById(R.id.et_search);
		shadowOf(a).setCurrentFocus(search); // the user's finger in the field (Robolectric keeps the focus report itself)
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An empty search is refused with a toast.
		assertEquals("搜索内容不能为空不能为空", ShadowToast.getTextOfLatestToast());
		// Searches by the other account's uid.
		search.setText(other[0]);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = a.findViewById(R.id.listview);
		waitFor(() -> results.getChildCount() == 1);
		results.performItemClick(results.getChildAt(0), 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		// A search result opens the profile in invite mode.
		assertEquals(PersonalInfoActivity.TYPE_INVITE, next.getIntExtra("persontype", -1));
		PersonalInfoActivity p = start(PersonalInfoActivity.class, next);
		Button btn = p.findViewById(R.id.btn_person);
		btn.performClick();
		waitFor(() -> "已申请".equals(btn.getText().toString()));
		assertEquals("申请好友成功", ShadowToast.getTextOfLatestToast());
		// After sending a request the button shows 已申请 and stays off.
		assertFalse(btn.isEnabled());
		// the found user sees the request
		assertTrue(get(other[1], "/user/reqingfriendlist?").contains("\"uid\":\"" + myUid() + "\""));
	}

	@Test
	public void job57_followedFriendsFromRecordPage() {
		TestBackend.login();
		String[] friend = account();
		befriend(friend);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
		home.findViewById(R.id.rb_record).performClick();
		// RecordFragment is a singleton, and its view exists only after the tab has loaded.
		waitFor(() -> RecordFragment.getInstance().getView() != null);
		WebView web = webView(RecordFragment.getInstance().getView());
		// Feeds the web view's client the link that, with linker_app=friends, starts the friend
		// manager.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BackendServer.HOST + "/web/grow?linker_app=friends");
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(FriendManageActivity.class.getName(), next.getComponent().getClassName());
		FriendManageActivity a = start(FriendManageActivity.class, next);
		ListView list = a.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(friend[0], next.getStringExtra("uid"));
		assertEquals(PersonalInfoActivity.TYPE_DELETE, next.getIntExtra("persontype", -1));
		// The list opens the friend's profile in delete mode with delable "1".
		assertEquals("1", next.getStringExtra("delable"));
		// the last friend goes: the reload comes back empty and no stale row is left to tap
		get(myToken(), "/user/delfriend?uid=" + friend[0]);
		// The friend was removed behind the app's back, so this broadcast is what makes the list
		// reload.
		app.sendBroadcast(new Intent(FunnerConstants.APPBROADCAST.FRIEND_DELETE));
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	private static WebView webView(View v) {
		// Depth-first search that returns the first WebView found, or null when there is none.
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}

	@Test
	public void job58_friendProfileAndRemovingTheFriend() throws Exception {
		TestBackend.login();
		String[] friend = account();
		befriend(friend);
		// The friend adds one child, so their profile's child grid has one entry.
		server().call("POST", "/testfunner/user/addchild?access_token=" + friend[1],
				"{\"relation\":\"妈妈\",\"nickname\":\"小米\",\"sex\":\"女\",\"birthday\":\"2013-01-01\"}");
		MyFriendsActivity mine = start(MyFriendsActivity.class, new Intent(app, MyFriendsActivity.class));
		ListView friends = mine.findViewById(R.id.listview);
		waitFor(() -> friends.getChildCount() == 1);
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		PersonalInfoActivity p = start(PersonalInfoActivity.class, shadowOf(mine).getNextStartedActivity());
		TextView nickname = p.findViewById(R.id.tv_nickname);
		waitFor(() -> friend[2].equals(nickname.getText().toString()));
		assertEquals(1, ((GridView) p.findViewById(R.id.gv_child)).getAdapter().getCount());
		Button btn = p.findViewById(R.id.btn_person);
		assertEquals("删除好友", btn.getText().toString());
		btn.performClick();
		// getLatestDialog is cast, since the confirm dialog is read as an AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定要删除吗？", ((TextView) dialog.findViewById(R.id.dialoginfo)).getText().toString());
		dialog.findViewById(R.id.btnconfirm).performClick();
		// The profile closes itself after the removal succeeds.
		waitFor(p::isFinishing);
		assertEquals("好友已删除", ShadowToast.getTextOfLatestToast());
		// The friendship is gone on the server and the local friend table is empty.
		assertFalse(server().friends.get(Integer.valueOf(myUid())).containsKey(Integer.valueOf(friend[0])));
		assertTrue(FunnerDBUtils.getDB(app).findAll(FriendInfoDBEntity.class).isEmpty());
		// FRIEND_DELETE makes the friends list reload
		waitFor(() -> mine.findViewById(R.id.nofriend).getVisibility() == View.VISIBLE);
	}
}
