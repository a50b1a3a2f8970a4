package cn.com.alterex.funner;

import static cn.com.alterex.funner.TestBackend.server;
import static cn.com.alterex.funner.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;
import backend.Model.Token;
import backend.Model.User;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.fragments.ActivityFragment;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;

/** Start and sign-in: jobs 1–7, 9 and 10 of notes/jobs.md. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String sp(String key) {
		return SPUtil.getString(app, key, null);
	}

	/** the URLs of the requests Volley finishes from now on */
	private static List<String> finishedRequests() {
		List<String> urls = new CopyOnWriteArrayList<>();
		NetUtils.queue.addRequestFinishedListener(r -> urls.add(r.getUrl()));
		return urls;
	}

	private static User userOf(String token) {
		Token t = server().tokens.get(token);
		return t == null ? null : server().users.get(t.uid);
	}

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
		GuideActivity first = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertNotNull(first.mViewPager.getAdapter());
		for (int id : new int[] {R.id.btn_stroll, R.id.btn_weibo, R.id.btn_wechat}) {
			assertEquals(View.VISIBLE, first.findViewById(id).getVisibility());
		}
		// what a guest login leaves behind: the version code and the base its reply named
		SPUtil.saveInteger(app, SPConstants.VERSIONCODE, CommonUtils.getVersionCode(app));
		SPUtil.saveString(app, SPConstants.APPBASEURL, BackendServer.API);
		GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertNull(again.findViewById(R.id.viewpager));
		assertEquals(BackendServer.API, NetURL.getNewBase());
		idleFor(1900);
		assertNull(shadowOf(again).getNextStartedActivity());
		idleFor(100);
		next(again, HomeActivity.class);
		assertTrue(again.isFinishing());
	}

	// ---- job 2: guest login ("stroll") ----

	@Test
	public void strollLogsInAsGuestAndOpensHome() {
		server();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		List<String> done = finishedRequests();
		guide.findViewById(R.id.btn_stroll).performClick();
		assertNull(guide.findViewById(R.id.viewpager)); // the launch page while the login runs
		waitFor(() -> sp(NetURL.SP_ACCESSTOKEN) != null);
		User guest = userOf(sp(NetURL.SP_ACCESSTOKEN));
		assertTrue(guest.guest);
		waitFor(() -> done.contains(BackendServer.API + "/app/config?access_token=" + NetURL.token));
		assertEquals(BackendServer.HOST + "/web/home?page=home", sp(SPConstants.SP_APPCONFIG.HOMEPAGE));
		assertEquals(String.valueOf(guest.uid), sp("uid"));
		assertEquals("1", sp("activechildid"));
		assertEquals(BackendServer.API, NetURL.getNewBase());
		assertEquals(CommonUtils.getVersionCode(app), SPUtil.getInteger(app, SPConstants.VERSIONCODE, 0));
		idleFor(2000);
		Intent home = next(guide, HomeActivity.class);
		assertTrue(guide.isFinishing());
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		assertTrue(((RadioButton) h.findViewById(R.id.rb_activity)).isChecked());
		assertTrue(h.fragment instanceof ActivityFragment);
	}

	@Test
	public void strollWithoutNetworkShowsToastAndSendsNothing() {
		server();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int seq = NetUtils.queue.getSequenceNumber(); // each call counts one up, as each request added does
		guide.findViewById(R.id.btn_stroll).performClick();
		assertEquals("当前网络不可用,请检查", ShadowToast.getTextOfLatestToast());
		assertEquals(seq + 1, NetUtils.queue.getSequenceNumber());
		assertNotNull(guide.findViewById(R.id.viewpager));
		idleFor(2000);
		assertNull(shadowOf(guide).getNextStartedActivity());
	}
}
