package com.briveria.ej3ing197;

import android.app.Application;
import android.location.Location;

import com.amap.api.location.AMapLocationClient;

/**
 * The app: holds the current location, which the radar screen's AMap fixes set and the panorama
 * screen falls back on. Before any fix the location is empty (0, 0).
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private Location location = new Location("");

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // AMap refuses to build a location client until the privacy notice was shown and agreed.
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
