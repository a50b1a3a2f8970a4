/*
 * User search response with FriendInfo results and a cursor string.
 */
package cn.com.alterex.funner.models;

import java.util.List;

public class UserSearchInfoJB extends BaseJB {

    public List<FriendInfo> userlist;
    public String cursor;
}
