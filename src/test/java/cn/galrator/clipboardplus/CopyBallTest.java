package cn.galrator.clipboardplus;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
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
import java.util.List;

import cn.galrator.clipboardplus.activity.ClipboardActivity;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.activity.WebActivity;
import cn.galrator.clipboardplus.activity.setting.SettingClipboardActivity;
import cn.galrator.clipboardplus.activity.setting.SettingTextActivity;
import cn.galrator.clipboardplus.entity.NoteEntity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.service.ProtectorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 and 3: a copy seen by KernelService saves a note and shows the ball; the ball's gestures.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyBallTest {

    /** App's start → ProtectorService → KernelService, connected as the system would connect it. */
    static ProtectorService.KernelService kernel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent protector = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ProtectorService.class, protector).create().startCommand(0, 1);
        Intent kernelIntent = shadowOf(app).getNextStartedService();
        ProtectorService.KernelService kernel = Robolectric.buildService(
                ProtectorService.KernelService.class, kernelIntent).create().startCommand(0, 1).get();
        Method connected = ProtectorService.KernelService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(kernel);
        return kernel;
    }

    /** Turns the text feature (overlay granted) and the clipboard feature on through their pages. */
    static void enableFeatures() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(SettingTextActivity.class).setup().get().findViewById(R.id.btn_open_text).performClick();
        Robolectric.buildActivity(SettingClipboardActivity.class).setup().get().findViewById(R.id.btn_open_clipboard).performClick();
    }

    static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    static View ball() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof CardView) return view;
        }
        return null;
    }

    static boolean ballShown() {
        return ball() != null && ball().getVisibility() == View.VISIBLE;
    }

    static void touch(int action, float x, float y) {
        ball().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void drag(float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 500 + dx, 500 + dy);
        touch(MotionEvent.ACTION_UP, 500 + dx, 500 + dy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void copyShowsTheBallAndSavesANote() throws Exception {
        enableFeatures();
        kernel();
        copy("hello world");
        assertTrue(ballShown());
        List<NoteEntity> notes = NoteEntity.where("iscollection = ?", "0").order("id desc").find(NoteEntity.class);
        assertEquals("hello world", notes.get(0).getContent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, ball().getVisibility());

        copy("x");
        assertEquals(View.GONE, ball().getVisibility());
        Robolectric.buildActivity(ClipboardActivity.class).setup();
        copy("while in front");
        assertEquals(View.GONE, ball().getVisibility());
    }

    @Test
    public void notifyModeShowsANotificationInstead() throws Exception {
        enableFeatures();
        kernel();
        Robolectric.buildActivity(SettingTextActivity.class).setup().get().findViewById(R.id.switch_notify).performClick();
        copy("hello world");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("hello world", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
        assertNull(ball());
    }

    @Test
    public void ballGesturesRunTheirActions() throws Exception {
        enableFeatures();
        kernel();
        copy("hello world");
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_UP, 500, 500);
        assertEquals(TextActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(View.GONE, ball().getVisibility());

        copy("hello world");
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = next();
        assertEquals(WebActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("https://www.bing.com/search?q=hello+world", search.getStringExtra("url"));
        touch(MotionEvent.ACTION_UP, 500, 500);

        copy("hello world");
        drag(0, 250);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        copy("hello world");
        drag(0, -250);
        assertEquals(SettingTextActivity.class.getName(), next().getComponent().getClassName());
        copy("hello world");
        drag(-250, 0);
        assertEquals(ClipboardActivity.class.getName(), next().getComponent().getClassName());
        copy("hello world");
        drag(250, 0);
        assertNull(next());
        assertEquals(View.GONE, ball().getVisibility());
    }

    @Test
    public void sharingToAnAppTranslatingAndHiding() throws Exception {
        Screen.useStandIns(RuntimeEnvironment.getApplication());
        enableFeatures();
        kernel();
        SettingHelper.mTriggerDragRight = SettingHelper.OPEN_APP_VIEW;
        SettingHelper.mAppNames.set(5, RuntimeEnvironment.getApplication().getString(R.string.app_name));
        copy("hello world");
        drag(250, 0);
        Intent share = next();
        assertEquals(TextActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("hello world", share.getStringExtra(Intent.EXTRA_TEXT));

        SettingHelper.mTriggerDragRight = SettingHelper.DISMISS_FLOATING_VIEW;
        copy("hello world");
        drag(250, 0);
        assertNull(next());
        assertEquals(View.GONE, ball().getVisibility());

        SettingHelper.mTriggerDragRight = SettingHelper.OPEN_TRANSLATION_VIEW;
        copy("hello world");
        drag(250, 0);
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> texts = Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        System.out.println("TranslateDialog: " + texts);
        assertTrue(texts.contains("你好 世界"));
    }

    @Test
    public void gestureThresholds() throws Exception {
        enableFeatures();
        kernel();
        copy("hello world");
        // Up to 20 px of wobble is still a click.
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 520, 480);
        touch(MotionEvent.ACTION_UP, 520, 480);
        assertEquals(TextActivity.class.getName(), next().getComponent().getClassName());

        // The ball slides along the main axis and fires only past 200 px.
        copy("hello world");
        int y = ((WindowManager.LayoutParams) ball().getLayoutParams()).y;
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 500, 700);
        assertTrue(ballShown());
        assertEquals(y + 200, ((WindowManager.LayoutParams) ball().getLayoutParams()).y);
        touch(MotionEvent.ACTION_MOVE, 650, 701);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        assertEquals(View.GONE, ball().getVisibility());
        touch(MotionEvent.ACTION_UP, 650, 701);
        assertNull(next());
    }

    @Test
    public void moveModeSavesThePosition() throws Exception {
        enableFeatures();
        kernel();
        copy("hello world");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball().getLayoutParams();
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels / 2, params.x);
        assertEquals(-metrics.heightPixels / 6, params.y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Robolectric.buildActivity(SettingTextActivity.class).setup().get().findViewById(R.id.rl_move).performClick();
        assertTrue(ballShown());
        int x = params.x;
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 300, 900);
        touch(MotionEvent.ACTION_UP, 300, 900);
        assertNull(next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, ball().getVisibility());
        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals(x - 200, config.getInt("PositionX", -1));
        copy("hello world");
        assertEquals(x - 200, params.x);
        assertEquals(-metrics.heightPixels / 6 + 400, params.y);
    }
}
