/*
 * Tests the floating ball that KernelService shows when the clipboard changes, and holds the
 * helpers that the other tests import statically. start enables the text and clipboard features
 * through their settings pages and builds ProtectorService from the next started service intent.
 * It then builds KernelService from the intent that ProtectorService started and calls its private
 * onServiceConnected by reflection. The ball is found among the views the shadow WindowManager
 * holds, and synthetic MotionEvents are sent to it. idle advances the main looper so delayed hides
 * and posted work run, and next pops started activity intents in order, so each step must take the
 * intent it produced.
 */
package cn.galrator.clipboardplus;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import cn.galrator.clipboardplus.activity.ClipboardActivity;
import cn.galrator.clipboardplus.activity.setting.SettingClipboardActivity;
import cn.galrator.clipboardplus.activity.setting.SettingTextActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.service.ProtectorService;
import cn.galrator.clipboardplus.service.ProtectorService.KernelService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A copy seen by KernelService saves a note and shows the ball; the ball's gestures. */
@RunWith(RobolectricTestRunner.class)
public class CopyBallTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Switches the text (overlay granted) and clipboard features on in their pages; then App's
     * start → ProtectorService → KernelService, connected as the system connects it. */
    static KernelService start() throws Exception {
        // Overlay drawing is granted before the text page's switch is clicked.
        ShadowSettings.setCanDrawOverlays(true);
        click(SettingTextActivity.class, R.id.btn_open_text);
        click(SettingClipboardActivity.class, R.id.btn_open_clipboard);
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1; connect then takes
        // the KernelService intent that was queued after it.
        Robolectric.buildService(ProtectorService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        return connect(shadowOf(app()).getNextStartedService());
    }

    /**
     * Builds KernelService from the given intent and runs create and onStartCommand. It then
     * invokes the private no-argument onServiceConnected by reflection, as the system would on
     * connecting; a failed lookup or invoke is thrown to the caller.
     */
    static KernelService connect(Intent intent) throws Exception {
        KernelService kernel = Robolectric.buildService(KernelService.class, intent).create().startCommand(0, 1).get();
        Method connected = KernelService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(kernel);
        return kernel;
    }

    static void click(Class<? extends Activity> page, int id) {
        Robolectric.buildActivity(page).setup().get().findViewById(id).performClick();
    }

    static ClipboardManager clipboard() {
        return (ClipboardManager) app().getSystemService(Application.CLIPBOARD_SERVICE);
    }

    static void copy(String text) {
        // Each call replaces the primary clip with a plain-text clip labelled "text"; the tests
        // rely on that change reaching KernelService.
        clipboard().setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** The window added to the WindowManager that holds id (or the ball, for 0). */
    static View window(int id) {
        // Scans every view in the shadow WindowManager. For id 0 it returns the first CardView;
        // otherwise it returns the first view whose tree contains id. It returns null when nothing
        // matches, as after the service is destroyed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Application.WINDOW_SERVICE))).getViews()) {
            if (id == 0 ? view instanceof CardView : view.findViewById(id) != null) return view;
        }
        return null;
    }

    static boolean ballShown() {
        // True only when the ball window exists and is VISIBLE, so a ball that has been added but
        // is hidden counts as not shown.
        return window(0) != null && window(0).getVisibility() == View.VISIBLE;
    }

    static WindowManager.LayoutParams ball() {
        return (WindowManager.LayoutParams) window(0).getLayoutParams();
    }

    static void touch(int action, float x, float y) {
        // Every event has down time, event time and metaState 0, so only the action and the
        // coordinates vary.
        window(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void drag(float dx, float dy) {
        // A three-event drag from (500, 500) by dx and dy, followed by running the looper tasks
        // that are due now. With dx = dy = 0 it is a tap.
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 500 + dx, 500 + dy);
        touch(MotionEvent.ACTION_UP, 500 + dx, 500 + dy);
        idle(0);
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Intent next() {
        // Pops the oldest started activity intent not yet taken, or returns null when none
        // remains.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void copyShowsTheBallOrANotificationAndSavesANote() throws Exception {
        KernelService kernel = start();
        copy("hello world");
        // The copy shows the ball, and 3 s of looper time hides it. The one-character copy that
        // follows leaves the ball hidden but is still saved, as the final list shows.
        assertTrue(ballShown());
        idle(3000);
        assertTrue(!ballShown());
        copy("x");
        assertTrue(!ballShown());
        // The accessibility service switched off, then on again.
        kernel.onDestroy();
        // A copy made while the service is down is not saved: "while off" is missing from the
        // final list.
        copy("while off");
        assertNull(window(0));
        // Reconnecting with a fresh intent brings the ball back on the next copy.
        kernel = connect(new Intent(app(), KernelService.class));
        copy("on again");
        assertTrue(ballShown());
        // Switched off while its ball shows: the ball goes, and its auto-hide with it.
        kernel.onDestroy();
        idle(3000);
        assertNull(window(0));
        connect(new Intent(app(), KernelService.class));

        // With notify switched on, the next copy posts a notification whose android.text extra is
        // the copied text, and the ball stays hidden.
        click(SettingTextActivity.class, R.id.switch_notify);
        copy("notify me");
        NotificationManager nm = (NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals("notify me", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
        assertTrue(!ballShown());

        // While ClipboardActivity is in front, a copy is not saved. The list holds the four saved
        // copies, newest first.
        Robolectric.buildActivity(ClipboardActivity.class).setup();
        copy("while in front");
        assertEquals(Arrays.asList("notify me", "on again", "x", "hello world"), ClipboardActivityTest.contents("0"));
    }

    /** Copies, then drags the ball by dx, dy (0, 0 is a click); returns what it opened. */
    static String gesture(float dx, float dy) {
        copy("hello world");
        drag(dx, dy);
        Intent i = next();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName()
                + " " + i.getStringExtra(i.hasExtra("content") ? "content" : Intent.EXTRA_TEXT);
    }

    @Test
    public void ballGesturesRunTheirActions() throws Exception {
        // Points the app's network addresses at local servers, so the translation gesture below
        // gets an answer.
        Screen.useStandIns(app());
        start();
        // A tap opens TextActivity with the text, a drag down opens a chooser, a drag up opens the
        // text settings, and a drag left opens the history screen.
        assertEquals(".activity.TextActivity hello world", gesture(0, 0));
        assertEquals(Intent.ACTION_CHOOSER, gesture(0, 250));
        assertEquals(".activity.setting.SettingTextActivity null", gesture(0, -250));
        assertEquals(".activity.ClipboardActivity null", gesture(-250, 0));
        copy("hello world");
        // Holding the ball down for 400 ms of real time and then running the looper fires the
        // long-press search before the finger lifts; the space is encoded as +.
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        Thread.sleep(400);
        idle(0);
        assertEquals("https://www.bing.com/search?q=hello+world", next().getStringExtra("url"));
        touch(MotionEvent.ACTION_UP, 500, 500);

        // With the right drag set to open an app, and entry 5 of mAppNames set to this app's name,
        // it opens TextActivity with the text.
        SettingHelper.mTriggerDragRight = SettingHelper.OPEN_APP_VIEW;
        SettingHelper.mAppNames.set(5, app().getString(R.string.app_name));
        assertEquals(".activity.TextActivity hello world", gesture(250, 0));
        // With the right drag set to dismiss, it starts nothing and hides the ball.
        SettingHelper.mTriggerDragRight = SettingHelper.DISMISS_FLOATING_VIEW;
        assertNull(gesture(250, 0));
        assertTrue(!ballShown());
        SettingHelper.mTriggerDragRight = SettingHelper.OPEN_TRANSLATION_VIEW;
        // With the right drag set to translate, it starts nothing, and the answer arrives
        // asynchronously. The loop polls up to 50 times, 100 ms apart, until a dialog exists, and
        // that dialog must show the expected translated text.
        assertNull(gesture(250, 0));
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertTrue(Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("你好 世界"));
    }

    @Test
    public void ballSlidesFiresPast200PxAndMovesInMoveMode() throws Exception {
        start();
        copy("hello world");
        int width = app().getResources().getDisplayMetrics().widthPixels;
        int height = app().getResources().getDisplayMetrics().heightPixels;
        // The ball first appears at x = width / 2 and y = -height / 6.
        assertEquals(width / 2, ball().x);
        assertEquals(-height / 6, ball().y);
        // Up to 20 px of wobble is still a click.
        assertEquals(".activity.TextActivity hello world", gesture(20, -20));
        // The ball slides along the main axis and fires past 200 px.
        copy("hello world");
        // A move of 200 px down slides y by exactly 200 without firing. The next move reaches 201
        // px down and 150 px across, which is past 200 along the main axis, so it fires the down
        // action, a chooser.
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 500, 700);
        assertTrue(ballShown());
        assertEquals(-height / 6 + 200, ball().y);
        touch(MotionEvent.ACTION_MOVE, 650, 701);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        // Lifting the finger after the action has fired starts nothing more.
        touch(MotionEvent.ACTION_UP, 650, 701);
        assertNull(next());

        // Move mode: the ball follows the finger, then hides after 3 s and keeps its place.
        click(SettingTextActivity.class, R.id.rl_move);
        drag(-200, 400);
        assertNull(next());
        idle(3000);
        assertTrue(!ballShown());
        // The saved PositionX is the start x moved 200 px left, and the next copy shows the ball
        // at the dragged position.
        assertEquals(width / 2 - 200, app().getSharedPreferences("config", 0).getInt("PositionX", -1));
        copy("hello world");
        assertEquals(width / 2 - 200, ball().x);
        assertEquals(-height / 6 + 400, ball().y);
    }
}
