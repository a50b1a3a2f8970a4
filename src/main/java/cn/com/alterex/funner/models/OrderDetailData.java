/*
 * Order detail fields shared by OrderDetailJB and OrderDetail2JB, which hold it under the names
 * detail and orderinfo; every value is a string except the ticket list.
 */
package cn.com.alterex.funner.models;

import java.util.List;

public class OrderDetailData {
    public String order_no;
    public String title;
    public String type_id;
    public String type_name;
    public String buyer_name;
    public String buyer_phone;
    public String total_fee;
    public String pay_state;
    public String pay_type;
    public String pay_time;
    public String activity_detail_url;
    public String activity_id;
    public String img_index;
    public String createtime;
    public String enddate;
    public String date_desc;
    public String time_desc;
    public String addr_desc;
    public String distance;
    public String payable;
    public String updateable;
    /**
     * Entries use the Ticket model, whose price, count and usage flag are also strings.
     */
    public List<Ticket> ticketlist;
}
