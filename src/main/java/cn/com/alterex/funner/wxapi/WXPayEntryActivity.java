/*
 * Starts a WeChat Pay payment for an order. onCreate posts the order number from the launch intent
 * to the app server, whose reply under key 10802 carries the prepay fields and a server-made
 * signature. pay2wx copies these into a PayReq, registers the app with the SDK, sends the request
 * to WeChat, and closes the activity. When WeChat returns, handleIntent in onCreate or onNewIntent
 * passes the result to onResp, which logs it and finishes on pay responses.
 */
package cn.com.alterex.funner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.models.WeChatPayJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler, IRequest {

    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    /**
     * Static and public, so the last trade number stays readable after this activity is gone; each
     * server reply overwrites it.
     */
    public static String out_trade_no = "";

	private IWXAPI api;
	private String order_no;
	private String sign = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transparent);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pay_for", "activity");
		// Null when the intent has no "order_no" extra, and it is still sent.
		order_no = getIntent().getStringExtra("order_no");
		map.put("order_no", order_no);
		// This key is matched in onResponse below.
		NetUtils.jsonObjectRequestPost(10802, this,
				NetURL.wechatPay(), WeChatPayJB.class,
				map);
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case 10802:
			WeChatPayJB wxjb = (WeChatPayJB) t;
			out_trade_no = wxjb.out_trade_no;
            sign=wxjb.sign;
			// Only this reply starts the WeChat payment; other keys are ignored.
			pay2wx(wxjb);
			break;
		default:
			break;
		}
	}

	private void pay2wx(WeChatPayJB wxjb) {
        // Order matters: req must be built before sendPayReq reads it, and the activity closes
        // right after sending.
        genPayReq(wxjb);
        sendPayReq();
        finish();
	}
    /**
     * Shared by genPayReq, which fills it, and sendPayReq, which sends it.
     */
    PayReq req;
    private void genPayReq(WeChatPayJB wxjb) {

        req = new PayReq();
        req.appId = "YOUR_WECHAT_APP_ID";
        req.partnerId = wxjb.partnerid;
        req.prepayId = wxjb.prepayid;
        req.packageValue = wxjb.wxpackage;
        req.nonceStr = wxjb.noncestr;
        req.timeStamp = wxjb.timestamp;
        //签名由服务端返回，此列表未被使用
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

        // The signature is copied as-is from the server reply, next to the fields set above.
        req.sign = wxjb.sign;

    }
    private void sendPayReq() {

        // The app is registered with the SDK right before the request is sent.
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.sendReq(req);
    }

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes later getIntent calls return the new intent; handleIntent then delivers
        // WeChat's result to onResp.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
	@Override
	public void onReq(BaseReq req) {
		
	}
	@Override
	public void onResp(BaseResp resp) {
        // Every result code is logged, but only pay responses close the activity.
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
        // 5: WeChat pay command type
        if (resp.getType() == 5) {
            finish();
        }
	}
}
