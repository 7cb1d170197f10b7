package cn.galrator.clipboardplus.activity.setting;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.galrator.clipboardplus.App;
import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.Screen;
import cn.galrator.clipboardplus.helper.SettingHelper;

import static cn.galrator.clipboardplus.activity.setting.TextSettingTest.config;
import static cn.galrator.clipboardplus.activity.setting.TextSettingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: the capture feature's settings page and the OCR key guide; mend 6, the storage
 * permission answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureSettingTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void enableSwitchesKeyAndGuide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).grantPermissions(STORAGE);
        ActivityController<SettingCaptureActivity> controller = Robolectric.buildActivity(SettingCaptureActivity.class).setup();
        SettingCaptureActivity page = controller.get();
        System.out.println("SettingCaptureActivity: " + Screen.texts(page.getWindow().getDecorView()));
        System.out.println("picture: " + Screen.png(page.getWindow().getDecorView(), "setting_capture"));

        // 启用 starts the shake listener and the notification; each switch stops its own part
        page.findViewById(R.id.btn_open_capture).performClick();
        assertEquals("已开启", ShadowToast.getTextOfLatestToast());
        assertEquals("停用", text(page, R.id.btn_open_capture));
        assertTrue(config().getBoolean("OpenCapture", false));
        assertTrue(sensors.hasListener(App.mShaker));
        assertEquals(1, shadowOf(notifications).size());
        page.findViewById(R.id.switch_shaker).performClick();
        page.findViewById(R.id.switch_notify).performClick();
        assertFalse(sensors.hasListener(App.mShaker));
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(config().getBoolean("SwitchShaker", true) || config().getBoolean("SwitchNotify", true));
        page.findViewById(R.id.switch_notify).performClick();
        assertEquals(1, shadowOf(notifications).size());

        // the key typed here, then in the guide, which opens and copies the service's address
        ((EditText) page.findViewById(R.id.edit_ocr_key)).setText("key-one");
        assertEquals("key-one", config().getString("OCRKey", null));
        page.findViewById(R.id.text_ocr_key_teach).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(OCRGuideActivity.class.getName(), next.getComponent().getClassName());
        controller.pause();
        OCRGuideActivity guide = Robolectric.buildActivity(OCRGuideActivity.class, next).setup().get();
        System.out.println("picture: " + Screen.png(guide.getWindow().getDecorView(), "ocr_guide"));
        EditText guideKey = (EditText) guide.findViewById(R.id.edit_ocr_key);
        assertEquals("key-one", guideKey.getText().toString());
        guide.findViewById(R.id.btn_open_url).performClick();
        Intent open = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        String url = open.getData().toString();
        assertTrue(url.startsWith("https://"));
        guide.findViewById(R.id.btn_copy_url).performClick();
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertEquals(url, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        guideKey.setText("key-two");
        assertEquals("key-two", config().getString("OCRKey", null));
        controller.resume();
        assertEquals("key-two", text(page, R.id.edit_ocr_key));

        page.findViewById(R.id.btn_open_capture).performClick();
        assertEquals("已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(config().getBoolean("OpenCapture", true));
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerToasted() {
        Application app = RuntimeEnvironment.getApplication();
        SettingCaptureActivity page = Robolectric.buildActivity(SettingCaptureActivity.class).setup().get();
        page.findViewById(R.id.btn_open_capture).performClick();
        assertTrue(ShadowToast.showedToast("该功能需开启SD卡写入权限"));
        assertEquals("已关闭", ShadowToast.getTextOfLatestToast());
        assertFalse(SettingHelper.mOpenCapture);

        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("获取写入SD卡权限失败", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(STORAGE);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("获取写入SD卡权限成功", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.btn_open_capture).performClick();
        assertTrue(SettingHelper.mOpenCapture);

        // below Android 5.0 nothing is switched on
        page.findViewById(R.id.btn_open_capture).performClick();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            page.findViewById(R.id.btn_open_capture).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("抱歉，截图功能仅支持Android 5.0以上系统", ShadowToast.getTextOfLatestToast());
        assertFalse(SettingHelper.mOpenCapture);
    }
}
