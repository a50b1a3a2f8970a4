/*
 * Wraps one user record, with its profile strings and a list of ChildInfo children, under the
 * userinfo field of a BaseJB response.
 */
package cn.com.alterex.funner.models.mine;

import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.models.ChildInfo;

import java.util.List;

public class UserInfoJB extends BaseJB {

    public UserInfo userinfo;

    /**
     * UserInfo is a non-static inner class, so Java code creating one needs an enclosing
     * UserInfoJB instance.
     */
    public class UserInfo{
        public String icon_id;

        public String uid;

        public String uname;

        public String nickname;
        public String birthday;
        public String sex ;
        public String qrcodedata ;
        public String status_friend;
        public String whose;

        public List<ChildInfo> childlist;

    }
}
