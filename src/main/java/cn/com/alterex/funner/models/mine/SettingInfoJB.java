/*
 * Pairs a base URL with a list of MineSetInfoItem entries.
 */
package cn.com.alterex.funner.models.mine;

import cn.com.alterex.funner.models.BaseJB;

import java.util.List;

public class SettingInfoJB extends BaseJB {
    public String base_url;
    public List<MineSetInfoItem> setlist;
}
