package cn.galrator.clipboardplus;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.galrator.clipboardplus.activity.GuideActivity;
import cn.galrator.clipboardplus.activity.SettingActivity;
import cn.galrator.clipboardplus.activity.list.ListIntentActivity;
import cn.galrator.clipboardplus.activity.list.ListSearchActivity;
import cn.galrator.clipboardplus.activity.list.ListWhiteActivity;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;
import cn.galrator.clipboardplus.service.ProtectorService;

import static cn.galrator.clipboardplus.MainScreenTest.choose;
import static cn.galrator.clipboardplus.MainScreenTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19: SettingActivity (util/SettingHelper) saves and shows every setting; its lists, move row and menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingScreenTest {

    @Test
    public void rowsSwitchesAndSpinnersSaveAndShowTheirSettingsListsMoveAndMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View screen = setting.getWindow().getDecorView();
        System.out.println("SettingActivity: " + Screen.texts(screen) + " picture: " + Screen.png(screen, "setting"));
        SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);

        setting.findViewById(R.id.switch_notify).performClick();
        setting.findViewById(R.id.switch_break).performClick();
        assertTrue(config.getBoolean("Notify", false));
        assertEquals(false, config.getBoolean("IsBreak", true));
        ((AppCompatSpinner) setting.findViewById(R.id.spinner_text)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, config.getInt("AccessibilityTriggerText", -1));

        choose(setting, R.id.rl_long_click, 6);
        assertEquals("打开剪贴板", text(setting, R.id.tv_long_click));
        assertEquals(6, config.getInt("LongClick", -1));
        choose(setting, R.id.rl_drag_up, 5);
        pick(0);
        String label = SharedIntentHelper.listIntents(app).get(0).loadLabel(app.getPackageManager()).toString();
        assertEquals("分享到 " + label, text(setting, R.id.tv_drag_up));
        choose(setting, R.id.rl_accessibility_text, 1);
        assertEquals("弹出悬浮球", text(setting, R.id.tv_accessibility_text));
        choose(setting, R.id.rl_direction, 1);
        assertEquals("左侧", text(setting, R.id.tv_direction));
        choose(setting, R.id.rl_app_icon, 1);
        assertEquals("原版", text(setting, R.id.tv_app_icon));
        choose(setting, R.id.rl_theme, 2);
        assertEquals("Bigbang主题", text(setting, R.id.tv_theme));
        choose(setting, R.id.rl_nlp_function, 1);
        assertEquals("本地弱鸡分词", text(setting, R.id.tv_nlp_function));
        choose(setting, R.id.rl_result, 1);
        assertEquals("在浏览器中", text(setting, R.id.tv_result));
        assertEquals(2, config.getInt("Theme", -1));
        assertEquals(101, config.getInt("Result", -1));

        int[] rows = {R.id.rl_engine, R.id.rl_sharedintent, R.id.rl_white};
        Class<?>[] lists = {ListSearchActivity.class, ListIntentActivity.class, ListWhiteActivity.class};
        for (int i = 0; i < rows.length; i++) {
            setting.findViewById(rows[i]).performClick();
            assertEquals(lists[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        }

        setting.findViewById(R.id.rl_move).performClick();
        assertTrue(cn.galrator.clipboardplus.helper.SettingHelper.mCanMove);
        assertEquals("", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(setting).clickMenuItem(R.id.menu_guide);
        assertEquals(GuideActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        shadowOf(setting).clickMenuItem(R.id.menu_exit);
        assertEquals(ProtectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(setting.isFinishing());
    }

    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
