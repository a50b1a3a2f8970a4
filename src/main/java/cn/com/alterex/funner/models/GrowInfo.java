/*
 * Serializable growth record, also embedded in CommentJB; ids, time and type are all strings.
 */
package cn.com.alterex.funner.models;

import java.io.Serializable;

public class GrowInfo implements Serializable{

    public String activity_id;
    public String growtime;
    public String detail;
    public String id;
    public String type_id;
    public String type_name;
    public String orgname;
    public String title;
    public String fid;
}
