/*
 * Drives the text, clipboard and capture settings pages and the OCR key guide under Robolectric.
 * Each test taps views or dialog items, then reads the latest toast, the next started intent and
 * the "config" preferences to check that a choice is stored and shown again. The static helpers
 * are shared by every test. Spinner changes and pick are followed by idling the main looper, so
 * that posted work has run before the next check. SettingHelper's static fields are read and set
 * directly, so a test that depends on one sets it first.
 */
package cn.galrator.clipboardplus.activity.setting;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import cn.galrator.clipboardplus.App;
import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.Screen;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.service.ProtectorService;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The three feature pages and the OCR key guide; the storage permission answer. */
@RunWith(RobolectricTestRunner.class)
public class FeatureSettingsTest {

    /** Another app that takes shared text. */
    public static void shareTarget(String pkg, String label) {
        // Registers an ACTION_SEND text/plain handler with the shadow package manager so the
        // page's share list has an entry. The label goes in nonLocalizedLabel, which loadLabel
        // returns, so "Mail" later shows in the page's text.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    public static SharedPreferences config() {
        // This is the same preferences file the pages write, so tests read stored choices back
        // from it directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Taps the item of the dialog on top: its index, or the item with that text. */
    public static void pick(Object item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // An Integer is used as the index; any other value starts at -1 so the loop below searches
        // by item text.
        int which = item instanceof Integer ? (Integer) item : -1;
        // The loop ends at the first item whose text matches, because which becomes non-negative.
        // If nothing matches, which stays -1 and the click goes to position -1.
        for (int i = 0; which < 0 && i < list.getCount(); i++) {
            which = item.equals(list.getAdapter().getItem(i).toString()) ? i : -1;
        }
        // No item view is passed; the row id is given as the position.
        list.performItemClick(null, which, which);
        // Runs posted main-looper work, so that whatever the click set off is done before the next
        // getLatestDialog call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give the short class name relative to the package, e.g.
        // ".activity.list.ListWhiteActivity"; implicit ones give their action. Each call removes
        // one intent from the queue.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    @Test
    public void textPageSavesAndShowsEveryRow() {
        // Registered before the page is built, so the share dialog lists it.
        shareTarget("org.example.mail", "Mail");
        SettingTextActivity page = Robolectric.buildActivity(SettingTextActivity.class).setup().get();

        // With overlay permission refused, enabling only toasts and opens the overlay settings,
        // leaving OpenText false.
        ShadowSettings.setCanDrawOverlays(false);
        click(page, R.id.btn_open_text);
        assertEquals("分词功能需先开启悬浮窗权限", toast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(page));
        assertFalse(config().getBoolean("OpenText", false));
        ShadowSettings.setCanDrawOverlays(true);
        click(page, R.id.btn_open_text);
        assertEquals("已开启", toast());

        click(page, R.id.rl_click);
        // OPEN_APP_VIEW opens a second dialog of share targets; the next pick chooses "Mail" there
        // by its text.
        pick(SettingHelper.OPEN_APP_VIEW);
        pick("Mail");
        // Each pair is a row id and the index to pick in its dialog; drag up takes
        // OPEN_TRANSLATION_VIEW, the rest index 1.
        int[][] rows = {{R.id.rl_drag_up, SettingHelper.OPEN_TRANSLATION_VIEW}, {R.id.rl_theme, 1},
                {R.id.rl_nlp_function, 1}, {R.id.rl_result, 1}, {R.id.rl_direction, 1}, {R.id.rl_app_icon, 1}};
        for (int[] row : rows) {
            click(page, row[0]);
            pick(row[1]);
        }
        click(page, R.id.switch_notify);
        click(page, R.id.switch_break);
        ((AppCompatSpinner) page.findViewById(R.id.spinner_text)).setSelection(1);
        ((AppCompatSpinner) page.findViewById(R.id.spinner_ball)).setSelection(0);
        // Spinner selection callbacks are posted, so idling delivers them before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        click(page, R.id.switch_accessibility);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next(page));
        int[] lists = {R.id.rl_engine, R.id.rl_sharedintent, R.id.rl_white};
        for (int i = 0; i < 3; i++) {
            click(page, lists[i]);
            // The index picks the middle of the expected name, e.g. i = 1 gives
            // ".activity.list.ListIntentActivity".
            assertEquals(".activity.list.List" + new String[]{"Search", "Intent", "White"}[i] + "Activity", next(page));
        }
        // Cleared first so the assertion shows that the move row sets it.
        SettingHelper.mCanMove = false;
        click(page, R.id.rl_move);
        assertTrue(SettingHelper.mCanMove);

        // the round trip: a new page loads all of it back from "config"
        SettingTextActivity again = Robolectric.buildActivity(SettingTextActivity.class).setup().get();
        // A fresh page must show every choice made above, so each was read back from "config" and
        // not kept in the first page.
        assertTrue(Screen.texts(again.getWindow().getDecorView()).containsAll(Arrays.asList("停用", "分享到 Mail", "翻译",
                "夜间主题", "本地弱鸡分词", "在浏览器中", "左侧", "原版", "三击文字", "双击文字")));
        // Each switch was clicked once, leaving Notify on and IsBreak off.
        assertTrue(config().getBoolean("Notify", false) && !config().getBoolean("IsBreak", true));
    }

    @Test
    public void clipboardPageEnableTriggerWhiteListAndAccessibility() {
        // The controller is kept so the page can later be paused and resumed.
        ActivityController<SettingClipboardActivity> controller = Robolectric.buildActivity(SettingClipboardActivity.class).setup();
        SettingClipboardActivity page = controller.get();

        click(page, R.id.btn_open_clipboard);
        assertEquals("已开启", toast());
        assertTrue(config().getBoolean("OpenClipboard", false));
        ((AppCompatSpinner) page.findViewById(R.id.spinner_edit)).setSelection(SettingHelper.ACCESSIBILITY_LONG_CLICK);
        shadowOf(Looper.getMainLooper()).idle();
        // The stored trigger equals the spinner position that was selected.
        assertEquals(SettingHelper.ACCESSIBILITY_LONG_CLICK, config().getInt("AccessibilityTrigger", -1));
        click(page, R.id.rl_white);
        assertEquals(".activity.list.ListWhiteActivity", next(page));

        // the switch only opens the system page; back from it, the page shows the service's state
        Checkable accessibility = (Checkable) page.findViewById(R.id.switch_accessibility);
        click(page, R.id.switch_accessibility);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next(page));
        // Clicking the switch leaves it unchecked; it only starts the system settings.
        assertFalse(accessibility.isChecked());
        // Marks the app's KernelService as an enabled accessibility service in secure settings,
        // which the page reads on resume.
        Settings.Secure.putInt(page.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(page.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(page, ProtectorService.KernelService.class).flattenToString());
        // Pausing and resuming reruns the page's resume logic, which re-reads the service state.
        controller.pause().resume();
        assertTrue(accessibility.isChecked());

        // A second press turns the feature off again.
        click(page, R.id.btn_open_clipboard);
        assertEquals("已关闭", toast());
        assertFalse(config().getBoolean("OpenClipboard", true));
    }

    @Test
    public void capturePageEnableSwitchesKeyAndGuide() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // An accelerometer must exist for the shaker listener to register, which
        // hasListener(App.mShaker) checks.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Granted up front so enabling passes the storage permission check covered by the last
        // test.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ActivityController<SettingCaptureActivity> controller = Robolectric.buildActivity(SettingCaptureActivity.class).setup();
        SettingCaptureActivity page = controller.get();

        click(page, R.id.btn_open_capture);
        assertEquals("已开启", toast());
        assertTrue(config().getBoolean("OpenCapture", false) && sensors.hasListener(App.mShaker));
        // Enabling also posts one notification.
        assertEquals(1, notifications.size());
        click(page, R.id.switch_shaker);
        click(page, R.id.switch_notify);
        // Turning off shaker and notify removes the listener and the notification and stores
        // SwitchShaker as false.
        assertFalse(sensors.hasListener(App.mShaker) || notifications.size() > 0 || config().getBoolean("SwitchShaker", true));
        click(page, R.id.switch_notify);
        assertEquals(1, notifications.size());

        // the key typed here, then in the guide, which opens and copies the service's address
        ((EditText) page.findViewById(R.id.edit_ocr_key)).setText("key-one");
        // setText alone stores the key, so the field saves on each text change.
        assertEquals("key-one", config().getString("OCRKey", null));
        click(page, R.id.text_ocr_key_teach);
        assertEquals(".activity.setting.OCRGuideActivity", next(page));
        // The page is paused as if the guide covered it.
        controller.pause();
        OCRGuideActivity guide = Robolectric.buildActivity(OCRGuideActivity.class).setup().get();
        // The guide shows the key stored in "config".
        assertEquals("key-one", text(guide, R.id.edit_ocr_key));
        click(guide, R.id.btn_open_url);
        Intent open = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        click(guide, R.id.btn_copy_url);
        assertEquals("已复制", toast());
        // The copied clip must equal the address the open button started.
        assertEquals(open.getDataString(), ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        ((EditText) guide.findViewById(R.id.edit_ocr_key)).setText("key-two");
        // On resume the page reloads the key typed in the guide.
        controller.resume();
        assertEquals("key-two", text(page, R.id.edit_ocr_key));
        assertEquals("key-two", config().getString("OCRKey", null));

        click(page, R.id.btn_open_capture);
        assertEquals("已关闭", toast());
        // Turning off removes the notification.
        assertEquals(0, notifications.size());
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerToasted() {
        // No storage permission is granted in this test, so enabling must ask for it.
        SettingCaptureActivity page = Robolectric.buildActivity(SettingCaptureActivity.class).setup().get();
        click(page, R.id.btn_open_capture);
        assertTrue(ShadowToast.showedToast("该功能需开启SD卡写入权限"));
        assertFalse(SettingHelper.mOpenCapture);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // -1 is PERMISSION_DENIED and 0 below is PERMISSION_GRANTED.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals("获取写入SD卡权限失败", toast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals("获取写入SD卡权限成功", toast());

        // below Android 5.0 nothing is switched on
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 19 by reflection. The finally block restores the real level even if
        // the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            click(page, R.id.btn_open_capture);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("抱歉，截图功能仅支持Android 5.0以上系统", toast());
        // The feature stays off on the older level.
        assertFalse(SettingHelper.mOpenCapture);
    }
}
