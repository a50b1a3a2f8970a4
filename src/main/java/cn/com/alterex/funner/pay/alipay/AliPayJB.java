package cn.com.alterex.funner.pay.alipay;

import cn.com.alterex.funner.models.BaseJB;

/**
 * Alipay order fields returned by the server.
 */
public class AliPayJB extends BaseJB {
    //合作身份者id
    public String partner;
    //卖家支付宝账号
    public String seller_id;
    //商户网站唯一订单号
    public String out_trade_no;
    //商品名称
    public String subject;
    //商品详情
    public String body;
    //交易总金额
    public String total_fee;
    //服务器异步通知页面路径
    public String notify_url;
    //服务接口名称
    public String service;
    //支付类型
    public String payment_type;
    //参数编码
    public String _input_charset;
    //未付款交易的超时时间
    public String it_b_pay;
    //签名
    public String sign;
    //拼好的订单信息
    public String orderinfo;
    
}
