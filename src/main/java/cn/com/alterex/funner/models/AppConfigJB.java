/*
 * Configuration response holding two page strings plus nested groups for payment switches, update
 * info and a config version. The nested classes are inner (non-static), so creating one needs an
 * enclosing AppConfigJB instance.
 */
package cn.com.alterex.funner.models;

public class AppConfigJB extends BaseJB {
    public String homepage;
    public String growpage;

    public class PayList {
        public PayStatus alipay;
        public PayStatus wxpay;
    }

    public class PayStatus {
        public String enabled;
    }

    public class Update {
        public String activity_type;
        public String app_downmsg;
    }

    public class Ver {
        /**
         * 模板ID+模板版本
         */
        public String config_ver;
    }

    public PayList paylist;
    public Update update;
    public Ver ver;
}
