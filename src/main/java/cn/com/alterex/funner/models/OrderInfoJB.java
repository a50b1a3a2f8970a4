package cn.com.alterex.funner.models;

/**
 * Order created before paying; the fee and order number feed payment.
 */
public class OrderInfoJB extends BaseJB{

    /**
     * 订单金额  支付参数
     */
    public String total_fee;
    /**
     * 订单号ID 支付后参数
     */
    public String order_no;
}
