/*
 * Checks SharedIntent's share and search helpers against Robolectric's package manager. install
 * registers a text/plain ACTION_SEND handler, sendShareIntent is called with a target name, and
 * the intent it started is taken from the shadow application.
 */
package cn.galrator.clipboardplus.model;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * model/SharedIntent shares text to a named app and opens a Taobao search.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedIntentTest {

    @Test
    public void sharesToWeChatAndOpensATaobaoSearch() {
        Application app = RuntimeEnvironment.getApplication();
        // The handler registered here differs from the class the started intent names, so the
        // helper builds its own component for this target.
        install(app, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        assertTrue(SharedIntent.sendShareIntent(app, "hello", SharedIntent.WECHAT));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));

        SharedIntent.openTaobao(app, "红茶 & 绿茶");
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("s.taobao.com", sent.getData().getHost());
        // A query with a space and an ampersand comes back whole, so the helper encodes it into
        // the URI.
        assertEquals("红茶 & 绿茶", sent.getData().getQueryParameter("q"));
    }

    @Test
    public void matchesTheAppByNameOrReturnsFalse() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the app's own TextActivity takes text here.
        assertFalse(SharedIntent.sendShareIntent(app, "hello", SharedIntent.WEIBO));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Other names: a chooser held to the package whose name or activity holds the name.
        assertTrue(SharedIntent.sendShareIntent(app, "hello", "textactivity"));
        // A chooser is started with the real share intent in EXTRA_INTENT. The lower-case name
        // still matches the app's own TextActivity.
        Intent target = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getPackageName(), target.getPackage());
        assertEquals("hello", target.getStringExtra(Intent.EXTRA_TEXT));

        install(app, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.ForwardActivity");
        assertTrue(SharedIntent.sendShareIntent(app, "hi", SharedIntent.QQ));
        // Here too the started class is not the registered ForwardActivity.
        assertEquals("com.tencent.mobileqq.activity.JumpActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** An app on the device that takes shared text. */
    private static void install(Application app, String pkg, String activity) {
        // The ResolveInfo is added only for ACTION_SEND text/plain, the intent the helper queries.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = activity;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }
}
