/*
 * Tests MainActivity's start switch and its option dialogs, reading the results from toasts,
 * started and stopped services, row labels and the "config" preferences. The switch asks for
 * overlay permission through a settings intent that returns a result. A cancelled result leaves
 * the switch off, and a granted one starts ListenerService. choose, pick and text are also used by
 * SettingScreenTest; choose clicks a row and picks an item from the AlertDialog list that the row
 * opens.
 */
package cn.galrator.clipboardplus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import cn.galrator.clipboardplus.activity.MainActivity;
import cn.galrator.clipboardplus.service.ListenerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity (model/SettingHelper) starts and stops ListenerService and keeps its choices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void switchAsksForTheOverlayStartsAndStopsTheListenerThenBackAndExit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Overlay permission starts out denied, so the first click must ask for it.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        System.out.println(Screen.texts(screen) + " " + Screen.png(screen, "main"));
        // Clears the services started during setup, so the later peek sees only the one the switch
        // starts.
        shadowOf(app).clearStartedServices();
        SwitchCompat on = (SwitchCompat) main.findViewById(R.id.switch_start_up);
        on.performClick();
        // A cancelled result, with permission still denied, shows the failure toast and leaves the
        // switch unchecked.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("获取悬浮窗权限失败", ShadowToast.getTextOfLatestToast());
        assertFalse(on.isChecked());

        on.performClick();
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // Permission is granted before the OK result is delivered. Two toasts then show in order,
        // grant and then started, and ListenerService is started.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(ShadowToast.showedToast("获取悬浮窗权限成功"));
        assertEquals("服务已启动，使用系统自带复制即可激活悬浮窗。", ShadowToast.getTextOfLatestToast());
        assertEquals(ListenerService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // A further click stops ListenerService and shows the closed toast.
        on.performClick();
        assertEquals(ListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("服务已关闭", ShadowToast.getTextOfLatestToast());

        // With the switch back on, the back key is consumed and the activity stays open; the exit
        // row stops the service and finishes the activity.
        on.performClick();
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
        main.findViewById(R.id.rl_exit).performClick();
        assertEquals(ListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theTwoGestureDialogsWriteOppositeValuesAndEveryDialogSavesItsChoice() {
        // Gestures set on another settings screen stay until one of the two gesture dialogs is used.
        config(RuntimeEnvironment.getApplication()).edit().putInt("Click", 6).putInt("LongClick", 6).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(main, R.id.rl_nlp_function, 1);
        assertEquals("本地弱鸡分词", text(main, R.id.tv_nlp_function));
        choose(main, R.id.rl_result, 1);
        assertEquals("在浏览器中", text(main, R.id.tv_result));
        choose(main, R.id.rl_engine, 1);
        assertEquals("Google", text(main, R.id.tv_engine));
        // Item 1 in these three dialogs stores 11, 101 and 1 rather than the plain index, and
        // Click keeps the 6 written before the activity opened.
        assertEquals(11, config(main).getInt("NLP", -1));
        assertEquals(101, config(main).getInt("Result", -1));
        assertEquals(1, config(main).getInt("Which", -1));
        assertEquals(6, config(main).getInt("Click", -1));

        // 分词 on tap → 0: search moves to long press; the ball's tap splits (1), its long press searches (2).
        choose(main, R.id.rl_nlp, 0);
        assertEquals("点击悬浮窗", text(main, R.id.tv_nlp));
        assertEquals("长按悬浮窗", text(main, R.id.tv_search));
        assertEquals(0, config(main).getInt("StartFunction", -1));
        // This dialog rewrites Click and LongClick together and replaces both 6 values.
        assertEquals(1, config(main).getInt("Click", -1));
        assertEquals(2, config(main).getInt("LongClick", -1));
        // 搜索 on tap → 1: splitting moves to long press.
        choose(main, R.id.rl_search, 0);
        assertEquals("点击悬浮窗", text(main, R.id.tv_search));
        assertEquals("长按悬浮窗", text(main, R.id.tv_nlp));
        assertEquals(1, config(main).getInt("StartFunction", -1));
        assertEquals(2, config(main).getInt("Click", -1));
        assertEquals(1, config(main).getInt("LongClick", -1));
    }

    /**
     * Clicks the row, which must open an AlertDialog with a list, and then picks item from that
     * list.
     */
    public static void choose(Activity activity, int row, int item) {
        activity.findViewById(row).performClick();
        pick(item);
    }

    /** Picks an item of the dialog on top. */
    public static void pick(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks with both position and id equal to item, passing a freshly built row view from
        // the adapter in place of an on-screen one.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences config(Context context) {
        // The same "config" file that the app's settings are read from in these tests.
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }
}
