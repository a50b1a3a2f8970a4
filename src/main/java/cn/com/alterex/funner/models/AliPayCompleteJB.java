/*
 * Response wrapping a TradeInfo with the payment type, state, count, time and trade number.
 */
package cn.com.alterex.funner.models;

public class AliPayCompleteJB extends BaseJB {
    public TradeInfo tradeinfo;
}
