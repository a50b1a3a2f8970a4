/*
 * Growth record or activity entry; all fields are strings, including ids and dates.
 */
package cn.com.alterex.funner.models;

public class RecordActivityInfo {

    /**
     * 成长记录Model
     */
    public String id;
    public String type_id;
    public String type_name;
    public String title;
    public String enddate;
    public String img_index;
    public String growtime;
    public String orgname;

}
