package cn.galrator.clipboardplus.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.Screen;
import cn.galrator.clipboardplus.activity.list.ListIntentActivity;
import cn.galrator.clipboardplus.activity.list.ListSearchActivity;
import cn.galrator.clipboardplus.activity.list.ListWhiteActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;

import static cn.galrator.clipboardplus.activity.list.ListScreensTest.fill;
import static cn.galrator.clipboardplus.activity.list.ListScreensTest.row;
import static cn.galrator.clipboardplus.activity.setting.TextSettingTest.config;
import static cn.galrator.clipboardplus.activity.setting.TextSettingTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "config" preferences: what the helper writes comes back, and the two in-memory copies
 * (SettingActivity's util/SettingHelper, the list screens' helper/SettingHelper) keep each other's
 * edits (GAPS mend 5).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsConfigTest {

    @Test
    public void settingsRoundTripThroughConfig() {
        Application app = RuntimeEnvironment.getApplication();
        SettingHelper.mEngine.add(Collections.singletonMap("say \"hi\", then", "https://example.org/?q=@"));
        SettingHelper.mAppNames.set(2, "Mail, \"the\" app");
        SettingHelper.mIntentNames = new ArrayList<>();
        SettingHelper.mWhiteSet = new HashSet<>(Arrays.asList("org.example.game"));
        SettingHelper.mTheme = SettingHelper.THEME_BIGBANG;
        SettingHelper.mTriggerDragLeft = SettingHelper.OPEN_TRANSLATION_VIEW;
        SettingHelper.mOCRKey = "key";
        SettingHelper.saveConfig(app);
        SettingHelper.mEngine = null;
        SettingHelper.mAppNames = SettingHelper.mIntentNames = null;
        SettingHelper.mWhiteSet = null;
        SettingHelper.mTheme = SettingHelper.mTriggerDragLeft = 0;
        SettingHelper.mOCRKey = null;

        SettingHelper.loadConfig(app);
        Map<String, String> added = SettingHelper.mEngine.get(5);
        assertEquals("https://example.org/?q=@", added.get("say \"hi\", then"));
        assertEquals("Mail, \"the\" app", SettingHelper.mAppNames.get(2));
        assertEquals(6, SettingHelper.mAppNames.size());
        assertTrue(SettingHelper.mIntentNames.isEmpty());
        assertEquals(Collections.singleton("org.example.game"), SettingHelper.mWhiteSet);
        assertEquals(SettingHelper.THEME_BIGBANG, SettingHelper.mTheme);
        assertEquals(SettingHelper.OPEN_TRANSLATION_VIEW, SettingHelper.mTriggerDragLeft);
        assertEquals("key", SettingHelper.mOCRKey);
    }

    @Test
    public void editsInEitherCopySurviveTheOthersSave() {
        PackageInfo game = new PackageInfo();
        game.packageName = "org.example.game";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        setting.get().findViewById(R.id.rl_nlp_function).performClick();
        pick(1);

        ActivityController<ListSearchActivity> engines = open(setting, R.id.rl_engine, ListSearchActivity.class);
        engines.get().findViewById(R.id.fab).performClick();
        fill("Wiki", "https://en.wikipedia.org/wiki/@");
        back(setting, engines);
        ActivityController<ListIntentActivity> shares = open(setting, R.id.rl_sharedintent, ListIntentActivity.class);
        row(shares.get(), 0).findViewById(R.id.item_switch).performClick();
        back(setting, shares);
        ActivityController<ListWhiteActivity> white = open(setting, R.id.rl_white, ListWhiteActivity.class);
        row(white.get(), Screen.texts(white.get().getWindow().getDecorView()).indexOf("org.example.game"))
                .findViewById(R.id.item_switch).performClick();
        back(setting, white);
        setting.get().findViewById(R.id.rl_theme).performClick();
        pick(SettingHelper.THEME_NIGHT);

        assertEquals(SettingHelper.LOCAL, config().getInt("NLP", -1));
        assertEquals(SettingHelper.THEME_NIGHT, config().getInt("Theme", -1));
        assertTrue(config().getString("Engine", "").contains("Wiki"));
        List<String> intents = SettingHelper.loadJsonString(config(), "Intents");
        assertTrue(intents.toString(), intents.isEmpty());
        assertTrue(config().getStringSet("WhiteSet", null).contains("org.example.game"));
    }

    /** Taps a SettingActivity row and opens the list screen it starts. */
    static <T extends Activity> ActivityController<T> open(ActivityController<SettingActivity> setting, int id, Class<T> screen) {
        setting.get().findViewById(id).performClick();
        Intent next = shadowOf(setting.get()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        setting.pause();
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** Back from a list screen, in Android's order: it pauses, SettingActivity resumes, then it goes. */
    static void back(ActivityController<SettingActivity> setting, ActivityController<?> list) {
        list.pause();
        setting.resume();
        list.stop().destroy();
    }
}
