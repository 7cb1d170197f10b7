/*
 * Drives the clipboard history screen end to end under Robolectric. The ball service from
 * CopyBallTest records three copies, and a left drag on the ball opens ClipboardActivity. The test
 * then taps rows and buttons through helpers shared with AccessibilityClickTest and checks the
 * rows, toasts, started intents and clipboard. contents reads the saved NoteEntity rows straight
 * from the store, newest first, so what the screen did can be compared with what was kept. The
 * steps depend on order, because rows selected by earlier taps are what later button presses act
 * on.
 */
package cn.galrator.clipboardplus;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.galrator.clipboardplus.activity.ClipboardActivity;
import cn.galrator.clipboardplus.entity.NoteEntity;
import cn.galrator.clipboardplus.helper.SettingHelper;

import static cn.galrator.clipboardplus.AccessibilityClickTest.row;
import static cn.galrator.clipboardplus.AccessibilityClickTest.rows;
import static cn.galrator.clipboardplus.AccessibilityClickTest.tap;
import static cn.galrator.clipboardplus.CopyBallTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The clipboard history screen, opened from the ball; and the rules the notes are kept by.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipboardActivityTest {

    /**
     * Returns the content of every note whose iscollection column equals the given string, ordered
     * by id descending so the newest saved copy comes first; an empty store gives an empty list.
     */
    static List<String> contents(String collection) {
        List<String> list = new ArrayList<>();
        for (NoteEntity note : NoteEntity.where("iscollection = ?", collection).order("id desc").find(NoteEntity.class)) {
            list.add(note.getContent());
        }
        return list;
    }

    @Test
    public void historyScreenSelectsStarsDeletesSharesSearchesAndCopies() throws Exception {
        // start() switches the features on and connects KernelService, so each copy below is seen
        // and saved as a note before the drag of 250 px to the left.
        start();
        for (String s : new String[]{"alpha", "beta", "gamma"}) copy(s);
        drag(-250, 0);
        // The intent that the drag started is passed in, and setup() runs create, start and
        // resume, so the list is filled before any check.
        ActivityController<ClipboardActivity> controller = Robolectric.buildActivity(ClipboardActivity.class, next()).setup();
        ClipboardActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        // Runs 300 ms of main-looper time so posted layout and list work finish before the
        // screenshot and the size check.
        idle(300);
        Screen.png(screen, "clipboard");
        // The star button must draw its picture at least 28 dp wide, measured after the image
        // matrix has scaled it.
        assertTrue(Screen.imageDp(screen.findViewById(R.id.btn_collection)) >= 28);
        // A long press on a row starts an activity that carries that row's text as its content
        // extra.
        row(screen, "beta").performLongClick();
        assertEquals("beta", next().getStringExtra("content"));

        // After tapping gamma and then alpha, rows shows " 1 " before gamma and " 2 " before
        // alpha, numbered in tap order, and nothing before beta.
        tap(screen, "gamma");
        tap(screen, "alpha");
        assertEquals(Arrays.asList(" 1 ", "gamma", "beta", " 2 ", "alpha"), rows(screen));
        // A long press on the inverse button, once 50 ms of looper time has run, leaves the three
        // rows without numbered entries.
        screen.findViewById(R.id.btn_inverse).performLongClick();
        idle(50);
        assertEquals(Arrays.asList("gamma", "beta", "alpha"), rows(screen));
        // With beta selected, the star button shows the success toast, and the collection tab then
        // lists beta alone.
        tap(screen, "beta");
        tap(screen, R.id.btn_collection);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.tv_collection);
        assertEquals(Arrays.asList("beta"), rows(screen));
        // Selecting beta on that tab and pressing star again gives the cancel toast.
        tap(screen, "beta");
        tap(screen, R.id.btn_collection);
        assertEquals("收藏取消", ShadowToast.getTextOfLatestToast());
        // Back on the history tab, deleting the selected alpha reports one record removed.
        tap(screen, R.id.tv_history);
        tap(screen, "alpha");
        tap(screen, R.id.btn_delete);
        assertEquals("已删除1条记录", ShadowToast.getTextOfLatestToast());

        // The selections gamma and beta are joined with a newline in tap order. Share both puts
        // that text on the clipboard and starts a chooser whose wrapped intent carries it as
        // EXTRA_TEXT.
        tap(screen, "gamma");
        tap(screen, "beta");
        tap(screen, R.id.btn_share);
        assertEquals("gamma\nbeta", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("gamma\nbeta", next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        tap(screen, R.id.btn_fenci);
        assertEquals("gamma\nbeta", next().getStringExtra("content"));
        // A plain tap on search uses Bing. The newline is encoded as %0A in the query, and the raw
        // text travels along as content.
        tap(screen, R.id.btn_search);
        Intent web = next();
        assertEquals("https://www.bing.com/search?q=gamma%0Abeta", web.getStringExtra("url"));
        assertEquals("gamma\nbeta", web.getStringExtra("content"));
        // A long press on search offers a list of engines; item 2 gives a Baidu query with the
        // same encoding.
        screen.findViewById(R.id.btn_search).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("http://www.baidu.com.cn/s?wd=gamma%0Abeta", next().getStringExtra("url"));
        // Confirm copies the selection, shows the toast and finishes the screen.
        tap(screen, R.id.btn_confirm);
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The screen's own copies were not kept as notes; copies count again once it is gone.
        assertEquals(Arrays.asList("gamma", "beta"), contents("0"));
        // Pausing and stopping runs the activity's leaving callbacks, after which mTextFlag must
        // be true.
        controller.pause().stop();
        assertTrue(SettingHelper.mTextFlag);
    }
}
