/*
 * Tests the shake detector App.mShaker. @Before adds a shadow accelerometer, grants storage write
 * permission, turns capture on from its settings page and then drops the activities that page
 * started. shake feeds a timed series of accelerometer events to every registered listener. The
 * tests check the vibration, the CaptureActivity start, the notification's content and action
 * intents, and that screen-off and screen-on broadcasts remove and re-add the listener.
 */
package cn.galrator.clipboardplus;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import cn.galrator.clipboardplus.activity.CaptureActivity;
import cn.galrator.clipboardplus.activity.setting.SettingCaptureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With capture enabled in its settings page, a shake or the notification opens
 * CaptureActivity (Shaker); the notification's action opens the capture settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    private Application mApp;
    private ShadowSensorManager mSensors;
    private Sensor mAccelerometer;

    @Before
    public void enableCapture() {
        mApp = RuntimeEnvironment.getApplication();
        // The sensor is added before the capture button is clicked, so it exists when the listener
        // is registered.
        mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        mSensors = shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE));
        mSensors.addSensor(mAccelerometer);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingCaptureActivity page = Robolectric.buildActivity(SettingCaptureActivity.class).setup().get();
        page.findViewById(R.id.btn_open_capture).performClick();
        // Clears activities started during setup, so each test's checks see only what a shake or a
        // notification starts.
        shadowOf(mApp).clearNextStartedActivities();
    }

    @Test
    public void shakeAndNotificationOpenCaptureAndScreenOffStopsListening() throws Exception {
        assertTrue(mSensors.hasListener(App.mShaker));
        // A swing that rises to 25 and settles 400 ms after it began vibrates the device and opens
        // CaptureActivity.
        shake(1000, 25, 1400);
        assertTrue(shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The content intent opens CaptureActivity, and the first action opens the capture
        // settings.
        notification.contentIntent.send();
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        notification.actions[0].actionIntent.send();
        assertEquals(SettingCaptureActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered through the main looper, so it is idled before each listener
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mSensors.hasListener(App.mShaker));
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mSensors.hasListener(App.mShaker));
    }

    @Test
    public void aShakeMustRisePastTheThresholdAndSettleWithinTheWindow() {
        // rises by 17 only: under the threshold of 20
        shake(1000, 18, 1400);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // rises past it but settles 1 s after the swing began: over the 0.75 s window
        shake(3000, 25, 4000);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // Settling 700 ms after the swing began is inside the 0.75 s window, so this shake fires.
        shake(5000, 25, 5700);
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A swing in the x-y plane: a small drop (which starts the time window) at startMs, a rise to
     * peak, and a settle below 10 at endMs.
     */
    private void shake(long startMs, float peak, long endMs) {
        // For example, shake(1000, 25, 1400) sends x = 2 at 950 ms, 1 at 1000, 25 at 1100 and 3 at
        // 1400. The rise of 24 is above 20, and the 400 ms from start to settle is inside the
        // window.
        accelerate(startMs - 50, 2);
        accelerate(startMs, 1);
        accelerate(startMs + 100, peak);
        accelerate(endMs, 3);
    }

    private void accelerate(long ms, float x) {
        // x carries the swing, y stays 0 and z holds 9.8 for gravity; the timestamp is in
        // nanoseconds, so the milliseconds are multiplied by 1,000,000.
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mAccelerometer)
                .setValues(new float[]{x, 0, 9.8f}).setTimestamp(ms * 1000000L).build());
    }
}
