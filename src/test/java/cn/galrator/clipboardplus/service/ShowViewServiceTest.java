/*
 * A clipboard copy, seen by ListenerService created in setUp, starts ShowViewService. ball() runs
 * that service and takes its floating view from the shadow window manager. gesture and touch send
 * synthetic events at (500, 500) to that view, and the activity they start is read from the shadow
 * application. Values in "config" decide what each gesture does. Started services are cleared in
 * setUp, so each copy's started service is the next one queued.
 */
package cn.galrator.clipboardplus.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.ClipboardActivity;
import cn.galrator.clipboardplus.activity.MainActivity;
import cn.galrator.clipboardplus.activity.SettingActivity;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.activity.WebActivity;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;

import static cn.galrator.clipboardplus.MainScreenTest.choose;
import static cn.galrator.clipboardplus.helper.SettingHelper.mCanMove;
import static cn.galrator.clipboardplus.helper.SettingHelper.mPositionX;
import static cn.galrator.clipboardplus.helper.SettingHelper.mPositionY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A copy seen by ListenerService shows ShowViewService's ball, whose gestures run its actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowViewServiceTest {
    /**
     * The application and clipboard are shared by the helpers; they are set in setUp before each
     * test.
     */
    private Application mApp;
    private ClipboardManager mClipboard;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mClipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        // Created once per test so it reacts to the copies that follow.
        Robolectric.buildService(ListenerService.class).create();
        // Clears any services started so far, so ball() takes only the start caused by a copy.
        shadowOf(mApp).clearStartedServices();
    }

    @Test
    public void aCopyShowsTheBallAndAClickOpensTheSplitScreen() throws Exception {
        View ball = copy("hello world");
        assertEquals(View.VISIBLE, ball.getVisibility());
        Intent next = gesture(ball, 0, 0);
        assertEquals(TextActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello world", next.getStringExtra("content"));
        // After a tap the ball is hidden and removed from the window manager.
        assertEquals(View.GONE, ball.getVisibility());
        ShadowWindowManagerImpl wm = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
        assertFalse(wm.getViews().contains(ball));

        // MainActivity's 快捷搜索 = 点击悬浮窗: a tap on the ball searches.
        choose(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.rl_search, 0);
        next = gesture(copy("hello world"), 0, 0);
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachGestureRunsItsConfiguredActionOrANotification() throws Exception {
        // The first share target found becomes the app named in AppNames.
        ResolveInfo app = SharedIntentHelper.listIntents(mApp).get(0);
        // ShowViewService loads these: tap shares to the app named first in AppNames, long press searches,
        // down shares, up opens the settings, left the clipboard, right nothing.
        SharedPreferences.Editor config = mApp.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("AppNames", "[\"" + app.loadLabel(mApp.getPackageManager()) + "\"]").putInt("Click", 5)
                .putInt("LongClick", 2).putInt("DragDown", 3).putInt("DragUp", 4).putInt("DragLeft", 6)
                .putInt("DragRight", 0).putInt("Result", 100).putInt("Which", 0);
        // Committed before the copy, so the service started by it sees these values.
        config.commit();
        Intent next = gesture(copy("a b"), 0, 0);
        assertEquals(app.activityInfo.name, next.getComponent().getClassName());
        assertEquals("a b", next.getStringExtra(Intent.EXTRA_TEXT));
        View ball = copy("a b");
        // Press and hold: 400 ms of real time passes, then the looper runs so the long-press
        // action fires while still pressed.
        touch(ball, MotionEvent.ACTION_DOWN, 500, 500);
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The space in "a b" is encoded as "+" in the search address.
        assertEquals("https://www.bing.com/search?q=a+b", next.getStringExtra("url"));
        touch(ball, MotionEvent.ACTION_UP, 500, 500);
        // Releasing after the long press starts nothing more.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, gesture(copy("a b"), 0, 300).getAction());
        assertEquals(SettingActivity.class.getName(), gesture(copy("a b"), 0, -300).getComponent().getClassName());
        assertEquals(ClipboardActivity.class.getName(), gesture(copy("a b"), -300, 0).getComponent().getClassName());
        // A drag to the right is mapped to 0 and starts nothing.
        assertNull(gesture(copy("a b"), 300, 0));

        // With Notify on, the ball stays hidden and the copied text goes into notification 528300
        // instead.
        config.putBoolean("Notify", true).commit();
        assertEquals(View.GONE, copy("noted").getVisibility());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("noted", shadowOf(nm).getNotification(528300).extras.getString("android.text"));
    }

    @Test
    public void settingActivitysMoveRowLetsTheBallBeMovedAndSavesItsPlace() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.rl_move).performClick();
        // Both start coordinates are 100. Dragging by (100, 400) below gives 200 and 500, the
        // saved position.
        mPositionX = mPositionY = 100;
        View ball = ball();
        assertNull(gesture(ball, 100, 400));
        // Advances the clock 3 s so delayed hiding and saving run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, ball.getVisibility());
        // Move mode ends after one drag.
        assertFalse(mCanMove);
        assertEquals(200, mPositionX);
        assertEquals(500, mApp.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("PositionY", -1));
        // Another row changed on the still open SettingActivity keeps the place.
        choose(setting, R.id.rl_direction, 1);
        // Changing another row on the open page must not overwrite the saved PositionY.
        assertEquals(500, mApp.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("PositionY", -1));
    }

    /** A tap (0, 0) or a drag by (dx, dy); returns the activity it started. */
    private Intent gesture(View ball, int dx, int dy) {
        // Down at (500, 500). A tap skips the move, so down and up land on the same point.
        touch(ball, MotionEvent.ACTION_DOWN, 500, 500);
        if (dx != 0 || dy != 0) {
            touch(ball, MotionEvent.ACTION_MOVE, 500 + dx, 500 + dy);
        }
        touch(ball, MotionEvent.ACTION_UP, 500 + dx, 500 + dy);
        // Null when the gesture started no activity.
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** Copies the text and runs the ShowViewService that ListenerService started; returns its ball. */
    private View copy(String text) throws Exception {
        // The copy triggers ListenerService, which queues a ShowViewService start.
        mClipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        return ball();
    }

    private View ball() throws Exception {
        // This removes the start queued by the last copy.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(ShowViewService.class.getName(), started.getComponent().getClassName());
        ShadowWindowManagerImpl wm = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
        // The new view is appended, so its index is the view count before the start.
        int before = wm.getViews().size();
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
        ServiceController<ShowViewService> service = Robolectric.buildService(ShowViewService.class, started).create().startCommand(0, 1);
        View ball = wm.getViews().get(before);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 300 times every 10 ms, about 3 s, until the ball shows or a notification is
        // posted, since the service hands the text on asynchronously.
        for (int i = 0; i < 300 && ball.getVisibility() != View.VISIBLE && shadowOf(nm).size() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // As on a device, the IntentService stops once it has handed the text on.
        service.destroy();
        return ball;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position matter to
        // the ball.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
