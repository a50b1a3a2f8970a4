/*
 * Pulls the resultStatus value out of the raw answer; for example, "resultStatus={9000};memo={}"
 * gives "9000".
 */
package cn.com.alterex.funner.pay.alipay;

/**
 * The Alipay PayTask answer "resultStatus={..};memo={..};result={..}"; resultStatus "9000" is paid,
 * "8000" still confirming.
 */
public class PayResult {
	private static final String STATUS = "resultStatus={";

	private String resultStatus;

	public PayResult(String rawResult) {
		int start = rawResult.indexOf(STATUS);
		if (start >= 0) {
			start += STATUS.length();
			int end = rawResult.indexOf('}', start);
			// Without a closing brace the rest of the text is taken; when the key is absent, the
			// status stays null.
			resultStatus = end < 0 ? rawResult.substring(start) : rawResult.substring(start, end);
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
