// Stand-in for the WeChat SDK (libammsdk) WXAPIFactory: plays the installed WeChat app. A sign-in request comes
// back to <app>.wxapi.WXEntryActivity with a code from WeChat's sign-in stand-in (backend.WeChat); a pay request
// comes back to <app>.wxapi.WXPayEntryActivity unpaid (user cancelled) unless a test called setPaidForTest(true).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	private static final String EXTRA_TYPE = "_wxapi_command_type";
	private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_CODE = "_wxapi_sendauth_resp_code";
	private static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";

	private static volatile boolean paid;

	/** Test only: makes WeChat Pay answer paid (errCode 0) instead of user cancelled (-2). */
	public static void setPaidForTest(boolean answerPaid) {
		paid = answerPaid;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WeChat(context);
	}

	private static class WeChat implements IWXAPI {
		// Kept as given: OrderActivity creates the API before its context is attached.
		private final Context context;

		WeChat(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			// Always true, while the SDK checks that WeChat is installed.
			return true;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req instanceof SendAuth.Req) {
				Intent intent = entry("WXEntryActivity", 1, BaseResp.ErrCode.ERR_OK);
				intent.putExtra(EXTRA_CODE, backend.WeChat.newCode());
				intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
				context.startActivity(intent);
			} else if (req instanceof PayReq) {
				PayReq pay = (PayReq) req;
				if (TextUtils.isEmpty(pay.appId) || TextUtils.isEmpty(pay.partnerId) || TextUtils.isEmpty(pay.prepayId)
						|| TextUtils.isEmpty(pay.nonceStr) || TextUtils.isEmpty(pay.timeStamp)
						|| TextUtils.isEmpty(pay.packageValue) || TextUtils.isEmpty(pay.sign)) {
					return false;
				}
				context.startActivity(entry("WXPayEntryActivity", 5,
						paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL));
			}
			// Other request types open nothing yet still give true; the SDK would hand them to
			// WeChat.
			return true;
		}

		private Intent entry(String activity, int type, int errCode) {
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi." + activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_TYPE, type);
			intent.putExtra(EXTRA_ERRCODE, errCode);
			return intent;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			BaseResp resp;
			switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
			case 1:
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra(EXTRA_CODE);
				auth.state = intent.getStringExtra(EXTRA_STATE);
				resp = auth;
				break;
			case 5:
				resp = new PayResp();
				break;
			default:
				return false;
			}
			resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
			handler.onResp(resp);
			return true;
		}
	}
}
