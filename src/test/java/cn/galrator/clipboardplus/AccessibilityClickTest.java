package cn.galrator.clipboardplus;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.entity.NoteEntity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.service.ProtectorService;
import cn.galrator.clipboardplus.util.EventDispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4 (accessibility clicks through KernelService and EventDispatcher) and job 5 (the floating
 * clipboard ClipboardView).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessibilityClickTest {

    static AccessibilityNodeInfo node(String className, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(new TextView(RuntimeEnvironment.getApplication()));
        node.setClassName(className);
        node.setText(text);
        node.setBoundsInScreen(new Rect(0, 50, 300, 100));
        return node;
    }

    static AccessibilityEvent event(int type, String pkg, AccessibilityNodeInfo node, long time) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        event.setEventTime(time);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(node);
        return event;
    }

    private static long sTime;

    /** count clicks 300 ms apart, well after the last ones. */
    static void clicks(ProtectorService.KernelService kernel, AccessibilityNodeInfo node, int count) {
        sTime += 5000;
        for (int i = 0; i < count; i++) {
            kernel.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.chat", node, sTime += 300));
        }
    }

    static View clipboardView() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.tv_history) != null) return view;
        }
        return null;
    }

    static void tap(View view) {
        view.performClick();
        idle(50);
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void clicksOnTextAndInputBoxesFollowTheTriggers() throws Exception {
        CopyBallTest.enableFeatures();
        ProtectorService.KernelService kernel = CopyBallTest.kernel();
        AccessibilityNodeInfo text = node("android.widget.TextView", "hello world");
        // Defaults: double click on text opens TextActivity, long press shows the ball,
        // triple click on an input box opens the floating clipboard.
        clicks(kernel, text, 2);
        Intent intent = CopyBallTest.next();
        assertEquals(TextActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("hello world", intent.getStringExtra("content"));
        assertFalse(CopyBallTest.ballShown());
        kernel.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "com.chat", text, sTime += 300));
        assertTrue(CopyBallTest.ballShown());
        assertNull(CopyBallTest.next());

        AccessibilityNodeInfo box = node("android.widget.EditText", "");
        clicks(kernel, box, 2);
        assertEquals(View.GONE, clipboardView().getVisibility());
        clicks(kernel, box, 3);
        assertEquals(View.VISIBLE, clipboardView().getVisibility());

        SettingHelper.mWhiteSet.add("com.chat");
        clicks(kernel, text, 2);
        assertNull(CopyBallTest.next());
    }

    @Test
    public void floatingClipboardSelectsStarsDeletesAndPastes() throws Exception {
        CopyBallTest.enableFeatures();
        ProtectorService.KernelService kernel = CopyBallTest.kernel();
        for (String s : new String[]{"one", "two", "three", "four"}) CopyBallTest.copy(s);
        AccessibilityNodeInfo box = node("android.widget.EditText", "");
        clicks(kernel, box, 3);
        View view = clipboardView();
        int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        assertEquals(height - 100, view.getLayoutParams().height);
        idle(300);
        System.out.println("ClipboardView: " + Screen.texts(view) + " " + Screen.png(view, "clipboard_view"));

        tap(row(view, "four"));
        tap(row(view, "two"));
        assertEquals(Arrays.asList(" 1 ", "four", " 2 ", "two"), rowTexts(view, "four", "two"));
        tap(view.findViewById(R.id.btn_inverse));
        assertEquals(Arrays.asList(" 1 ", "three", " 2 ", "one"), rowTexts(view, "three", "one"));
        tap(view.findViewById(R.id.btn_collection));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        tap(view.findViewById(R.id.tv_collection));
        assertEquals(Arrays.asList("three", "one"), rowTexts(view, "three", "one"));
        tap(row(view, "one"));
        tap(view.findViewById(R.id.btn_collection));
        assertEquals("收藏取消", ShadowToast.getTextOfLatestToast());
        tap(view.findViewById(R.id.tv_history));
        tap(row(view, "four"));
        tap(view.findViewById(R.id.btn_delete));
        assertEquals("已删除1条记录", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("one", "two"), rowTexts(view, "one", "two"));

        tap(row(view, "two"));
        tap(row(view, "one"));
        tap(view.findViewById(R.id.btn_confirm));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("two\none", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_PASTE),
                ((ShadowAccessibilityNodeInfo) Shadow.extract(box)).getPerformedActions());
        assertEquals(3, NoteEntity.where("id > ?", "0").find(NoteEntity.class).size());
        idle(300);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(SettingHelper.mTextFlag);

        clicks(kernel, box, 3);
        assertEquals(View.VISIBLE, view.getVisibility());
        tap(view.findViewById(R.id.btn_dismiss));
        idle(300);
        assertEquals(View.GONE, view.getVisibility());
    }

    /** The row of the list that shows text, laid out by the window. */
    static View row(View root, String text) {
        ViewGroup list = root.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screen.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static List<String> rowTexts(View root, String... texts) {
        List<String> all = new ArrayList<>();
        for (String text : texts) all.addAll(Screen.texts(row(root, text)));
        return all;
    }

    @Test
    public void doubleAndTripleClicksFollowTheIntervalAndTheWhiteList() {
        SettingHelper.loadConfig(RuntimeEnvironment.getApplication());
        final List<String> calls = new ArrayList<>();
        EventDispatcher dispatcher = new EventDispatcher(new EventDispatcher.Callback() {
            public void onDoubleClick(AccessibilityEvent event, AccessibilityNodeInfo source) { calls.add("double " + event.getEventTime()); }
            public void onTripleClick(AccessibilityEvent event, AccessibilityNodeInfo source) { calls.add("triple " + event.getEventTime()); }
            public void onLongClick(AccessibilityEvent event, AccessibilityNodeInfo source) { calls.add("long " + event.getEventTime()); }
        });
        AccessibilityNodeInfo a = node("android.widget.TextView", "a");
        AccessibilityNodeInfo b = node("android.widget.TextView", "b");
        int click = AccessibilityEvent.TYPE_VIEW_CLICKED;
        // Each gap counts from the previous click and must stay under mInterval (1000 ms).
        for (long t : new long[]{1000, 1999, 2998, 3997, 4996}) dispatcher.onAccessibilityEvent(event(click, "com.chat", a, t));
        assertEquals(Arrays.asList("double 1999", "triple 2998", "double 4996"), calls);
        calls.clear();
        dispatcher.onAccessibilityEvent(event(click, "com.chat", a, 10000));
        dispatcher.onAccessibilityEvent(event(click, "com.chat", a, 11000));
        dispatcher.onAccessibilityEvent(event(click, "com.chat", b, 11500));
        dispatcher.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "com.chat", b, 11600));
        dispatcher.onAccessibilityEvent(event(click, "com.chat", b, 11700));
        assertEquals(Arrays.asList("long 11600", "double 11700"), calls);
        calls.clear();
        SettingHelper.mWhiteSet.add("com.chat");
        dispatcher.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "com.chat", b, 12000));
        dispatcher.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "com.mail", b, 12100));
        assertEquals(Arrays.asList("long 12100"), calls);
    }
}
