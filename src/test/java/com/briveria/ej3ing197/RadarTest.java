/*
 * Tests the compass and satellite radar screen with simulated hardware: sensor events for the
 * heading, GNSS status for satellites and scripted permission answers. Each test builds
 * MainActivity, which hosts RadNsFragment, then reads the fragment's fields and views, and
 * tearDown takes the activity through pause, stop and destroy. Launch reuses the static helpers
 * here to drive the same screen.
 */
package com.briveria.ej3ing197;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.briveria.ej3ing197.entity.RefreshPositionEvent;
import com.briveria.ej3ing197.ui.MainActivity;
import com.briveria.ej3ing197.ui.RadNsFragment;
import com.duoxuecaige.jiejingdituoerrth.R;
import com.kevin.viewtools.RadarView;

import common.library.app.utils.PermissionUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    private Application app;
    /**
     * Null when a test has already destroyed the activity itself, so that tearDown skips it.
     */
    private ActivityController<MainActivity> controller;
    private RadNsFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sensors are added before any activity starts, so OrientationSensor.start finds a default
        // sensor of each kind.
        addSensors();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroying the activity also destroys the fragment, which BaseFragment unregisters
            // from EventBus, so events posted by a later test do not reach it.
            controller.pause().stop().destroy();
        }
    }

    private void start(boolean granted) {
        // Granting before setup lets the fragment's permission check at start pass without a
        // request.
        if (granted) {
            shadowOf(app).grantPermissions(PermissionUtils.LOCATION_PERMISSIONS);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity adds the fragment into android.R.id.content, so it is found by that id.
        fragment = (RadNsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The device's accelerometer and magnetic field sensor. */
    static void addSensors() {
        // These become the default accelerometer and magnetic field sensors that OrientationSensor
        // registers with.
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** Readings of a device lying flat and turned to the given heading. */
    static void turnTo(double degrees) {
        SensorManager manager = sensorManager();
        // With gravity along z and the horizontal field at (-20·sinθ, 20·cosθ), the azimuth is θ:
        // for 200° the field is about (6.84, -18.79), getOrientation returns -160°, and
        // OrientationSensor maps that to 200°.
        double rad = Math.toRadians(degrees);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0f, 0f, 9.81f}).build());
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                new float[]{(float) (-20 * Math.sin(rad)), (float) (20 * Math.cos(rad)), -40f}).build());
        // Runs the UI work posted while the events were handled, before the caller reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GPS, GLONASS, BeiDou and Galileo satellites; all but GLONASS used in the fix. */
    private static GnssStatus satellites() {
        // After the constellation come the satellite id, C/N0, elevation and azimuth, then flags
        // for ephemeris, almanac and use in the fix, with no carrier frequency or baseband C/N0.
        return new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 38f, 55f, 40f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 7, 30f, 20f, 160f, true, true, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 21, 41f, 70f, 250f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 3, 25f, 15f, 300f, true, true, true, false, 0f, false, 0f)
                .build();
    }

    static void sendSatellites() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Delivered to the GNSS status callback the fragment registered; idling the looper runs
        // the delivery.
        shadowOf(manager).simulateGnssStatus(satellites());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the client runs, once AMap's own thread has taken its last start or stop. */
    private static boolean running(AMapLocationClient client) throws InterruptedException {
        // A fixed 300 ms wait and then a main-looper drain happen before isStarted is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return client.isStarted();
    }

    private String direction() {
        return ((TextView) controller.get().findViewById(R.id.tv_direction)).getText().toString();
    }

    @Test
    public void headingShowsDegreesAndDirection() {
        start(true);
        turnTo(200);
        // 200° lies in the S sector, just as 45° below lies in NE.
        assertEquals("200°S", direction());
        turnTo(200.3);
        assertEquals("small changes are skipped", 200f, fragment.heading, 0.01f);
        turnTo(45);
        assertEquals("45°NE", direction());
    }

    @Test
    public void compassDirectionSectors() {
        // Each sector spans 45° centred on its direction, and the upper edge belongs to the lower
        // sector: 22.5 is still N and 67.5 still NE, while 337.5 starts N again and -10 also reads
        // as N.
        assertEquals("N", RadNsFragment.getCompassDirection(22.5f));
        assertEquals("NE", RadNsFragment.getCompassDirection(22.6f));
        assertEquals("NE", RadNsFragment.getCompassDirection(67.5f));
        assertEquals("E", RadNsFragment.getCompassDirection(67.6f));
        assertEquals("NW", RadNsFragment.getCompassDirection(337.4f));
        assertEquals("N", RadNsFragment.getCompassDirection(337.5f));
        assertEquals("N", RadNsFragment.getCompassDirection(-10f));
    }

    @Test
    public void satellitesFeedTheRadar() {
        start(true);
        // With permission granted before start, the client exists right after setup.
        assertNotNull(fragment.locationClient);
        sendSatellites();
        assertEquals(4, fragment.satelliteCount);
        assertEquals(3, fragment.usedSatelliteCount);
        // The radar list leaves out the Galileo satellite that the two counts include.
        assertEquals(3, fragment.satellites.size());
        for (int i = 0; i < 3; i++) {
            assertNotEquals(GnssStatus.CONSTELLATION_GALILEO, fragment.satellites.get(i).constellationType);
        }
        turnTo(200);
        RadarView radar = controller.get().findViewById(R.id.radar_view);
        // The radar view follows the heading to within half a degree.
        assertEquals(200f, radar.getHeading(), 0.5f);
        assertEquals(3, radar.getSatellites().size());

        // The legacy GpsStatus listener, used below API 31, counts what GpsStatus holds (no Galileo).
        fragment.updateGpsSatellites(GpsStatus.GPS_EVENT_SATELLITE_STATUS, GpsStatus.create(satellites(), 0));
        // Without Galileo, GPS, GLONASS and BeiDou remain in view and only GPS and BeiDou count as
        // used.
        assertEquals(3, fragment.satelliteCount);
        assertEquals(2, fragment.usedSatelliteCount);
    }

    /** The user's answer to the latest permission request, as the system hands it back. */
    private void answer(int result) {
        // Robolectric records a permission request as an activity started for result. The reply
        // names both permissions with one result each, and the activity hands it to the fragment's
        // onRequestPermissionsResult.
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PermissionUtils.LOCATION_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result}));
    }

    @Test
    public void deniedStartWaitsForTheUsersAnswer() {
        start(false);
        // Without permission no client is created, and a toast asks the user to allow location.
        assertNull(fragment.locationClient);
        assertEquals("请打开定位使用权限，否则无法使用功能", ShadowToast.getTextOfLatestToast());

        // A denial leaves the client unset.
        answer(PackageManager.PERMISSION_DENIED);
        assertNull(fragment.locationClient);
        controller.pause().resume();

        // The refresh event makes the fragment ask again; granting and answering that request
        // creates the client, and satellites are then counted.
        EventBus.getDefault().post(new RefreshPositionEvent());
        shadowOf(app).grantPermissions(PermissionUtils.LOCATION_PERMISSIONS);
        answer(PackageManager.PERMISSION_GRANTED);
        assertNotNull(fragment.locationClient);
        sendSatellites();
        assertEquals(4, fragment.satelliteCount);
    }

    @Test
    public void refreshEventLocatesOnlyWhileVisible() throws InterruptedException {
        // Permission is granted after start while the first request stays unanswered, so only a
        // refresh event can create the client.
        start(false);
        shadowOf(app).grantPermissions(PermissionUtils.LOCATION_PERMISSIONS);
        // While hidden the page is not visible by isPageVisible, so the event is ignored.
        controller.get().getFragmentManager().beginTransaction().hide(fragment).commitNow();
        EventBus.getDefault().post(new RefreshPositionEvent());
        assertNull(fragment.locationClient);
        controller.get().getFragmentManager().beginTransaction().show(fragment).commitNow();
        EventBus.getDefault().post(new RefreshPositionEvent());
        AMapLocationClient first = fragment.locationClient;
        assertTrue(running(first));
        // A second refresh replaces the client and stops the first one.
        EventBus.getDefault().post(new RefreshPositionEvent());
        assertFalse("the earlier client is stopped", running(first));
        assertTrue(running(fragment.locationClient));
        // Destroying the screen stops the current client; controller is then cleared so tearDown
        // does not destroy it a second time.
        controller.pause().stop().destroy();
        assertFalse(running(fragment.locationClient));
        controller = null;
    }

    @Test
    public void onlySuccessfulFixBecomesTheCurrentLocation() {
        start(true);
        AMapLocation failed = new AMapLocation("gps");
        // A fix that carries an error code is not stored as the app's location.
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
        fragment.locationListener.onLocationChanged(failed);
        assertNotSame(failed, MyApplication.getInstance().getLocation());
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fragment.locationListener.onLocationChanged(fix);
        // The successful fix object itself becomes the current location.
        assertSame(fix, MyApplication.getInstance().getLocation());
    }

    @Test
    public void pauseStopsSensorAndSatellitesAndResumeRestartsThem() {
        start(true);
        // While paused, the orientation sensor is unregistered and GNSS status is not counted,
        // which leaves satelliteCount at 0.
        controller.pause();
        assertFalse(shadowOf(sensorManager()).hasListener(fragment.orientationSensor));
        sendSatellites();
        assertEquals(0, fragment.satelliteCount);
        // Resume registers both again, and the next status gives the full count of 4.
        controller.resume();
        assertTrue(shadowOf(sensorManager()).hasListener(fragment.orientationSensor));
        sendSatellites();
        assertEquals(4, fragment.satelliteCount);
    }
}
