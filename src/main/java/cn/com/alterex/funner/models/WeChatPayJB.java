package cn.com.alterex.funner.models;

/**
 * Payment fields handed to the WeChat client; wxpackage holds the fixed package value.
 */
public class WeChatPayJB extends BaseJB{
    public String appid;          //应用ID
    public String partnerid;          //商户API
    public String prepayid;          //微信生成的预支付会话标识
    public String noncestr;          //随机字符串
    public String timestamp;          //时间戳
    public String wxpackage;          //固定值 Sign=WXPay
    public String sign;               //签名
    public String out_trade_no; // 商户订单号
}
