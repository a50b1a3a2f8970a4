// Stands in for WeChat's sign-in service (api.weixin.qq.com), which is not rebuilt: it answers the two calls the
// app makes with the code the WeChat app handed it, /sns/oauth2/access_token and /sns/userinfo, for one local
// stand-in WeChat account, as WeChat's JSON. The codes are the ones the WeChat SDK stand-in handed out (newCode);
// a code or token this service never handed out gets WeChat's error reply. The account's headimgurl lies under
// /static/, where the backend replacement draws an image. The backend replacement routes /sns/… here; the tests
// point the app's https address of this host at it.
package backend;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WeChat {
	public static final String OPENID = "oStandInWeChatAccount000001";
	public static final String NICKNAME = "微信用户小鹿";

	private static final Set<String> codes = new HashSet<String>();
	private static final Set<String> tokens = new HashSet<String>();

	/** A one-time code for the stand-in account, as the WeChat app gets one when the user agrees to sign in. */
	public static synchronized String newCode() {
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.add(code);
		return code;
	}

	static synchronized Map<String, Object> answer(String path, BackendServer.Req r) {
		if (path.equals("/sns/oauth2/access_token")) {
			// appid, secret and grant_type go unchecked here, unlike WeChat; only the code is
			// checked, and only once.
			if (!codes.remove(r.q("code"))) return BackendServer.obj("errcode", 40029, "errmsg", "invalid code");
			String token = UUID.randomUUID().toString().replace("-", "");
			// Tokens here never expire.
			tokens.add(token);
			return BackendServer.obj("access_token", token, "expires_in", "7200", "refresh_token", token + "r", "openid", OPENID,
					"scope", "snsapi_userinfo");
		}
		if (path.equals("/sns/userinfo")) {
			if (!tokens.contains(r.q("access_token")) || !OPENID.equals(r.q("openid")))
				return BackendServer.obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid or not latest");
			return BackendServer.obj("openid", OPENID, "nickname", NICKNAME, "sex", 1, "province", "北京", "city", "朝阳",
					"country", "中国", "headimgurl", "http://wx.qlogo.example/static/avatar/" + OPENID + ".jpg");
		}
		return BackendServer.obj("errcode", 40066, "errmsg", "invalid url");
	}
}
