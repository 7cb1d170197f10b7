/*
 * Turns accessibility click events into double, triple and long-click callbacks.
 * onAccessibilityEvent first drops events whose package is in SettingHelper.mWhiteSet, and drops
 * every event while that set is null. Clicks then pass through a small state machine keyed on the
 * source node id and SettingHelper.mInterval, while long clicks go straight to the callback. The
 * click state is kept in the instance across calls.
 */
package cn.galrator.clipboardplus.util;

import android.support.annotation.NonNull;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import cn.galrator.clipboardplus.helper.SettingHelper;

import java.lang.reflect.Method;

public class EventDispatcher {
    /**
     * A value of 0 means no click is pending; the value is otherwise the node id of the last
     * counted click.
     */
    private long mLastId = 0;
    private long mLastTime = 0;
    /**
     * True after a double click has fired, so that the next quick click on the same node counts as
     * the third.
     */
    private boolean isDouble = false;

    private Callback mListener;

    public EventDispatcher(@NonNull Callback listener) {
        mListener = listener;
    }

    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!canDispatch(event)) {
            return;
        }
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                handleClickEvent(event);
                break;
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                handleLongClickEvent(event);
                break;
        }
    }

    private void handleClickEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo source = event.getSource();
        if (source != null) {
            Method method;
            Class<AccessibilityNodeInfo> c = AccessibilityNodeInfo.class;
            try {
                // Any failure to find or invoke the method is caught and printed, and no click
                // callback fires for that event.
                method = c.getMethod("getSourceNodeId");
                method.setAccessible(true);
                long thisId = (long) method.invoke(source);
                // This is the first click ever, or the first one after a triple click reset the
                // state.
                if (mLastId == 0) {
                    mLastId = thisId;
                    mLastTime = event.getEventTime();
                } else {
                    // Example with mInterval 300: clicks on one node at 1000, 1200 and 1350 fire
                    // onDoubleClick at 1200 (200 < 300) and onTripleClick at 1350 (150 < 300),
                    // then the state resets. onDoubleClick always fires before any triple, and a
                    // slower click or a click on another node starts a new sequence.
                    if (mLastId == thisId && event.getEventTime() - mLastTime < SettingHelper.mInterval) {
                        if (isDouble) {
                            // Third Click
                            isDouble = false;
                            mLastId = 0;
                            mLastTime = 0;
                            mListener.onTripleClick(event, source);
                        } else {
                            // Second Click
                            isDouble = true;
                            mLastId = thisId;
                            mLastTime = event.getEventTime();
                            mListener.onDoubleClick(event, source);
                        }
                    } else {
                        // First Click
                        isDouble = false;
                        mLastId = thisId;
                        mLastTime = event.getEventTime();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleLongClickEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo source = event.getSource();
        if (source != null) {
            mListener.onLongClick(event, source);
        }
    }

    private boolean canDispatch(AccessibilityEvent event) {
        // A null mWhiteSet blocks every event, and events from packages in the set are never
        // dispatched.
        return SettingHelper.mWhiteSet != null && event != null && !SettingHelper.mWhiteSet.contains(event.getPackageName().toString());
    }

    public interface Callback {
        void onDoubleClick(AccessibilityEvent event, AccessibilityNodeInfo source);

        void onTripleClick(AccessibilityEvent event, AccessibilityNodeInfo source);

        void onLongClick(AccessibilityEvent event, AccessibilityNodeInfo source);
    }
}
