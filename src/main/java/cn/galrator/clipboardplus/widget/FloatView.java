/*
 * Shows a small floating card over other apps that holds a piece of text and turns taps, long
 * presses and four-direction swipes on it into configured actions. _create adds the view to the
 * window manager once, and show and dismiss then make it visible or hidden, with show also
 * scheduling an auto-hide after three seconds. The touch listener sorts each gesture and calls one
 * Callback method, with mIsDoTrigger limiting it to one call per touch sequence. The default
 * Callback passes the gesture's setting from SettingHelper and a fixed index to doTrigger, which
 * launches an activity, share target, web search or translation lookup for the stored text.
 */
package cn.galrator.clipboardplus.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.ClipboardActivity;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.activity.WebActivity;
import cn.galrator.clipboardplus.activity.setting.SettingTextActivity;
import cn.galrator.clipboardplus.entity.DictEntity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;
import cn.galrator.clipboardplus.helper.UrlHelper;
import cn.galrator.clipboardplus.util.Api;
import cn.galrator.clipboardplus.util.Utils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.List;

public class FloatView {
    private Context mContext;
    /**
     * Shared window parameters whose x and y hold the card's position; show, dragging and swipes
     * change them and push them to the window through updateViewLayout.
     */
    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;
    private CardView mFloatLayout;
    /**
     * Default actions: each gesture passes its configured trigger from SettingHelper plus a fixed
     * index from 0 to 5, which openAppView uses to pick the app configured for that gesture.
     */
    private Callback mCallback = new Callback() {
        @Override
        public void onClick() {
            doTrigger(SettingHelper.mTriggerClick, 0);
        }

        @Override
        public void onLongClick() {
            doTrigger(SettingHelper.mTriggerLongClick, 1);
        }

        @Override
        public void onDragDown() {
            doTrigger(SettingHelper.mTriggerDragDown, 2);
        }

        @Override
        public void onDragUp() {
            doTrigger(SettingHelper.mTriggerDragUp, 3);
        }

        @Override
        public void onDragLeft() {
            doTrigger(SettingHelper.mTriggerDragLeft, 4);
        }

        @Override
        public void onDragRight() {
            doTrigger(SettingHelper.mTriggerDragRight, 5);
        }
    };

    /**
     * Runs the auto-hide, the long-press result and the translation results on the looper of the
     * thread that builds this object.
     */
    private Handler mHandler = new MyHandler(mContext);
    private boolean isShow;
    private int mWindowWidth;
    private int mWindowHeight;
    private String mContent;
    /**
     * Press time in ms from the last ACTION_DOWN; -1 marks a gesture already taken as a drag or
     * long press, and 0 one that ended in a swipe, so ACTION_UP can tell a click from the rest.
     */
    private long mDownTime = -1;
    /**
     * Thread that waits 200 ms to report a long press; it is interrupted and cleared once the
     * gesture becomes a click, a swipe or a move past 20 px.
     */
    private Thread mLongClickThread;
    /**
     * Set once a gesture has fired a callback and reset on each ACTION_DOWN.
     */
    private boolean mIsDoTrigger;
    private boolean mDestroyOnDismiss;

    private Animator.AnimatorListener mAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            mWindowManager.updateViewLayout(mFloatLayout, mParams);
        }
    };

    public FloatView(Context context) {
        mContext = context;
        _create();
    }

    /**
     * Replaces the default gesture-to-action mapping with the given callback.
     */
    public FloatView(Context context, @NonNull Callback callback) {
        mCallback = callback;
        mContext = context;
        _create();
    }

    public void destroy() {
        // A queued auto-hide would otherwise update the removed view.
        mHandler.removeCallbacks(mDismissRunnable);
        mWindowManager.removeView(mFloatLayout);
    }

    /**
     * For an owner that stops while its view still shows: the view is removed now if hidden, else
     * when it next hides.
     */
    public void destroyOnDismiss() {
        if (isShow) {
            mDestroyOnDismiss = true;
        } else {
            destroy();
        }
    }

    /**
     * Stores the text for later actions; if the card already shows, only the text changes and the
     * auto-hide timer restarts.
     */
    public void show(String content) {
        mContent = content;
        if (!isShow) {
            isShow = true;
            // A saved position is used only when both coordinates are set, since -1 in either
            // means none was saved; otherwise on a 1080x1920 screen the card goes to x = 540, y =
            // -320.
            if (SettingHelper.mPositionX != -1 && SettingHelper.mPositionY != -1) {
                mParams.x = SettingHelper.mPositionX;
                mParams.y = SettingHelper.mPositionY;
            } else {
                mParams.x = mWindowWidth / 2;
                mParams.y = -mWindowHeight / 6;
            }
            mWindowManager.updateViewLayout(mFloatLayout, mParams);
            mFloatLayout.setVisibility(View.VISIBLE);
            mFloatLayout.animate().scaleY(1f).scaleX(1f).setDuration(250).setListener(null).start();
        }

        // Each call restarts the 3-second auto-hide, so repeated shows keep the card up.
        mHandler.removeCallbacks(mDismissRunnable);
        mHandler.postDelayed(mDismissRunnable, 3000);
    }

    private DismissRunnable mDismissRunnable = new DismissRunnable(this);

    /**
     * Queued auto-hide that reaches the view through a weak reference rather than a strong one.
     */
    static class DismissRunnable implements Runnable {
        private final WeakReference<FloatView> mFloatView;

        public DismissRunnable(FloatView floatView) {
            this.mFloatView = new WeakReference<FloatView>(floatView);
        }

        @Override
        public void run() {
            mFloatView.get().dismiss();
        }
    }

    /**
     * Hides the card and sets its scale back to zero so the next show animates from nothing; the
     * view stays attached to the window.
     */
    public void dismiss() {
        if (isShow) {
            mFloatLayout.setVisibility(View.GONE);
            mWindowManager.updateViewLayout(mFloatLayout, mParams);
            mFloatLayout.setScaleX(0f);
            mFloatLayout.setScaleY(0f);
            // mCanMove marks a move session; the first hide after it ends the session and saves
            // the current position, which show then reuses.
            if (SettingHelper.mCanMove) {
                SettingHelper.mCanMove = false;
                SettingHelper.mPositionX = mParams.x;
                SettingHelper.mPositionY = mParams.y;
                SettingHelper.saveConfig(mContext);
            }
        }
        // These steps run even when already hidden, so a call while hidden only clears the flag
        // and timer and carries out a pending destroy.
        isShow = false;
        mHandler.removeCallbacks(mDismissRunnable);
        if (mDestroyOnDismiss) {
            mDestroyOnDismiss = false;
            destroy();
        }
    }

    /**
     * Handler with no message handling of its own that keeps its context only through a weak
     * reference.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Context> mContext;

        public MyHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }
    }

    private void _create() {
        mParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
        mWindowWidth = outMetrics.widthPixels;
        mWindowHeight = outMetrics.heightPixels;
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT <= 24) {
            mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input keeps going to the app underneath while the card still
        // receives touches.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Square card of 50 dp per side.
        mParams.width = mParams.height = Utils.dip2px(mContext, 50);

        LayoutInflater inflater = LayoutInflater.from(mContext.getApplicationContext());
        mFloatLayout = (CardView) inflater.inflate(R.layout.layout_float, null);
        isShow = false;
        mFloatLayout.setOnTouchListener(mOnTouchListener);
        mFloatLayout.setVisibility(View.GONE);
        mFloatLayout.setScaleX(0f);
        mFloatLayout.setScaleY(0f);
        // The view is added once here, hidden and at zero scale. show and dismiss only toggle its
        // visibility, and destroy removes it.
        mWindowManager.addView(mFloatLayout, mParams);
    }

    /**
     * Raw pointer position and window position captured at ACTION_DOWN; every move is measured
     * from these, not from the previous event.
     */
    int lastX = 0;
    int lastY = 0;
    int paramX = 0;
    int paramY = 0;
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each press starts a new long-press timer thread.
                    mDownTime = System.currentTimeMillis();
                    mLongClickThread = new Thread(mLongClickRunnable);
                    mLongClickThread.start();

                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    paramX = mParams.x;
                    paramY = mParams.y;
                    mIsDoTrigger = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Offsets from the press point in raw screen pixels.
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;
                    // In move mode the card follows the finger on both axes and the auto-hide is
                    // paused; mDownTime = -1 stops this gesture from counting as a click and makes
                    // ACTION_UP schedule the auto-hide again.
                    if (SettingHelper.mCanMove) {
                        mDownTime = -1;
                        mHandler.removeCallbacks(mDismissRunnable);
                        mParams.x = paramX + dx;
                        mParams.y = paramY + dy;
                        mWindowManager.updateViewLayout(mFloatLayout, mParams);
                        // Movement beyond 20 px on either axis cancels the pending long press.
                        if (Math.abs(dx) > 20 || Math.abs(dy) > 20) {
                            if (mLongClickThread != null) {
                                mLongClickThread.interrupt();
                                mLongClickThread = null;
                            }
                        }
                    } else {
                        // Otherwise the card moves only along the dominant axis, and passing 200
                        // px from the start fires that direction; for dx = 250, dy = 30 the move
                        // is horizontal, x - paramX = 250 > 200, so the card hides and onDragRight
                        // runs.
                        if (Math.abs(dx) > 20 || Math.abs(dy) > 20) {
                            if (mLongClickThread != null) {
                                mLongClickThread.interrupt();
                                mLongClickThread = null;
                            }
                            if (Math.abs(dx) > Math.abs(dy)) {
                                mParams.x = paramX + dx;
                                mWindowManager.updateViewLayout(mFloatLayout, mParams);
                                if (mParams.x - paramX > 200) {
                                    // 0 marks the gesture as a swipe, so ACTION_UP neither counts
                                    // a click nor schedules the auto-hide again.
                                    mDownTime = 0;
                                    dismiss();
                                    // Moves keep arriving after the threshold is passed;
                                    // mIsDoTrigger keeps the callback to one call per gesture.
                                    if (!mIsDoTrigger) {
                                        mCallback.onDragRight();
                                        mIsDoTrigger = true;
                                    }
                                } else if (mParams.x - paramX < -200) {
                                    mDownTime = 0;
                                    dismiss();
                                    if (!mIsDoTrigger) {
                                        mCallback.onDragLeft();
                                        mIsDoTrigger = true;
                                    }
                                }
                            } else {
                                mParams.y = paramY + dy;
                                mWindowManager.updateViewLayout(mFloatLayout, mParams);
                                if (mParams.y - paramY > 200) {
                                    mDownTime = 0;
                                    dismiss();
                                    if (!mIsDoTrigger) {
                                        mCallback.onDragDown();
                                        mIsDoTrigger = true;
                                    }
                                } else if (mParams.y - paramY < -200) {
                                    mDownTime = 0;
                                    dismiss();
                                    if (!mIsDoTrigger) {
                                        mCallback.onDragUp();
                                        mIsDoTrigger = true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release within 200 ms of a press not taken as a drag is a click; with the
                    // press at 1000 and the release at 1150 the gap is 150, so the card hides and
                    // onClick runs.
                    if (mDownTime != -1 && System.currentTimeMillis() - mDownTime <= 200) {
                        if (mLongClickThread != null) {
                            mLongClickThread.interrupt();
                            mLongClickThread = null;
                        }

                        dismiss();
                        if (!mIsDoTrigger) {
                            mCallback.onClick();
                            mIsDoTrigger = true;
                        }
                    } else if (mDownTime == -1) {
                        mHandler.postDelayed(mDismissRunnable, 3000);
                    }
                    break;
            }
            // Returning false leaves the event unconsumed.
            return false;
        }
    };

    private LongClickRunnable mLongClickRunnable = new LongClickRunnable(this);

    /**
     * Runs on its own thread: after a 200 ms sleep without interrupt it posts the long-press
     * result to the handler, and an interrupt during the sleep ends it with no effect.
     */
    static class LongClickRunnable implements Runnable {
        private final WeakReference<FloatView> mFloatView;

        public LongClickRunnable(FloatView floatView) {
            this.mFloatView = new WeakReference<FloatView>(floatView);
        }

        @Override
        public void run() {
            try {
                Thread.sleep(200);
                mFloatView.get().mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the gesture so that ACTION_UP neither counts a click nor keeps the
                        // thread reference.
                        mFloatView.get().mDownTime = -1;
                        mFloatView.get().mLongClickThread = null;

                        mFloatView.get().dismiss();
                        if (!mFloatView.get().mIsDoTrigger) {
                            mFloatView.get().mCallback.onLongClick();
                            mFloatView.get().mIsDoTrigger = true;
                        }
                    }
                });
            } catch (InterruptedException e) {

            }
        }
    }

    private void openClipboardView() {
        Intent i = new Intent(mContext, ClipboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    /**
     * which is the gesture index from the callback and selects the app label configured for that
     * gesture; the first shareable app whose label matches receives the text, and with no match
     * nothing opens.
     */
    private void openAppView(int which) {
        String label = SettingHelper.mAppNames.get(which);
        // This fixed label ends the call with nothing opened.
        if (label.equals("无")) {
            return;
        }
        PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> list = SharedIntentHelper.listIntents(mContext);
        for (ResolveInfo resolveInfo : list) {
            if (resolveInfo.loadLabel(packageManager).equals(label)) {
                SharedIntentHelper.share(mContext, resolveInfo, mContent);
                return;
            }
        }
    }

    private void openTextActivity() {
        Intent intent = new Intent(mContext, TextActivity.class);
        intent.putExtra("content", mContent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Text that passes the URL check is opened as is, with which set to -1; otherwise the selected
     * engine's first template value has each '@' replaced by the URL-encoded text, so a template
     * ending in "?q=@" and the text "a b" give "?q=a+b".
     */
    private void openSearchView(int which) {
        String url;
        if (UrlHelper.checkUrl(mContent)) {
            url = mContent;
            which = -1;
        } else {
            url = SettingHelper.mEngine.get(which).values().iterator().next()
                    .replace("@", URLEncoder.encode(mContent));
        }

        // IN_BROWSER hands the URL to another app through ACTION_VIEW; any other setting opens the
        // in-app web view with the URL, the engine index and the original text.
        if (SettingHelper.mBrowserFunction == SettingHelper.IN_BROWSER) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            Intent i = new Intent(mContext, WebActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("url", url);
            i.putExtra("which", which);
            i.putExtra("content", mContent);
            mContext.startActivity(i);
        }
    }

    private void openShareView() {
        SharedIntentHelper.sendShareIntent(mContext.getApplicationContext(), mContent);
    }

    private void openSettingView() {
        Intent intent = new Intent(mContext, SettingTextActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Looks up the text and shows either a result dialog or a toast with the failure message, each
     * posted through mHandler so it runs on that handler's thread.
     */
    private void openTranslationView() {
        Api.youdao(mContent, new Api.YoudaoCallback() {
            @Override
            public void onSuccess(final DictEntity dictEntity) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TranslateDialog translateDialog = new TranslateDialog.Builder(mContext).setDict(dictEntity).create();
                        translateDialog.show();
                    }
                });
            }

            @Override
            public void onFailure(final String message) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
    }

    /**
     * trigger picks the action, and which is the gesture index, used only by OPEN_APP_VIEW; search
     * always uses the globally selected engine, and a trigger matching no case does nothing.
     */
    private void doTrigger(int trigger, int which) {
        switch (trigger) {
            case SettingHelper.OPEN_TEXT_ACTIVITY:
                openTextActivity();
                break;
            case SettingHelper.OPEN_SEARCH_VIEW:
                openSearchView(SettingHelper.mWhichEngine);
                break;
            case SettingHelper.OPEN_SHARE_VIEW:
                openShareView();
                break;
            case SettingHelper.OPEN_SETTING_VIEW:
                openSettingView();
                break;
            case SettingHelper.OPEN_APP_VIEW:
                openAppView(which);
                break;
            case SettingHelper.OPEN_CLIPBOARD_VIEW:
                openClipboardView();
                break;
            case SettingHelper.OPEN_TRANSLATION_VIEW:
                openTranslationView();
                break;
        }
    }

    /**
     * One method per gesture; the touch listener calls each at most once per touch sequence and
     * only after dismissing the card.
     */
    public interface Callback {
        void onClick();

        void onLongClick();

        void onDragDown();

        void onDragUp();

        void onDragLeft();

        void onDragRight();
    }
}
