/*
 * Pays for an activity order through the Alipay SDK. initialized reads order_no and ticket_nums
 * from the launching Intent and posts them to the server under request key 10801. onResponse
 * copies the returned partner, seller, subject, body, amount, trade number, signature and notify
 * URL into fields and then calls pay2ali. pay2ali builds the quoted key=value order string,
 * appends the server's signature and the sign type, and runs the SDK call on a worker thread. The
 * result comes back through mHandler on the main thread, which opens the completion screen on
 * success and closes this one on failure.
 */
package cn.com.alterex.funner.activitys;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.pay.alipay.AliPayJB;
import cn.com.alterex.funner.pay.alipay.PayResult;
import cn.com.alterex.funner.pay.alipay.SignUtils;
import cn.com.alterex.funner.util.CheckUtil;

import com.alipay.sdk.app.PayTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * 支付宝支付
 */
public class AliPayActivity extends BaseActivity implements IRequest {
	public static final String RSA_PRIVATE = "";
	public static final String RSA_PUBLIC = "";

	/**
	 * Message codes that mHandler switches on: SDK_PAY_FLAG carries the SDK's result string and
	 * SDK_CHECK_FLAG the boolean from check.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * These initial values are overwritten in onResponse before pay2ali reads them.
	 */
	public String parterid = "YOUR_ALIPAY_PARTNER_ID";
	public String seller = "seller@shop.example";
	private String sign = "";
	private String out_trade_no = "";
	private String notify_url = "";
	private String subject = "";
	private String body = "";
	private String price = "";
	private String order_no;
	private String ticket_nums;

	/**
	 * Created during construction on the main thread, so handleMessage runs there and can show
	 * toasts and start activities for results posted from the worker threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResultStatus();
				// “9000”代表支付成功, “8000”代表支付结果确认中
				if (TextUtils.equals(resultInfo, "9000")) {
					Toast.makeText(AliPayActivity.this, "支付成功",
							Toast.LENGTH_SHORT).show();
					startActivity(new Intent(
							getApplicationContext(),
							PayCompleteActivity.class)
							.putExtra(
									"out_trade_no",
									out_trade_no)
							.putExtra(
									"activity_name",
									subject)
							.putExtra("pay_jine_str",
									price)
							.putExtra(
									"order_no",
									order_no)
							.putExtra(
									"ticket_nums",
									ticket_nums));
					finish();
				} else if (TextUtils.equals(resultInfo, "8000")) {
					Toast.makeText(AliPayActivity.this, "支付结果确认中",
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(AliPayActivity.this, "支付失败",
							Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(AliPayActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	protected int getLayoutId() {
		return R.layout.transparent2;
	}

	@Override
	protected void setupViews() {
	}

	@Override
	protected void initialized() {
		// Both values are only carried through to PayCompleteActivity after a successful payment.
		order_no = getIntent().getExtras().getString("order_no");
		ticket_nums = getIntent().getExtras().getString("ticket_nums");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pay_for", "activity");
		map.put("order_no", order_no);
		// Key 10801 must match the case in onResponse that starts the payment.
		NetUtils.jsonObjectRequestPost(10801, this, NetURL.aliPay(),
				AliPayJB.class, map);
	}

	public void pay2ali() {
		// 校验商品价格是否为0
		String actualjine = price;
		// Only an empty value or the exact text "0" stops here; the check compares strings, so a
		// value such as "0.00" continues.
		if (CheckUtil.isEmpty(actualjine) || "0".equals(actualjine)) {
			Toast.makeText(getApplicationContext(), "支付金额不能为0", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// getOrderInfo reads the fields filled in onResponse, so pay2ali must run only after that
		// reply. Each value is wrapped in double quotes and joined with & in a fixed order.
		String orderInfo = getOrderInfo();
		// The signature is used as the server sent it and is not computed here; with signature S,
		// the string ends in ...&it_b_pay="30m"&sign="S"&sign_type="RSA".
		String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

		final String payInfo2 = payInfo;
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(AliPayActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo2);

				// The result is posted to mHandler instead of being handled here, because this
				// code runs on the worker thread.
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * check the account is exist.
	 * 
	 */
	public void check(View v) {
		// Asks the SDK on a worker thread whether an account exists and reports the answer through
		// mHandler as SDK_CHECK_FLAG.
		Runnable checkRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(AliPayActivity.this);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};

		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();
	}

	/**
	 * get the sdk version.
	 * 
	 */
	public void getSDKVersion() {
		// Calls the SDK directly on the calling thread and shows the returned version in a toast.
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	public String getOrderInfo() {
		// 合作者身份ID
		String orderInfo = "partner=" + "\"" + parterid + "\"";

		// 卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + seller + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + out_trade_no + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + notify_url + "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";

		return orderInfo;
	}

	/**
	 * get the out_trade_no for an order. 生成商户订单号
	 * 
	 */
	public String getOutTradeNo() {
		// Takes a 10-character month-to-second timestamp, appends the text of a random int (which
		// can start with "-") and keeps the first 15 characters. For example, timestamp T plus
		// "1234567890" gives T followed by "12345".
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
				Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		return key;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String sign(String content) {
		return SignUtils.sign(content, RSA_PRIVATE);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		return "sign_type=\"RSA\"";
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case 10801:
			AliPayJB jb = (AliPayJB) t;
			if (jb.errcode == 0) {
				parterid = jb.partner;
				seller = jb.seller_id;
				subject = jb.subject;
				body = jb.body;
				price = jb.total_fee;
				out_trade_no = jb.out_trade_no;
				sign = jb.sign;
				notify_url = jb.notify_url;
				pay2ali();
			} else {
				// On a non-zero errcode, the code itself is shown in a toast and the screen closes
				// without calling the SDK.
				Toast.makeText(getApplicationContext(), String.valueOf(jb.errcode),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
	}
}
