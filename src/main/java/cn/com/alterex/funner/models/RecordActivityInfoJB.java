/*
 * Response holding two RecordActivityInfo lists: activities and collected entries.
 */
package cn.com.alterex.funner.models;

import java.util.List;

public class RecordActivityInfoJB extends BaseJB {

    public List<RecordActivityInfo> activitylist;
    public List<RecordActivityInfo> collectlist;
}
