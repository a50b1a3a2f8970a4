/*
 * Display row for one route; Walkfragment fills one per walking path.
 */
package cn.com.alterex.funner.models;

public class MapPathInfo {
    public String path_name;
    public String distance;
    public String walk_distance;
    public String take_time;
}
