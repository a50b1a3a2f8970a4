/*
 * Response with three separate ChildInfo lists: mychildlist, friendchildlist and giraffechildlist.
 */
package cn.com.alterex.funner.models;

import java.util.List;

public class ChildInfoJB extends BaseJB {
    public List<ChildInfo> mychildlist;
    public List<ChildInfo> friendchildlist;
    public List<ChildInfo> giraffechildlist;
}
