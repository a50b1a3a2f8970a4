/*
 * Ticket entry used in OrderDetailData.ticketlist; price, count and usage flag are all held as
 * strings.
 */
package cn.com.alterex.funner.models;

public class Ticket {

    /**
     * 优惠券id
     */
    public String ticket_id;
    /**
     * 优惠券编号
     */
    public String code;
    /**
     * 优惠券名称
     */
    public String ticket_name;
    /**
     * 优惠券价格
     */
    public String ticket_fee;
    /**
     * 优惠券数量
     */
    public String ticket_num;
    /**
     * 是否使用
     */
    public String is_use;
}
