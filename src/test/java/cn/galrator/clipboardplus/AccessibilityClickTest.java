/*
 * Robolectric tests of how accessibility clicks become app actions. Hand-built node and event
 * objects from the package com.chat are fed to KernelService, or straight to EventDispatcher.
 * Effects are read back as started activities, the ball, and the floating clipboard window. The
 * static clock sTime moves forward across calls so that click batches never merge. Helpers tap the
 * window's views by id or by row text and read the list's texts, and SettingHelper.mWhiteSet is
 * shown to silence a package.
 */
package cn.galrator.clipboardplus;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.service.ProtectorService.KernelService;
import cn.galrator.clipboardplus.util.EventDispatcher;

import static cn.galrator.clipboardplus.CopyBallTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Accessibility clicks (KernelService, EventDispatcher) and the floating clipboard. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityClickTest {
    /**
     * Shared event clock; each clicks() batch first jumps 5000 ms ahead, far past the click
     * interval, so it starts a fresh count.
     */
    private static long sTime;

    /**
     * Every node gets the same on-screen bounds, so nodes differ only by class name and text;
     * "EditText" becomes android.widget.EditText.
     */
    static AccessibilityNodeInfo node(String className, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(new TextView(app()));
        node.setClassName("android.widget." + className);
        node.setText(text);
        node.setBoundsInScreen(new Rect(0, 50, 300, 100));
        return node;
    }

    /**
     * The source node is attached through Robolectric's accessibility record shadow. The package
     * is always com.chat, which the white-list steps add to SettingHelper.mWhiteSet.
     */
    static AccessibilityEvent event(int type, AccessibilityNodeInfo node, long time) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName("com.chat");
        event.setEventTime(time);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(node);
        return event;
    }

    /** count clicks 300 ms apart, long after the last ones. */
    static void clicks(KernelService kernel, AccessibilityNodeInfo node, int count) {
        sTime += 5000;
        // From sTime 0 with count 3, events land at 5300, 5600 and 5900, each gap 300 ms and under
        // the dispatcher's interval.
        for (int i = 0; i < count; i++) kernel.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, node, sTime += 300));
    }

    /** Clicks the view with the id, or the row with the text. */
    static void tap(View root, Object what) {
        (what instanceof String ? row(root, (String) what) : root.findViewById((Integer) what)).performClick();
        idle(50);
    }

    /**
     * Returns the first direct child of the recycler view whose texts include the text, or null,
     * so tapping a row that is not there throws.
     */
    static View row(View root, String text) {
        ViewGroup list = root.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screen.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The list's texts with the numbers of selected rows. */
    static List<String> rows(View root) {
        return Screen.texts(root.findViewById(R.id.recycler_view));
    }

    @Test
    public void clicksOnTextAndInputBoxesFollowTheTriggers() throws Exception {
        KernelService kernel = start();
        AccessibilityNodeInfo text = node("TextView", "hello world");
        // Defaults: a double click on text opens TextActivity, a long press shows the ball,
        // a triple click on an input box opens the floating clipboard.
        clicks(kernel, text, 2);
        // The double click on text starts an activity whose "content" extra is the node's text.
        assertEquals("hello world", next().getStringExtra("content"));
        assertTrue(!ballShown());
        kernel.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, text, sTime));
        assertTrue(ballShown());
        // The long press shows the ball but starts no activity.
        assertNull(next());
        AccessibilityNodeInfo box = node("EditText", "");
        // Two clicks on an input box leave the floating clipboard hidden; only the third click in
        // the batch opens it.
        clicks(kernel, box, 2);
        assertEquals(View.GONE, window(R.id.tv_history).getVisibility());
        clicks(kernel, box, 3);
        assertEquals(View.VISIBLE, window(R.id.tv_history).getVisibility());
        // Once com.chat is white-listed, the same double click on text starts nothing.
        SettingHelper.mWhiteSet.add("com.chat");
        clicks(kernel, text, 2);
        assertNull(next());
    }

    @Test
    public void floatingClipboardSelectsStarsDeletesAndPastes() throws Exception {
        KernelService kernel = start();
        for (String s : new String[]{"one", "two", "three", "four"}) copy(s);
        AccessibilityNodeInfo box = node("EditText", "");
        clicks(kernel, box, 3);
        View view = window(R.id.tv_history);
        idle(300);

        tap(view, "four");
        tap(view, "two");
        // The list is newest first. Selected rows are preceded by their selection number, so four,
        // tapped first, is " 1 " and two is " 2 ".
        assertEquals(Arrays.asList(" 1 ", "four", "three", " 2 ", "two", "one"), rows(view));
        tap(view, R.id.btn_inverse);
        // Inverse selects exactly the unselected rows, three and one, numbered in list order.
        assertEquals(Arrays.asList("four", " 1 ", "three", "two", " 2 ", "one"), rows(view));
        tap(view, R.id.btn_collection);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        tap(view, R.id.tv_collection);
        // The collection tab lists only the rows just starred.
        assertEquals(Arrays.asList("three", "one"), rows(view));
        tap(view, "one");
        tap(view, R.id.btn_collection);
        // Starring again with a single already-starred row selected removes it and gives the other
        // toast.
        assertEquals("收藏取消", ShadowToast.getTextOfLatestToast());
        tap(view, R.id.tv_history);
        tap(view, "four");
        tap(view, R.id.btn_delete);
        assertEquals("已删除1条记录", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("two", "one"), rows(view));

        tap(view, "one");
        tap(view, "two");
        tap(view, R.id.btn_confirm);
        // Confirm joins the selected texts with newlines in tap order and performs ACTION_PASTE on
        // the input box node that opened the window.
        assertEquals("one\ntwo", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_PASTE), ((ShadowAccessibilityNodeInfo) Shadow.extract(box)).getPerformedActions());
        assertEquals(Arrays.asList("two", "one"), ClipboardActivityTest.contents("0"));
        idle(300);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(SettingHelper.mTextFlag);
        clicks(kernel, box, 3);
        // The dismiss button hides the window as well, without pasting.
        tap(view, R.id.btn_dismiss);
        idle(300);
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void doubleAndTripleClicksFollowTheIntervalAndTheWhiteList() {
        final List<String> calls = new ArrayList<>();
        EventDispatcher dispatcher = new EventDispatcher(new EventDispatcher.Callback() {
            public void onDoubleClick(AccessibilityEvent event, AccessibilityNodeInfo source) { calls.add("double " + event.getEventTime()); }
            public void onTripleClick(AccessibilityEvent event, AccessibilityNodeInfo source) { calls.add("triple " + event.getEventTime()); }
            public void onLongClick(AccessibilityEvent event, AccessibilityNodeInfo source) { calls.add("long " + event.getEventTime()); }
        });
        AccessibilityNodeInfo a = node("TextView", "a");
        AccessibilityNodeInfo b = node("TextView", "b");
        int click = AccessibilityEvent.TYPE_VIEW_CLICKED;
        // Each gap counts from the previous click and must stay under mInterval (1000 ms).
        for (long t : new long[]{1000, 1999, 2998, 3997, 4996, 10000, 11000}) dispatcher.onAccessibilityEvent(event(click, a, t));
        dispatcher.onAccessibilityEvent(event(click, b, 11500));
        dispatcher.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, b, 11600));
        dispatcher.onAccessibilityEvent(event(click, b, 11700));
        // Worked trace: 1000 starts a count, 1999 makes a double and 2998 a triple. The count then
        // restarts, so 3997 is a first click and 4996 a double. From 10000 to 11000 the gap is
        // exactly 1000, which is not under the interval, so no double. Node b at 11500 starts a
        // new count, the long click fires at once, and the b click at 11700 is still counted as a
        // double after 11500.
        assertEquals(Arrays.asList("double 1999", "triple 2998", "double 4996", "long 11600", "double 11700"), calls);
        calls.clear();
        SettingHelper.mWhiteSet.add("com.chat");
        // White-listing com.chat silences the dispatcher itself, even for long clicks.
        dispatcher.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, b, 12000));
        assertEquals(0, calls.size());
    }
}
