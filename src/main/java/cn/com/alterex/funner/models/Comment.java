/*
 * Serializable comment record holding author ids, nickname, icon, text and creation time, all as
 * strings.
 */
package cn.com.alterex.funner.models;

import java.io.Serializable;

public class Comment implements Serializable{

    public String be_comemnt_nickname;
    public String createtime;
    public String detail;
    public String icon_id;
    public String id;
    public String uid;
    public String nickname;
}
