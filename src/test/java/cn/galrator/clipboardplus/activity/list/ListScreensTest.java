package cn.galrator.clipboardplus.activity.list;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.Screen;
import cn.galrator.clipboardplus.adapter.IItemTouch;
import cn.galrator.clipboardplus.helper.SettingHelper;

import static cn.galrator.clipboardplus.activity.setting.TextSettingTest.config;
import static cn.galrator.clipboardplus.activity.setting.TextSettingTest.pick;
import static cn.galrator.clipboardplus.activity.setting.TextSettingTest.shareTarget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14: the engine, share and white lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreensTest {

    public static View row(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String name(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    /** Fills the name/url dialog on top and presses 确定. */
    public static void fill(String name, String url) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drag(Activity activity, int from, int to) {
        ((IItemTouch) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter()).onItemMove(from, to);
    }

    @Test
    public void engineShareAndWhiteListsAreEditedAndSaved() throws Exception {
        // engines: select 百度, edit it, add one, leave
        ActivityController<ListSearchActivity> engines = Robolectric.buildActivity(ListSearchActivity.class).setup();
        ListSearchActivity search = engines.get();
        System.out.println("ListSearchActivity: " + Screen.texts(search.getWindow().getDecorView()));
        System.out.println("picture: " + Screen.png(search.getWindow().getDecorView(), "list_search"));
        row(search, 2).findViewById(R.id.item_radio).performClick();
        assertEquals(2, SettingHelper.mWhichEngine);
        row(search, 2).performClick();
        pick("编辑");
        fill("Baidu", "https://www.baidu.com/s?wd=@");
        assertEquals("编辑成功", ShadowToast.getTextOfLatestToast());
        search.findViewById(R.id.fab).performClick();
        fill("Wiki", "https://en.wikipedia.org/wiki/@");
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Wiki", name(search, 5, R.id.item_name));
        engines.pause().stop().destroy();
        String saved = config().getString("Engine", "");
        assertTrue(saved, saved.contains("Baidu") && saved.contains("Wiki") && !saved.contains("百度"));
        assertEquals(2, config().getInt("Which", -1));

        // share list: switch on a second app, put it first, leave
        shareTarget("org.example.mail", "Mail");
        ActivityController<ListIntentActivity> shares = Robolectric.buildActivity(ListIntentActivity.class).setup();
        ListIntentActivity intents = shares.get();
        System.out.println("ListIntentActivity: " + Screen.texts(intents.getWindow().getDecorView()));
        int mail = Screen.texts(intents.getWindow().getDecorView()).indexOf("Mail");
        row(intents, mail).findViewById(R.id.item_switch).performClick();
        for (int i = mail; i > 0; i--) {
            drag(intents, i, i - 1);
        }
        shares.pause();
        List<String> order = SettingHelper.loadJsonString(config(), "Intents");
        assertEquals("org.example.mail.Share", order.get(0));
        assertEquals(mail + 1, order.size());

        // white list: an installed app is monitored until its switch is turned off
        PackageInfo game = new PackageInfo();
        game.packageName = "org.example.game";
        shadowOf(intents.getPackageManager()).installPackage(game);
        ActivityController<ListWhiteActivity> whites = Robolectric.buildActivity(ListWhiteActivity.class).setup();
        ListWhiteActivity white = whites.get();
        int at = Screen.texts(white.getWindow().getDecorView()).indexOf("org.example.game");
        View toggle = row(white, at).findViewById(R.id.item_switch);
        assertTrue(((android.widget.Checkable) toggle).isChecked());
        toggle.performClick();
        assertTrue(config().getStringSet("WhiteSet", null).contains("org.example.game"));
    }

    @Test
    public void engineSelectionFollowsDeleteAndReorderAndEmptyFieldsChangeNothing() {
        ActivityController<ListSearchActivity> engines = Robolectric.buildActivity(ListSearchActivity.class).setup();
        ListSearchActivity search = engines.get();
        row(search, 2).findViewById(R.id.item_radio).performClick();
        row(search, 2).performClick();
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        row(search, 0).performClick();
        pick("删除");
        assertEquals(1, SettingHelper.mWhichEngine);
        row(search, 3).performClick();
        pick("删除");
        drag(search, 1, 0);
        assertEquals(0, SettingHelper.mWhichEngine);
        row(search, 0).performClick();
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        row(search, 1).findViewById(R.id.item_radio).performClick();
        assertEquals(1, SettingHelper.mWhichEngine);
        assertEquals("Google", name(search, 1, R.id.item_name));
        assertFalse(((android.widget.Checkable) row(search, 0).findViewById(R.id.item_radio)).isChecked());

        search.findViewById(R.id.fab).performClick();
        fill("", "https://example.org/?q=@");
        assertEquals("输入框内容不能为空", ShadowToast.getTextOfLatestToast());
        row(search, 0).performClick();
        pick("编辑");
        fill("Google", "");
        assertEquals("输入框内容不能为空", ShadowToast.getTextOfLatestToast());
        engines.pause();
        assertEquals(1, config().getInt("Which", -1));
        assertEquals(Arrays.asList("百度", "Google", "淘宝商品搜索"), engineNames());
    }

    static List<String> engineNames() {
        List<String> names = new ArrayList<>();
        SettingHelper.loadConfig(RuntimeEnvironment.getApplication());
        for (java.util.Map<String, String> engine : SettingHelper.mEngine) {
            names.add(engine.keySet().iterator().next());
        }
        return names;
    }

    @Test
    public void shareListShowsTheSavedOrderFirstAndSavesOnlyTheChosen() {
        shareTarget("org.example.mail", "Mail");
        shareTarget("org.example.notes", "Notes");
        SettingHelper.mIntentNames = new ArrayList<>(Arrays.asList("org.example.notes.Share", "org.example.mail.Share"));
        SettingHelper.saveConfig(RuntimeEnvironment.getApplication());
        ActivityController<ListIntentActivity> shares = Robolectric.buildActivity(ListIntentActivity.class).setup();
        List<String> texts = Screen.texts(shares.get().getWindow().getDecorView());
        assertEquals(Arrays.asList("Notes", "Mail"), texts.subList(0, 2));
        drag(shares.get(), 0, 1);
        row(shares.get(), 1).findViewById(R.id.item_switch).performClick();
        row(shares.get(), 2).findViewById(R.id.item_switch).performClick();
        shares.pause();
        assertEquals(Arrays.asList("org.example.mail.Share", "cn.galrator.clipboardplus.activity.TextActivity"),
                SettingHelper.loadJsonString(config(), "Intents"));
    }

    @Test
    public void whiteListReachesTheFile() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "org.example.game";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        ListWhiteActivity white = Robolectric.buildActivity(ListWhiteActivity.class).setup().get();
        View toggle = row(white, Screen.texts(white.getWindow().getDecorView()).indexOf("org.example.game")).findViewById(R.id.item_switch);
        toggle.performClick();
        android.app.QueuedWork.waitToFinish();
        File file = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/config.xml");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("org.example.game"));
        toggle.performClick();
        assertFalse(SettingHelper.mWhiteSet.contains("org.example.game"));
        assertFalse(config().getStringSet("WhiteSet", null).contains("org.example.game"));
    }
}
