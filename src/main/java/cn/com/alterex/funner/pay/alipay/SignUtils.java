package cn.com.alterex.funner.pay.alipay;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA signing of Alipay order strings.
 */
public class SignUtils {

	/**
	 * The SHA1withRSA signature of the UTF-8 content, Base64 encoded, with the Base64 PKCS#8 private key;
	 * null when the key is not usable.
	 */
	public static String sign(String content, String privateKey) {
		try {
			// The key must be bare Base64. Anything Base64 cannot decode makes the method return
			// null.
			PrivateKey key = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP gives one line with no newlines.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			// Callers must check for null before using the signature.
			return null;
		}
	}
}
