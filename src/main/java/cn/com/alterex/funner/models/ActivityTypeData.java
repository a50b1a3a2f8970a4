/*
 * Label entry used in both ActivityTypeJB lists; the icons for the normal and pressed states are
 * given by name, and every field is a string.
 */
package cn.com.alterex.funner.models;

public class ActivityTypeData {
    /**
     * 标签ID
     */
    public String id;
    /**
     * 排序
     */
    public String position;
    /**
     * 正常状态图标名称
     */
    public String thumb_name;
    /**
     * 点击状态图标名称
     */
    public String thumb_active_name;
    /**
     * 标签名称
     */
    public String name;
}
