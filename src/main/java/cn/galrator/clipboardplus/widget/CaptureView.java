/*
 * A full-view overlay that lets the user sweep out a rectangle by dragging, resize it by a corner
 * handle, or move it by dragging inside it. onTouchEvent edits the raw rectangle mSelectRect,
 * whose edges may be inverted mid-drag, and getRectF gives the normalized copy that both
 * hit-testing and onDraw use. onDraw dims everything outside that copy, outlines it, and shows
 * four corner handles except during a fresh sweep. Touches use raw screen coordinates, so they
 * line up with the drawing only when the view's origin is the screen's origin.
 */
package cn.galrator.clipboardplus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.galrator.clipboardplus.R;

public class CaptureView extends View {

    private Context mContext;
    private Callback mCallback;

    /**
     * Raw corners as the finger left them; left may exceed right or top exceed bottom, so read it
     * through getRectF.
     */
    private RectF mSelectRect;
    /**
     * Previous touch position; each move is applied as the difference from it, then it is updated.
     */
    private float lastX;
    private float lastY;

    //0:do nothing 1:left_top 2:right_top 3:left_bottom 4:right_bottom
    private int mWhich;
    /**
     * Set on down when the touch lands inside the rectangle but on no handle; a move then shifts
     * the whole rectangle.
     */
    private boolean mCanMove;
    /**
     * False while sweeping a new rectangle so handles stay hidden; any other move or a lift sets
     * it true.
     */
    private boolean mCanDrawCircle;
    /**
     * Handle radius in pixels; the touch box around each corner reaches RADIUS + 6 on every side,
     * a 72 pixel square.
     */
    private static final int RADIUS = 30;
    private static final int NOTHING = 0;
    private static final int LEFT_TOP = 1;
    private static final int RIGHT_TOP = 2;
    private static final int LEFT_BOTTOM = 3;
    private static final int RIGHT_BOTTOM = 4;

    /**
     * Notified on every touch down and every lift, including taps that change nothing.
     */
    public interface Callback {

        void onSelectStart();

        void onSelectFinish();
    }

    public CaptureView(Context context) {
        super(context);
        init(context);
    }

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CaptureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mSelectRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw black rect
        RectF selectRectF = getRectF();
        // The eight tiles below cover a 3x3 grid around the selection minus its centre cell, so
        // only the selection stays undimmed; a zero-size rectangle lets the tiles cover the whole
        // view.
        Paint paint = new Paint();
        paint.setColor(mContext.getResources().getColor(R.color.colorTransparentBlack));
        //1
        canvas.drawRect(0, 0, selectRectF.left, selectRectF.top, paint);
        //2
        canvas.drawRect(selectRectF.left, 0, selectRectF.right, selectRectF.top, paint);
        //3
        canvas.drawRect(selectRectF.right, 0, getWidth(), selectRectF.top, paint);
        //4
        canvas.drawRect(0, selectRectF.top, selectRectF.left, selectRectF.bottom, paint);
        //5
        canvas.drawRect(selectRectF.right, selectRectF.top, getWidth(), selectRectF.bottom, paint);
        //6
        canvas.drawRect(0, selectRectF.bottom, selectRectF.left, getHeight(), paint);
        //7
        canvas.drawRect(selectRectF.left, selectRectF.bottom, selectRectF.right, getHeight(), paint);
        //8
        canvas.drawRect(selectRectF.right, selectRectF.bottom, getWidth(), getHeight(), paint);

        //draw rect
        paint.setColor(mContext.getResources().getColor(R.color.colorPrimary));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(selectRectF, paint);

        //draw circle
        if (selectRectF.top != selectRectF.bottom && selectRectF.left != selectRectF.right && mCanDrawCircle) {
            // Handles need non-zero width and height and a finished or non-sweep drag.
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(5, 5, 5, mContext.getResources().getColor(R.color.colorGray));
            canvas.drawCircle(selectRectF.left, selectRectF.top, RADIUS, paint);
            canvas.drawCircle(selectRectF.right, selectRectF.top, RADIUS, paint);
            canvas.drawCircle(selectRectF.right, selectRectF.bottom, RADIUS, paint);
            canvas.drawCircle(selectRectF.left, selectRectF.bottom, RADIUS, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getRawX();
        float eventY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mCallback != null) mCallback.onSelectStart();
                RectF sr = getRectF();
                // Corners are tested in a fixed order, so when a small rectangle's hit boxes
                // overlap the earlier corner wins; the rectangle body is tested only after all
                // four.
                mWhich = NOTHING;
                // For a corner at (100, 100) the hit box spans 64 to 136 on both axes.
                if (makeRectF(sr.left, sr.top).contains(eventX, eventY)) {
                    mWhich = LEFT_TOP;
                } else if (makeRectF(sr.right, sr.top).contains(eventX, eventY)) {
                    mWhich = RIGHT_TOP;
                } else if (makeRectF(sr.left, sr.bottom).contains(eventX, eventY)) {
                    mWhich = LEFT_BOTTOM;
                } else if (makeRectF(sr.right, sr.bottom).contains(eventX, eventY)) {
                    mWhich = RIGHT_BOTTOM;
                } else if (sr.contains(eventX, eventY)) {
                    mCanMove = true;
                } else {
                    // A touch outside everything starts a new sweep, anchoring left/top and
                    // right/bottom at the touch point.
                    mCanMove = false;
                    mSelectRect.setEmpty();
                    mSelectRect.left = eventX;
                    mSelectRect.top = eventY;
                    mSelectRect.right = eventX;
                    mSelectRect.bottom = eventY;
                }
                lastX = eventX;
                lastY = eventY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are last minus current, so subtracting them moves an edge with the
                // finger: moving from x 100 to 120 gives eX -20 and left grows by 20.
                float eX = lastX - eventX;
                float eY = lastY - eventY;
                mCanDrawCircle = true;
                if (mWhich != NOTHING) {
                    // Corner drags edit the normalized copy and store it back, so the stored
                    // rectangle is re-normalized; dragging an edge past its opposite leaves an
                    // inversion that getRectF flips on the next read.
                    RectF tr = getRectF();
                    switch (mWhich) {
                        case LEFT_TOP:
                            tr.left -= eX;
                            tr.top -= eY;
                            break;
                        case RIGHT_TOP:
                            tr.right -= eX;
                            tr.top -= eY;
                            break;
                        case LEFT_BOTTOM:
                            tr.left -= eX;
                            tr.bottom -= eY;
                            break;
                        case RIGHT_BOTTOM:
                            tr.right -= eX;
                            tr.bottom -= eY;
                            break;
                        default:
                    }
                    mSelectRect = new RectF(tr);
                } else if (mCanMove) {
                    mSelectRect.left -= eX;
                    mSelectRect.right -= eX;
                    mSelectRect.top -= eY;
                    mSelectRect.bottom -= eY;
                } else {
                    // During a sweep only right and bottom follow the finger while left and top
                    // stay at the anchor, so dragging up or left yields an inverted rectangle.
                    mSelectRect.right = eventX;
                    mSelectRect.bottom = eventY;
                    mCanDrawCircle = false;
                }
                lastX = eventX;
                lastY = eventY;
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (mCallback != null) mCallback.onSelectFinish();
                mCanDrawCircle = true;
                postInvalidate();
                break;
            default:
                break;
        }
        // Consuming every event, down included, is what makes the view receive the following move
        // and up events.
        return true;
    }

    /**
     * Returns a fresh copy, so callers may change it without touching mSelectRect; raw left 300
     * and right 100 give left 100 and right 300.
     */
    public RectF getRectF() {
        RectF selectRectF = new RectF(mSelectRect);
        //左大右小，反转
        if (mSelectRect.left > mSelectRect.right) {
            selectRectF.left = mSelectRect.right;
            selectRectF.right = mSelectRect.left;
        }
        //下大上小，反转
        if (mSelectRect.top > mSelectRect.bottom) {
            selectRectF.top = mSelectRect.bottom;
            selectRectF.bottom = mSelectRect.top;
        }
        return selectRectF;
    }

    /**
     * clear selected rect
     */
    public void clear() {
        // An empty rectangle has equal edges, so onDraw skips the handles and the dim tiles fill
        // the view.
        mSelectRect.setEmpty();
        postInvalidate();
    }

    /**
     * Square touch box centred on a corner, six pixels wider than the handle's radius on every
     * side.
     */
    private RectF makeRectF(float centerX, float centerY) {
        RectF rectF = new RectF();
        rectF.left = centerX - RADIUS - 6;
        rectF.right = centerX + RADIUS + 6;
        rectF.top = centerY - RADIUS - 6;
        rectF.bottom = centerY + RADIUS + 6;
        return rectF;
    }

    /**
     * May be null; both notification sites check for it.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
