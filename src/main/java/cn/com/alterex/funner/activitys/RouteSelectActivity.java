/*
 * Screen for choosing a route from the user's current position to a goal, with the route list
 * hosted in RouteSelectFragment. onCreate reads the goal from the Intent, wires the buttons, adds
 * the fragment with the goal point as an argument, and starts a one-shot location request with a
 * 12-second timeout. A successful fix publishes the position and city code in static fields,
 * broadcasts "getmappathaction" and stops location. run() is the timeout; it reports failure only
 * if no fix has arrived. The swap button exchanges the two place texts, flips myPlacePosition and
 * sends the same broadcast. The right button hands the goal to an installed external map app.
 */
package cn.com.alterex.funner.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.fragments.RouteSelectFragment;
import cn.com.alterex.funner.models.LocationInfo;
import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.ToastUtil;
import cn.com.alterex.funner.widget.dialog.MapSelectDialog;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URISyntaxException;

@ContentView(R.layout.activity_route_select_map)
public class RouteSelectActivity extends FragmentActivity implements AMapLocationListener, Runnable {
    /**
     * Stays null until a successful fix, and run() uses that null to decide whether the timeout
     * has expired without a result.
     */
    private AMapLocation aMapLocation;// 用于判断定位超时
    /**
     * 定位服务
     */
    private LocationManagerProxy aMapLocManager = null;
    @ViewInject(R.id.exchange_btn)
    private RelativeLayout changeBtn;
    // 我的位置
    @ViewInject(R.id.my_position)
    private TextView myPlace;
    @ViewInject(R.id.goal_place)
    private TextView goalPlace;
    /**
     * These statics are read outside this class. myPlacePosition starts at 0 with each screen and
     * flips between 0 and 1 on each swap.
     */
    public static int myPlacePosition = 0;
    /**
     * Set on each successful fix and read outside this class; it keeps the last value across
     * screens.
     */
    public static LatLonPoint my_position;
    /**
     * City code from the same fix as my_position.
     */
    public static String cityCode;
    private RouteSelectFragment mRouteSelectFragment;
    private Handler handler = new Handler();
    /**
     * The goal as a LatLonPoint, built from the "latlng" extra and passed to the fragment as
     * "goal_position".
     */
    private LatLonPoint latLonPoint;
    /**
     * Goal details from the "locInfo" extra; the navigation button sends them to the external map
     * apps.
     */
    private LocationInfo locInfo;
    @ViewInject(R.id.btn_left)
    ImageButton btn_left;
    @ViewInject(R.id.btn_right)
    ImageButton btn_right;
    private String goal_place;
    private String goal_address;

    private LatLng latLng;

    /**
     * 判断网络是否可用
     */
    public boolean isNetWorkConnected(Context context) {

        // Returns false for a null context or when there is no active network; otherwise it
        // returns whether that network reports itself available.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    View.OnClickListener btnleftListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();

        }
    };
    // 路线导航按钮部分
    View.OnClickListener btnrightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Two external map apps are looked up by package name. If both are installed, a
            // chooser dialog activity gets locInfo. If only one is installed, that app is opened
            // with a URI built from locInfo. If neither is installed, a toast is shown.
            boolean baidumapinstalled = CommonUtils.isAvilible(
                    RouteSelectActivity.this, "com.baidu.BaiduMap");
            boolean gaodemapinstalled = CommonUtils.isAvilible(
                    RouteSelectActivity.this, "com.autonavi.minimap");

            if (baidumapinstalled && gaodemapinstalled) {

                startActivity(new Intent(RouteSelectActivity.this,
                        MapSelectDialog.class)
                        .putExtra("locInfo", locInfo));

            } else if (baidumapinstalled && !gaodemapinstalled) {
                // 调用百度地图显示目标点
                if (locInfo != null
                        && !CheckUtil.isEmpty(locInfo.location.lat)
                        && !CheckUtil.isEmpty(locInfo.location.lng)) {
                    // If the URI fails to parse or the app label lookup fails, the exception is
                    // caught and no activity is started.
                    try {
                        StringBuilder uri = new StringBuilder();
                        uri.append("intent://map/marker?location=");
                        uri.append(locInfo.location.lat);
                        uri.append(",");
                        uri.append(locInfo.location.lng);
                        uri.append("&title=");
                        uri.append(locInfo.name);
                        uri.append("&content=");
                        uri.append(locInfo.address);
                        uri.append("&src=");
                        // The source parameter is this app's own label, read from its
                        // ApplicationInfo.
                        uri.append(getPackageManager()
                                .getApplicationLabel(
                                        getPackageManager()
                                                .getApplicationInfo(
                                                        getPackageName(), 0)));
                        uri.append("#Intent;scheme=bdapp;end");
                        startActivity(Intent.parseUri(uri.toString(), 0));
                    } catch (URISyntaxException ignored) {
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            } else if (!baidumapinstalled && gaodemapinstalled) {
                // 调用高德地图显示目标点
                if (locInfo != null
                        && !CheckUtil.isEmpty(locInfo.location.lat)
                        && !CheckUtil.isEmpty(locInfo.location.lng)) {
                    try {
                        StringBuilder uri = new StringBuilder();
                        uri.append("androidamap://viewMap?sourceApplication=");
                        uri.append(getPackageManager()
                                .getApplicationLabel(
                                        getPackageManager()
                                                .getApplicationInfo(
                                                        getPackageName(), 0)));
                        uri.append("&poiname=");
                        uri.append(locInfo.name);
                        uri.append("&lat=");
                        uri.append(locInfo.location.lat);
                        uri.append("&lon=");
                        uri.append(locInfo.location.lng);
                        // After the source label, the query carries the goal's name and
                        // coordinates.
                        uri.append("&dev=0");

                        startActivity(Intent.parseUri(uri.toString(), 0));
                    } catch (URISyntaxException ignored) {
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            } else {
                ToastUtil.showShort(RouteSelectActivity.this, "未检测到百度地图或高德地图");
            }

        }
    };

    private void getLocation() {
        // Location is only requested while a network is connected; otherwise no request and no
        // timeout are started, and myPlace keeps its layout text.
        if (isNetWorkConnected(this)) {
            aMapLocManager = LocationManagerProxy.getInstance(this);

            // This activity is the listener. onLocationChanged stops the request after the first
            // successful fix, and run() stops it on timeout.
            aMapLocManager.requestLocationUpdates("lbs", -1, 10, this);
            // Posts this activity's run() as a 12000 ms timeout. onDestroy removes it if it is
            // still pending.
            handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // Each new screen starts with the original direction, because the static keeps its value
        // across instances.
        myPlacePosition = 0;
        locInfo = getIntent().getParcelableExtra("locInfo");
        latLng = getIntent().getParcelableExtra("latlng");
        goal_place = getIntent().getStringExtra("place");
        goal_address = getIntent().getStringExtra("address");

        btn_left.setOnClickListener(btnleftListener);
        btn_right.setOnClickListener(btnrightListener);

        changeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Broadcasts before swapping the texts and flipping myPlacePosition.
                sendBroadcast(new Intent("getmappathaction"));
                String strPlace = myPlace.getText().toString();
                myPlace.setText(goalPlace.getText().toString());
                goalPlace.setText(strPlace);
                // Toggles 0→1 or 1→0, so two swaps return to the original direction.
                if (myPlacePosition == 0)
                    myPlacePosition = 1;
                else
                    myPlacePosition = 0;

            }
        });
        // An empty or missing "place" extra leaves the layout's goal text unchanged.
        if (goal_place != null && !"".equals(goal_place)) {
            goalPlace.setText(goal_place);
        }
        // Without a "latlng" extra, latLonPoint stays null and the fragment is created without
        // arguments.
        if (latLng != null) {
            latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        }
        // After recreation, the fragment manager restores the earlier fragment, so a new one is
        // only added on a fresh start.
        if (savedInstanceState == null) {
            mRouteSelectFragment = new RouteSelectFragment();
            if (latLonPoint != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("goal_position", latLonPoint);
                mRouteSelectFragment.setArguments(bundle);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mRouteSelectFragment).commit();
        }

        getLocation();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {

        super.onPause();
        // Stops location updates while the screen is paused. A pending timeout can still run
        // until the screen is destroyed, and stopLocation copes with an already-null manager.
        stopLocation();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout so run() cannot touch views after the screen is gone.
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        // Safe to call repeatedly; a null manager is skipped and the field ends up null either
        // way.
        if (aMapLocManager != null) {
            aMapLocManager.destroy();
        }
        aMapLocManager = null;
    }

    /**
     * The interface requires these platform callbacks; they are left empty because fixes arrive
     * through the AMapLocation overload.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void run() {
        // A fix that arrived before the timeout leaves aMapLocation set, and then the timeout does
        // nothing.
        if (aMapLocation == null) {
            ToastUtil.showShort(this, "12秒内还没有定位成功，停止定位");
            myPlace.setText("12秒内还没有定位成功，停止定位");
            stopLocation();// 销毁掉定位
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Only fixes whose error code is 0 are used; any other result leaves the timeout running.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            // Setting this field stops run() from reporting a failure later.
            aMapLocation = amapLocation;// 判断超时机制
            my_position = new LatLonPoint(amapLocation.getLatitude(),
                    amapLocation.getLongitude());
            cityCode = amapLocation.getCityCode();

            String strInfo = "";
            Bundle bd = amapLocation.getExtras();
            if (bd != null) {
                // Reads the "desc" extra with all spaces removed; without extras the text is just
                // the prefix.
                strInfo = bd.getString("desc").replace(" ", "");
            }
            myPlace.setText("我的位置:" + strInfo);
            // The statics are assigned before this broadcast is sent.
            sendBroadcast(new Intent("getmappathaction"));
            // One successful fix is enough, so updates stop here.
            stopLocation();// 停止定位
        }
    }
}
