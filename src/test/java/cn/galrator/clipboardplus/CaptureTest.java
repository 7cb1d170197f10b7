/*
 * Robolectric tests of screen capture. CaptureActivity lets the user draw, move and resize a
 * selection rectangle. CaptureService then takes a frame through MediaProjection, crops it to the
 * selection, and saves it, shares it or runs OCR on it, putting the text on the clipboard. Three
 * shadows act as the device: Device paints a white screen with two text lines when a virtual
 * display is made, Grant hands out a projection only for RESULT_OK, and Frames passes that bitmap
 * to the ImageReader whose surface the display was given. Frames must have registered its surface
 * before createVirtualDisplay looks it up, and frames arrive only when the main looper runs.
 */
package cn.galrator.clipboardplus;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import cn.galrator.clipboardplus.activity.CaptureActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.service.CaptureService;
import cn.galrator.clipboardplus.widget.CaptureView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Select a region in CaptureActivity, then CaptureService shares, reads (OCR) or saves it.
 * The device's screen is played by {@link Device}, {@link Grant} and {@link Frames}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CaptureTest.Device.class, CaptureTest.Grant.class, CaptureTest.Frames.class})
public class CaptureTest {

    /**
     * Stand-in of the device: the projection's display mirrors a white screen with "HELLO OCR" and
     * "COPY THIS" written at 40,140 and 40,220; the frame reaches the ImageReader behind the display's surface after the display is made.
     */
    @Implements(MediaProjection.class)
    public static class Device {
        /**
         * Replaces the real constructor so that a projection can be built with a null impl, as
         * Grant does.
         */
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager manager) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(40);
            canvas.drawText("HELLO OCR", 40, 140, paint);
            canvas.drawText("COPY THIS", 40, 220, paint);
            // Found by the very Surface object that Frames.nativeGetSurface registered, so the
            // display's surface must come from such a reader.
            Frames frames = Frames.sBySurface.get(surface);
            // Posted rather than shown at once, so the frame arrives on the next main-looper idle,
            // after the caller has finished setting up.
            new Handler(Looper.getMainLooper()).post(() -> frames.show(screen));
            return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                    .createVirtualDisplay(name, width, height, dpi, surface, 0);
        }

        @Implementation
        protected void stop() {
        }
    }

    /** The system's grant: a projection for an accepted prompt. */
    @Implements(MediaProjectionManager.class)
    public static class Grant {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Any other result code yields null, as a refused prompt would.
            return resultCode == Activity.RESULT_OK ? new MediaProjection(RuntimeEnvironment.getApplication(), null) : null;
        }
    }

    /** The native side of ImageReader: hands on the frames shown on its surface, as RGBA rows. */
    @Implements(ImageReader.class)
    public static class Frames {
        static final Map<Surface, Frames> sBySurface = new HashMap<>();
        @RealObject
        ImageReader mReader;
        Bitmap mFrame;

        @Implementation
        protected static void nativeClassInit() {
        }

        @Implementation
        protected void nativeInit(Object self, int w, int h, int maxImages, long usage, int format, int dataSpace) {
        }

        @Implementation
        protected void nativeClose() {
        }

        @Implementation
        protected Surface nativeGetSurface() {
            Surface surface = new Surface();
            sBySurface.put(surface, this);
            return surface;
        }

        @Implementation
        protected Image acquireLatestImage() {
            // Each frame is consumed once, so a second acquire before the next show returns null.
            final Bitmap frame = mFrame;
            mFrame = null;
            if (frame == null) {
                return null;
            }
            // rows padded past the screen's width, as devices often give them
            final Bitmap rows = Bitmap.createBitmap(frame.getWidth() + 16, frame.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(rows).drawBitmap(frame, 0, 0, null);
            // Each row is (width + 16) * 4 bytes; a 1080-wide screen gives 4384-byte rows, so
            // readers must step by getRowStride, not by width * 4.
            final ByteBuffer buffer = ByteBuffer.allocate(rows.getByteCount());
            rows.copyPixelsToBuffer(buffer);
            buffer.rewind();
            final Image.Plane plane = new Image.Plane() {
                public int getRowStride() { return rows.getRowBytes(); }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return buffer; }
            };
            // A minimal image with one RGBA plane; its timestamp and transform are 0 and close
            // does nothing.
            return new Image() {
                public int getFormat() { return PixelFormat.RGBA_8888; }
                public int getWidth() { return frame.getWidth(); }
                public int getHeight() { return frame.getHeight(); }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Plane[] getPlanes() { return new Plane[]{plane}; }
                public void close() { }
            };
        }

        void show(Bitmap frame) {
            // Stores the frame, then raises the reader's available-image event through the static
            // postEventFromNative hook, the path native frames take.
            mFrame = frame;
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(mReader)));
        }
    }

    private App mApp;

    @Before
    public void setUp() throws Exception {
        mApp = (App) RuntimeEnvironment.getApplication();
        Screen.useStandIns(mApp);
    }

    @Test
    public void selectRegionThenCopyItsTextByOcr() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        View cp = activity.findViewById(R.id.btn_cp);
        CaptureView view = (CaptureView) activity.findViewById(R.id.capture_view);
        assertEquals(View.GONE, cp.getVisibility());
        touch(view, MotionEvent.ACTION_DOWN, 20, 80);
        touch(view, MotionEvent.ACTION_MOVE, 300, 170);
        assertEquals(View.GONE, cp.getVisibility());
        // The copy button appears only when the finger lifts, not during the drag.
        touch(view, MotionEvent.ACTION_UP, 300, 170);
        assertEquals(View.VISIBLE, cp.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("picture: " + Screen.png(screen, "capture"));

        shadowOf(mApp).clearStartedServices();
        cp.performClick();
        // Accepting the capture prompt makes the activity start CaptureService, whose intent the
        // test then runs by hand.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent());
        run(shadowOf(mApp).getNextStartedService());
        assertTrue(activity.isFinishing());
        // OCR finishes off the main thread, so the toast is polled for.
        waitFor("HELLO OCR");
        ClipboardManager cm = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HELLO OCR", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theSelectionIsNormalisedMovedAndResized() {
        CaptureView view = Robolectric.buildActivity(CaptureActivity.class).setup().get()
                .findViewById(R.id.capture_view);
        // drawn from bottom right to top left
        touch(view, MotionEvent.ACTION_DOWN, 200, 300);
        touch(view, MotionEvent.ACTION_MOVE, 100, 150);
        touch(view, MotionEvent.ACTION_UP, 100, 150);
        // Normalised so that left < right and top < bottom, whatever the drag direction.
        assertEquals(new RectF(100, 150, 200, 300), view.getRectF());
        // moved by its inside
        touch(view, MotionEvent.ACTION_DOWN, 150, 220);
        touch(view, MotionEvent.ACTION_MOVE, 160, 200);
        touch(view, MotionEvent.ACTION_UP, 160, 200);
        // A drag that starts inside moves the whole rectangle by the finger's delta (+10, -20):
        // 100,150 becomes 110,130.
        assertEquals(new RectF(110, 130, 210, 280), view.getRectF());
        // resized by its right-bottom handle
        touch(view, MotionEvent.ACTION_DOWN, 205, 285);
        touch(view, MotionEvent.ACTION_MOVE, 245, 305);
        touch(view, MotionEvent.ACTION_UP, 245, 305);
        // A touch at 205,285, near the bottom-right corner 210,280, grabs that handle: the corner
        // follows the delta (+40, +20) to 250,300 while the top-left stays.
        assertEquals(new RectF(110, 130, 250, 300), view.getRectF());
    }

    @Test
    public void theShotIsCroppedToTheSelectionThenSavedOrShared() throws Exception {
        grant();
        // Mode 2 saves; the 100 by 60 selection yields a 100x60 image despite its fractional left
        // edge.
        run(capture(2, new RectF(30.4f, 90, 130.4f, 150)));
        String toast = ShadowToast.getTextOfLatestToast().toString();
        Bitmap saved;
        // The toast holds the saved file's path from its first slash on.
        try (InputStream in = new FileInputStream(toast.substring(toast.indexOf('/')))) {
            saved = BitmapFactory.decodeStream(in);
        }
        assertEquals(100, saved.getWidth());
        assertEquals(60, saved.getHeight());
        // Crop pixel 5,5 is screen pixel 35,95, above the first text line, so it is white.
        assertEquals(Color.WHITE, saved.getPixel(5, 5));

        // a selection past the screen's edge is cut there, padding left out; shared through a content: address
        DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
        // Mode 0 shares; the selection runs past the right and bottom edges and is cut at both.
        run(capture(0, new RectF(metrics.widthPixels - 20, 400, 999, 999)));
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // (left open: closing a provider's stream needs java.io opened to Robolectric on Java 17)
        Bitmap shared = BitmapFactory.decodeStream(mApp.getContentResolver().openInputStream(uri));
        assertEquals(20, shared.getWidth());
        // Column 19 is the screen's last one; a padded column would be transparent, not white.
        assertEquals(Color.WHITE, shared.getPixel(19, 0));
        assertEquals(metrics.heightPixels - 400, shared.getHeight());
    }

    @Test
    public void ocrLinesAreJoinedAndErrorsAreToasted() throws Exception {
        grant();
        // Mode 1 reads text; both lines fall inside, so they are joined with a newline.
        run(capture(1, new RectF(20, 80, 300, 240)));
        waitFor("HELLO OCR\nCOPY THIS");
        ClipboardManager cm = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.clearPrimaryClip();
        SettingHelper.mOCRKey = "";
        run(capture(1, new RectF(20, 80, 300, 170)));
        // A failed recognition is toasted with the service's own message after the prefix.
        waitFor("识别失败：Access denied due to missing subscription key.");
        // a selection with no text in it
        SettingHelper.mOCRKey = "key";
        run(capture(1, new RectF(0, 260, 100, 360)));
        waitFor("未识别到文字");
        // Neither the failure nor the empty result puts anything on the clipboard.
        assertFalse(cm.hasPrimaryClip());
    }

    /** What CaptureActivity leaves in App once the user accepted the capture prompt. */
    private void grant() {
        mApp.setMediaProjectionManager((MediaProjectionManager) mApp.getSystemService(Context.MEDIA_PROJECTION_SERVICE));
        // RESULT_OK is what makes Grant return a projection.
        mApp.setResult(Activity.RESULT_OK);
        mApp.setIntent(new Intent());
    }

    private Intent capture(int mode, RectF rectF) {
        // As these tests use it, mode 0 shares, 1 reads text and 2 saves; rectf is in screen
        // pixels.
        return new Intent(mApp, CaptureService.class).putExtra("mode", mode).putExtra("rectf", rectF);
    }

    private static void run(Intent intent) {
        // Delivers the intent with start id 1, then idles the main looper so that posted frames
        // and toasts arrive.
        Robolectric.buildService(CaptureService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String toast) throws InterruptedException {
        // Polls up to 300 times at 50 ms, about 15 s, idling the main looper each time so that
        // work from other threads can post its toast.
        for (int i = 0; i < 300 && !toast.equals(String.valueOf(ShadowToast.getTextOfLatestToast())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(toast, String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event with down time 0 and meta state 0; the view sees the coordinates
        // as given.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }
}
