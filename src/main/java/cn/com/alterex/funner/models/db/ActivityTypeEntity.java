/*
 * Stores one activity type record through xUtils column annotations, with every column, including
 * typeid, position and typeorder, kept as a String; the public fields and the getters and setters
 * reach the same values, and any key or table setup comes from EntityBase.
 */
package cn.com.alterex.funner.models.db;

import com.lidroid.xutils.db.annotation.Column;

public class ActivityTypeEntity extends EntityBase {
    @Column(column = "name")
    public String name;
    @Column(column = "position")
    public String position;
    @Column(column = "thumb_active_name")
    public String thumb_active_name;
    @Column(column = "thumb_name")
    public String thumb_name;
    @Column(column = "typeid")
    public String typeid;
    /**
     * Because typeorder is a String, sorting by it as text would put "10" before "9".
     */
    @Column(column = "typeorder")
    public String typeorder;

    public String getName() {
        return name;
    }

    public String getPosition() {
        return position;
    }

    public String getThumb_active_name() {
        return thumb_active_name;
    }

    public String getThumb_name() {
        return thumb_name;
    }

    public String getTypeid() {
        return typeid;
    }

    public String getTypeorder() {
        return typeorder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setThumb_active_name(String thumb_active_name) {
        this.thumb_active_name = thumb_active_name;
    }

    public void setThumb_name(String thumb_name) {
        this.thumb_name = thumb_name;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public void setTypeorder(String typeorder) {
        this.typeorder = typeorder;
    }
}
