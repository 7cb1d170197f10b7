package cn.galrator.clipboardplus.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.ClipboardActivity;
import cn.galrator.clipboardplus.activity.SettingActivity;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.activity.WebActivity;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;
import cn.galrator.clipboardplus.util.SettingHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 18: a copy seen by ListenerService shows ShowViewService's ball, whose gestures run its actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowViewServiceTest {
    private Application mApp;
    private ClipboardManager mClipboard;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mClipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        Robolectric.buildService(ListenerService.class).create();
        shadowOf(mApp).clearStartedServices();
    }

    @Test
    public void aCopyShowsTheBallAndAClickOpensTheSplitScreen() throws Exception {
        View ball = copy("hello world");
        assertEquals(View.VISIBLE, ball.getVisibility());
        touch(ball, MotionEvent.ACTION_DOWN, 500, 500);
        touch(ball, MotionEvent.ACTION_UP, 500, 500);
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello world", next.getStringExtra("content"));
        assertEquals(View.GONE, ball.getVisibility());
    }

    @Test
    public void eachGestureRunsItsConfiguredActionOrANotification() throws Exception {
        SettingHelper.loadConfig(mApp);
        List<ResolveInfo> apps = SharedIntentHelper.listIntents(mApp);
        SettingHelper.mAppNames.set(0, apps.get(0).loadLabel(mApp.getPackageManager()).toString());
        SettingHelper.mTriggerClick = SettingHelper.OPEN_APP_VIEW;
        SettingHelper.mTriggerLongClick = SettingHelper.OPEN_SEARCH_VIEW;
        SettingHelper.mTriggerDragDown = SettingHelper.OPEN_SHARE_VIEW;
        SettingHelper.mTriggerDragUp = SettingHelper.OPEN_SETTING_VIEW;
        SettingHelper.mTriggerDragLeft = SettingHelper.OPEN_CLIPBOARD_VIEW;
        SettingHelper.mTriggerDragRight = SettingHelper.NO_ACTION;
        SettingHelper.mBrowserFcuntion = SettingHelper.IN_WEB_VIEW;
        SettingHelper.mWhichEngine = 0;
        SettingHelper.saveConfig(mApp);

        View ball = copy("a b");
        touch(ball, MotionEvent.ACTION_DOWN, 500, 500);
        touch(ball, MotionEvent.ACTION_UP, 500, 500);
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(apps.get(0).activityInfo.name, next.getComponent().getClassName());
        assertEquals("a b", next.getStringExtra(Intent.EXTRA_TEXT));

        ball = copy("a b");
        touch(ball, MotionEvent.ACTION_DOWN, 500, 500);
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.bing.com/search?q=a+b", next.getStringExtra("url"));
        touch(ball, MotionEvent.ACTION_UP, 500, 500);
        assertNull(shadowOf(mApp).getNextStartedActivity());

        assertEquals(Intent.ACTION_CHOOSER, drag("a b", 0, 300).getAction());
        assertEquals(SettingActivity.class.getName(), drag("a b", 0, -300).getComponent().getClassName());
        assertEquals(ClipboardActivity.class.getName(), drag("a b", -300, 0).getComponent().getClassName());
        assertNull(drag("a b", 300, 0));

        SettingHelper.mNotify = true;
        SettingHelper.saveConfig(mApp);
        ball = copy("noted");
        assertEquals(View.GONE, ball.getVisibility());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("noted", shadowOf(nm).getNotification(528300).extras.getString("android.text"));
    }

    @Test
    public void settingActivitysMoveRowLetsTheBallBeMovedAndSavesItsPlace() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.rl_move).performClick();
        cn.galrator.clipboardplus.helper.SettingHelper.mPositionX = 100;
        cn.galrator.clipboardplus.helper.SettingHelper.mPositionY = 100;
        View ball = ball(startNext());
        touch(ball, MotionEvent.ACTION_DOWN, 500, 500);
        touch(ball, MotionEvent.ACTION_MOVE, 600, 900);
        touch(ball, MotionEvent.ACTION_UP, 600, 900);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(View.GONE, ball.getVisibility());
        assertFalse(cn.galrator.clipboardplus.helper.SettingHelper.mCanMove);
        assertEquals(200, cn.galrator.clipboardplus.helper.SettingHelper.mPositionX);
        assertEquals(500, mApp.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("PositionY", -1));
    }

    private Intent drag(String content, int dx, int dy) throws Exception {
        View ball = copy(content);
        touch(ball, MotionEvent.ACTION_DOWN, 500, 500);
        touch(ball, MotionEvent.ACTION_MOVE, 500 + dx, 500 + dy);
        touch(ball, MotionEvent.ACTION_UP, 500 + dx, 500 + dy);
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** Copies the text and runs the ShowViewService that ListenerService started; returns its ball. */
    private View copy(String text) throws Exception {
        mClipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        Intent started = startNext();
        assertEquals(text, started.getStringExtra("content"));
        return ball(started);
    }

    private Intent startNext() {
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(ShowViewService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private View ball(Intent started) throws Exception {
        ShadowWindowManagerImpl wm = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
        int before = wm.getViews().size();
        Robolectric.buildService(ShowViewService.class, started).create().startCommand(0, 1);
        View ball = wm.getViews().get(before);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 300 && ball.getVisibility() != View.VISIBLE && shadowOf(nm).size() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ball;
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
