package cn.com.alterex.funner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import cn.com.alterex.funner.activitys.user.LoginActivity;
import cn.com.alterex.funner.fragments.ActivityFragment;
import cn.com.alterex.funner.fragments.LeftFragment;
import cn.com.alterex.funner.fragments.MessageFragment;
import cn.com.alterex.funner.fragments.MineFragment;
import cn.com.alterex.funner.fragments.RecordFragment;
import cn.com.alterex.funner.fragments.RightFragment;
import cn.com.alterex.funner.util.UserUtils;

/**
 * Shared by the tests: the backend replacement (one per JVM) with the JVM's HTTP proxy pointed at it,
 * so the app's fixed backend hosts reach it, and a wait that lets the main looper deliver replies.
 */
public class TestBackend {
	private static BackendServer server;
	private static int mobiles;

	public static synchronized BackendServer server() {
		if (server == null) {
			server = BackendServer.start();
			// The URL stream handler factory can be set only once per JVM, so it is installed only
			// when this copy of the class creates its server.
			routeWeChatHttps();
		}
		// each Robolectric sandbox has its own server; the proxy properties are the JVM's, so point them at this one
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Removes any exclusion list set earlier in the JVM, so no host listed there bypasses the
		// proxy.
		System.clearProperty("http.nonProxyHosts");
		return server;
	}

	/**
	 * WeChat's sign-in host is https: its addresses open as plain http, so they reach the backend replacement
	 * through the proxy; every other https address keeps the JDK's own handler. The factory is the JVM's, once.
	 */
	private static void routeWeChatHttps() {
		try {
			final URL jdkHttps = new URL("https://api.weixin.qq.com/"); // made before the factory: the JDK's handler
			// Returning null for every protocol but https leaves those protocols with the JDK's
			// own handlers.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					// The URL is rebuilt as plain http with the same host and file but no port.
					// The request then goes through the http proxy to the backend replacement.
					if ("api.weixin.qq.com".equals(u.getHost())) return new URL("http", u.getHost(), u.getFile()).openConnection();
					// The spec is an absolute https URL, so it takes jdkHttps's handler rather
					// than this one, and the call does not come back here.
					return new URL(jdkHttps, u.toExternalForm()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// another sandbox's copy of this class installed it
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/** Idles the main looper until cond holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier cond) {
		// The condition is checked before the deadline on each pass, so a condition that holds at
		// the deadline still passes. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A mobile number no other test has used in this JVM. */
	public static synchronized String newMobile() {
		// The first call gives "13900000001": 11 digits starting with 1.
		return String.format("139%08d", ++mobiles);
	}

	/** Registers a new account on the backend and logs it in through the app's LoginActivity; returns its mobile. */
	public static String login() {
		String mobile = newMobile();
		server().createAccount(mobile, "secret1");
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_loginname)).setText(mobile);
		((EditText) a.findViewById(R.id.et_password)).setText("secret1");
		a.findViewById(R.id.login).performClick();
		// Waits for both the stored login and the activity finishing.
		waitFor(() -> UserUtils.isUserLogined(a) && a.isFinishing());
		return mobile;
	}

	/**
	 * Forgets the tab fragments: HomeActivity takes them from singletons in statics, which outlive a test's
	 * activities, so each test's HomeActivity is to start with new ones.
	 */
	public static void freshTabs() {
		try {
			for (Class<?> c : new Class<?>[] {ActivityFragment.class, RecordFragment.class, MessageFragment.class,
					MineFragment.class, LeftFragment.class, RightFragment.class}) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				// The fields are static, so the target object is null.
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
