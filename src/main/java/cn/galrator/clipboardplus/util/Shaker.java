/*
 * Detects a shake from the accelerometer and then vibrates and opens CaptureActivity; it also
 * shows or removes an ongoing notification that opens the same activity. The constructor only
 * registers a screen on/off receiver, so the sensor listener is registered by callers or at
 * screen-on and is removed at screen-off. Each sensor event updates mLastA, mDeltaA and mLastTime,
 * which first build up rising acceleration and then look for a drop within MAX_DELTA.
 */
package cn.galrator.clipboardplus.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.CaptureActivity;
import cn.galrator.clipboardplus.activity.setting.SettingCaptureActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;

/**
 * 摇一摇触发截图
 */
public class Shaker implements SensorEventListener {

    /**
     * Compared with SensorEvent.timestamp, which is in nanoseconds, so this is 0.75 s.
     */
    private static final long MAX_DELTA = 750000000L;  // 摇动时间
    /**
     * At screen-on the sensor is registered again only while both capture and shake are enabled;
     * at screen-off it is always unregistered.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    unregisterSensor();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    if (SettingHelper.mOpenCapture && SettingHelper.mSwitchShaker) {
                        registerSensor();
                    }
                    break;
            }
        }
    };
    private Context mContext;
    private SensorManager mSensorManager;
    private Vibrator mVibrator;
    private long mLastTime;
    private float mLastA;
    private float mDeltaA;
    /**
     * Shared by showNotify and dismissNotify so the cancel removes the same notification.
     */
    private static final int ID = 7817;

    public Shaker(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        // System services come from the application context, while the screen receiver is
        // registered on mContext itself.
        mSensorManager = (SensorManager) mContext.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        mVibrator = (Vibrator) mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        mLastTime = 0;
        mLastA = 0;
        mDeltaA = 0;
        registerScreenActionReceiver();
    }

    private void registerScreenActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    public void registerSensor() {
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterSensor() {
        mSensorManager.unregisterListener(this);
    }

    // 显示通知
    public void showNotify() {
        // Only showing is gated on mOpenCapture; dismissNotify cancels whatever the setting is.
        if (SettingHelper.mOpenCapture) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            Intent intent = new Intent(mContext, CaptureActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Both pending intents use request code 0 but target different activities, so they
            // stay distinct.
            PendingIntent settingPendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, SettingCaptureActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.mipmap.icon);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle("点击截图");
            builder.setOngoing(true);
            builder.addAction(R.drawable.setting, "设置", settingPendingIntent);
            Notification notification = builder.build();
            // Plain assignment replaces the flags the builder set, including the ongoing flag from
            // setOngoing, with FLAG_NO_CLEAR alone.
            notification.flags = Notification.FLAG_NO_CLEAR;
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(ID, notification);
        }
    }

    // 隐藏通知
    public void dismissNotify() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ID);
    }

    // 启动截图Activity
    private void takePic() {
        Intent captureIntent = new Intent(mContext, CaptureActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
        captureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(captureIntent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // When either setting is off, the listener removes itself on the next reading.
        if (SettingHelper.mOpenCapture && SettingHelper.mSwitchShaker) {
            int sensorType = event.sensor.getType();
            float[] values = event.values;
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // Only the x and y axes count, so gravity on a phone lying flat, which is mostly
                // z, adds little; for example x=3 and y=4 give 5.
                float currentA = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1]);
                float deltaA = currentA - mLastA;
                mLastA = currentA;
                // While mDeltaA is below 20, each rise adds to it and any fall resets it and
                // stamps mLastTime. Example: after a fall to 2 at time t0, readings of 8, 15 and
                // 22 add 6, 7 and 7 to reach 20; a next reading of 6 (below 10) within 0.75 s of
                // t0 triggers a capture.
                if (mDeltaA < 20) {
                    if (deltaA >= 0) {
                        mDeltaA += Math.abs(deltaA);
                    } else {
                        mDeltaA = 0;
                        mLastTime = event.timestamp;
                    }
                } else {
                    // 截屏功能触发条件
                    if (currentA < 10) {
                        if (event.timestamp - mLastTime < MAX_DELTA) {
                            if (mVibrator.hasVibrator()) {
                                // Vibrates for 500 ms as feedback before the capture starts.
                                mVibrator.vibrate(500);
                            }
                            takePic();
                        }
                        // The state resets after any drop below 10, so a slow shake also has to
                        // build up mDeltaA to 20 again.
                        mLastTime = event.timestamp;
                        mDeltaA = 0;
                    }
                }
            }
        } else {
            unregisterSensor();
        }
    }
}
