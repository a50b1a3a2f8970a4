/*
 * Lists bus routes between the user's position and a goal point, using the AMap route search
 * service. load takes the goal from the fragment arguments and the start point, city and direction
 * from static fields of RouteSelectActivity, then starts an asynchronous search.
 * onBusRouteSearched turns each returned path into a MapPathInfo row and stores the raw result, so
 * list positions index both. A "getmappathaction" broadcast repeats the search, and tapping a row
 * opens RouteMapActivity for that path.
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
import cn.com.alterex.funner.util.MathUtils;
import cn.com.alterex.funner.util.TimeUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class BusFragment extends Fragment implements RouteSearch.OnRouteSearchListener, AdapterView.OnItemClickListener {

    @ViewInject(R.id.list)
    ListView    listView;

    @ViewInject(R.id.tip)
    TextView    tip;

    MapPathListAdapter      adapter;
    List<MapPathInfo>       busPaths;
    BroadcastReceiver   receiver;

    private RouteSearch routeSearch;
    BusRouteResult      busResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // busPaths has no value yet here; rows arrive later through adapter.update in
        // onBusRouteSearched.
        View view = inflater.inflate(R.layout.fragment_map_routelist, null);
        ViewUtils.inject(this, view);

        tip.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        adapter = new MapPathListAdapter(getActivity(), busPaths);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        init();

        return view;
    }

    private void init(){
        // The listener is attached before the first load so the asynchronous result has somewhere
        // to go.
        routeSearch = new RouteSearch(this.getActivity());
        routeSearch.setRouteSearchListener(this);

        IntentFilter    myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("getmappathaction");
        //注册广播
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                load();
            }
        };
        // Any later broadcast reruns the search with the current static start point and arguments;
        // onDestroy unregisters it.
        getActivity().registerReceiver(receiver, myIntentFilter);
        load();
    }

    // 获取路线
    private void load(){
        Bundle args = getArguments();
        if(args != null){
            // Start point and city come from static RouteSelectActivity fields, so they reflect
            // whatever that screen last set.
            LatLonPoint myposition = RouteSelectActivity.my_position;
            LatLonPoint goal_position = args.getParcelable("goal_position");
            String cityCode = RouteSelectActivity.cityCode;

            RouteSearch.FromAndTo fromAndto = new RouteSearch.FromAndTo(myposition, goal_position);
            // A value of 1 reverses the trip, so the goal becomes the start and the user's
            // position the destination.
            if(RouteSelectActivity.myPlacePosition == 1){
                fromAndto = new RouteSearch.FromAndTo(goal_position, myposition);
            }
            // Missing start, goal or city ends the load without a search, leaving the list as it
            // was.
            if(myposition == null || goal_position == null || cityCode == null){
                return;
            }
            RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(fromAndto, 0, cityCode, 0);
            routeSearch.calculateBusRouteAsyn(query);
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int errcode) {
        // Only errcode 0 is treated as success; a success with no paths still shows the
        // empty-result tip.
        if(errcode == 0){
            if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
                busResult = result;
                // A fresh list replaces the old one, built in the same order as result.getPaths(),
                // so positions match busResult.
                busPaths = new ArrayList<MapPathInfo>();
                for(int i = 0; i< result.getPaths().size(); i++){
                    BusPath busPath = result.getPaths().get(i);

                    MapPathInfo path = new MapPathInfo();

                    // 总距离
                    path.distance = MathUtils.getDistance( busPath.getDistance() );

                    // 步行距离
                    path.walk_distance = MathUtils.getDistance( busPath.getWalkDistance() );

                    // 行车时间
                    path.take_time = TimeUtils.getTime( busPath.getDuration() );

                    // 路线走向
                    StringBuffer pathName = new StringBuffer();
                    if(busPath.getSteps() != null && busPath.getSteps().size() > 0){
                        for (int j=0; j<busPath.getSteps().size(); j++){
                            BusStep busStep = busPath.getSteps().get(j);
                            if(busStep.getBusLine() != null){
                                if(pathName.length() > 0){
                                    pathName.append("-");
                                }
                                pathName.append(busStep.getBusLine().getBusLineName().split("\\(")[0]);
                            }
                        }
                    }

                    path.path_name = pathName.toString();

                    busPaths.add(path);
                }

                adapter.update(busPaths);
                tip.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                tip.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                tip.setText("没有相应的公交路线，试试驾车或者步行吧");
            }

        }else{
            tip.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // Code 27 gets the network message; every other failure gets the generic retry
            // message.
            if(errcode == 27){
                tip.setText("网络出错，请联网后再试");
            }else{
                tip.setText("获取失败，请重试");
            }
        }
    }

    /**
     * Only calculateBusRouteAsyn is issued here, so the drive and walk callbacks do nothing.
     */
    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errcode) {
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errcode) {
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in init.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns with no action before any search result is stored.
        if(position < 0 || busResult == null || busResult.getPaths() == null || busResult.getPaths().size() < position){
            return;
        }
        Intent it = new Intent(getActivity(), RouteMapActivity.class);
        it.putExtra("startPoint", busResult.getStartPos());
        it.putExtra("endPoint", busResult.getTargetPos());
        it.putExtra("bus", busResult.getPaths().get(position));
        // Title, time and distance come from the display row at the same position, and are added
        // only when that row exists.
        if(busPaths != null && busPaths.size() > 0 && busPaths.get(position) != null){
            it.putExtra("title",busPaths.get(position).path_name);
            it.putExtra("time",busPaths.get(position).take_time);
            it.putExtra("distance",busPaths.get(position).distance);
        }
        getActivity().startActivity(it);
    }
}
