/*
 * Response that adds only the URL of an activity page.
 */
package cn.com.alterex.funner.models;

public class ActivityURLJB extends BaseJB{
    /**
     * 活动页URL
     */
    public String activity_detail_url;
}
