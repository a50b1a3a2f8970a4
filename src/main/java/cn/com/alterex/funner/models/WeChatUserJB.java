/*
 * WeChat user profile: openid, nickname, sex, location fields, avatar URL and unionid, all as
 * strings.
 */
package cn.com.alterex.funner.models;

public class WeChatUserJB extends BaseJB {
    public String openid;
    public String nickname;
    public String sex;
    public String province;
    public String city;
    public String country;
    public String headimgurl;
    public String unionid;
}
