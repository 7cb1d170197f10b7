/*
 * Keeps the clipboard helper running as two services. ProtectorService is a started service that
 * starts the nested accessibility KernelService on each start command, and below API 24 it also
 * runs in the foreground with a blank Notification. KernelService listens to the primary
 * clipboard, saving text clips as NoteEntity and showing them when the settings allow. It also
 * passes click and long-click accessibility events to an EventDispatcher, whose callback routes
 * double, triple and long taps by the SettingHelper trigger settings. Each class publishes its
 * live instance through its own static sInstance, which is set in onCreate and cleared in
 * onDestroy, and the static start and stop helpers ignore any exception.
 */
package cn.galrator.clipboardplus.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import cn.galrator.clipboardplus.App;
import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.entity.NoteEntity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.util.EventDispatcher;
import cn.galrator.clipboardplus.widget.ClipboardView;
import cn.galrator.clipboardplus.widget.FloatView;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：在 API 24 以下以前台服务方式运行，并启动无障碍服务 KernelService。
 */

public class ProtectorService extends Service {
    /**
     * The same id is used by both services when they enter the foreground, in onCreate here and in
     * KernelService.onStartCommand.
     */
    static final int NOTIFY_ID = 6007;
    /**
     * Holds the running service or null, and KernelService.onStartCommand reads it to reach this
     * service.
     */
    private static ProtectorService sInstance;

    public static ProtectorService getInstance() {
        return sInstance;
    }

    /**
     * Goes through the application context so any caller can use it; a failed startService is
     * silently ignored, and onStartCommand then starts KernelService.
     */
    public static void start() {
        try {
            Intent service = new Intent(App.getContext(), ProtectorService.class);
            App.getContext().startService(service);
        } catch (Exception e) {
        }
    }

    /**
     * Stops this service first and then KernelService; an exception from the first call skips
     * stopKernel, because both calls share one try block.
     */
    public static void stop() {
        try {
            Intent service = new Intent(App.getContext(), ProtectorService.class);
            App.getContext().stopService(service);
            stopKernel();
        } catch (Exception e) {
        }
    }

    /**
     * Package-private and called from onStartCommand, so KernelService is started on every start
     * command this service receives, repeats included.
     */
    static void startKernel() {
        try {
            Intent kernelService = new Intent(App.getContext(), KernelService.class);
            App.getContext().startService(kernelService);
        } catch (Exception e1) {
        }
    }

    static void stopKernel() {
        try {
            Intent kernelService = new Intent(App.getContext(), KernelService.class);
            App.getContext().stopService(kernelService);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Below Android N this service enters the foreground with an empty Notification and the
        // shared NOTIFY_ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            startForeground(NOTIFY_ID, new Notification());
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated startService on a running KernelService only calls its onStartCommand again,
        // which repeats the foreground steps there.
        startKernel();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        sInstance = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started through startService.
        return null;
    }

    /**
     * Runs as the accessibility service, which the system connects once the user enables it;
     * startKernel's startService also drives its onStartCommand.
     */
    public static class KernelService extends AccessibilityService {
        /**
         * This instance is separate from the outer ProtectorService.sInstance.
         */
        private static KernelService sInstance;
        private EventDispatcher mEventDispatcher;
        /**
         * The three handlers share one shape: an EditText source goes to doActionEdit when
         * mAccessibilityTrigger matches the gesture, and any other source with non-empty text goes
         * to doActionText and/or doActionBall when mTextTrigger or mBallTrigger matches the
         * gesture code (0 double, 1 triple, 2 long). For example, with both triggers set to 1, a
         * triple tap on a TextView opens TextActivity and also shows the float view.
         */
        private EventDispatcher.Callback mCallback = new EventDispatcher.Callback() {
            @Override
            public void onDoubleClick(AccessibilityEvent event, AccessibilityNodeInfo source) {
                if (EditText.class.getName().equals(source.getClassName())) {
                    if (SettingHelper.mAccessibilityTrigger == SettingHelper.ACCESSIBILITY_DOUBLE_TAP) {
                        doActionEdit(event, source);
                    }
                } else {
                    if (!TextUtils.isEmpty(source.getText())) {
                        if (SettingHelper.mTextTrigger == 0) {
                            doActionText(event, source);
                        }
                        if (SettingHelper.mBallTrigger == 0) {
                            doActionBall(event, source);
                        }
                    }
                }
            }

            @Override
            public void onTripleClick(AccessibilityEvent event, AccessibilityNodeInfo source) {
                if (EditText.class.getName().equals(source.getClassName())) {
                    if (SettingHelper.mAccessibilityTrigger == SettingHelper.ACCESSIBILITY_TRIPLE_TAP) {
                        doActionEdit(event, source);
                    }
                } else {
                    if (!TextUtils.isEmpty(source.getText())) {
                        if (SettingHelper.mTextTrigger == 1) {
                            doActionText(event, source);
                        }
                        if (SettingHelper.mBallTrigger == 1) {
                            doActionBall(event, source);
                        }
                    }
                }
            }

            @Override
            public void onLongClick(AccessibilityEvent event, AccessibilityNodeInfo source) {
                if (EditText.class.getName().equals(source.getClassName())) {
                    if (SettingHelper.mAccessibilityTrigger == SettingHelper.ACCESSIBILITY_LONG_CLICK) {
                        doActionEdit(event, source);
                    }
                } else {
                    if (!TextUtils.isEmpty(source.getText())) {
                        if (SettingHelper.mTextTrigger == 2) {
                            doActionText(event, source);
                        }
                        if (SettingHelper.mBallTrigger == 2) {
                            doActionBall(event, source);
                        }
                    }
                }
            }
        };
        /**
         * Created once in onServiceConnected and reused after later reconnects.
         */
        private ClipboardView mClipboardView;
        private CharSequence mWindowClassName;
        private ClipboardManager mClipboardManager;
        /**
         * Created lazily by startShowViewService and destroyed in onDestroy.
         */
        private FloatView mFloatView;
        /**
         * Kept so that onDestroy removes the same listener object that onCreate added.
         */
        private ClipboardManager.OnPrimaryClipChangedListener mClipListener;

        public static KernelService getInstance() {
            return sInstance;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            sInstance = this;
            // The clipboard listener acts only while this flag is true, so it is switched on when
            // the service is created.
            SettingHelper.mTextFlag = true;
            mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            mClipboardManager.addPrimaryClipChangedListener(mClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {

                @Override
                public void onPrimaryClipChanged() {
                    ClipData clip = mClipboardManager.getPrimaryClip();
                    if (clip != null) {
                        // Only the first item of a clip is read, and clips without text are
                        // ignored.
                        ClipData.Item item = clip.getItemAt(0);
                        if (item == null || item.getText() == null) {
                            return;
                        }
                        if (SettingHelper.mTextFlag && SettingHelper.mOpenText) {
                            String str = item.getText().toString();
                            // Saving also needs mOpenClipboard, and the length check below is
                            // separate from it: an empty clip is not saved but, with length 0, is
                            // still shown, while a single character is saved but not shown.
                            if (!"".equals(str)) {
                                if (SettingHelper.mOpenClipboard) {
                                    NoteEntity noteEntity = new NoteEntity(str, false, System.currentTimeMillis());
                                    noteEntity.save();
                                }
                            }
                            if (str.length() != 1) {
                                startShowViewService(str);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            super.onStartCommand(intent, flags, startId);
            // Below N, ProtectorService enters the foreground under NOTIFY_ID, then this service
            // does so under the same id, and then ProtectorService leaves the foreground and
            // removes its notification. If ProtectorService is not running, getInstance returns
            // null and the first call throws, so none of the three steps runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                try {
                    ProtectorService instance = ProtectorService.getInstance();
                    instance.startForeground(NOTIFY_ID, new Notification());
                    startForeground(NOTIFY_ID, new Notification());
                    instance.stopForeground(true);
                } catch (Exception e) {
                }
            }
            // START_STICKY asks the system to recreate the service after it is killed.
            return Service.START_STICKY;
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            sInstance = null;
            // mClipboardManager is set in onCreate, which always runs before onDestroy.
            mClipboardManager.removePrimaryClipChangedListener(mClipListener);
            if (mFloatView != null) {
                mFloatView.destroy();
            }
            super.onDestroy();
        }

        @Override
        protected void onServiceConnected() {
            // Settings are loaded before the dispatcher is built and before setServiceInfo enables
            // events, so mInterval and mWhiteSet are ready for the first event.
            SettingHelper.loadConfig(this);
            mEventDispatcher = new EventDispatcher(mCallback);
            // The package list is read once at connect time, so packages installed later produce
            // no events until the service reconnects.
            List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);
            ArrayList<String> packageNames = new ArrayList<>();
            for (PackageInfo packageInfo : packageInfos) {
                packageNames.add(packageInfo.packageName);
            }
            String[] packages = new String[packageNames.size()];
            packageNames.toArray(packages);
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.packageNames = packages;
            // Only the two event types that EventDispatcher handles are requested.
            info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_LONG_CLICKED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
            // A 1 ms timeout lets clicks that follow each other quickly arrive as separate events,
            // which double and triple tap detection needs.
            info.notificationTimeout = 1;
            if (mClipboardView == null) {
                mClipboardView = new ClipboardView(this);
            }
            // The configuration is applied last, after mClipboardView exists, because the
            // callbacks that use it only run once events flow.
            setServiceInfo(info);
        }


        @Override
        public void onAccessibilityEvent(AccessibilityEvent event) {
            // mEventDispatcher is created in onServiceConnected, which runs before the system
            // delivers accessibility events.
            mEventDispatcher.onAccessibilityEvent(event);
        }

        @Override
        public void onInterrupt() {

        }

        // 窗口编辑模式
        private void doActionEdit(AccessibilityEvent event, AccessibilityNodeInfo nodeInfo) {
            // Uses the node's on-screen bounds so ClipboardView can place itself from the field's
            // bottom and top edges.
            if (SettingHelper.mOpenClipboard) {
                Rect rect = new Rect();
                nodeInfo.getBoundsInScreen(rect);
                mClipboardView.show(rect.bottom, rect.top, nodeInfo);
            }
        }

        // 文字选择模式
        private void doActionText(AccessibilityEvent event, AccessibilityNodeInfo nodeInfo) {
            if (SettingHelper.mOpenText) {
                // Callers call this only after TextUtils.isEmpty(source.getText()) is false, so
                // getText is non-null here.
                String content = nodeInfo.getText().toString();
                Intent intent = new Intent(this, TextActivity.class);
                intent.putExtra("content", content);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        // 小球选择模式
        private void doActionBall(AccessibilityEvent event, AccessibilityNodeInfo nodeInfo) {
            if (SettingHelper.mOpenText) {
                String content = nodeInfo.getText().toString();
                startShowViewService(content);
            }
        }

        // 文字选择/小球选择触发
        private void startShowViewService(String content) {
            // mNotify picks a notification over the float view; the float view is built once and
            // reused for later content.
            if (SettingHelper.mNotify) {
                showNotification(content);
            } else {
                if (mFloatView == null) {
                    mFloatView = new FloatView(this);
                }
                mFloatView.show(content);
            }
        }

        // 通知模式
        private void showNotification(String content) {
            Intent intent = new Intent(this, TextActivity.class);
            intent.putExtra("content", content);
            // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of the existing pending
            // intent, so it always carries the latest content.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notify = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(getString(R.string.app_name))
                    .build();
            // Plain assignment replaces every flag the builder set, leaving only auto-cancel.
            notify.flags = Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A fixed id makes each new notification replace the previous one instead of piling
            // up.
            notificationManager.notify(528300, notify);
        }
    }
}
