/*
 * Opens TranslateDialog from TextActivity's translate button and checks the dialog's texts and
 * buttons, and the toasts shown when a lookup fails. setUp reuses TextScreenTest's setup and local
 * splitter; its static open, await and clip helpers drive the screen. translate() clicks the
 * button and waits until the latest dialog differs from the one recorded before the click, because
 * the lookup answers on another thread.
 */
package cn.galrator.clipboardplus;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.galrator.clipboardplus.activity.GuideActivity;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.widget.TranslateDialog;

import static cn.galrator.clipboardplus.TextScreenTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The translate dialog opened from the word-split screen; the answer shown or its error.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranslateDialogTest {
    @Before
    public void setUp() throws Exception {
        new TextScreenTest().setUp();
        TextScreenTest.local();
    }

    private static Dialog translate(Activity activity) throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btn_translate).performClick();
        // A failed lookup opens no dialog, so this wait would then fail; failedLookupsAreToasted
        // watches the toast instead.
        await(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private static java.util.List<String> texts(Dialog dialog) {
        return Screen.texts(dialog.getWindow().getDecorView());
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void translatesTheTextAndActsOnTheTranslation() throws Exception {
        TextActivity activity = TextScreenTest.open("hello world");
        Dialog dialog = translate(activity);
        assertTrue(dialog instanceof TranslateDialog && dialog.isShowing());
        // In the dialog's window texts, index 0 is the source, index 1 a label and index 2 the
        // translation.
        assertEquals("hello world", texts(dialog).get(0));
        assertEquals("你好 世界", texts(dialog).get(2));
        Screen.png(dialog.getWindow().getDecorView(), "translate");

        ((EditText) dialog.findViewById(R.id.text_translate_origin)).setText("good night");
        // Refresh translates the edited source; change then swaps the two, so the translation
        // becomes the source and the old source becomes the result.
        click(dialog, R.id.btn_refresh);
        await(() -> texts(dialog).contains("晚安"));
        click(dialog, R.id.btn_change);
        await(() -> texts(dialog).get(0).equals("晚安"));
        assertEquals("good night", texts(dialog).get(2));
        click(dialog, R.id.btn_engine);
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.btn_copy);
        // Copy takes the translation shown, "good night", and closes the dialog.
        assertEquals("good night", TextScreenTest.clip());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // Each of these buttons closes its dialog, so every check opens a fresh one. btn_cp sends
        // the translation to a new screen through the "content" extra.
        Dialog split = translate(activity);
        click(split, R.id.btn_cp);
        assertEquals("你好 世界", shadowOf(activity).getNextStartedActivity().getStringExtra("content"));
        assertFalse(split.isShowing());
        Dialog setting = translate(activity);
        click(setting, R.id.btn_setting);
        assertEquals(GuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Dialog close = translate(activity);
        click(close, R.id.btn_close);
        assertFalse(close.isShowing());
    }

    @Test
    public void failedLookupsAreToasted() throws Exception {
        // The answer's error code: no dialog opens.
        TextActivity activity = TextScreenTest.open("qwxz");
        Dialog before = ShadowDialog.getLatestDialog();
        TextScreenTest.click(activity, R.id.btn_translate);
        // The toast carries the error code from the answer; the unchanged latest dialog below
        // shows that no dialog opened.
        await(() -> "翻译失败(错误码60): 无词典结果".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, ShadowDialog.getLatestDialog());

        // A refresh that fails keeps the shown translation.
        Dialog dialog = translate(TextScreenTest.open("apple"));
        // Clearing toasts lets the wait below detect a new toast instead of an earlier one.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.text_translate_origin)).setText("qwxz");
        click(dialog, R.id.btn_refresh);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("翻译失败(错误码60): 无词典结果", ShadowToast.getTextOfLatestToast());
        // The source field shows the failed text while the translation still holds the previous
        // answer.
        assertEquals(Arrays.asList("qwxz", "翻译", "苹果"), texts(dialog).subList(0, 3));

        // Nothing listens at the address.
        SettingHelper.mYoudaoUrl = TextScreenTest.nowhere("/openapi.do");
        ShadowToast.reset();
        click(dialog, R.id.btn_change);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("翻译失败: "));
    }
}
