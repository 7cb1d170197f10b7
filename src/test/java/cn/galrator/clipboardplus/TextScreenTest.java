/*
 * Drives TextActivity, the screen that splits a text into tappable tags, through Robolectric.
 * Static helpers open the screen from an intent and wait for its tags, read tag texts, send
 * touches at a tag's centre, read the clipboard and pick items from the latest AlertDialog; the
 * translate and web tests reuse them. Settings are written through SettingHelper fields plus
 * saveConfig, or straight into the "config" preferences, before a screen is opened, so the screen
 * reads them at creation. setUp resets App.sLastContent before every test.
 */
package cn.galrator.clipboardplus;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.galrator.clipboardplus.activity.ClipboardActivity;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.activity.setting.SettingTextActivity;
import cn.galrator.clipboardplus.entity.NoteEntity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.widget.CircleImageView;
import cn.galrator.clipboardplus.widget.TagsLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The word-split screen, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextScreenTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Screen.useStandIns(mApp);
        App.sLastContent = null;    // every test splits its text afresh
    }

    /**
     * Chooses the local splitter and saves it, so screens opened afterwards split on this thread
     * without any network call.
     */
    static void local() {
        SettingHelper.mNLP = SettingHelper.LOCAL;
        SettingHelper.saveConfig(RuntimeEnvironment.getApplication());
    }

    /** An address on 127.0.0.1 where nothing listens. */
    static String nowhere(String path) throws Exception {
        // Port 0 makes the system choose a free port; the try block closes the socket again before
        // the address is used, so connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    /**
     * Puts the text into the "content" extra, the same extra the translate dialog uses when it
     * sends text on to this screen.
     */
    static TextActivity open(String content) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), TextActivity.class).putExtra("content", content));
    }

    /** Opens the screen and waits for its tags (the network split answers on another thread). */
    static TextActivity open(Intent intent) throws Exception {
        // setup returns after resume, but the tags can still be missing at that point, so the wait
        // below is required before any test reads them.
        final TextActivity activity = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        await(() -> ((ViewGroup) activity.findViewById(R.id.tags_layout)).getChildCount() > 0);
        return activity;
    }

    /**
     * Polls at most 400 times with 25 ms sleeps, about ten seconds, and idles the main looper each
     * round so results posted from a worker thread run. The last idle and the assertion fail the
     * test if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    static List<String> tags(Activity activity) {
        return Screen.texts(activity.findViewById(R.id.tags_layout));
    }

    static void touch(View layout, int action, View at) {
        ShadowLooper.idleMainLooper();               // lays out tags just rebuilt
        // The point is the centre of the child in the layout's own coordinates, from getLeft and
        // getTop plus half the size; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(Activity activity, String text) {
        TagsLayout layout = activity.findViewById(R.id.tags_layout);
        // indexOf picks the first tag with this text. A text that is not shown gives -1,
        // getChildAt then returns null, and touch fails.
        View tag = layout.getChildAt(tags(activity).indexOf(text));
        // A tap here is a DOWN then an UP at the same centre point, with no MOVE in between.
        touch(layout, MotionEvent.ACTION_DOWN, tag);
        touch(layout, MotionEvent.ACTION_UP, tag);
    }

    static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads only the first item of the primary clip. If nothing has been copied yet there is
        // no clip and this call throws.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String next(Activity activity) {
        // Pops the next activity start recorded on this activity's shadow and returns its class
        // name.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splitsTheTextIntoWordsToPickAndUse() throws Exception {
        // The option is saved before the screen opens, because the screen reads its settings when
        // it is created.
        SettingHelper.mOpenClipboard = true;
        SettingHelper.saveConfig(mApp);
        TextActivity activity = open("我们去北京看看天安门。");
        // The sentence becomes six tags: the words in order and the closing ideographic full stop
        // as a tag of its own.
        assertEquals(Arrays.asList("我们", "去", "北京", "看看", "天安门", "。"), tags(activity));
        // The buttons' words read: each picture draws at least 28 dp wide on the default screen.
        Screen.png(activity.getWindow().getDecorView(), "text");
        assertTrue(Screen.imageDp(activity.findViewById(R.id.btn_collection)) >= 28);
        assertTrue(Screen.imageDp(activity.findViewById(R.id.btn_clipboard)) >= 28);

        tap(activity, "北京");
        click(activity, R.id.btn_search);
        // The selected tag alone forms the query: its UTF-8 percent-encoded form is appended to
        // the default engine's address.
        assertEquals("https://www.bing.com/search?q=%E5%8C%97%E4%BA%AC", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        activity.findViewById(R.id.btn_search).performLongClick();
        // The long press opens a list of engines; item 2 sends the same encoded query to a
        // different address, so this expectation depends on the order of the engine list.
        choose(2);
        assertEquals("http://www.baidu.com.cn/s?wd=%E5%8C%97%E4%BA%AC", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        click(activity, R.id.btn_share);
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        // Sharing wraps the send intent in a chooser started from the application, so the text is
        // read from the intent stored in EXTRA_INTENT.
        assertEquals("北京", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(activity, R.id.btn_collection);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // Ordering by id descending takes the most recently collected note, which must hold the
        // selected word.
        assertEquals("北京", DataSupport.where("iscollection = ?", "1").order("id desc").find(NoteEntity.class).get(0).getContent());
        click(activity, R.id.btn_clipboard);
        assertEquals(ClipboardActivity.class.getName(), next(activity));
        click(activity, R.id.btn_setting);
        assertEquals(SettingTextActivity.class.getName(), next(activity));

        click(activity, R.id.btn_confirm);
        // Confirm copies only the selected tag and then shows the copy toast.
        assertEquals("北京", clip());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splitsLocallyOrOnTheNetworkAndFallsBackToLocal() throws Exception {
        local();
        // ACTION_SEND with text/plain and EXTRA_TEXT brings text in the way a share from another
        // app does, not through the "content" extra.
        TextActivity activity = open(new Intent(mApp, TextActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "天气很好"));
        // The local splitter yields one tag per character for this text.
        assertEquals(Arrays.asList("天", "气", "很", "好"), tags(activity));
        View nlp = activity.findViewById(R.id.btn_nlp);
        // btn_nlp's tag records which split is shown: false for the local one, true after the
        // click re-splits. The re-split answers on another thread, so the test waits for three
        // tags.
        assertEquals(false, nlp.getTag());
        nlp.performClick();
        await(() -> tags(activity).size() == 3);
        assertEquals(Arrays.asList("天气", "很", "好"), tags(activity));
        assertEquals(true, nlp.getTag());

        // Nothing listens at the address: a toast, then the local split (here of the hint).
        mApp.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("NLP", SettingHelper.NETWORK)
                .putString("BosonUrl", nowhere("/tag/analysis")).commit();
        // The preferences are committed synchronously under "NLP" and "BosonUrl", so this screen
        // tries a network split at a closed port. An intent carrying no text makes the screen
        // split its hint instead.
        TextActivity failed = open(new Intent(mApp, TextActivity.class));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("云端分词失败"));
        // Joining the tags gives back the hint exactly, so the local fallback loses no character.
        assertEquals("使用系统自带的复制操作即可激活Clipboard Plus.", String.join("", tags(failed)));
        // After the failure the flag stays false, matching the local split that is actually shown.
        assertEquals(false, failed.findViewById(R.id.btn_nlp).getTag());
    }

    @Test
    public void filterModesHideTokensAndAreRemembered() throws Exception {
        local();
        TextActivity activity = open("a b,c。");
        // "a b,c。" yields six tokens: a, the space, b, the comma, c and the full stop.
        assertEquals(6, tags(activity).size());
        click(activity, R.id.rl_filter);
        // Filter item 1 hides whitespace only; item 2 hides punctuation as well.
        choose(1);
        assertEquals(Arrays.asList("a", "b", ",", "c", "。"), tags(activity));
        click(activity, R.id.rl_filter);
        choose(2);
        assertEquals(Arrays.asList("a", "b", "c"), tags(activity));

        // A new screen starts in the last chosen filter mode and shows that mode's label.
        TextActivity again = open("a b,c。");
        assertTrue(Screen.texts(again.getWindow().getDecorView()).contains("过滤空白和标点"));
        assertEquals(Arrays.asList("a", "b", "c"), tags(again));
        // Inverse selects the hidden tokens too, but the copy leaves them out.
        click(again, R.id.btn_inverse);
        click(again, R.id.btn_confirm);
        // The copy of the inverse selection is "abc": the hidden space, comma and full stop are
        // left out.
        assertEquals("abc", clip());
    }

    @Test
    public void selectionIsCopiedInTextOrder() throws Exception {
        local();
        TextActivity activity = open("abcdef");
        // Tapping e, b, a, a leaves b and e selected, because the second tap on a deselects it.
        // The copy follows text order, giving "be" and not "eb".
        for (String tag : new String[]{"e", "b", "a", "a"}) {
            tap(activity, tag);
        }
        click(activity, R.id.btn_confirm);
        assertEquals("be", clip());
        // Inverse flips every tag, so a, c, d and f are copied as "acdf"; a long press on inverse
        // then selects all six tags.
        click(activity, R.id.btn_inverse);
        click(activity, R.id.btn_confirm);
        assertEquals("acdf", clip());
        activity.findViewById(R.id.btn_inverse).performLongClick();
        click(activity, R.id.btn_confirm);
        assertEquals("abcdef", clip());

        // Brush: one stroke picks each tag it enters once, then brush mode ends by itself.
        TagsLayout layout = activity.findViewById(R.id.tags_layout);
        click(activity, R.id.btn_brush);
        assertTrue(layout.mShift);
        // The stroke goes down on child 3 (d) and moves through children 2 (c), 1 (b) and back to
        // 2. c is entered twice but picked once, so the copy in text order is "bcd".
        int[] stroke = {3, 2, 1, 2};
        for (int i = 0; i < stroke.length; i++) {
            touch(layout, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, layout.getChildAt(stroke[i]));
        }
        touch(layout, MotionEvent.ACTION_UP, layout.getChildAt(2));
        // mShift is the layout's brush flag: the button sets it and the UP that ends the stroke
        // clears it.
        assertFalse(layout.mShift);
        click(activity, R.id.btn_confirm);
        assertEquals("bcd", clip());
    }

    @Test
    public void themesAndSideBarOfChosenAppsToShareToAndReorder() throws Exception {
        // Registers an app with an ACTION_SEND text/plain filter and puts its class first in
        // mIntentNames, so it heads the side bar.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(chat, send);
        SettingHelper.mIntentNames.add(0, chat.getClassName());
        for (int i = 2; i >= 0; i--) {                  // Bigbang/none, night/left, day/right
            SettingHelper.mTheme = i;
            SettingHelper.mSideDirection = i;
            SettingHelper.saveConfig(mApp);
            TextActivity activity = open("天气很好");
            View side = activity.findViewById(R.id.layout_side);
            // Only value 2 hides the side bar and shows the share button instead.
            assertEquals(i == 2, side.getVisibility() == View.GONE);
            assertEquals(i == 2, activity.findViewById(R.id.btn_share).getVisibility() == View.VISIBLE);
            // For 0 the side bar's left edge lies right of the tags' left edge; for 1 it does not;
            // 2 is exempt because the bar is gone.
            assertTrue(i == 2 || (i == 0) == side.getLeft() > activity.findViewById(R.id.tags_layout).getLeft());
            Screen.png(activity.getWindow().getDecorView(), "text_theme" + i);
        }
        // The screen is built with no intent, so it splits its hint, and that hint is the text
        // shared below.
        RecyclerView list = Robolectric.buildActivity(TextActivity.class).setup().get().findViewById(R.id.recycler_view);
        ShadowLooper.idleMainLooper();
        View first = list.getChildAt(0);
        assertTrue(((CircleImageView) first.findViewById(R.id.image_view)).mIsCircle);
        first.performClick();
        Intent shared = shadowOf(mApp).getNextStartedActivity();
        assertEquals(chat, shared.getComponent());
        assertEquals("使用系统自带的复制操作即可激活Clipboard Plus.", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Long press the first icon, drag it below the second: the new order is saved.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper clock by one second lets the long press time out, so the following
        // moves drag the icon instead of scrolling the list.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 1; i <= 10; i++) {
            // With y at half an icon height, ten steps of y/4 end the finger 1.25 heights below
            // the start, past the middle of the second icon.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + i * y / 4, 0));
            ShadowLooper.idleMainLooper();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y * 3, 0));
        // Reloading from preferences proves the new order was saved, not only changed in memory.
        SettingHelper.loadConfig(mApp);
        assertEquals(chat.getClassName(), SettingHelper.mIntentNames.get(1));
    }

    @Test
    public void aDragScrollsToTagsBelowTheScreenAndATapThereSelectsThem() throws Exception {
        local();
        StringBuilder text = new StringBuilder();
        // 600 letters cycling from a to z, far more tags than fit on the screen.
        for (int i = 0; i < 600; i++) {
            text.append((char) ('a' + i % 26));
        }
        TextActivity activity = open(text.toString());
        TagsLayout layout = activity.findViewById(R.id.tags_layout);
        ShadowLooper.idleMainLooper();
        View last = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(last.getBottom() > layout.getHeight());
        // Each drag runs from near the bottom to near the top; twenty of them scroll until the
        // last tag's bottom edge is in view.
        for (int i = 0; i < 20; i++) {
            float x = layout.getWidth() / 2f;
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, layout.getHeight() - 5, 0));
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 5, 0));
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        }
        assertTrue(layout.getScrollY() >= last.getBottom() - layout.getHeight());
        // Subtracts the scroll offset to turn the last tag's centre into the layout's visible
        // coordinates, where the touches are delivered.
        float y = last.getTop() - layout.getScrollY() + last.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, last.getLeft() + 2, y, 0));
        }
        click(activity, R.id.btn_confirm);
        // 599 mod 26 is 1, so the last tag, the only one tapped, is "b".
        assertEquals(String.valueOf(text.charAt(599)), clip());     // the drags selected nothing
    }
}
