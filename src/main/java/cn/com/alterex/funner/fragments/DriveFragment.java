/*
 * Lists the driving routes between the user's position and a goal point, and opens a tapped route
 * on a map. onCreateView binds an adapter to the list, then init creates the route search client
 * and registers a receiver so each "getmappathaction" broadcast reruns load. load takes the start
 * point and city code from static fields of RouteSelectActivity and the goal from the fragment
 * arguments, then starts an asynchronous drive query. onDriveRouteSearched turns each returned
 * DrivePath into a MapPathInfo row and keeps the raw result, so onItemClick can send the path at
 * the same position, plus its row texts, to RouteMapActivity.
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
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 驾车路线
 */
public class DriveFragment extends Fragment implements RouteSearch.OnRouteSearchListener,
		AdapterView.OnItemClickListener {

	@ViewInject(R.id.list)
	ListView listView;
	@ViewInject(R.id.tip)
	TextView tip;

	BroadcastReceiver receiver;
	MapPathListAdapter adapter;

	/**
	 * Filled together by onDriveRouteSearched with matching order, so one list position indexes
	 * both; both stay null until the first successful search.
	 */
	DriveRouteResult driveResult;
	List<MapPathInfo> drivePaths;
	private RouteSearch routeSearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_map_routelist, null);
		ViewUtils.inject(this, view);

		tip.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		// drivePaths is still null here; rows arrive later through adapter.update once a search
		// returns.
		adapter = new MapPathListAdapter(getActivity(), drivePaths);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		init();
		return view;
	}

	private void init() {
		routeSearch = new RouteSearch(getActivity());
		routeSearch.setRouteSearchListener(this);

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("getmappathaction");
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				load();
			}
		};
		// Registered on the host activity, so onDestroy must unregister it.
		getActivity().registerReceiver(receiver, myIntentFilter);

		// First query runs right away instead of waiting for a broadcast.
		load();
	}

	private void load() {
		Bundle args = getArguments();
		if (args != null) {
			// The start point and city code are static and must be set before load runs; if any of
			// start, goal or city code is null, no query is sent and the list keeps its current
			// state.
			LatLonPoint myposition = RouteSelectActivity.my_position;
			LatLonPoint goal_position = args
							.getParcelable("goal_position");
			String cityCode = RouteSelectActivity.cityCode;
			RouteSearch.FromAndTo fromAndto = new RouteSearch.FromAndTo(myposition, goal_position);
			// When myPlacePosition is 1 the ends are swapped, so the user's position becomes the
			// destination.
			if (RouteSelectActivity.myPlacePosition == 1)
				fromAndto = new RouteSearch.FromAndTo(goal_position, myposition);

			if (myposition != null && goal_position != null
					&& cityCode != null) {

				RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
						fromAndto, 0, null, null, null);// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
				// The answer comes back through onDriveRouteSearched.
				routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
			}
		}
	}

	@Override
	public void onBusRouteSearched(BusRouteResult busRouteResult,
			int errorCode) {
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int errcode) {
		// Only code 0 fills the list; any other code hides the list and shows an error tip.
		if (errcode == 0) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				driveResult = result;
				// A fresh list replaces the old one, so repeated searches do not pile up rows.
				drivePaths = new ArrayList<MapPathInfo>();
				for (int i = 0; i < result.getPaths().size(); i++) {
					DrivePath drivePath = result.getPaths().get(i);
					MapPathInfo path = new MapPathInfo();
					path.distance = MathUtils.getDistance(drivePath
							.getDistance());
					path.walk_distance = "";
					path.take_time = TimeUtils.getTime(drivePath
							.getDuration());

					StringBuffer pathName = new StringBuffer();
					if (drivePath.getSteps() != null
							&& drivePath.getSteps().size() > 0) {
						String strFirst = "";
						String strSecond = "";
						// 取前两条不同的道路名作为路线名
						for (int j = 0; j < drivePath.getSteps().size(); j++) {
							DriveStep step = drivePath.getSteps().get(j);
							// Steps with no road name are skipped. For example, roads "", "A",
							// "A", "B" give first "A", skip the repeated "A", then take "B" as
							// second and stop, naming the path with A and B.
							if (CheckUtil.isEmpty(step.getRoad())) {

							} else if (CheckUtil.isEmpty(strFirst)) {
								strFirst = step.getRoad();
							} else if (CheckUtil.isEmpty(strSecond)) {
								if (!strFirst.equals(step.getRoad())) {
									strSecond = step.getRoad();
									break;
								}
							} else {
								break;
							}
						}

						if (!CheckUtil.isEmpty(strFirst)) {
							pathName.append("途径");
							pathName.append(strFirst);
							if (!CheckUtil.isEmpty(strSecond)) {
								pathName.append("和" + strSecond);
							}
						} else {
							// If no step has a road name, the first step's action text becomes the
							// name; if the path has no steps, the name stays empty.
							pathName.append(drivePath.getSteps().get(0)
									.getAction());
						}
					}
					path.path_name = pathName.toString();

					drivePaths.add(path);
				}
				adapter.update(drivePaths);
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
			// Code 27 gets the network message; every other non-zero code gets the generic retry
			// message.
			if (errcode == 27) {
				tip.setText("网络出错，请联网后再试");
			} else {
				tip.setText("获取失败，请重试");
			}
		}
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult walkRouteResult,
			int errorCode) {
	}

	@Override
	public void onDestroy() {
		// Balances the registration made in init.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is used for both the raw path list and drivePaths, which line up because
		// they were built in the same loop.
		if (position >= 0 && driveResult != null
				&& driveResult.getPaths() != null
				&& driveResult.getPaths().size() >= position) {
			Intent intent = new Intent(getActivity(), RouteMapActivity.class);
			intent.putExtra("startPoint", driveResult.getStartPos());
			intent.putExtra("endPoint", driveResult.getTargetPos());
			intent.putExtra("drive", driveResult.getPaths().get(position));
			// Title, time and distance are added only when the row list exists and has entries.
			if(drivePaths != null && drivePaths.size() > 0 && drivePaths.get(position) != null){
				intent.putExtra("title", drivePaths.get(position).path_name);
				intent.putExtra("time", drivePaths.get(position).take_time);
				intent.putExtra("distance", drivePaths.get(position).distance);
			}
			getActivity().startActivity(intent);
		}
	}
}
