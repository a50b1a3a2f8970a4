/*
 * Robolectric tests that walk the app's map screens against the local backend replacement. A test
 * opens the place map (LocationMapActivity), goes on to the route screen (RouteSelectActivity) and
 * from there to the route map (RouteMapActivity). Each step takes the Intent the previous activity
 * started and builds the next activity from it, so start() also checks which screen was opened. A
 * GPS fix is set as the shadow LocationManager's last known location before the route screen is
 * built. Installed packages are faked in the shadow PackageManager to decide which map app Intent
 * is sent. setUp() resets RouteSelectActivity's statics between tests.
 */
package cn.com.alterex.funner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.com.alterex.funner.activitys.ActivityDetailActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.LocationMapActivity;
import cn.com.alterex.funner.activitys.RouteMapActivity;
import cn.com.alterex.funner.activitys.RouteSelectActivity;
import cn.com.alterex.funner.adapters.MapRouteFragmentAdapter;
import cn.com.alterex.funner.widget.dialog.MapSelectDialog;

/** Jobs 30–33: a place on the map, opening it in a map app, planning a route and following it. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/** before the application starts, so that its own start-up requests reach the backend replacement */
	@BeforeClass
	public static void backend() {
		TestBackend.server();
	}


	@Before
	public void setUp() {
		TestBackend.server();
		// the route screen's statics outlive it; a fresh launch starts with no fix and unswapped ends
		RouteSelectActivity.my_position = null;
		RouteSelectActivity.cityCode = null;
		RouteSelectActivity.myPlacePosition = 0;
	}

	@Test
	public void job30_seePlaceFromSideMenuAndDetailPage() {
		TestBackend.freshTabs();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Opens the side menu and taps its "mine" entry; start() then asserts that this tap
		// started LocationMapActivity and builds that activity.
		home.findViewById(R.id.btn_left).performClick();
		idle();
		home.findViewById(R.id.mine).performClick();
		LocationMapActivity map = start(LocationMapActivity.class, home);
		assertEquals("地址详情", text(map, R.id.map_title));
		assertEquals("示例地点", text(map, R.id.title));
		Marker marker = onlyMarker(map);
		assertEquals("示例地点", marker.getTitle());
		assertEquals(39.9168708640, marker.getPosition().latitude, 1e-6);
		assertEquals("示例省示例市示例路1号", marker.getSnippet());
		assertTrue(marker.isInfoWindowShown());
		// touch() with y0 equal to y1 is a plain tap, at (20, 20) on the map view; its one-second
		// idle lets the map close the marker's info window.
		touch(map.findViewById(R.id.map), 20, 20, 20); // a tap beside the marker
		assertFalse(marker.isInfoWindowShown());

		// the detail page of activity 303 links its place with linker_app=map
		String pageUrl = backend.BackendServer.HOST + "/web/activity?activity_id=303&linker_app=share";
		ActivityDetailActivity detail = Robolectric.buildActivity(ActivityDetailActivity.class,
				new Intent().putExtra("url", pageUrl)).setup().get();
		// The test fetches the same page HTML from the backend itself, because the shadow WebView
		// renders nothing to click.
		String page = TestBackend.server().call("GET", "/web/activity?activity_id=303", null);
		// The capture group takes the whole href value of the first link that contains
		// linker_app=map.
		Matcher m = Pattern.compile("href=\"([^\"]*linker_app=map[^\"]*)\"").matcher(page);
		assertTrue(m.find());
		WebView web = (WebView) detail.findViewById(R.id.baseweb_webview);
		// Inside an HTML attribute the query separators are escaped as &amp;, so they are turned
		// back into & before the URL goes to the WebView client, as a tapped link would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1).replace("&amp;", "&"));
		map = start(LocationMapActivity.class, detail);
		assertEquals("北京天文馆", text(map, R.id.title));
		assertEquals("北京市西城区西直门外大街138号", text(map, R.id.address));
		marker = onlyMarker(map);
		// These coordinates come from the map link on the detail page, not from the sample place
		// used by the side menu.
		assertEquals(39.94, marker.getPosition().latitude, 1e-6);
		assertEquals(116.34, marker.getPosition().longitude, 1e-6);
	}

	@Test
	public void job31_openPlaceInMapApp() {
		// Both packages are installed, so the right-hand button starts the MapSelectDialog
		// activity instead of starting a map app directly.
		install("com.baidu.BaiduMap");
		install("com.autonavi.minimap");
		LocationMapActivity map = Robolectric.buildActivity(LocationMapActivity.class).setup().get();
		map.findViewById(R.id.btn_right).performClick();
		MapSelectDialog dialog = start(MapSelectDialog.class, map);
		dialog.findViewById(R.id.map_gaode).performClick();
		Intent amap = shadowOf(dialog).getNextStartedActivity();
		// The map_gaode choice builds an androidamap: URL. Its query carries the place name and
		// the place's latitude and longitude with ten decimals.
		assertEquals("androidamap", amap.getScheme());
		assertTrue(amap.getDataString().contains("poiname=示例地点&lat=39.9168708640&lon=116.4183772713"));
		// The dialog finishes itself once the map app has been started.
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void job31_whichMapAppOpens() {
		RouteSelectActivity route = routeScreen();
		route.findViewById(R.id.btn_right).performClick();
		// With no map package installed, the button shows this toast and starts no activity.
		assertEquals("未检测到百度地图或高德地图", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(route).getNextStartedActivity());

		// With only this package installed, no chooser appears and a bdapp: marker URL is started
		// directly.
		install("com.baidu.BaiduMap");
		LocationMapActivity map = Robolectric.buildActivity(LocationMapActivity.class).setup().get();
		map.findViewById(R.id.btn_right).performClick();
		Intent baidu = shadowOf(map).getNextStartedActivity();
		assertEquals("bdapp", baidu.getScheme());
		assertTrue(baidu.getDataString().startsWith("bdapp://map/marker?location=39.9168708640,116.4183772713&title=示例地点"));
	}

	@Test
	public void job32_planRoute() {
		// The fix is set before the route screen is built, so it is already there when the screen
		// first looks for a location.
		fix(39.98, 116.31);
		RouteSelectActivity route = routeScreen();
		TestBackend.waitFor(() -> text(route, R.id.my_position).startsWith("我的位置:"));
		// The fix is shown with six decimals: 39.98 becomes 39.980000.
		assertEquals("我的位置:39.980000,116.310000", text(route, R.id.my_position));
		assertEquals("示例地点", text(route, R.id.goal_place));
		// Only the bus and drive tabs are read here; the walk tab's list is looked up after
		// rb_walk is tapped.
		ListView bus = list(route, 0), drive = list(route, 1);
		TestBackend.waitFor(() -> bus.getAdapter().getCount() == 1 && drive.getAdapter().getCount() == 1);
		assertEquals("直达公交", row(bus, R.id.path_name));
		assertEquals("直行", row(drive, R.id.path_name));
		// The backend's drive route is shown as a distance in kilometres with one decimal.
		assertEquals("11.6公里", row(drive, R.id.distance));
		route.findViewById(R.id.rb_walk).performClick();
		ListView walk = list(route, 2);
		TestBackend.waitFor(() -> walk.getAdapter().getCount() == 1);
		assertEquals("约2小时19分钟", row(walk, R.id.time));

		// swapping the ends: the place is now the start of each new search
		route.findViewById(R.id.exchange_btn).performClick();
		// exchange_btn swaps the two texts, so the start field now shows the place and the goal
		// field shows the fix.
		assertEquals("示例地点", text(route, R.id.my_position));
		assertEquals("我的位置:39.980000,116.310000", text(route, R.id.goal_place));
		// Idling lets the screen rerun its searches with the swapped ends before a row is tapped.
		idle();
		// The click passes no row view; the Intent started is checked only for its startPoint and
		// endPoint LatLonPoint extras.
		walk.performItemClick(null, 0, 0);
		Intent next = shadowOf(route).getNextStartedActivity();
		assertEquals(39.9168708640, ((LatLonPoint) next.getParcelableExtra("startPoint")).getLatitude(), 1e-6);
		assertEquals(39.98, ((LatLonPoint) next.getParcelableExtra("endPoint")).getLatitude(), 1e-6);
	}

	@Test
	public void job32_swapLastsOnlyOnItsScreen() {
		fix(39.98, 116.31);
		// The swap is made on a first route screen, which is left as it is.
		routeScreen().findViewById(R.id.exchange_btn).performClick();
		idle();
		RouteSelectActivity route = routeScreen(); // opened again: my place is the start once more
		ListView bus = list(route, 0);
		TestBackend.waitFor(() -> bus.getAdapter().getCount() == 1);
		bus.performItemClick(null, 0, 0);
		// On the newly opened screen the start point is the fix latitude 39.98 again, not the
		// place.
		assertEquals(39.98, ((LatLonPoint) shadowOf(route).getNextStartedActivity().getParcelableExtra("startPoint")).getLatitude(), 1e-6);
	}

	@Test
	public void job32_tabsOnceWhenTheViewIsRebuilt() {
		RouteSelectActivity route = routeScreen();
		FragmentManager fm = route.getSupportFragmentManager();
		Fragment tabs = fm.findFragmentById(R.id.container);
		// Detaching and then attaching the tab fragment destroys and recreates its view.
		fm.beginTransaction().detach(tabs).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(tabs).commit();
		fm.executePendingTransactions();
		// After the view is rebuilt the pager still has three tabs, not a second set added on top.
		assertEquals(3, ((ViewPager) route.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void job32_routesShownAfterAFailedSearch() {
		fix(39.98, 116.31);
		RouteSelectActivity route = routeScreen();
		// An array is used so that the lambdas below can read lists[2], which is filled in only
		// after the walk tab is chosen.
		ListView[] lists = {list(route, 0), list(route, 1), null};
		route.findViewById(R.id.rb_walk).performClick();
		lists[2] = list(route, 2);
		TestBackend.waitFor(() -> lists[0].getAdapter().getCount() == 1 && lists[1].getAdapter().getCount() == 1
				&& lists[2].getAdapter().getCount() == 1);
		ViewPager pager = (ViewPager) route.findViewById(R.id.pager);
		for (int tab = 0; tab < 3; tab++) { // the routing server answers a network error
			// Each tab's fragment is also the RouteSearch listener. All three callbacks are fed a
			// null result with code 27, and each tab's tip then shows the network error text.
			RouteSearch.OnRouteSearchListener l = (RouteSearch.OnRouteSearchListener) ((MapRouteFragmentAdapter) pager.getAdapter()).getItem(tab);
			l.onBusRouteSearched(null, 27);
			l.onDriveRouteSearched(null, 27);
			l.onWalkRouteSearched(null, 27);
			assertEquals("网络出错，请联网后再试", tip(lists[tab]).getText().toString());
		}
		// The getmappathaction broadcast makes the screen search again. After idling, every list
		// is visible again and its tip is hidden.
		route.sendBroadcast(new Intent("getmappathaction")); // searched again, found
		idle();
		for (ListView list : lists) {
			assertEquals(View.VISIBLE, list.getVisibility());
			assertEquals(View.GONE, tip(list).getVisibility());
		}
	}

	@Test
	public void job33_followRouteOnMap() {
		fix(39.98, 116.31);
		RouteSelectActivity route = routeScreen();
		ListView bus = list(route, 0);
		TestBackend.waitFor(() -> bus.getAdapter().getCount() == 1);
		// A real row view is passed this time, because the route map reads what the row shows.
		bus.performItemClick(bus.getAdapter().getView(0, null, bus), 0, 0);
		ActivityController<RouteMapActivity> page = Robolectric.buildActivity(RouteMapActivity.class,
				shadowOf(route).getNextStartedActivity()).setup();
		RouteMapActivity map = page.get();
		AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
		StringBuilder marks = new StringBuilder();
		for (Marker m : aMap.getMapScreenMarkers()) marks.append(m.getTitle()).append(m.getPosition()).append(';');
		// Markers are listed as title followed by LatLng.toString(): the start marker at the fix
		// and the end marker at the place, in that order.
		assertEquals("起点lat/lng: (39.98,116.31);终点lat/lng: (39.916871,116.418377);", marks.toString());
		assertEquals("直达公交", text(map, R.id.map_title));
		// The route map shows the same time text as the tapped bus row.
		assertEquals(row(bus, R.id.time), text(map, R.id.tv_time));
		ListView steps = (ListView) map.findViewById(R.id.list);
		assertEquals(View.GONE, steps.getVisibility());
		// The finger goes down at y=100 and lifts at y=20, an upward pull on the title bar that
		// shows the step list.
		touch(map.findViewById(R.id.ll_title), 10, 100, 20); // pulled up
		assertEquals(View.VISIBLE, steps.getVisibility());
		assertEquals("， 到起点站，乘坐直达公交公交车，途经1站，到终点站下车, 到达目的地", steps.getAdapter().getItem(0));
		// The activity is taken through pause, stop and destroy, after which the map has no
		// markers left.
		page.pause().stop().destroy(); // the page is left: its map lets go of what it drew
		assertEquals(0, aMap.getMapScreenMarkers().size());
	}

	@Test
	public void noLocationInTime() {
		RouteSelectActivity route = routeScreen();
		// At eleven seconds without a fix the field still shows its default text. One more second
		// reaches the twelve-second limit, which sets the field text and shows the toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals("我的位置", text(route, R.id.my_position));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("12秒内还没有定位成功，停止定位", text(route, R.id.my_position));
		assertEquals("12秒内还没有定位成功，停止定位", ShadowToast.getTextOfLatestToast());
		// With no fix no search is made, so the bus list stays empty.
		assertEquals(0, list(route, 0).getAdapter().getCount());
	}

	@Test
	public void noRoute() {
		fix(31.23, 121.47); // Shanghai: no bus line and no walk to the Beijing place
		RouteSelectActivity route = routeScreen();
		// The tip is a sibling of the list; see tip().
		TextView busTip = tip(list(route, 0));
		TestBackend.waitFor(() -> busTip.getVisibility() == View.VISIBLE);
		assertEquals("没有相应的公交路线，试试驾车或者步行吧", busTip.getText().toString());
		ListView drive = list(route, 1);
		// In the same case the drive tab still finds one route.
		TestBackend.waitFor(() -> drive.getAdapter().getCount() == 1);
		route.findViewById(R.id.rb_walk).performClick();
		TextView walkTip = tip(list(route, 2));
		TestBackend.waitFor(() -> walkTip.getVisibility() == View.VISIBLE);
		assertEquals("没有相应的路线", walkTip.getText().toString());
	}

	// ---- helpers ----

	private static void idle() {
		// Runs the main looper's tasks that are due now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T start(Class<T> type, Activity from) {
		// Consumes the Intent most recently started by from. It fails if that Intent is for
		// another class; if nothing was started it throws on null.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** A finger put down at (x, y0) and lifted at (x, y1). */
	private static void touch(View v, float x, float y0, float y1) {
		// Both events share the same down time; the UP event is 50 ms later. The one-second idle
		// afterwards runs handlers posted with a delay.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Marker onlyMarker(Activity a) {
		AMap map = ((MapView) a.findViewById(R.id.map)).getMap();
		// The map must hold exactly one marker; more or fewer fails the test before the marker is
		// read.
		assertEquals(1, map.getMapScreenMarkers().size());
		return map.getMapScreenMarkers().get(0);
	}

	private static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// Registers only a PackageInfo with this name, which is enough for the app's package
		// lookups to find it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider gets a last known location.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The sample place's map, then its 到这去 button. */
	private static RouteSelectActivity routeScreen() {
		LocationMapActivity map = Robolectric.buildActivity(LocationMapActivity.class).setup().get();
		// togo is the button that starts the route screen.
		map.findViewById(R.id.togo).performClick();
		return start(RouteSelectActivity.class, map);
	}

	/** The route list of a tab (0 bus, 1 drive, 2 walk). */
	private static ListView list(RouteSelectActivity route, int tab) {
		ViewPager pager = (ViewPager) route.findViewById(R.id.pager);
		// getItem(tab).getView() is null until that tab's fragment has made its view, so the walk
		// tab (2) can be read only after rb_walk is tapped.
		return (ListView) ((MapRouteFragmentAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.list);
	}

	private static TextView tip(ListView list) {
		// The tip TextView is looked up by id among the views of the list's parent.
		return (TextView) ((View) list.getParent()).findViewById(R.id.tip);
	}

	private static String row(ListView list, int id) {
		// Builds row 0 afresh from the adapter, so this works even when no row has been laid out
		// on screen.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}
}
