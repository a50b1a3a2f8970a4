/*
 * User entry in CommentJB.gooduserlist, holding only a nickname.
 */
package cn.com.alterex.funner.models;

public class CommentPraiseUser {

    public String nickname;
}
