/*
 * Draws the image clipped to a circle centred in the view, with a diameter equal to the shorter
 * side, while the public mIsCircle flag is set. The flag is read on every draw.
 */
package cn.galrator.clipboardplus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that clips its image to a centred circle while mIsCircle is set.
 */
public class CircleImageView extends ImageView {

    public boolean mIsCircle;
    private Path mPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mIsCircle) {
            super.onDraw(canvas);
            return;
        }
        mPath.reset();
        // The path is rebuilt on each draw, so size changes are followed.
        mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // The save/restore pair keeps the clip from reaching later drawing on the canvas.
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
