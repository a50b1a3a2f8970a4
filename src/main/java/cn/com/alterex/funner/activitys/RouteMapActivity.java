/*
 * Shows one planned route on an AMap map view and lists its steps in the pull-up panel. onCreate
 * reads the start and end points and at most one path from the Intent, then hands that path to
 * busLay, driveLay or walkLay. Each of these draws the path overlay, zooms to it, and turns the
 * path's steps into one text line per step for RouteMapPullView. The activity forwards its
 * lifecycle calls to the MapView and serves as the map's marker-click listener and info-window
 * adapter.
 */
package cn.com.alterex.funner.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.util.MathUtils;
import cn.com.alterex.funner.widget.RouteMapPullView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.overlay.BusRouteOverlay;
import com.amap.api.maps2d.overlay.DrivingRouteOverlay;
import com.amap.api.maps2d.overlay.WalkRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteBusWalkItem;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 路线规划页面
 */
public class RouteMapActivity extends Activity implements AMap.OnMarkerClickListener,
        AMap.InfoWindowAdapter {
    /**
     * Set once in onCreate from mapView, and shared by the three overlay methods and the marker
     * callbacks.
     */
    private AMap aMap;
    private MapView mapView;

    /**
     * Receives the step lines, the mode code (1 bus, 2 drive, 3 walk) and the title, time and
     * distance texts.
     */
    private RouteMapPullView pullView;
    // 位置点
    private LatLonPoint startPoint;
    /**
     * Both points come from the Intent and are passed to each route overlay as its endpoints.
     */
    private LatLonPoint endPoint;

    /**
     * Builds one sentence per BusStep. When a step has a walk leg, that sentence opens with the
     * walk distance. When it has a bus line, the sentence then adds the boarding stop, line name,
     * stop count and exit stop.
     */
    private void busLay(BusPath busPath) {
        BusRouteOverlay routeOverlay = new BusRouteOverlay(this, aMap,
                busPath, startPoint, endPoint);
        routeOverlay.removeFromMap();
        routeOverlay.addToMap();
        // Fits the camera to the drawn route, replacing the fixed zoom level set in onCreate.
        routeOverlay.zoomToSpan();
        // 步骤信息
        List<BusStep> busSteps = busPath.getSteps();
        List<String> list = new ArrayList<String>();

        Iterator<BusStep> iterator = busSteps.iterator();
        while (iterator.hasNext()) {
            BusStep busStep = iterator.next();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("");
            RouteBusLineItem busline = busStep.getBusLine();
            RouteBusWalkItem walk = busStep.getWalk();
            if (walk != null) {
                stringBuilder.append("步行");
                stringBuilder.append(MathUtils.getDistance(walk.getDistance()));
            }

            if (busline != null) {
                stringBuilder.append("，");
                stringBuilder.append(" 到");
                stringBuilder.append(busline.getDepartureBusStation().getBusStationName());
                stringBuilder.append("，");
                stringBuilder.append("乘坐");
                // Keeps only the text before the first "(", so a name such as "5路(A--B)" is shown
                // as "5路".
                stringBuilder.append(busline.getBusLineName().split("\\(")[0]);
                stringBuilder.append("公交车，");
                stringBuilder.append("途经");
                // Shows one more than the pass-station count; a count of 3 is shown as 4 stops.
                stringBuilder.append(busline.getPassStationNum() + 1);
                stringBuilder.append("站，");
                stringBuilder.append("到");
                stringBuilder.append(busline.getArrivalBusStation()
                        .getBusStationName());
                stringBuilder.append("下车");
            }
            // Only the final step gets the arrival suffix, because the iterator has already
            // advanced past it.
            if (!iterator.hasNext()) {
                stringBuilder.append(", ");
                stringBuilder.append("到达目的地");
            }
            list.add(stringBuilder.toString());
        }

        // Mode code 1 tells the panel these lines are bus steps.
        pullView.setList(list, 1);
    }

    /**
     * Drive steps need no assembly: each step's own instruction text becomes one line, in path
     * order.
     */
    private void driveLay(DrivePath drivePath) {
        DrivingRouteOverlay routeOverlay = new DrivingRouteOverlay(this, aMap,
                drivePath, startPoint, endPoint);
        routeOverlay.removeFromMap();
        routeOverlay.addToMap();
        routeOverlay.zoomToSpan();
        // 步骤信息
        List<DriveStep> steps = drivePath.getSteps();
        List<String> list = new ArrayList<String>();

        Iterator<DriveStep> iterator = steps.iterator();
        while (iterator.hasNext()) {
            DriveStep driveStep = iterator.next();
            list.add(driveStep.getInstruction());
        }

        // Mode code 2 marks the lines as driving steps.
        pullView.setList(list, 2);
    }

    /**
     * Same pattern as driveLay, using the walk path's step instructions.
     */
    private void walkLay(WalkPath walkPath) {
        WalkRouteOverlay routeOverlay = new WalkRouteOverlay(this, aMap,
                walkPath, startPoint, endPoint);
        routeOverlay.removeFromMap();
        routeOverlay.addToMap();
        routeOverlay.zoomToSpan();
        // 步骤信息
        List<WalkStep> steps = walkPath.getSteps();
        List<String> list = new ArrayList<String>();

        Iterator<WalkStep> iterator = steps.iterator();
        while (iterator.hasNext()) {
            WalkStep walkStep = iterator.next();
            list.add(walkStep.getInstruction());
        }

        // Mode code 3 marks the lines as walking steps.
        pullView.setList(list, 3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_map);

        Intent intent = getIntent();
        startPoint = intent.getParcelableExtra("startPoint");
        endPoint = intent.getParcelableExtra("endPoint");
        BusPath busPath = intent.getParcelableExtra("bus");
        DrivePath drivePath = intent.getParcelableExtra("drive");
        WalkPath walkPath = intent.getParcelableExtra("walk");
        pullView = (RouteMapPullView) findViewById(R.id.move_view);
        mapView = (MapView) findViewById(R.id.map);
        // The AMap MapView must receive onCreate, with the saved state, before getMap is used.
        mapView.onCreate(savedInstanceState);
        // On a fresh instance aMap is still null, so the listeners and the starting zoom of 12 are
        // set up here.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnMarkerClickListener(this);
            aMap.setInfoWindowAdapter(this);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(12));
        }
        
        // Only one route is drawn. Bus takes precedence over drive, and drive over walk. If none
        // is present, the map stays empty but the panel texts are still set.
        if (busPath != null) {
            busLay(busPath);
        } else if (drivePath != null) {
            driveLay(drivePath);
        } else if (walkPath != null) {
            walkLay(walkPath);
        }

        pullView.setTitle(intent.getStringExtra("title"));
        // The time extra is prefixed with "约" as the panel shows it.
        pullView.setTime("约" + intent.getStringExtra("time"));
        pullView.setDistance(intent.getStringExtra("distance"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle call below is passed on to the MapView, as the AMap map view requires.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    // 对marker标注点点击响应事件
    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
        }
        // Returning true keeps the map's default marker handling, which would show the info window
        // again, from undoing the toggle.
        return true;
    }

    /**
     * AMap uses this view inside its default info-window frame, because getInfoWindow returns
     * null.
     */
    @Override
    public View getInfoContents(Marker marker) {
        View infoContent = getLayoutInflater().inflate(
                R.layout.custom_info_window, null);
        render(marker, infoContent);
        return infoContent;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the default frame, so only the contents come from getInfoContents.
        return null;
    }

    /**
     * 自定义infowinfow窗口
     */
    public void render(Marker marker, View view) {
        // Copies the marker's title and snippet into the title and address TextViews of the
        // inflated layout.
        String title = marker.getTitle();
        TextView titleUi = ((TextView) view.findViewById(R.id.title));
        titleUi.setText(title);

        String snippet = marker.getSnippet();
        TextView snippetUi = ((TextView) view.findViewById(R.id.address));
        snippetUi.setText(snippet);
    }
}
