/*
 * Tests the engine, share and white list screens and their saving into the "config" preferences,
 * together with SettingActivity's own choices. Helpers find a row by position or text, fill and
 * confirm the name/url dialog, make one drag step through the adapter's IItemTouch, and toggle a
 * row's radio or switch. pick, toast, click, config and shareTarget come from FeatureSettingsTest.
 * The last test interleaves edits in SettingActivity and in each list screen, using open and back
 * to pause and resume the screens in Android's order, then checks that every edit is kept in the
 * preferences.
 */
package cn.galrator.clipboardplus.activity.list;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.Screen;
import cn.galrator.clipboardplus.activity.SettingActivity;
import cn.galrator.clipboardplus.adapter.IItemTouch;
import cn.galrator.clipboardplus.helper.SettingHelper;

import static cn.galrator.clipboardplus.activity.setting.FeatureSettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine, share and white lists; SettingActivity's copy of the "config" settings
 * (util/SettingHelper) and the list screens' copy keep each other's edits.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    public static View row(Activity activity, Object rowOrText) {
        // Idling the main looper first lets the list lay out its rows before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // A String argument is matched against the texts of attached rows only. If nothing
        // matches, or an Integer is given, the argument is taken as an adapter position; an
        // unmatched String then fails the cast.
        for (int i = 0; rowOrText instanceof String && i < list.getChildCount(); i++) {
            if (Screen.texts(list.getChildAt(i)).contains(rowOrText)) {
                return list.getChildAt(i);
            }
        }
        return list.findViewHolderForAdapterPosition((Integer) rowOrText).itemView;
    }

    /** Fills the name/url dialog on top and presses 确定. */
    public static void fill(String name, String url) {
        // Works on the most recent dialog, so it must be called right after the dialog opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_url)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One step of a drag, as ItemTouchHelper's callback passes it on. */
    static void drag(Activity activity, int from, int to) {
        ((IItemTouch) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter()).onItemMove(from, to);
    }

    /** The row's radio or switch. */
    static View check(Activity activity, Object row) {
        View radio = row(activity, row).findViewById(R.id.item_radio);
        // Looks for the radio first and falls back to the switch; the row is found again for the
        // second lookup.
        return radio != null ? radio : row(activity, row).findViewById(R.id.item_switch);
    }

    static boolean checked(Activity activity, Object row) {
        return ((Checkable) check(activity, row)).isChecked();
    }

    /**
     * Installs a bare package and returns its name for the white list tests to find by text.
     */
    static String game() {
        PackageInfo game = new PackageInfo();
        game.packageName = "org.example.game";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        return game.packageName;
    }

    static List<String> engineNames() {
        List<String> names = new ArrayList<>();
        // Reloading from preferences means the names reflect what was saved, not the in-memory
        // list; each engine map's first key is its name.
        SettingHelper.loadConfig(RuntimeEnvironment.getApplication());
        for (Map<String, String> engine : SettingHelper.mEngine) {
            names.add(engine.keySet().iterator().next());
        }
        return names;
    }

    @Test
    public void engineShareAndWhiteListsAreEditedAndSaved() throws Exception {
        ActivityController<ListSearchActivity> engines = Robolectric.buildActivity(ListSearchActivity.class).setup();
        ListSearchActivity search = engines.get();
        // Row 2 is selected and then renamed to Baidu; the rename keeps its place and its
        // selection, saved as "Which" 2.
        check(search, 2).performClick();
        row(search, 2).performClick();
        pick("编辑");
        fill("Baidu", "https://www.baidu.com/s?wd=@");
        assertEquals("编辑成功", toast());
        click(search, R.id.fab);
        fill("Wiki", "https://en.wikipedia.org/wiki/@");
        assertEquals("添加成功", toast());
        assertTrue(checked(search, "Baidu"));
        // The list is saved once the screen goes away, and engineNames reads it back from
        // preferences.
        engines.pause().stop().destroy();
        assertEquals(Arrays.asList("Bing", "Google", "Baidu", "淘宝商品搜索", "有道查词", "Wiki"), engineNames());
        assertEquals(2, config().getInt("Which", -1));

        shareTarget("org.example.mail", "Mail");
        ActivityController<ListIntentActivity> shares = Robolectric.buildActivity(ListIntentActivity.class).setup();
        check(shares.get(), "Mail").performClick();
        shares.pause();
        // Pausing the share screen is enough to save the newly checked Mail target.
        assertTrue(SettingHelper.loadJsonString(config(), "Intents").contains("org.example.mail.Share"));

        // white list: an app is watched until its switch is off, and that reaches the file
        String game = game();
        ListWhiteActivity white = Robolectric.buildActivity(ListWhiteActivity.class).setup().get();
        assertTrue(checked(white, game));
        check(white, game).performClick();
        // QueuedWork.waitToFinish blocks until pending preference writes reach disk, so the XML
        // file can be read directly.
        android.app.QueuedWork.waitToFinish();
        File file = new File(white.getDataDir(), "shared_prefs/config.xml");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(game));
        check(white, game).performClick();
        assertFalse(config().getStringSet("WhiteSet", null).contains(game));
    }

    @Test
    public void engineSelectionFollowsDeleteAndReorderAndEmptyFieldsChangeNothing() {
        ActivityController<ListSearchActivity> engines = Robolectric.buildActivity(ListSearchActivity.class).setup();
        ListSearchActivity search = engines.get();
        // The selection follows the rows. Engine 2 is selected; deleting row 0 moves it to 1,
        // deleting row 3 leaves it there, and dragging row 1 to row 0 moves it to 0.
        check(search, 2).performClick();
        row(search, 0).performClick();
        pick("删除");
        assertEquals(1, SettingHelper.mWhichEngine);
        row(search, 3).performClick();
        pick("删除");
        drag(search, 1, 0);
        assertEquals(0, SettingHelper.mWhichEngine);
        row(search, 0).performClick();
        // the selected engine can be edited, not deleted
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // After those steps the rows are 百度, Google and 淘宝商品搜索, so selecting row 1 picks Google.
        check(search, 1).performClick();
        assertEquals(1, SettingHelper.mWhichEngine);
        assertTrue(checked(search, "Google"));
        assertFalse(checked(search, "百度"));

        click(search, R.id.fab);
        // An empty name or an empty URL is rejected with a toast and changes nothing, as the saved
        // list at the end shows.
        fill("", "https://example.org/?q=@");
        assertEquals("输入框内容不能为空", toast());
        row(search, 0).performClick();
        pick("编辑");
        fill("Google", "");
        assertEquals("输入框内容不能为空", toast());
        engines.pause();
        assertEquals(1, config().getInt("Which", -1));
        assertEquals(Arrays.asList("百度", "Google", "淘宝商品搜索"), engineNames());
    }

    @Test
    public void shareListShowsTheSavedOrderFirstAndSavesOnlyTheChosen() {
        shareTarget("org.example.mail", "Mail");
        shareTarget("org.example.notes", "Notes");
        // The saved order puts Notes before Mail, so the screen shows Notes first.
        SettingHelper.mIntentNames = Arrays.asList("org.example.notes.Share", "org.example.mail.Share");
        SettingHelper.saveConfig(RuntimeEnvironment.getApplication());
        ActivityController<ListIntentActivity> shares = Robolectric.buildActivity(ListIntentActivity.class).setup();
        assertEquals(Arrays.asList("Notes", "Mail"), Screen.texts(shares.get().getWindow().getDecorView()).subList(0, 2));
        // After Mail is dragged above Notes, toggling row 1 unchecks Notes and row 2 checks the
        // app's own TextActivity. The saved list holds only the checked targets, in their shown
        // order.
        drag(shares.get(), 0, 1);
        check(shares.get(), 1).performClick();
        check(shares.get(), 2).performClick();
        shares.pause();
        assertEquals(Arrays.asList("org.example.mail.Share", "cn.galrator.clipboardplus.activity.TextActivity"),
                SettingHelper.loadJsonString(config(), "Intents"));
    }

    @Test
    public void editsInEitherCopySurviveTheOthersSave() {
        String game = game();
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        click(setting.get(), R.id.rl_nlp_function);
        // Item 1 of the splitter choice is expected to save LOCAL, as the first assertion below
        // checks.
        pick(1);

        ActivityController<? extends Activity> list = open(setting, R.id.rl_engine, ListSearchActivity.class);
        click(list.get(), R.id.fab);
        fill("Wiki", "https://en.wikipedia.org/wiki/@");
        back(setting, list);
        list = open(setting, R.id.rl_sharedintent, ListIntentActivity.class);
        // Turning off row 0 leaves no share target checked, so "Intents" is saved as an empty
        // list.
        check(list.get(), 0).performClick();
        back(setting, list);
        list = open(setting, R.id.rl_white, ListWhiteActivity.class);
        check(list.get(), game).performClick();
        back(setting, list);
        click(setting.get(), R.id.rl_theme);
        pick(SettingHelper.THEME_NIGHT);

        // Every value set in either screen must still be in the preferences after all the saves.
        assertEquals(SettingHelper.LOCAL, config().getInt("NLP", -1));
        assertEquals(SettingHelper.THEME_NIGHT, config().getInt("Theme", -1));
        assertTrue(config().getString("Engine", "").contains("Wiki"));
        assertEquals("[]", config().getString("Intents", null));
        assertTrue(config().getStringSet("WhiteSet", null).contains(game));
    }

    static ActivityController<? extends Activity> open(ActivityController<SettingActivity> setting, int id, Class<? extends Activity> screen) {
        setting.get().findViewById(id).performClick();
        Intent next = shadowOf(setting.get()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // SettingActivity is paused before the list screen is built, in the order Android uses
        // when one screen starts another.
        setting.pause();
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** Back from a list screen in Android's order: it pauses, SettingActivity resumes, then it goes. */
    static void back(ActivityController<SettingActivity> setting, ActivityController<? extends Activity> list) {
        list.pause();
        setting.resume();
        // The list screen stops and is destroyed only after SettingActivity has resumed.
        list.stop().destroy();
    }
}
