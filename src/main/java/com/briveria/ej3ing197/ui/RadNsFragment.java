/*
 * Drives a compass and satellite radar page. An OrientationSensor reports headings, which
 * updateHeading shows as degrees plus a compass point and passes, with the current satellite list,
 * to radarView. Satellite data comes from a GnssStatus callback from API 24, which fills the list,
 * and from a legacy GpsStatus listener, which only counts satellites. Once location permission is
 * granted, an AMap client requests high-accuracy fixes every 10 seconds and stores each successful
 * one in MyApplication, where PanoramaActivity reads it. onResume starts the sensor and listeners,
 * onPause stops them, and a RefreshPositionEvent restarts locating while the page is visible.
 */
package com.briveria.ej3ing197.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import common.framework.permission.PermissionHelper;
import common.library.app.utils.NetworkUtils;
import common.library.app.utils.OrientationSensor;
import common.library.app.utils.PermissionUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.duoxuecaige.jiejingdituoerrth.R;
import com.kevin.viewtools.SatelliteInfo;
import com.briveria.ej3ing197.MyApplication;
import com.briveria.ej3ing197.databinding.FragmentRadarBinding;
import com.briveria.ej3ing197.entity.RefreshPositionEvent;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 高德指南针
 */
public class RadNsFragment extends BaseFragment<FragmentRadarBinding> {

    /**
     * Holds only the GPS, GLONASS and BeiDou satellites from the latest GnssStatus that had any.
     * updateHeading reads it for the radar. It stays empty below API 24, where only the legacy
     * listener runs.
     */
    public List<SatelliteInfo> satellites = new ArrayList<>();
    /**
     * Created in initView by startOrientationSensor; resumeSensors and pauseSensors null-check it
     * in case they run first.
     */
    public OrientationSensor orientationSensor;
    /**
     * Created once and reused, so unregisterSatelliteListener removes the same instance that was
     * registered.
     */
    public SatelliteStatusCallback satelliteCallback;
    public LocationManager locationManager;
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;
    /**
     * Zero doubles as "nothing shown yet", which makes updateHeading always redraw from that
     * state.
     */
    public float heading;//当前方向角
    /**
     * Both counters are overwritten by whichever satellite listener reported last.
     */
    public int satelliteCount;//所有的卫星数量
    public int usedSatelliteCount;//使用的卫星数量

    @Override
    public boolean isUserEvent() {
        return true;
    }

    @Override
    public boolean isLazyLoad() {
        return true;
    }

    @Override
    public int initContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return R.layout.fragment_radar;
    }

    /**
     * Listeners registered here are removed in onPause, so orientation and satellite updates stop
     * while the page is hidden. On API 24 to 30, both the GnssStatus callback and the legacy
     * GpsStatus listener get registered; from API 31 (S) on, Android refuses the legacy listener,
     * so only the GnssStatus callback is.
     */
    @Override
    public void onResume() {
        super.onResume();
        ViewHelper.setupView(viewBinding.container, requireActivity());
        resumeSensors();
        registerGpsStatusListener();
    }

    @Override
    public void onPause() {
        // Stops what onResume started, in the same order: first the orientation sensor and
        // GnssStatus callback, then the legacy listener.
        super.onPause();
        pauseSensors();
        unregisterGpsStatusListener();
    }

    @Override
    public void onDestroy() {
        // The GnssStatus callback is removed in onPause, which the framework always runs before
        // onDestroy; here the legacy listener and the AMap client are released.
        super.onDestroy();
        unregisterGpsStatusListener();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    /**
     * 刷新定位信息
     *
     * @param m 消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(RefreshPositionEvent m) {
        // Events arriving while the page is hidden are dropped. Otherwise locating restarts after
        // the permission check, and a denial leaves the last stored location unchanged.
        if (!isPageVisible()) {
            return;
        }
        PermissionUtils.requestPermissions(this, PermissionUtils.LOCATION_PERMISSIONS, NetworkUtils.LOCATION_TIP, new PermissionUtils.OnPermissionCallback() {
            @Override
            public void onGranted() {
                startLocating();
            }

            @Override
            public void onDenied() {

            }
        });
    }

    @Override
    public void initView() {
        super.initView();
        locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        // The satellite panel appears only from API 24, the level where GnssStatus supplies the
        // per-satellite list the radar draws.
        viewBinding.layoutSatellite.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? View.VISIBLE : View.GONE);
        startOrientationSensor();
        if (isPageVisible()) {
            PermissionUtils.requestPermissions(this, PermissionUtils.LOCATION_PERMISSIONS, NetworkUtils.LOCATION_TIP, new PermissionUtils.OnPermissionCallback() {
                @Override
                public void onGranted() {
                    startLocating();
                }

                @Override
                public void onDenied() {

                }
            });
        }
    }

    public final OrientationSensor.OnOrientationChangeListener createOrientationListener() {
        return heading -> postHeading(heading);
    }

    private void postHeading(float heading) {
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise, so the view changes in updateHeading always happen on the UI thread.
        requireActivity().runOnUiThread(() -> refreshHeading(heading));
    }

    private void refreshHeading(float heading) {
        updateHeading(heading);
    }

    //开启定位
    public void startLocating() {
        try {
            // An existing client is destroyed before a new one is built, so repeated refresh
            // events do not stack clients. Any exception during setup is printed and swallowed,
            // and the satellite registration below still runs.
            if (locationClient != null) {
                locationClient.onDestroy();
            }
            //初始化client
            locationClient = new AMapLocationClient(requireActivity());
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(locationListener);
            // 设置定位模式为高精度模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位间隔,单位毫秒
            locationOption.setInterval(10000);
            //开启方向传感器
            locationOption.setSensorEnable(true);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            // 启动定位
            locationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        registerSatelliteListener();
    }

    /**
     * 根据方向角更新UI。
     *
     * @param heading 方向角
     */
    public final void updateHeading(float heading) {
        // Redraws are skipped when the rounded difference is zero. For example, a stored 90.2 with
        // a new 90.7 gives Math.round(-0.5) = 0 and is skipped, while a new 90.8 gives -1 and is
        // shown. A stored heading of exactly 0 never skips.
        if (this.heading != 0 && Math.abs(Math.round(this.heading - heading)) == 0) {
            // 两次角度相同时，不刷新界面，优化刷新频率。
            return;
        }
        this.heading = heading;
        try {
            String direction = getCompassDirection(heading);
            // The text is the rounded degrees plus the sector of the unrounded value, e.g. 45.3
            // shows 45°NE.
            viewBinding.tvDirection.setText(Math.round(heading) + "°" + direction);
            // The radar is fed only once at least one satellite is known.
            if (satellites.size() > 0) {
                viewBinding.radarView.setData(heading, satellites);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts every reported satellite and those used in the fix, but copies only GPS, GLONASS and
     * BeiDou entries into satellites. The list is cleared lazily at the first kept entry, so a
     * status with none of them, or with zero satellites, leaves the previous list on the radar.
     * Example: 12 satellites, 8 used in the fix and 5 of them Galileo give satelliteCount 12,
     * usedSatelliteCount 8 and 7 list entries.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public class SatelliteStatusCallback extends GnssStatus.Callback {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);

            satelliteCount = status.getSatelliteCount();
            usedSatelliteCount = 0;

            if (status.getSatelliteCount() > 0) {
                boolean cleared = false;
                for (int i = 0; i < status.getSatelliteCount(); ++i) {
                    if (status.usedInFix(i)) {
                        ++usedSatelliteCount;
                    }
                    if (status.getConstellationType(i) == GnssStatus.CONSTELLATION_GPS ||
                            status.getConstellationType(i) == GnssStatus.CONSTELLATION_GLONASS ||
                            status.getConstellationType(i) == GnssStatus.CONSTELLATION_BEIDOU) {

                        if (!cleared) {
                            satellites.clear();
                            cleared = true;
                        }
                        satellites.add(new SatelliteInfo(
                                status.getSvid(i),
                                status.getConstellationType(i),
                                status.getElevationDegrees(i),
                                status.getAzimuthDegrees(i),
                                status.getCn0DbHz(i),
                                status.hasAlmanacData(i),
                                status.hasEphemerisData(i),
                                status.usedInFix(i)
                        ));
                    }
                }
            }
            Log.e("卫星个数", "卫星个数：" + satelliteCount);
        }
    }

    public final void startOrientationSensor() {
        orientationSensor = new OrientationSensor(requireActivity());
        orientationSensor.setListener(createOrientationListener());
    }

    /**
     * Requires both coarse and fine location permission and returns silently without them. From
     * API 24 it registers the GnssStatus callback, and below that the legacy listener.
     */
    @SuppressLint("MissingPermission")
    public final void registerSatelliteListener() {
        if (locationManager == null) {
            return;
        }
        boolean has = PermissionUtils.hasPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) && PermissionUtils.hasPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (!has) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (satelliteCallback == null) {
                satelliteCallback = new SatelliteStatusCallback();
            }
            locationManager.registerGnssStatusCallback(satelliteCallback);
        } else {
            locationManager.addGpsStatusListener(gpsStatusListener);
        }
    }

    /**
     * Unlike registerSatelliteListener, it checks permission through PermissionHelper and shows a
     * toast when either permission is missing, which happens on every onResume.
     */
    @SuppressLint("MissingPermission")
    public final void registerGpsStatusListener() {
        if (locationManager == null) {
            return;
        }
        boolean has = PermissionHelper.isGranted(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) && PermissionHelper.isGranted(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (has) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
        } else {
            Toast.makeText(requireActivity(), "请打开定位使用权限，否则无法使用功能", Toast.LENGTH_SHORT).show();
        }
    }

    public final void resumeSensors() {
        if (orientationSensor != null) {
            orientationSensor.start();
        }
        registerSatelliteListener();
    }

    public final void pauseSensors() {
        if (orientationSensor != null) {
            orientationSensor.stop();
        }
        unregisterSatelliteListener();
    }

    /**
     * Uses the same API-level split as registerSatelliteListener, so the branch that registered is
     * the one that unregisters.
     */
    public final void unregisterSatelliteListener() {
        if (locationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(satelliteCallback);
        } else {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }

    public final void unregisterGpsStatusListener() {
        // From API 31 the legacy listener is never added, so there is nothing to remove.
        if (locationManager == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }
        locationManager.removeGpsStatusListener(gpsStatusListener);
    }

    /**
     * Maps degrees to one of eight 45° sectors centered on N, NE, E and so on. A value on a
     * boundary goes to the lower sector, e.g. 22.5 gives N and 67.5 gives NE, while 337.5 gives N
     * because the first test wins. Negative values fall into N through the second test and values
     * of 360 or more through the first; NaN fails every comparison and returns null.
     */
    public static String getCompassDirection(float degrees) {
        if (degrees >= 337.5 || 22.5 >= degrees) {
            return "N";
        }
        if (22.5 < degrees && degrees <= 67.5) {
            return "NE";
        }
        if (67.5 < degrees && degrees <= 112.5) {
            return "E";
        }
        if (112.5 < degrees && degrees <= 157.5) {
            return "SE";
        }
        if (157.5 < degrees && degrees <= 202.5) {
            return "S";
        }
        if (202.5 < degrees && degrees <= 247.5) {
            return "SW";
        }
        if (247.5 < degrees && degrees <= 292.5) {
            return "W";
        }
        if (292.5 < degrees && degrees <= 337.5) {
            return "NW";
        }
        return null;
    }

    /**
     * 定位结果
     */
    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // A null location is ignored, the same as a failed one.
            if (location != null) {
                // Only a successful fix is kept; failed results are dropped.
                if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    //获取到经纬度
                    processLocation(location);
                }
            }
        }
    };

    /**
     * 处理定位结果
     *
     * @param location 定位信息
     */
    public final void processLocation(AMapLocation location) {
        // Overwrites the app-wide location that PanoramaActivity falls back to when its converted
        // coordinates are zero.
        if (location == null) {
            return;
        }
        MyApplication.getInstance().setLocation(location);
    }

    /**
     * Rechecks both permissions on every event and fetches a fresh status from the system, since
     * getGpsStatus(null) returns a new GpsStatus object. Only satellite-status events lead to any
     * work.
     */
    public final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @SuppressLint("MissingPermission")
        @Override
        public void onGpsStatusChanged(int event) {
            boolean has = PermissionUtils.hasPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) && PermissionUtils.hasPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (!has) {
                return;
            }
            LocationManager manager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
            GpsStatus status = manager.getGpsStatus(null);
            manager.getProviders(true);
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    //定位启动
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    //定位结束
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    //第一次定位

                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    //卫星状态改变
                    updateGpsSatellites(event, status);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 更新卫星信息
     *
     * @param event  卫星事件
     * @param status 卫星状态
     */
    public final void updateGpsSatellites(int event, GpsStatus status) {
        // Counts satellites by walking the iterator up to the getMaxSatellites cap and tallies
        // those used in the fix, e.g. 10 reported with 6 used gives satelliteCount 10 and
        // usedSatelliteCount 6. The per-satellite list the radar uses is not touched here.
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            //获取卫星颗数的默认最大值
            int maxSatellites = status.getMaxSatellites();
            //创建一个迭代器保存所有卫星
            Iterator<GpsSatellite> iters = status.getSatellites().iterator();
            int count = 0;
            satelliteCount =0;
            usedSatelliteCount = 0;
            while (iters.hasNext() && count <= maxSatellites) {
                if (iters.next().usedInFix()) {
                    usedSatelliteCount++;
                }
                count++;

                satelliteCount = count;
            }
            Log.e("卫星个数", "卫星个数：" + satelliteCount);
        }
    }
}
