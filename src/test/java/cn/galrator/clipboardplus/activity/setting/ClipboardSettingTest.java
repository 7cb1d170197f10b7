package cn.galrator.clipboardplus.activity.setting;

import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.Checkable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.Screen;
import cn.galrator.clipboardplus.activity.list.ListWhiteActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.service.ProtectorService;

import static cn.galrator.clipboardplus.activity.setting.TextSettingTest.config;
import static cn.galrator.clipboardplus.activity.setting.TextSettingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the clipboard feature's settings page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipboardSettingTest {

    @Test
    public void enableTriggerWhiteListAndAccessibility() throws Exception {
        ActivityController<SettingClipboardActivity> controller = Robolectric.buildActivity(SettingClipboardActivity.class).setup();
        SettingClipboardActivity page = controller.get();
        System.out.println("SettingClipboardActivity: " + Screen.texts(page.getWindow().getDecorView()));
        System.out.println("picture: " + Screen.png(page.getWindow().getDecorView(), "setting_clipboard"));

        page.findViewById(R.id.btn_open_clipboard).performClick();
        assertEquals("已开启", ShadowToast.getTextOfLatestToast());
        assertEquals("停用", text(page, R.id.btn_open_clipboard));
        assertTrue(SettingHelper.mOpenClipboard && config().getBoolean("OpenClipboard", false));

        ((AppCompatSpinner) page.findViewById(R.id.spinner_edit)).setSelection(SettingHelper.ACCESSIBILITY_LONG_CLICK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingHelper.ACCESSIBILITY_LONG_CLICK, config().getInt("AccessibilityTrigger", -1));

        page.findViewById(R.id.rl_white).performClick();
        assertEquals(ListWhiteActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // the switch only opens the system page; back from it, the page shows the service's state
        Checkable accessibility = (Checkable) page.findViewById(R.id.switch_accessibility);
        page.findViewById(R.id.switch_accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        assertFalse(accessibility.isChecked());
        Settings.Secure.putInt(page.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(page.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(page, ProtectorService.KernelService.class).flattenToString());
        controller.pause().resume();
        assertTrue(accessibility.isChecked());

        page.findViewById(R.id.btn_open_clipboard).performClick();
        assertEquals("已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals("启用", text(page, R.id.btn_open_clipboard));
        assertFalse(config().getBoolean("OpenClipboard", true));
    }
}
