/*
 * Shows one location from the "locInfo" intent extra as a marker on an AMap 2D map and copies its
 * name and address into the title and address views on screen. It offers two ways onward: the togo
 * view opens RouteSelectActivity with the marker's data, and the right button hands the location
 * to an external map app chosen by which packages are installed. onCreate must pass
 * savedInstanceState to the MapView before init runs, and the lifecycle overrides forward resume,
 * pause, save and destroy to that same MapView. The activity is its own marker-click, info-window
 * and map-click listener. mMarker is the state shared by addMarkersToMap, onMapClick and the togo
 * click.
 */
package cn.com.alterex.funner.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.models.LocationInfo;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.ToastUtil;
import cn.com.alterex.funner.widget.dialog.MapSelectDialog;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URISyntaxException;

public class LocationMapActivity extends Activity implements
        AMap.OnMarkerClickListener, AMap.InfoWindowAdapter,
        AMap.OnMapClickListener {

    private AMap aMap;
    private MapView mapView;
    @ViewInject(R.id.map_title)
    TextView map_title;
    @ViewInject(R.id.btn_left)
    ImageButton btn_left;
    @ViewInject(R.id.btn_right)
    ImageButton btn_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_map);
        ViewUtils.inject(this);
        map_title.setVisibility(View.VISIBLE);
        map_title.setText("地址详情");
        mapView = (MapView) findViewById(R.id.map);
        // The saved state reaches the MapView before init calls getMap, so the map is restored
        // before it is configured.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        makerTitle = (TextView) findViewById(R.id.title);
        markerAddress = (TextView) findViewById(R.id.address);
        // A missing extra falls back to a fixed LocationInfo, so locInfo is non-null from here on.
        // Whether it carries coordinates decides which branch addMarkersToMap takes.
        locInfo = getIntent().getParcelableExtra("locInfo");
        if (locInfo == null) {
            locInfo = new LocationInfo("示例地点", "", "", "", "示例省示例市示例路1号");
        }
        init();
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // The null check lets init run again without a second round of listener setup and marker
        // adding. Only the button listeners are set each time.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
        btn_left.setOnClickListener(btnleftListener);
        btn_right.setOnClickListener(btnrightListener);
    }

    /**
     * The back button just closes this screen.
     */
    View.OnClickListener btnleftListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LocationMapActivity.this.finish();
        }
    };

    View.OnClickListener btnrightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both package checks run on every click, so the choice below reflects apps installed
            // or removed since the screen opened.
            boolean isbdInstalled = CommonUtils.isAvilible(
                    LocationMapActivity.this, "com.baidu.BaiduMap");
            boolean isgdInstalled = CommonUtils.isAvilible(
                    LocationMapActivity.this, "com.autonavi.minimap");
            // With both apps present, the location goes to MapSelectDialog, which is started as an
            // activity, so the user can pick one.
            if (isbdInstalled && isgdInstalled) {
                LocationMapActivity.this.startActivity(new Intent(LocationMapActivity.this, MapSelectDialog.class).putExtra("locInfo", locInfo));
            }else if(isbdInstalled && !isgdInstalled){
                if (locInfo != null && !CheckUtil.isEmpty(locInfo.location.lat) && !CheckUtil.isEmpty(locInfo.location.lng)) {
                    try {
                        StringBuilder uri = new StringBuilder();
                        uri.append("intent://map/marker?")
                                .append("location=")
                                .append(locInfo.location.lat)
                                .append(",")
                                .append(locInfo.location.lng)
                                .append("&title=")
                                .append(locInfo.name)
                                .append("&content=")
                                .append(locInfo.address)
                                .append("&src=")
                                .append(getPackageManager().getApplicationLabel(
                                        getPackageManager().getApplicationInfo(getPackageName(), 0)))
                                .append("#Intent;scheme=bdapp;end");
                        // A parse failure or a missing own-package lookup ends in the empty catch,
                        // so the click then has no visible effect.
                        startActivity(Intent.parseUri(uri.toString(), 0));
                    } catch (URISyntaxException | PackageManager.NameNotFoundException e) {
                    }
                }
            }else if(!isbdInstalled && isgdInstalled){
                if (locInfo != null && !CheckUtil.isEmpty(locInfo.location.lat) && !CheckUtil.isEmpty(locInfo.location.lng)) {
                    try {
                        StringBuilder uri = new StringBuilder();
                        uri.append("androidamap://viewMap?")
                                .append("sourceApplication=")
                                .append(getPackageManager().getApplicationLabel(
                                        getPackageManager().getApplicationInfo(getPackageName(), 0)))
                                .append("&poiname=")
                                .append(locInfo.name)
                                .append("&lat=")
                                .append(locInfo.location.lat)
                                .append("&lon=")
                                .append(locInfo.location.lng)
                                .append("&dev=0");
                        startActivity(Intent.parseUri(uri.toString(), 0));
                    } catch (URISyntaxException | PackageManager.NameNotFoundException e) {
                    }
                }
            }else{
                // Neither map app was found, so only a short toast is shown.
                ToastUtil.showShort(LocationMapActivity.this, "未检测到百度地图或高德地图");
            }
        }
    };

    /**
     * 设置一些AMap的属性
     */
    private void setUpMap() {
        // The listeners are registered before the marker is added, so the marker's info window is
        // built through getInfoContents.
        aMap.setOnMarkerClickListener(this);// 设置marker点击监听事件
        aMap.setInfoWindowAdapter(this);// 设置自定义弹出框
        aMap.setOnMapClickListener(this);// 设置点击监听

        // 向地图添加Marker点
        addMarkersToMap();// 往地图上添加marker
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The MapView's resume, pause, save and destroy calls each mirror the matching activity
        // callback.
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * mMarker stays null until a location with coordinates is shown; onMapClick checks for that.
     */
    Marker mMarker;
    private TextView makerTitle, markerAddress;
    private LocationInfo locInfo;

    /**
     * 往地图添加Marker
     */
    private void addMarkersToMap() {
        // Clearing first leaves at most one marker on the map if this method runs again.
        aMap.clear();
        if (locInfo != null && !CheckUtil.isEmpty(locInfo.location.lat) && !CheckUtil.isEmpty(locInfo.location.lng)) {
            // lat and lng must parse as decimal numbers. The isEmpty checks only rule out empty
            // strings, and Double.parseDouble throws NumberFormatException on other text.
            LatLng latLng = new LatLng(
                    Double.parseDouble(locInfo.location.lat),
                    Double.parseDouble(locInfo.location.lng));
            // An anchor of (0.5, 0.5) centres the icon on the point. Title and snippet are read
            // back by render and by the togo click.
            mMarker = aMap.addMarker(new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(latLng)
                    .title(locInfo.name)
                    .snippet(locInfo.address)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.locate)));
            // The info window opens at once, and the camera centres on the marker at zoom 11.
            mMarker.showInfoWindow();
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMarker.getPosition(), 11f));
            makerTitle.setText(locInfo.name);
            this.markerAddress.setText(locInfo.address);

            // The togo listener is set only in this branch, so without coordinates the togo view
            // has no click handling.
            findViewById(R.id.togo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpURL(mMarker.getPosition(), mMarker.getTitle(), mMarker.getSnippet());
                }
            });
        } else {
            // With no coordinates, both texts are blanked and the camera sits on (0, 0) at the
            // map's maximum zoom.
            makerTitle.setText("");
            this.markerAddress.setText("");
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    Double.parseDouble("0"), Double.parseDouble("0")), aMap.getMaxZoomLevel()));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping anywhere on the map closes an open info window. Tapping the marker goes to
        // onMarkerClick instead.
        if (mMarker != null && mMarker.isInfoWindowShown()) {
            mMarker.hideInfoWindow();
        }
    }

    /**
     * 跳转到路线规划页
     */
    private void jumpURL(LatLng latlng, String name, String address) {
        // The LatLng travels as a Parcelable extra next to the plain name and address. The whole
        // locInfo is also passed on.
        Intent intent = new Intent(LocationMapActivity.this,
                RouteSelectActivity.class);
        intent.putExtra("latlng", latlng);
        intent.putExtra("place", name);
        intent.putExtra("address", address);
        intent.putExtra("locInfo", locInfo);
        startActivity(intent);
    }

    /**
     * marker点击时不拦截，交由地图默认处理
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning false leaves the click unconsumed, so the map's default marker behaviour still
        // applies.
        return false;
    }

    /**
     * 监听自定义infowindow窗口的infocontents事件回调
     */
    @Override
    public View getInfoContents(Marker marker) {
        // getInfoWindow returns null, so the map places this inflated content inside its default
        // window frame.
        View infoContent = getLayoutInflater().inflate(
                R.layout.custom_info_window, null);
        render(marker, infoContent);
        return infoContent;
    }

    /**
     * 监听自定义infowindow窗口的infowindow事件回调
     */
    @Override
    public View getInfoWindow(Marker marker) {
        // Null here hands the info-window layout over to getInfoContents.
        return null;
    }

    /**
     * The title and address ids are looked up inside the given view, not the activity layout, so
     * only the inflated info-window views change.
     */
    public void render(Marker marker, View view) {
        String title = marker.getTitle();
        String snippet = marker.getSnippet();

        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.address)).setText(snippet);

    }

}
