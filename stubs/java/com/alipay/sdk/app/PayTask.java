// Stand-in for the Alipay SDK PayTask: the Alipay payment service. It answers unpaid (resultStatus 6001, user
// cancelled) unless a test called setPaidForTest(true).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paid;

	/** Test only: makes pay() answer paid (resultStatus 9000). */
	public static void setPaidForTest(boolean answerPaid) {
		paid = answerPaid;
	}

	public PayTask(Activity activity) {
	}

	/** Answers "resultStatus={..};memo={..};result={..}". */
	public String pay(String payInfo) {
		// This returns at once; Alipay's pay blocks while its payment screen runs.
		if (paid) {
			return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}

	/** No Alipay account is signed in on the stand-in device. */
	public boolean checkAccountIfExist() {
		return false;
	}

	public String getVersion() {
		return "15.0.0";
	}
}
