/*
 * Holds one response's data: a base URL, an image name, a children id, a phone number, the user
 * record reused from UserInfoJB, and two lists of MineSetInfoItem.
 */
package cn.com.alterex.funner.models.mine;

import cn.com.alterex.funner.models.BaseJB;

import java.util.List;

public class MineJB extends BaseJB {

    public String base_url;
    public String img_bg_name;
    public String children_id;
    public String phone;
    public UserInfoJB.UserInfo myinfo;

    public List<MineSetInfoItem> optlist;
    public List<MineSetInfoItem> htmlset;

}
