/*
 * Lists walking routes from the user's position to a goal point using the AMap RouteSearch
 * service, and opens a map screen for the route the user picks. onCreateView injects the views,
 * binds the list adapter and calls init, which wires the search callback and a broadcast receiver
 * before running the first load. Each load starts an asynchronous walk query, and its answer
 * arrives in onWalkRouteSearched. That method keeps the raw result in walkResult and a matching
 * list of display rows in walkPaths, so row i and path i describe the same route. A tapped row
 * sends that path and its texts to RouteMapActivity, and onDestroy removes the receiver registered
 * in init.
 */
package cn.com.alterex.funner.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.RouteMapActivity;
import cn.com.alterex.funner.activitys.RouteSelectActivity;
import cn.com.alterex.funner.adapters.MapPathListAdapter;
import cn.com.alterex.funner.models.MapPathInfo;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.MathUtils;
import cn.com.alterex.funner.util.TimeUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class Walkfragment extends Fragment implements RouteSearch.OnRouteSearchListener,
        AdapterView.OnItemClickListener {

    // 步行
    WalkRouteResult walkResult;
    /**
     * Filled by ViewUtils.inject in onCreateView and null before that call, like tip below.
     */
    @ViewInject(R.id.list)
    ListView listView;
    /**
     * Display rows built from walkResult in the same order, so the same index in both refers to
     * the same route; unassigned until the first successful search.
     */
    List<MapPathInfo> walkPaths;
    MapPathListAdapter adapter;

    @ViewInject(R.id.tip)
    TextView tip;

    /**
     * Created and registered in init and unregistered in onDestroy; each matching broadcast reruns
     * load.
     */
    BroadcastReceiver receiver;

    /**
     * 路线搜索
     */
    private RouteSearch routeSearch;

    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
            android.os.Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_map_routelist, null);
        // Injection must come before the tip and listView calls below, which would otherwise hit
        // null fields.
        ViewUtils.inject(this, view);
        tip.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // On first creation walkPaths has not been assigned yet; rows arrive later through
        // adapter.update.
        adapter = new MapPathListAdapter(getActivity(), walkPaths);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        init();
        return view;
    };

    private void init() {
        routeSearch = new RouteSearch(getActivity());
        // The listener must be set before load runs, so the asynchronous walk result reaches
        // onWalkRouteSearched.
        routeSearch.setRouteSearchListener(this);
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("getmappathaction");
        // Any broadcast with this action repeats the search, reading the start point afresh from
        // RouteSelectActivity.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                load();
            }
        };
        getActivity().registerReceiver(receiver, myIntentFilter);
        // Runs the first search right away rather than waiting for a broadcast.
        load();
    }

    private void load() {
        // 开始搜索路径规划方案
        Bundle b = getArguments();
        // Without fragment arguments there is no goal point, so nothing is searched and the list
        // stays as it was.
        if (b != null) {
            LatLonPoint from_point = RouteSelectActivity.my_position;
            LatLonPoint to_point = b.getParcelable("goal_position");
            String cityCode = RouteSelectActivity.cityCode;
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(from_point, to_point);
            // When myPlacePosition is 1 the user's position becomes the end and the goal becomes
            // the start.
            if (RouteSelectActivity.myPlacePosition == 1) {
                fromAndTo = new RouteSearch.FromAndTo(to_point, from_point);
            }
            // cityCode is only checked here and is not sent with the walk query; a null point or
            // code skips the search without any tip.
            if (from_point != null && to_point != null && cityCode != null) {
                // The 0 is the query's mode argument; results come back asynchronously in
                // onWalkRouteSearched.
                RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, 0);
                routeSearch.calculateWalkRouteAsyn(query);// 步行路线规划
            }
        }
    }

    public void onDestroy() {
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Required by the listener interface; only walk queries are issued here, so the bus and drive
     * callbacks stay empty.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult result, int errorCode) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        // Zero means success; any other code leads to an error tip in the else branch.
        if (errorCode == 0) {
            if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
                this.walkResult = result;
                // A fresh list is built each time, so a new result replaces the rows rather than
                // adding to them.
                walkPaths = new ArrayList<MapPathInfo>();
                for (int i = 0; i < result.getPaths().size(); i++) {
                    WalkPath path = result.getPaths().get(i);
                    MapPathInfo p = new MapPathInfo();
                    p.distance = MathUtils.getDistance(path.getDistance());
                    p.walk_distance = "";
                    p.take_time = TimeUtils.getTime(path.getDuration());
                    String path1 = "";
                    String path2 = "";
                    StringBuffer path_name = new StringBuffer();
                    // Label from the steps: the first non-empty road becomes path1, and the first
                    // later non-empty road that differs becomes path2, after which scanning stops.
                    // For example, roads "", A, A, B, C give path1 A and path2 B, so the label is
                    // 途径A和B; roads A, A give 途径A.
                    if (path.getSteps() != null && path.getSteps().size() > 0) {
                        for (int j = 0; j < path.getSteps().size(); j++) {
                            WalkStep step = path.getSteps().get(j);
                            if (!CheckUtil.isEmpty(step.getRoad())) {
                                if (CheckUtil.isEmpty(path1)) {
                                    path1 = step.getRoad();
                                } else {
                                    if (CheckUtil.isEmpty(path2)) {
                                        if (!path1.equals(step.getRoad())) {
                                            path2 = step.getRoad();
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                        if (!CheckUtil.isEmpty(path1)) {
                            path_name.append("途径");
                            path_name.append(path1);
                            if (!CheckUtil.isEmpty(path2)) {
                                path_name.append("和" + path2);
                            }
                        } else {
                            // No step named a road, so the first step's action text is used; with
                            // null or no steps the label stays an empty string.
                            path_name.append(path.getSteps().get(0).getAction());
                        }
                    }
                    p.path_name = path_name.toString();
                    walkPaths.add(p);
                }
                // walkResult was stored above, so a tap on row i opens the matching path i.
                adapter.update(walkPaths);
                tip.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                tip.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                tip.setText("没有相应的路线");
            }
        } else {
            tip.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // Code 27 shows a network message; every other failure shows a generic retry message.
            if (errorCode == 27) {
                tip.setText("网络出错，请联网后再试");
            } else {
                tip.setText("获取失败，请重试");

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0) {
            if (walkResult != null && walkResult.getPaths() != null && walkResult.getPaths().size() >= position) {
                // Passes the tapped WalkPath and the start and end positions; title, time and
                // distance come from the walkPaths row at the same index and are added only when
                // that row exists.
                Intent i = new Intent(getActivity(), RouteMapActivity.class);
                i.putExtra("startPoint", walkResult.getStartPos());
                i.putExtra("endPoint", walkResult.getTargetPos());
                i.putExtra("walk", walkResult.getPaths().get(position));
                if (walkPaths != null && walkPaths.size() > 0 && walkPaths.get(position) != null) {
                    i.putExtra("title", walkPaths.get(position).path_name);
                    i.putExtra("time", walkPaths.get(position).take_time);
                    i.putExtra("distance", walkPaths.get(position).distance);
                }
                getActivity().startActivity(i);
            }
        }
    }

}
