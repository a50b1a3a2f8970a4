/*
 * Plain message record in which every field is a string; by the field comments, type decides what
 * target_id refers to.
 */
package cn.com.alterex.funner.models;

public class MessageInfo {

    public String nickname;
    public String icon_id;
    public String createtime;
    public String id;
    /*
     * type: 1发起的好友邀请 2.发起成长回复 3等等
     */
    public String type;
    public String detail;
    public String uid;
    /*
     * 被回复的成长ID 或者是 被添加好友的uid
     */
    public String target_id;
    public String is_clicked;
    /*
     * 是否已经处理
     */
    public String is_deal;
}
