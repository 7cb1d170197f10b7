/*
 * Boots the application under Robolectric with native graphics, checks what startup left behind,
 * then walks from the launcher screen into each feature settings page. The test asserts five
 * entries in SettingHelper.mEngine and a started ProtectorService. It then resolves the package's
 * launch intent, which must name GuideActivity, and builds that activity through setup. Setup
 * creates, starts and resumes the activity. The guide's view texts and a picture are printed, and
 * three rows are clicked in turn: each started intent is checked against the matching page class
 * and then used to build that page.
 */
package cn.galrator.clipboardplus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.galrator.clipboardplus.activity.GuideActivity;
import cn.galrator.clipboardplus.activity.setting.SettingCaptureActivity;
import cn.galrator.clipboardplus.activity.setting.SettingClipboardActivity;
import cn.galrator.clipboardplus.activity.setting.SettingTextActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.service.ProtectorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start; the README's start command runs it and prints the launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void appStartsAndTheGuideOpensTheThreeFeaturePages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screen.useStandIns(app);
        // Startup must leave exactly five engines, so any change to the default engine list breaks
        // this count.
        assertEquals(5, SettingHelper.mEngine.size());
        // getNextStartedService takes the first service start the shadow application recorded, so
        // ProtectorService must be the first service startup starts.
        assertEquals(ProtectorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume, so the guide's views exist and are attached before
        // they are read or clicked.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        View screen = guide.getWindow().getDecorView();
        System.out.println("GuideActivity: " + Screen.texts(screen));
        System.out.println("picture: " + Screen.png(screen, "guide"));
        // The guide must show this word among the texts of its whole window, not only in one view.
        assertTrue(Screen.texts(screen).contains("剪贴板"));

        // rows and pages are parallel arrays: clicking the row at index i must start the page at
        // the same index.
        int[] rows = {R.id.rl_text, R.id.rl_clipboard, R.id.rl_capture};
        @SuppressWarnings("unchecked")
        Class<? extends Activity>[] pages = new Class[]{SettingTextActivity.class, SettingClipboardActivity.class, SettingCaptureActivity.class};
        for (int i = 0; i < rows.length; i++) {
            guide.findViewById(rows[i]).performClick();
            // The click is recorded on the guide's shadow rather than run, so the started intent
            // is read back and checked by class name.
            Intent next = shadowOf(guide).getNextStartedActivity();
            assertEquals(pages[i].getName(), next.getComponent().getClassName());
            // Building each page from the very intent the guide sent checks that the page starts
            // with what the guide passes it.
            Robolectric.buildActivity(pages[i], next).setup();
        }
    }
}
