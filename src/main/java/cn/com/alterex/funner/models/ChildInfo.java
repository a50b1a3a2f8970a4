/*
 * Child profile record with a list of linked parents; PARENT is an inner (non-static) class, so
 * creating one needs an enclosing ChildInfo instance.
 */
package cn.com.alterex.funner.models;

import java.util.List;

public class ChildInfo {
    public String id;
    public String nickname;
    public String icon_id;
    public String birthday;
    public String sex;
    public String qrcodedata;
    public String whose;
    public String rel_text;
    public String cname;
    public String delable;
    public List<PARENT> parentlist;

    public class PARENT{
        public String uid;
        public String nickname;
        public String icon_id;
        public String relation;
    }
}
