/*
 * Response with the title, content, thumbnail URL and link used for sharing.
 */
package cn.com.alterex.funner.models;

public class ShareInfoJB extends BaseJB {
    public String title;
    public String content;
    public String thumb_url;
    public String url;
}
