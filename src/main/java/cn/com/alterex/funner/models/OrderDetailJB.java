/*
 * Response wrapping an OrderDetailData under the field name detail.
 */
package cn.com.alterex.funner.models;

public class OrderDetailJB extends BaseJB{
    public OrderDetailData detail;
}
