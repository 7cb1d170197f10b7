package cn.galrator.clipboardplus.activity.setting;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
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

import java.util.List;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.Screen;
import cn.galrator.clipboardplus.activity.list.ListIntentActivity;
import cn.galrator.clipboardplus.activity.list.ListSearchActivity;
import cn.galrator.clipboardplus.activity.list.ListWhiteActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the text feature's settings page, as the guide opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextSettingTest {

    /** Another app that takes shared text, so the share-to-app picker has a choice. */
    public static void shareTarget(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    public static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Taps item {@code which} of the dialog on top. */
    public static void pick(int which) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pick(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                pick(i);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void everyRowSavesAndShowsItsSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shareTarget("org.example.mail", "Mail");
        SettingTextActivity page = Robolectric.buildActivity(SettingTextActivity.class).setup().get();
        View screen = page.getWindow().getDecorView();
        System.out.println("picture: " + Screen.png(screen, "setting_text"));

        // 启用: without the overlay permission its page opens and nothing is switched on
        ShadowSettings.setCanDrawOverlays(false);
        page.findViewById(R.id.btn_open_text).performClick();
        assertEquals("分词功能需先开启悬浮窗权限", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(page).getNextStartedActivity().getAction());
        assertFalse(config().getBoolean("OpenText", false));
        ShadowSettings.setCanDrawOverlays(true);
        page.findViewById(R.id.btn_open_text).performClick();
        assertEquals("已开启", ShadowToast.getTextOfLatestToast());
        assertEquals("停用", text(page, R.id.btn_open_text));

        // the gestures: click shares to a chosen app, drag up translates; then the other dialogs
        page.findViewById(R.id.rl_click).performClick();
        pick(SettingHelper.OPEN_APP_VIEW);
        pick("Mail");
        int[][] rows = {{R.id.rl_drag_up, SettingHelper.OPEN_TRANSLATION_VIEW}, {R.id.rl_theme, 1},
                {R.id.rl_nlp_function, 1}, {R.id.rl_result, 1}, {R.id.rl_direction, 1}, {R.id.rl_app_icon, 1}};
        for (int[] row : rows) {
            page.findViewById(row[0]).performClick();
            pick(row[1]);
        }
        page.findViewById(R.id.switch_notify).performClick();
        page.findViewById(R.id.switch_break).performClick();
        ((AppCompatSpinner) page.findViewById(R.id.spinner_text)).setSelection(1);
        ((AppCompatSpinner) page.findViewById(R.id.spinner_ball)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        // 无障碍 opens the system page and keeps showing the real state
        page.findViewById(R.id.switch_accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        assertFalse(((android.widget.Checkable) page.findViewById(R.id.switch_accessibility)).isChecked());

        // the three lists and move the ball
        int[] lists = {R.id.rl_engine, R.id.rl_sharedintent, R.id.rl_white};
        Class<?>[] screens = {ListSearchActivity.class, ListIntentActivity.class, ListWhiteActivity.class};
        for (int i = 0; i < lists.length; i++) {
            page.findViewById(lists[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }
        SettingHelper.mCanMove = false;
        page.findViewById(R.id.rl_move).performClick();
        assertTrue(SettingHelper.mCanMove);
        assertEquals("", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // a new page loads all of it back from "config"
        SettingTextActivity again = Robolectric.buildActivity(SettingTextActivity.class).setup().get();
        List<String> texts = Screen.texts(again.getWindow().getDecorView());
        System.out.println("SettingTextActivity: " + texts);
        for (String shown : new String[]{"停用", "分享到 Mail", "翻译", "夜间主题", "本地弱鸡分词", "在浏览器中", "左侧", "原版", "三击文字", "双击文字"}) {
            assertTrue(shown, texts.contains(shown));
        }
        assertTrue(config().getBoolean("Notify", false));
        assertFalse(config().getBoolean("IsBreak", true));
        assertEquals(1, config().getInt("TextTrigger", -1));
        assertEquals(0, config().getInt("BallTrigger", -1));
    }
}
