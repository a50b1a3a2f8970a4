/*
 * Payment result details carried in AliPayCompleteJB.tradeinfo, with every value, including count
 * and time, kept as a string.
 */
package cn.com.alterex.funner.models;

public class TradeInfo {
    /**
     * 支付类型
     */
    public String pay_type;

    /**
     * 支付状态
     */
    public String pay_state;

    /**
     * 数量
     */
    public String nums;

    /**
     * 支付时间
     */
    public String pay_time;

    /**
     * 订单号
     */
    public String out_trade_no;
}
