/*
 * Latitude and longitude pair kept as strings; a null or empty argument is replaced by a fixed
 * fallback coordinate string.
 */
package cn.com.alterex.funner.models;

import android.text.TextUtils;

public class LocationPoint {

    public String lat;
    public String lng;

    public LocationPoint(String lat, String lng) {
        this.lat = TextUtils.isEmpty(lat) ? "39.9168708640" : lat;
        this.lng = TextUtils.isEmpty(lng) ? "116.4183772713" : lng;
    }
}
