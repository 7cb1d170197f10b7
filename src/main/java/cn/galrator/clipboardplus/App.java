/*
 * Application entry point that, on process start, loads settings through SettingHelper,
 * initializes LitePal, publishes itself in sInstance, starts ProtectorService and builds the
 * shared Shaker. The Shaker's sensor and notification are switched on from the loaded settings. It
 * also holds the screen-capture result code, intent and MediaProjectionManager that
 * CaptureActivity stores here for reuse.
 */
package cn.galrator.clipboardplus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.service.ProtectorService;
import cn.galrator.clipboardplus.util.Shaker;

import java.util.List;

import org.litepal.LitePalApplication;

public class App extends Application {
    private static App sInstance;
    public static Shaker mShaker;
    public static String sLastContent;
    public static List<String> sLastList;

    private int result;
    private Intent intent;
    private MediaProjectionManager mMediaProjectionManager;

    public App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SettingHelper.loadConfig(this);
        LitePalApplication.initialize(this);
        // getContext dereferences sInstance, so it works only after this assignment in onCreate.
        sInstance = this;
        ProtectorService.start();
        mShaker = new Shaker(this);
        // Each feature needs mOpenCapture plus its own switch, both read after loadConfig has
        // filled them.
        if (SettingHelper.mOpenCapture && SettingHelper.mSwitchShaker)
            mShaker.registerSensor();
        if (SettingHelper.mOpenCapture && SettingHelper.mSwitchNotify) {
            mShaker.showNotify();
        }
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    public int getResult() {
        return result;
    }

    public Intent getIntent() {
        return intent;
    }


    public MediaProjectionManager getMediaProjectionManager() {
        return mMediaProjectionManager;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }


    public void setMediaProjectionManager(MediaProjectionManager mediaProjectionManager) {
        this.mMediaProjectionManager = mediaProjectionManager;
    }


}
