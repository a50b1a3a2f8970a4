/*
 * Maps one row of the message_info table, keyed by id, with every column, including the creation
 * time and the is_ flags, stored as a String.
 */
package cn.com.alterex.funner.models.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name="message_info")
public class MessageEntity {
    @Id
    @Column(column = "id")
    public String id;
    @Column(column = "myuid")
    public String myuid;
    @Column(column = "createtime")
    public String createtime;
    @Column(column = "target_id")
    public String target_id;
    @Column(column = "is_notify")
    public String is_notify;
    @Column(column = "type")
    public String type;

    /**
     * is_notify, is_clicked and is_deal are text columns, so any check on them compares strings
     * rather than booleans.
     */
    @Column(column = "is_clicked")
    public String is_clicked;
    @Column(column = "is_deal")
    public String is_deal;

    @Column(column = "uid")
    public String uid;
    @Column(column = "detail")
    public String detail;

    @Column(column = "nickname")
    public String nickname;
    @Column(column = "icon_id")
    public String icon_id;


}
