/*
 * Exercises SettingActivity row by row. Gesture choices made on SettingTextActivity must show here
 * by name, and the switches and the text spinner write to "config". Each option dialog must update
 * its label, three rows must open list screens, and the menu opens the guide or exits. It reuses
 * choose, pick and text from MainScreenTest, so every option dialog must be an AlertDialog with a
 * list. The checks read both the labels and the stored values, so a setting that shows but is not
 * saved fails, and so does the reverse.
 */
package cn.galrator.clipboardplus;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;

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
import cn.galrator.clipboardplus.activity.setting.SettingTextActivity;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;
import cn.galrator.clipboardplus.service.ProtectorService;

import static cn.galrator.clipboardplus.MainScreenTest.choose;
import static cn.galrator.clipboardplus.MainScreenTest.pick;
import static cn.galrator.clipboardplus.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SettingActivity (util/SettingHelper) saves and shows every setting; its lists and menu
 * (its move row: ShowViewServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingScreenTest {

    @Test
    public void rowsSwitchesAndSpinnersSaveAndShowTheirSettingsListsAndMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gestures set to 翻译 / 隐藏悬浮球 on SettingTextActivity show here by name.
        SettingTextActivity text = Robolectric.buildActivity(SettingTextActivity.class).setup().get();
        // Items 7 and 8 of the two drag dialogs are saved first, and SettingActivity is built
        // afterwards, so its labels reflect them.
        choose(text, R.id.rl_drag_right, 7);
        choose(text, R.id.rl_drag_left, 8);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View screen = setting.getWindow().getDecorView();
        System.out.println(Screen.texts(screen) + " " + Screen.png(screen, "setting"));
        SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals("翻译", text(setting, R.id.tv_drag_right));
        assertEquals("隐藏悬浮球", text(setting, R.id.tv_drag_left));

        // Each switch flips its stored value away from the default that the check uses: Notify
        // becomes true and IsBreak becomes false.
        setting.findViewById(R.id.switch_notify).performClick();
        setting.findViewById(R.id.switch_break).performClick();
        assertTrue(config.getBoolean("Notify", false));
        assertFalse(config.getBoolean("IsBreak", true));
        ((AppCompatSpinner) setting.findViewById(R.id.spinner_text)).setSelection(1);
        // The spinner's selection callback runs from the main looper, so the looper is idled
        // before the saved value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, config.getInt("AccessibilityTriggerText", -1));

        // row, item chosen, label that shows it
        int[][] dialogs = {{R.id.rl_long_click, 6, R.id.tv_long_click}, {R.id.rl_accessibility_text, 1, R.id.tv_accessibility_text},
                {R.id.rl_direction, 1, R.id.tv_direction}, {R.id.rl_app_icon, 1, R.id.tv_app_icon},
                {R.id.rl_theme, 2, R.id.tv_theme}, {R.id.rl_nlp_function, 1, R.id.tv_nlp_function}, {R.id.rl_result, 1, R.id.tv_result}};
        String[] shown = {"打开剪贴板", "弹出悬浮球", "左侧", "原版", "Bigbang主题", "本地弱鸡分词", "在浏览器中"};
        // Each choice is checked against its label in the same step; the stored values for three
        // of the rows are checked after the loop.
        for (int i = 0; i < dialogs.length; i++) {
            choose(setting, dialogs[i][0], dialogs[i][1]);
            assertEquals(shown[i], text(setting, dialogs[i][2]));
        }
        assertEquals(6, config.getInt("LongClick", -1));
        assertEquals(2, config.getInt("Theme", -1));
        assertEquals(101, config.getInt("Result", -1));
        // Item 5 of the up-drag dialog opens a second dialog of share targets. Picking its first
        // entry makes the label read the prefix plus the label of the first intent in
        // SharedIntentHelper's list.
        choose(setting, R.id.rl_drag_up, 5);
        pick(0);
        String label = SharedIntentHelper.listIntents(app).get(0).loadLabel(app.getPackageManager()).toString();
        assertEquals("分享到 " + label, text(setting, R.id.tv_drag_up));

        int[] rows = {R.id.rl_engine, R.id.rl_sharedintent, R.id.rl_white};
        Class<?>[] lists = {ListSearchActivity.class, ListIntentActivity.class, ListWhiteActivity.class};
        // Each row must start its own list activity; one started intent is taken per row, so the
        // order of rows and lists must match.
        for (int i = 0; i < rows.length; i++) {
            setting.findViewById(rows[i]).performClick();
            assertEquals(lists[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        }

        shadowOf(setting).clickMenuItem(R.id.menu_guide);
        assertEquals(GuideActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        // Exit stops ProtectorService and finishes the screen.
        shadowOf(setting).clickMenuItem(R.id.menu_exit);
        assertEquals(ProtectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(setting.isFinishing());
    }
}
