/*
 * WeChat token response fields: the tokens, expiry, openid, scope and unionid, all as strings.
 */
package cn.com.alterex.funner.models;

public class WeChatTokenJB extends BaseJB {
    public String access_token;
    public String expires_in;
    public String refresh_token;
    public String openid;
    public String scope;
    public String unionid;
}
