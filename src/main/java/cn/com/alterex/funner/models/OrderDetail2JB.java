/*
 * Response wrapping an OrderDetailData under the field name orderinfo.
 */
package cn.com.alterex.funner.models;

public class OrderDetail2JB extends BaseJB{
    public OrderDetailData orderinfo;
}
