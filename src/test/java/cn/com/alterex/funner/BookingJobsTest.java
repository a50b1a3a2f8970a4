package cn.com.alterex.funner;

import static cn.com.alterex.funner.TestBackend.login;
import static cn.com.alterex.funner.TestBackend.server;
import static cn.com.alterex.funner.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Model.Order;
import backend.Model.Trade;
import cn.com.alterex.funner.activitys.ActivityDetailActivity;
import cn.com.alterex.funner.activitys.AliPayActivity;
import cn.com.alterex.funner.activitys.HomeActivity;
import cn.com.alterex.funner.activitys.OrderActivity;
import cn.com.alterex.funner.activitys.OrderDetailActivity;
import cn.com.alterex.funner.activitys.PayCompleteActivity;
import cn.com.alterex.funner.activitys.mine.MyOrderListActivity;
import cn.com.alterex.funner.util.SPUtil;
import cn.com.alterex.funner.wxapi.WXPayEntryActivity;

import com.alipay.sdk.app.PayTask;

/** Jobs 23–29: booking an activity, paying (the stand-ins answer unpaid), the completion screen and the orders. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {
	/** before the application starts, so that its own start-up requests reach the backend replacement */
	@BeforeClass
	public static void backend() {
		TestBackend.server();
	}

	private static final String WEB = BackendServer.HOST + "/web/activity?activity_id=301";

	@After
	public void unpaid() {
		PayTask.setPaidForTest(false);
		server().alipayEnabled = "1";
	}

	/** Opens activity 301's detail page and follows its 我要参加 link to the order form, loaded. */
	private static OrderActivity orderForm() {
		ActivityDetailActivity d = Robolectric.buildActivity(ActivityDetailActivity.class,
				new Intent().putExtra("url", WEB + "&linker_app=share")).setup().get();
		WebView web = d.findViewById(R.id.baseweb_webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WEB + "&linker_app=order");
		return loaded(Robolectric.buildActivity(OrderActivity.class, shadowOf(d).getNextStartedActivity()).setup().get());
	}

	private static OrderActivity loaded(OrderActivity o) {
		waitFor(() -> ((ListView) o.findViewById(R.id.listview)).getChildCount() == 2);
		return o;
	}

	/** Taps + on a ticket row. */
	private static void add(Activity o, int row, int times) {
		View plus = ((ListView) o.findViewById(R.id.listview)).getChildAt(row).findViewById(R.id.iv_add);
		for (int i = 0; i < times; i++) plus.performClick();
	}

	/** Taps a button and returns the screen it starts. */
	private static Intent tap(Activity a, int id) {
		a.findViewById(id).performClick();
		return started(a);
	}

	private static Intent started(Activity a) {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static OrderDetailActivity detail(String orderNo) {
		OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("orderno", orderNo)).setup().get();
		waitFor(() -> d.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		return d;
	}

	@Test
	public void job23_bookFromTheDetailPage() {
		String mobile = login();
		OrderActivity o = orderForm();
		assertEquals("亲子农场采摘", text(o, R.id.tv_title));
		assertEquals(mobile, text(o, R.id.et_mobile));
		add(o, 0, 2);
		add(o, 1, 1);
		assertEquals("210", text(o, R.id.totalprice));
		Intent pay = tap(o, R.id.ordernow);
		assertEquals("下单成功，正在调起支付宝支付", toast());
		assertEquals(AliPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("3", pay.getStringExtra("ticket_nums"));
		Order order = server().orders.get(pay.getStringExtra("order_no"));
		assertEquals(210, order.totalFee);
		assertEquals(3, order.tickets.size());
		assertEquals(mobile, order.buyerPhone);
		assertEquals("未支付", order.payState);
	}

	@Test
	public void job24_changeAnUnpaidOrderOrdersAgain() {
		login();
		OrderActivity o = orderForm();
		((TextView) o.findViewById(R.id.et_name)).setText("王小明");
		add(o, 0, 1);
		String first = tap(o, R.id.ordernow).getStringExtra("order_no");
		Intent edit = tap(detail(first), R.id.btn_editorder);
		assertTrue(edit.getBooleanExtra("isedit", false));
		OrderActivity e = loaded(Robolectric.buildActivity(OrderActivity.class, edit).setup().get());
		assertEquals("王小明", text(e, R.id.et_name));
		add(e, 1, 2);
		String second = tap(e, R.id.ordernow).getStringExtra("order_no");
		assertNotEquals(first, second);
		assertEquals(80, server().orders.get(first).totalFee);
		assertEquals(100, server().orders.get(second).totalFee);
		assertEquals("王小明", server().orders.get(second).buyerName);
	}

	@Test
	public void job25_alipayAnswersUnpaid() {
		login();
		OrderActivity o = orderForm();
		add(o, 1, 1);
		Intent pay = tap(o, R.id.ordernow);
		AliPayActivity a = Robolectric.buildActivity(AliPayActivity.class, pay).setup().get();
		waitFor(a::isFinishing);
		assertEquals("支付失败", toast());
		assertNull(shadowOf(a).getNextStartedActivity());
		String no = pay.getStringExtra("order_no");
		assertTrue(server().trades.values().stream().anyMatch(t -> t.orderNo.equals(no) && "支付宝支付".equals(t.payType)));
		assertEquals("未支付", server().orders.get(no).payState);
	}

	@Test
	public void job26_wechatPayAnswersUnpaid() {
		login();
		OrderActivity o = orderForm();
		o.findViewById(R.id.rl_pay_wechat).performClick();
		add(o, 0, 1);
		Intent pay = tap(o, R.id.ordernow);
		assertEquals("下单成功，正在调起微信支付", toast());
		String no = pay.getStringExtra("order_no");
		WXPayEntryActivity w = Robolectric.buildActivity(WXPayEntryActivity.class, pay).setup().get();
		waitFor(w::isFinishing);
		Trade trade = server().trades.values().stream().filter(t -> t.orderNo.equals(no)).findFirst().get();
		assertEquals("微信支付", trade.payType);
		// WeChat hands its answer back to the same screen, which closes on it
		Intent answer = shadowOf(w).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
		assertEquals("未支付", server().orders.get(no).payState);
	}

	@Test
	public void job27_paymentCompletedShowsTheTrade() {
		login();
		OrderActivity o = orderForm();
		add(o, 0, 2);
		Intent pay = tap(o, R.id.ordernow);
		String no = pay.getStringExtra("order_no");
		PayTask.setPaidForTest(true);
		Intent done = started(Robolectric.buildActivity(AliPayActivity.class, pay).setup().get());
		assertEquals("支付成功", toast());
		PayCompleteActivity c = Robolectric.buildActivity(PayCompleteActivity.class, done).setup().get();
		waitFor(() -> text(c, R.id.pay_mode).equals("支付宝支付"));
		assertEquals("亲子农场采摘", text(c, R.id.pay_name));
		assertEquals("160.00", text(c, R.id.pay_jine));
		assertEquals("2张", text(c, R.id.nums));
		Intent next = tap(c, R.id.btn_orderdetail);
		assertEquals(no, next.getStringExtra("orderno"));
		waitFor(o::isFinishing);
		// only the payment provider's confirmation (markPaid) makes an order paid
		assertEquals("未支付", server().orders.get(no).payState);
	}

	@Test
	public void job28_viewAnOrderAndPayIt() {
		login();
		OrderActivity o = orderForm();
		add(o, 0, 1);
		add(o, 1, 1);
		String no = tap(o, R.id.ordernow).getStringExtra("order_no");
		OrderDetailActivity d = detail(no);
		assertEquals(no, text(d, R.id.tv_orderno));
		assertEquals("下单时间：", text(d, R.id.paytime));
		assertEquals("130", text(d, R.id.tv_totalprice));
		assertEquals(View.VISIBLE, d.findViewById(R.id.ll_button).getVisibility());
		Intent pay = tap(d, R.id.btn_topay);
		assertEquals("正在调起支付宝支付", toast());
		assertEquals(AliPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(no, pay.getStringExtra("order_no"));
		assertEquals("2", pay.getStringExtra("ticket_nums"));
		server().markPaid(no);
		OrderDetailActivity paid = detail(no);
		assertEquals(View.GONE, paid.findViewById(R.id.ll_button).getVisibility());
		assertEquals(server().orders.get(no).payTime, text(paid, R.id.tv_paytime));
		ListView codes = paid.findViewById(R.id.listview);
		waitFor(() -> codes.getChildCount() == 2);
		assertEquals(server().orders.get(no).tickets.get(0).code, ((TextView) codes.getChildAt(0).findViewById(R.id.ticketcode)).getText().toString());
	}

	@Test
	public void job29_myOrdersLinkOpensTheOrder() {
		String mobile = login();
		OrderActivity o = orderForm();
		add(o, 0, 1);
		String no = tap(o, R.id.ordernow).getStringExtra("order_no");
		TestBackend.freshTabs();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.rb_mine).performClick();
		// the row opens the list once the mine info (with the orders page) has arrived
		waitFor(() -> home.findViewById(R.id.nickName) != null && text(home, R.id.nickName).endsWith(mobile.substring(7)));
		Intent list = tap(home, R.id.order);
		MyOrderListActivity m = Robolectric.buildActivity(MyOrderListActivity.class, list).setup().get();
		WebView web = m.findViewById(R.id.baseweb_webview);
		String page = server().call("GET", shadowOf(web).getLastLoadedUrl().substring(BackendServer.HOST.length()), null);
		String link = page.replaceAll("(?s).*href=\"([^\"]*order_number=" + no + ")\".*", "$1");
		assertTrue(link, link.startsWith(BackendServer.HOST));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		Intent open = shadowOf(m).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(no, open.getStringExtra("orderno"));
	}

	@Test
	public void ticketCountsFollowTheirRows() {
		login();
		OrderActivity o = orderForm();
		ListView list = o.findViewById(R.id.listview);
		add(o, 0, 2);
		View row = list.getAdapter().getView(1, list.getChildAt(0), list); // the first row's view, scrolled to the second ticket
		TextView count = row.findViewById(R.id.et_num);
		assertEquals("0", count.getText().toString());
		count.setText(""); // the user clears the field, then taps +
		row.findViewById(R.id.iv_add).performClick();
		assertEquals("1", count.getText().toString());
		assertEquals("210", text(o, R.id.totalprice));
	}

	@Test
	public void alipayHiddenByConfigPaysByWechat() {
		server().alipayEnabled = "0";
		login();
		waitFor(() -> !SPUtil.getBoolean(RuntimeEnvironment.getApplication(), "alipay", true));
		OrderActivity o = orderForm();
		assertEquals(View.GONE, o.findViewById(R.id.rl_pay_zhifubao).getVisibility());
		add(o, 0, 1);
		assertEquals(WXPayEntryActivity.class.getName(), tap(o, R.id.ordernow).getComponent().getClassName());
		assertEquals("下单成功，正在调起微信支付", toast());
	}

	@Test
	public void orderFormChecks() {
		login();
		OrderActivity o = orderForm();
		TextView name = o.findViewById(R.id.et_name), mobile = o.findViewById(R.id.et_mobile);
		int orders = server().orders.size();
		name.setText(" ");
		o.findViewById(R.id.ordernow).performClick();
		assertEquals("姓名不能为空", toast());
		name.setText("王小明");
		mobile.setText("");
		o.findViewById(R.id.ordernow).performClick();
		assertEquals("手机号不能为空", toast());
		mobile.setText("12345");
		o.findViewById(R.id.ordernow).performClick();
		assertEquals("手机号格式不正确，请重新输入！", toast());
		mobile.setText("13900000000");
		o.findViewById(R.id.ordernow).performClick();
		assertEquals("支付金额不能小于或者等于0", toast());
		add(o, 0, 1);
		((ListView) o.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.iv_sub).performClick();
		o.findViewById(R.id.ordernow).performClick();
		assertEquals("支付金额不能小于或者等于0", toast());
		assertEquals(orders, server().orders.size());
		assertNull(shadowOf(o).getNextStartedActivity());
	}
}
