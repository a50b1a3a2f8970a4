/*
 * Response carrying a list of consult entries, each with its author, text and reply count and,
 * when it answers another entry, that entry's id, author and content.
 */
package cn.com.alterex.funner.models;

import java.util.List;

public class ConsultJB extends BaseJB {
    public List<Consult> consultlist;
    public class Consult {
        public String id;
        public String fid;
        public String uid;
        public String nickname;
        public String detail;
        public String createtime;        
        public String icon_id;
        /**
         * The only int field here; every other value is kept as a string.
         */
        public int reply_num;                  //回复总数
        public String be_reply_id;               //被回复对象id
        public String be_reply_uid;              //被回复对象uid
        public String be_reply_nickname;         //被回复对象昵称
        public String be_reply_detail;           //被回复对象内容
        public String be_reply_createtime;       //被回复对象回复时间
    }
}
