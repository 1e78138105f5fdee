/*
 * Detects shakes from accelerometer events and turns them into a screenshot request or a recording
 * stop on the CaptureService. Each sample is marked as shaking when its magnitude exceeds
 * shakeThreshold, then appended to a timestamp-ordered linked window that evicts samples older
 * than 500 ms. Evicted nodes go to a free list and are reused, so steady sensor traffic allocates
 * no new nodes. A shake is declared when the window spans at least 250 ms and about three quarters
 * of its samples are shaking; the window is then emptied. The listener must be a
 * CaptureService.ShakeState, because it is cast to reach the service and rate-limit state.
 */
package app.control;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.draroza.screenshot.service.CaptureService;

import app.capture.CaptureManager;
import app.capture.CaptureTrigger;
import app.screenshot.AppSettings;

public class ShakeDetector
        implements SensorEventListener
{
    public final ShakeListener listener;

    public ShakeDetector(ShakeListener listener)
    {
        this.listener = listener;
    }

    /*
     * acceleration magnitude above which a sample counts as shaking
     */
    public int shakeThreshold = 11;
    public SensorManager sensorManager;
    public Sensor accelerometer;

    /*
     * For shake motion detection.
     */
    public final SampleWindow window = new SampleWindow();

    public void setShakeThreshold(int shakeThreshold)
    {
        this.shakeThreshold = shakeThreshold;
    }

    /**
     * Listens to the accelerometer; a detector already listening keeps its registration. Returns
     * false when the device has no accelerometer.
     */
    public boolean start(SensorManager sensorManager)
    {
        if (accelerometer != null) {
            return true;
        }
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            this.sensorManager = sensorManager;
            // SENSOR_DELAY_GAME gives a fast sample rate, so a 500 ms window holds enough samples
            // to judge a shake.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        return accelerometer != null;
    }

    public void stop()
    {
        // A non-null accelerometer doubles as the registered flag, so calling stop twice, or
        // before start, does nothing.
        if (accelerometer != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
            accelerometer = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Comparing squared values avoids a square root; with threshold 11 the bound is 121, so a
        // device at rest reading about 9.8 (squared about 96) does not count as shaking.
        double magnitudeSquared = x * x + y * y + z * z;

        /*
         * 500000000 nanoseconds = 500ms
         */
        final int duration = 500_000_000;
        boolean isShake = magnitudeSquared > shakeThreshold * shakeThreshold;
        long timestamp = event.timestamp;

        SampleWindow window = this.window;
        long outOfTime = timestamp - duration;

        // Eviction runs only while at least four samples remain, so even after a pause the newest
        // few samples stay. The difference test tolerates wrap-around; with the head at 0 and now
        // at 600 ms, outOfTime is 100 ms and the head is evicted.
        while (window.size >= 4 && (window.head != null && (outOfTime - window.head.timestamp > 0))) {
            Sample sample = window.head;
            if (sample.isShake) {
                --window.shakeCount;
            }
            --window.size;

            // When the last node leaves, tail must be cleared too, or the append below would link
            // onto a node that is now in the free list.
            if ((window.head = sample.next) == null) {
                window.tail = null;
            }

            SamplePool pool = window.pool;
            sample.next = pool.freeSample; // attaching to head.
            pool.freeSample = sample;
        }

        SamplePool pool = window.pool;
        // Reuses a pooled node if one exists, otherwise allocates a new one.
        Sample sample = pool.freeSample;
        if (sample == null) {
            sample = new Sample();
        }
        else {
            pool.freeSample = sample.next;
        }
        sample.timestamp = timestamp;
        sample.isShake = isShake;
        // A recycled node still points into the free list, so next must be cleared before it
        // becomes the tail.
        sample.next = null;
        Sample tail = window.tail;
        if (tail != null) {
            tail.next = sample; // attaching to tail.
        }
        window.tail = sample;

        // In an empty window the new node is both head and tail.
        if (window.head == null) {
            window.head = sample;
        }

        ++window.size;

        if (isShake) {
            ++window.shakeCount;
        }

        /*
         * 250000000 nanoseconds = 250ms
         */
        final int threshold = 250_000_000;

        // The shift sum is a rounded-down three quarters of size: with 8 samples 4+2=6 must be
        // shaking, with 5 samples 2+1=3.
        boolean wasShaking = (window.tail != null && window.head != null
                && (window.tail.timestamp - window.head.timestamp) >= threshold)
                && (window.shakeCount >= (window.size >> 1) + (window.size >> 2));

        if (wasShaking) {
            /*
             * clear all
             */
            Sample oldest;
            // Emptying the window returns every node to the pool, so the next shake must build a
            // fresh 250 ms run.
            while ((oldest = window.head) != null) {
                window.head = oldest.next;

                SamplePool pool2 = window.pool;
                oldest.next = pool2.freeSample; // attaching to head.
                pool2.freeSample = oldest;
            }
            window.tail = null;
            window.size = 0;
            window.shakeCount = 0;

            CaptureService.ShakeState shakeState = (CaptureService.ShakeState) listener;

            /*
             * while recording, a shake may stop the recording
             */
            if (CaptureManager.getInstance(shakeState.service).isRecording()) {
                // While recording, a shake never takes a screenshot; it stops the encoder at most
                // once per stop request, only if the setting is on and at least 1000 ms have
                // passed since the last shake capture.
                if (System.currentTimeMillis() - shakeState.lastShakeTime > 1000L
                        && AppSettings.stopVideoRecordingByShaking.getValue()
                        && !shakeState.stopRequested) {
                    shakeState.stopRequested = true;
                    CaptureManager.getInstance(shakeState.service).stopEncoder();
                }
                return;
            }

            if (!AppSettings.captureByShaking.getValue()) {
                return;
            }

            KeyguardManager keyguardManager = (KeyguardManager) shakeState.service.getSystemService(Context.KEYGUARD_SERVICE);
            // Because && binds tighter than ||, capture is skipped whenever the screen is not
            // interactive or the last shake capture was at most 1000 ms ago.
            if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()
                    && !shakeState.service.powerManager.isInteractive()
                    || !shakeState.service.powerManager.isInteractive()
                    || System.currentTimeMillis() - shakeState.lastShakeTime <= 1000L) {
                return;
            }
            // The time is stored before the request so shakes within the next second are ignored.
            shakeState.lastShakeTime = System.currentTimeMillis();
            CaptureService.requestCapture(shakeState.service, CaptureTrigger.SHAKING);
        }
    }

    /**
     * Node of the sample window; next links toward newer samples, or toward the next free node
     * while pooled.
     */
    public static class Sample
    {
        public long timestamp;
        public boolean isShake;
        public Sample next;
    }

    /**
     * Head of a singly linked free list of reusable samples.
     */
    public static class SamplePool
    {
        public Sample freeSample;
    }

    /*
     * Sample window order by timestamp
     * Example,
     *
     * [head] => [sample.next] ==> [sample.next] ==> [sample.next] ==> [tail = sample]
     */
    public static class SampleWindow
    {
        public Sample head;
        public Sample tail;
        /**
         * size and shakeCount are kept in step with every add and eviction so the shake test needs
         * no scan.
         */
        public int size;
        public int shakeCount;

        public final SamplePool pool = new SamplePool();
    }

    /**
     * Marker type only; onSensorChanged requires the implementation to be
     * CaptureService.ShakeState.
     */
    public interface ShakeListener
    {}
}
