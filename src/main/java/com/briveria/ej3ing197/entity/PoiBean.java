/*
 * Carries one coordinate pair between screens as a Parcelable: writeToParcel writes latitude then
 * longitude, and CREATOR reads them back in that same order.
 */
package com.briveria.ej3ing197.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** A place in GCJ-02, handed to PanoramaActivity in the "poi" extra. */
public class PoiBean implements Parcelable {

    private final double latitude;
    private final double longitude;

    public PoiBean(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<PoiBean> CREATOR = new Creator<PoiBean>() {
        @Override
        public PoiBean createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readDouble gives latitude and
            // the second gives longitude, matching writeToParcel; swapping the two writes would
            // swap the axes.
            return new PoiBean(in.readDouble(), in.readDouble());
        }

        @Override
        public PoiBean[] newArray(int size) {
            return new PoiBean[size];
        }
    };
}
