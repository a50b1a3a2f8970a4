/*
 * Response whose message list uses the MessageEntity type, not MessageInfo.
 */
package cn.com.alterex.funner.models;

import cn.com.alterex.funner.models.db.MessageEntity;

import java.util.List;

public class MessageInfoJB extends BaseJB {

    public List<MessageEntity> messagelist;
}
