/*
 * Checks that a boot-completed broadcast restarts the app's work. The receiver sets
 * SettingHelper.mTextFlag and starts ProtectorService, and afterwards a copied text still brings
 * up the ball.
 */
package cn.galrator.clipboardplus;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.service.ProtectorService;

import static cn.galrator.clipboardplus.CopyBallTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * After boot the services start again and copies are watched.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootCompletedStartsTheServicesAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        // Cleared first, so the later assertion proves that the receiver set it.
        SettingHelper.mTextFlag = false;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, which must be idled before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingHelper.mTextFlag);
        assertEquals(ProtectorService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        start();
        assertNull(shadowOf(app).getNextStartedService());
        copy("after boot");
        assertTrue(ballShown());
    }
}
