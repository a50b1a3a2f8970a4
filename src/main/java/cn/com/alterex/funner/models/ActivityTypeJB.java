/*
 * Response carrying activity labels, filter conditions and the base path for their icon images.
 */
package cn.com.alterex.funner.models;

public class ActivityTypeJB extends BaseJB {
    /**
     * 标签列表
     */
    public ActivityTypeData[] typelist;
    /**
     * 条件列表 
     * 0低价优惠、1适合新妈妈、2适合周末、3适合寒暑假
     */
    public ActivityTypeData[] conditionlist;
    /**
     * 图片地址基础路径
     */
    public String base_url;
}
