/*
 * Parcelable place record (name, address, coordinate, icon name) that can be passed between
 * Android components; the coordinate is flattened to two strings when written and rebuilt as a
 * LocationPoint when read.
 */
package cn.com.alterex.funner.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationInfo implements Parcelable {
    public LocationInfo() {

    }

    public LocationInfo(String name, String address, LocationPoint location, String iconName) {

        this.name = name;
        this.address = address;
        this.location = location;
        this.iconName = iconName;
    }

    /**
     * The argument order differs from the other constructor: address comes last, and the
     * coordinate is given as two strings wrapped in a new LocationPoint.
     */
    public LocationInfo(String name, String lat, String lon, String iconName, String address) {
        this.name = name;
        this.location = new LocationPoint(lat, lon);
        this.iconName = iconName;
        this.address = address;
    }
    
    

    public String name;
    public String address;
    public LocationPoint location;
    public String iconName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        // A missing location is replaced on this object itself by a "0","0" point, so two
        // coordinate strings are written every time; the reader expects exactly five strings in
        // this order.
        if (location == null) {
            location = new LocationPoint("0", "0");
        }
        dest.writeString(location.lat);
        dest.writeString(location.lng);
        dest.writeString(iconName);
    }

    public static final Parcelable.Creator<LocationInfo> CREATOR = new Parcelable.Creator<LocationInfo>() {
        public LocationInfo createFromParcel(Parcel source) {
            // Reads the fields in the same order writeToParcel wrote them; the coordinate goes
            // back through the LocationPoint constructor, so a null or empty lat or lng read here
            // becomes that class's fallback value.
            LocationInfo info = new LocationInfo();
            info.name = source.readString();
            info.address = source.readString();
            info.location = new LocationPoint(source.readString(), source.readString());
            info.iconName = source.readString();

            return info;
        }

        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };

}
