/*
 * Maps one row of the child_info table, keyed by childid, holding the parent link and display
 * fields as Strings.
 */
package cn.com.alterex.funner.models.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "child_info")
public class ChildInfoDBEntity {
    @Id
    @Column(column = "childid")
    public String childid;
    @Column(column = "parentid")
    public String parentid;
    @Column(column = "icon_id")
    public String icon_id;
    @Column(column = "nickname")
    public String nickname;
    @Column(column = "parentname")
    public String parentname;
    /**
     * ismychild is a String column, so its flag value is text rather than a boolean.
     */
    @Column(column = "ismychild")
    public String ismychild;

}
