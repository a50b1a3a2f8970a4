/*
 * Friend record with identity fields, a py string and the friend's ChildInfo list.
 */
package cn.com.alterex.funner.models;

import java.util.List;

public class FriendInfo {

    public String uid;
    public String nickname;
    public String icon_id;
    public String delable;
    public String py;
    public List<ChildInfo> childlist;
}
