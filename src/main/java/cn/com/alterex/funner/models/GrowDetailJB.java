/*
 * Response wrapping one GrowInfo record under growinfo.
 */
package cn.com.alterex.funner.models;

public class GrowDetailJB extends BaseJB {

    public GrowInfo growinfo;
}
