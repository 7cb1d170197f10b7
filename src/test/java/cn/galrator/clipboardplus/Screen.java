/*
 * Gives screen tests ways to read, save and measure what a view draws, and routes the app's
 * network calls to local servers. Text is collected depth first, and hidden subtrees are skipped.
 * The three servers start once per JVM, and their addresses are kept in static fields, so later
 * useStandIns calls only rewrite the preferences and reload SettingHelper.
 */
package cn.galrator.clipboardplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.BosonNLPServer;
import standin.OCRServer;
import standin.YoudaoServer;

import cn.galrator.clipboardplus.helper.SettingHelper;

/**
 * Test helpers: reads a screen's texts, writes it as a PNG, and points the app's service
 * addresses at the stand-in servers of stubs/ on 127.0.0.1.
 */
public class Screen {
    /**
     * Null until the first useStandIns call; all three are set together, so sBoson alone shows
     * whether the servers are up.
     */
    private static String sBoson, sYoudao, sOCR;

    public static void useStandIns(Context context) throws Exception {
        if (sBoson == null) {
            // Each server reports the port it bound, which is read back to build its URL.
            sBoson = "http://127.0.0.1:" + BosonNLPServer.start(0).getAddress().getPort() + "/tag/analysis";
            sYoudao = "http://127.0.0.1:" + YoudaoServer.start(0).getAddress().getPort() + "/openapi.do";
            sOCR = "http://127.0.0.1:" + OCRServer.start(0).getAddress().getPort() + "/vision/v1.0/ocr";
        }
        // commit writes synchronously, so loadConfig on the next line reads the new addresses into
        // SettingHelper.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("BosonUrl", sBoson).putString("YoudaoUrl", sYoudao)
                .putString("OCRUrl", sOCR).commit();
        SettingHelper.loadConfig(context);
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden or gone
        // text never appears.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are dropped, and each parent's text comes before its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static File png(View view, String name) throws Exception {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The width, in dp, at which an image button draws its picture. */
    public static float imageDp(View view) {
        ImageView image = (ImageView) view;
        // Mapping the drawable's bounds through the image matrix gives the size after scaling, and
        // dividing by density turns pixels into dp; for example, 84 px at density 3 is 28 dp.
        RectF drawn = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(drawn);
        return drawn.width() / image.getResources().getDisplayMetrics().density;
    }
}
