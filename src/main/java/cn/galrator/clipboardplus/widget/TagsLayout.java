package cn.galrator.clipboardplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.galrator.clipboardplus.util.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * 标签布局: children flow left to right in wrapping rows. A tap on a tag calls onClick; in brush
 * mode (mShift) one stroke calls onClick once for every tag it passes over, then brush mode ends.
 * Otherwise a vertical drag scrolls the tags that do not fit.
 */
public class TagsLayout extends ViewGroup {

    public boolean mShift;                                   // 画笔模式
    private TagsClickListener mListener;
    private Set<View> mStroke = new HashSet<>();             // tags already passed in this stroke
    private View mDownView;                                  // tag under the finger at ACTION_DOWN
    private int mSpace;                                      // gap between tags
    private int mContentHeight;                              // height of all the rows
    private float mLastY;                                    // finger's y at the last event

    public TagsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpace = Utils.dip2px(context, 4);
    }

    public void setTagsClickListener(TagsClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        int[] size = place(width, false);
        setMeasuredDimension(resolveSize(size[0], widthMeasureSpec), resolveSize(size[1], heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mContentHeight = place(r - l, true)[1];
    }

    // Walks the children in rows no wider than width (laying them out when layout is true) and
    // returns the width and height used, padding included.
    private int[] place(int width, boolean layout) {
        int right = width - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0, maxX = x;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
            int h = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
            if (x > getPaddingLeft() && x + w > right) {              // 换行
                x = getPaddingLeft();
                y += rowHeight + mSpace;
                rowHeight = 0;
            }
            if (layout) {
                int left = x + lp.leftMargin, top = y + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            maxX = Math.max(maxX, x + w);
            x += w + mSpace;
            rowHeight = Math.max(rowHeight, h);
        }
        return new int[]{maxX + getPaddingRight(), y + rowHeight + getPaddingBottom()};
    }

    // Every touch is handled here, so a stroke is never split between the tags.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null) {
            return super.onTouchEvent(event);
        }
        View view = findTag(event.getX(), event.getY() + getScrollY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                mDownView = view;
                mStroke.clear();
                if (mShift) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mListener.onShiftIn();
                }
                // fall through: in brush mode the tag under the finger counts at once
            case MotionEvent.ACTION_MOVE:
                if (mShift && view != null && mStroke.add(view)) {
                    mListener.onClick(view);
                } else if (!mShift && Math.abs(event.getY() - mLastY) > Utils.dip2px(getContext(), 8)) {
                    int max = Math.max(0, mContentHeight - getHeight());
                    scrollTo(0, Math.max(0, Math.min(max, getScrollY() + (int) (mLastY - event.getY()))));
                    mLastY = event.getY();
                    mDownView = null;                                 // a scroll is no tap
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mShift) {
                    mShift = false;
                    mListener.onShiftOut();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && view != null
                        && view == mDownView) {
                    mListener.onClick(view);                          // 单击
                }
                mDownView = null;
                mStroke.clear();
                break;
        }
        return true;
    }

    private View findTag(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    // Children get MarginLayoutParams, converted from plain ones when needed.
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    public interface TagsClickListener {
        void onClick(View view);

        void onShiftIn();

        void onShiftOut();
    }
}
