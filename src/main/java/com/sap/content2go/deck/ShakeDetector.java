/*
 * Turns accelerometer readings into shake callbacks. The constructor looks up the default
 * accelerometer, and startDetection and stopDetection register and unregister this object with the
 * sensor service. Each reading is split into a slowly tracked gravity estimate and the remaining
 * linear acceleration, and the listener is called when that magnitude passes the threshold.
 * Readings are ignored until setListener has supplied a listener.
 */
package com.sap.content2go.deck;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShakeDetector implements SensorEventListener {

    interface Listener {
        void onShake();
    }

    private static final Logger sLogger = LoggerFactory.getLogger(ShakeDetector.class);

    /**
     * 1.5 times standard gravity, 14.7 m/s², compared against acceleration with gravity removed.
     */
    private static final double SHAKE_THRESHOLD = 1.5 * 9.8;

    private double[] gravity = null;

    private SensorManager mSensorManager;

    private Sensor mAccelerometer;

    private Listener mListener;

    ShakeDetector(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    void startDetection() {
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    void stopDetection() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mListener == null) {
            return;
        }

        final double alpha = 0.8;

        // Seeding with the reading itself makes the first event yield zero linear acceleration, so
        // it never counts as a shake.
        if (gravity == null) {
            gravity = new double[3];
            gravity[0] = event.values[0];
            gravity[1] = event.values[1];
            gravity[2] = event.values[2];
        }

        // Isolate the force of gravity with the low-pass filter.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        // remove the gravity contribution
        double x = (event.values[0] - gravity[0]);
        double y = (event.values[1] - gravity[1]);
        double z = (event.values[2] - gravity[2]);

        // With gravity z at 9.8 and a reading of 30, the filter gives 0.8*9.8+0.2*30=13.84,
        // leaving 16.16, above 14.7, so onShake fires; a reading of 25 leaves 12.16 and does not.
        double acceleration = Math.sqrt(x*x + y*y + z  *z);

        // There is no debounce, so each reading above the threshold calls the listener again.
        if (acceleration > SHAKE_THRESHOLD) {
            sLogger.info("Shake detected!");
            mListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}
}
