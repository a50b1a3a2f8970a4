package cn.com.alterex.funner.models;

/**
 * Collect count and flag; is_collect is "0" or "1" as a string.
 */
public class CollectJB extends BaseJB {

    /**
     * 收藏人数
     */
    public String collect_num;
    /**
     * 当前用户是否收藏了该条成长 0 未收藏 1 已经收藏
     */
    public String is_collect;
}
