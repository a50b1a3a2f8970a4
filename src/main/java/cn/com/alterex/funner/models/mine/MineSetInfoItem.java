/*
 * Describes one entry in the MineJB and SettingInfoJB lists.
 */
package cn.com.alterex.funner.models.mine;

public class MineSetInfoItem {
    public String id;
    public String name;
    public String url;
    public String type;
    public String thumb_name;


}
