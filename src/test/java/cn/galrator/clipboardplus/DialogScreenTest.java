/*
 * Checks DialogActivity, which is opened with a "content" extra. It must be exported, show the
 * text, finish by itself after 3 s, hand the text to TextActivity on a tap, open a web search for
 * it, and close at once on empty content. open builds the activity through setup with the extra
 * set, and each check reads the intent the activity started through its shadow.
 */
package cn.galrator.clipboardplus;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.galrator.clipboardplus.activity.DialogActivity;
import cn.galrator.clipboardplus.activity.TextActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DialogActivity, registered and exported, shows "content" at the top and closes after 3 s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogScreenTest {

    @Test
    public void showsTheContentClosesAfterThreeSecondsAndATapOpensTheSplitScreen() throws Exception {
        // Reads the flag through the package manager, so the declared activity entry is what gets
        // checked.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), DialogActivity.class), 0).exported);
        DialogActivity dialog = open("hello world");
        View screen = dialog.getWindow().getDecorView();
        // Prints the visible texts and writes target/dialog.png.
        System.out.println(Screen.texts(screen) + " " + Screen.png(screen, "dialog"));
        assertEquals("hello world", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        // Sleeps 3.3 s of real time, just past 3 s, and then runs the pending main-looper tasks
        // before checking that the dialog finished.
        Thread.sleep(3300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());

        dialog = open("hello world");
        // Tapping the root view starts TextActivity with the same content and finishes the dialog.
        dialog.findViewById(R.id.activity_dialog).performClick();
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello world", next.getStringExtra("content"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void searchOpensTheWebSearchAndEmptyContentCloses() {
        DialogActivity dialog = open("a&b c");
        dialog.findViewById(R.id.dialog_search).performClick();
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The search starts an ACTION_VIEW Baidu query with the text percent-encoded: & becomes
        // %26 and the space becomes %20, not +.
        assertEquals("http://www.baidu.com.cn/s?wd=a%26b%20c", next.getDataString());
        assertTrue(dialog.isFinishing());

        // Empty content finishes the activity at once, while a single character keeps it open.
        assertTrue(open("").isFinishing());
        assertFalse(open("x").isFinishing());
    }

    private static DialogActivity open(String content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("content", content);
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }
}
