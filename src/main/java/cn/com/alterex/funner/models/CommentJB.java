/*
 * Comment response: praising users, comment list, the growth record itself and the total count as
 * a string.
 */
package cn.com.alterex.funner.models;

import java.util.List;

public class CommentJB extends BaseJB {
    public List<CommentPraiseUser> gooduserlist;
    public List<Comment> commentlist;
    public GrowInfo growinfo;
    /**
     * 评论总数
     */
    public String count;
}
