package cn.galrator.clipboardplus;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import cn.galrator.clipboardplus.activity.ClipboardActivity;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.activity.WebActivity;
import cn.galrator.clipboardplus.entity.NoteEntity;
import cn.galrator.clipboardplus.helper.SettingHelper;

import static cn.galrator.clipboardplus.AccessibilityClickTest.row;
import static cn.galrator.clipboardplus.AccessibilityClickTest.rowTexts;
import static cn.galrator.clipboardplus.AccessibilityClickTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the clipboard history screen, opened from the ball; and the notes' storage rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipboardActivityTest {

    @Test
    public void historyScreenSelectsStarsDeletesSharesSearchesAndCopies() throws Exception {
        CopyBallTest.enableFeatures();
        CopyBallTest.kernel();
        for (String s : new String[]{"alpha", "beta", "gamma"}) CopyBallTest.copy(s);
        CopyBallTest.drag(-250, 0);
        ActivityController<ClipboardActivity> controller = Robolectric.buildActivity(ClipboardActivity.class, CopyBallTest.next()).setup();
        ClipboardActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        AccessibilityClickTest.idle(300);
        System.out.println("ClipboardActivity: " + Screen.texts(screen) + " " + Screen.png(screen, "clipboard_activity"));
        assertFalse(SettingHelper.mTextFlag);

        tap(row(screen, "gamma"));
        tap(row(screen, "alpha"));
        assertEquals(Arrays.asList(" 1 ", "gamma", " 2 ", "alpha"), rowTexts(screen, "gamma", "alpha"));
        activity.findViewById(R.id.btn_inverse).performLongClick();
        AccessibilityClickTest.idle(50);
        assertEquals(Arrays.asList("gamma", "alpha"), rowTexts(screen, "gamma", "alpha"));
        tap(row(screen, "beta"));
        tap(activity.findViewById(R.id.btn_collection));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.tv_collection));
        assertEquals(Arrays.asList("beta"), Screen.texts(activity.findViewById(R.id.recycler_view)));
        tap(row(screen, "beta"));
        tap(activity.findViewById(R.id.btn_collection));
        assertEquals("收藏取消", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.tv_history));
        tap(row(screen, "alpha"));
        tap(activity.findViewById(R.id.btn_delete));
        assertEquals("已删除1条记录", ShadowToast.getTextOfLatestToast());

        tap(row(screen, "gamma"));
        tap(row(screen, "beta"));
        tap(activity.findViewById(R.id.btn_share));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("gamma\nbeta", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("gamma\nbeta", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        tap(activity.findViewById(R.id.btn_fenci));
        assertEquals("gamma\nbeta", shadowOf(activity).getNextStartedActivity().getStringExtra("content"));
        tap(activity.findViewById(R.id.btn_search));
        assertEquals("https://www.bing.com/search?q=gamma%0Abeta", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        activity.findViewById(R.id.btn_search).performLongClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 2, 2);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("http://www.baidu.com.cn/s?wd=gamma%0Abeta", search.getStringExtra("url"));
        tap(activity.findViewById(R.id.btn_confirm));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        assertTrue(SettingHelper.mTextFlag);
        // Only the ball's copies became notes: the screen's own copies were not saved.
        assertEquals(2, NoteEntity.where("id > ?", "0").find(NoteEntity.class).size());

        activity = Robolectric.buildActivity(ClipboardActivity.class).setup().get();
        AccessibilityClickTest.idle(300);
        row(activity.getWindow().getDecorView(), "beta").performLongClick();
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("beta", text.getStringExtra("content"));
    }

    @Test
    public void notesAreInsertedUpdatedDeletedAndListedNewestFirst() {
        NoteEntity first = new NoteEntity("first", false, 1L);
        NoteEntity second = new NoteEntity("second", false, 2L);
        assertTrue(first.save());
        assertTrue(second.save());
        assertEquals(Arrays.asList("second", "first"), contents("0"));
        first.setCollection(true);
        first.save();
        assertEquals(Arrays.asList("second"), contents("0"));
        assertEquals(Arrays.asList("first"), contents("1"));
        NoteEntity loaded = NoteEntity.where("iscollection = ?", "1").order("id desc").find(NoteEntity.class).get(0);
        loaded.setCollection(false);
        loaded.save();
        assertEquals(Arrays.asList("second", "first"), contents("0"));
        assertEquals(1, second.delete());
        assertEquals(0, second.delete());
        assertEquals(0, new NoteEntity("never saved", false, 3L).delete());
        assertEquals(Arrays.asList("first"), contents("0"));
        // Values are bound, not spliced into the SQL.
        new NoteEntity("it's \"quoted\"", false, 4L).save();
        assertEquals("it's \"quoted\"", contents("0").get(0));
    }

    static List<String> contents(String collection) {
        List<String> list = new java.util.ArrayList<>();
        for (NoteEntity note : NoteEntity.where("iscollection = ?", collection).order("id desc").find(NoteEntity.class)) {
            list.add(note.getContent());
        }
        return list;
    }
}
