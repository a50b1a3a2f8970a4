/*
 * Response carrying the friend list as FriendInfo entries.
 */
package cn.com.alterex.funner.models;

import java.util.List;

public class FriendInfoJB extends BaseJB {

    public List<FriendInfo> friendlist;
}
