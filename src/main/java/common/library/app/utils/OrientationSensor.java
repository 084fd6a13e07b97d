/*
 * Turns accelerometer and magnetometer readings into a compass heading for a listener. start
 * registers this object for both sensors, and each event stores the latest vector of its kind.
 * Once both kinds have arrived, every later event recomputes the heading and passes it on. stop
 * unregisters both sensors.
 */
package common.library.app.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** The device's heading, in degrees 0-360 from magnetic north, from the accelerometer and magnetic field. */
public class OrientationSensor implements SensorEventListener {

    public interface OnOrientationChangeListener {
        void onOrientationChanged(float heading);
    }

    private final SensorManager sensorManager;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * No heading is reported until each sensor has delivered at least once, because the rotation
     * needs both vectors.
     */
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private OnOrientationChangeListener listener;

    public OrientationSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setListener(OnOrientationChangeListener listener) {
        this.listener = listener;
    }

    public void start() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copies the values instead of keeping event.values, whose array the system may reuse
            // for later events.
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the two vectors give no usable rotation, for
        // example in free fall, and that event is then dropped.
        if (listener != null && hasGravity && hasGeomagnetic
                && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // getOrientation gives the azimuth in radians from -π to π; adding 360 and taking the
            // remainder maps it into [0, 360), so -160° becomes 200°.
            listener.onOrientationChanged((float) ((Math.toDegrees(orientation[0]) + 360) % 360));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
