/*
 * Response wrapping a single ChildInfo record under childinfo.
 */
package cn.com.alterex.funner.models;

public class ChildDetailJB extends BaseJB {

    public ChildInfo childinfo;
}
