/*
 * Takes clipboard text from an intent's "content" extra and either posts a notification or shows
 * it on a floating ball, as SettingHelper.mNotify chooses. onCreate loads the settings and builds
 * the FloatView, whose callback sends each gesture to doTrigger. doTrigger gets the action stored
 * for that gesture and a gesture index from 0 to 5. onHandleIntent runs on the IntentService
 * worker thread, so it only stores the text in mContent and posts a message. MyHandler then shows
 * the text on the thread that built the service. Every action reads the shared mContent field, so
 * each one works on the most recent text received.
 */
package cn.galrator.clipboardplus.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.ClipboardActivity;
import cn.galrator.clipboardplus.activity.SettingActivity;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.activity.WebActivity;
import cn.galrator.clipboardplus.util.SettingHelper;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;
import cn.galrator.clipboardplus.helper.UrlHelper;
import cn.galrator.clipboardplus.widget.FloatView;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.List;

public class ShowViewService extends IntentService{
    /**
     * Overwritten by each new intent, so a gesture acts on the last text delivered, not on the
     * text shown when the ball first appeared.
     */
    private String mContent;
    private Handler mHandler;
    private FloatView mFloatView;

    public ShowViewService() {
        super("ShowViewService");
        mHandler = new MyHandler(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mContent = intent.getStringExtra("content");
        // The text is stored before the message is posted, so the handler reads the new value.
        mHandler.sendEmptyMessage(0);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		// An IntentService stops as soon as it has handed the text on, so the ball keeps its
		// showing and its window goes when it hides.
		mFloatView.destroyOnDismiss();
	}

	@Override
    public void onCreate() {
        super.onCreate();
        SettingHelper.loadConfig(this);
		// Each callback passes its gesture's stored action and a fixed index: 0 click, 1 long
		// click, 2 drag down, 3 drag up, 4 drag left, 5 drag right.
		mFloatView = new FloatView(this, new FloatView.Callback() {
			@Override
			public void onClick() {
				doTrigger(SettingHelper.mTriggerClick,0);
			}

			@Override
			public void onLongClick() {
				doTrigger(SettingHelper.mTriggerLongClick,1);
			}

			@Override
			public void onDragDown() {
				doTrigger(SettingHelper.mTriggerDragDown,2);
			}

			@Override
			public void onDragUp() {
				doTrigger(SettingHelper.mTriggerDragUp,3);
			}

			@Override
			public void onDragLeft() {
				doTrigger(SettingHelper.mTriggerDragLeft,4);
			}

			@Override
			public void onDragRight() {
				doTrigger(SettingHelper.mTriggerDragRight,5);
			}
		});
    }

	/**
	 * NO_ACTION and any value without a case match nothing, so the gesture does nothing.
	 */
	private void doTrigger(int trigger,int which) {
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
		}
	}

	private void openClipboardView() {
		Intent i = new Intent(this, ClipboardActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * The index picks that gesture's app label from mAppNames. Every slot defaults to the "无"
	 * placeholder, so nothing happens until a label is saved. The first share target whose label
	 * equals it gets the text, and no match does nothing.
	 */
	private void openAppView(int which) {
		String label = SettingHelper.mAppNames.get(which);
		if (label.equals("无")) {
			return;
		}
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list =  SharedIntentHelper.listIntents(this);
		for (ResolveInfo resolveInfo : list) {
			if (resolveInfo.loadLabel(packageManager).equals(label)){
				SharedIntentHelper.share(this,resolveInfo,mContent);
				break;
			}
		}
	}

	private void openTextActivity() {
		Intent intent = new Intent(this, TextActivity.class);
		intent.putExtra("content", mContent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void openSearchView(int which) {
    	String url;
    	if(UrlHelper.checkUrl(mContent)) {
    		url = mContent;
    		// -1 tells WebActivity that no engine was used.
    		which = -1;
		}else{
			url = SettingHelper.mEngine.get(which).values().iterator().next().replace("@",
			URLEncoder.encode(mContent));
		}
        // IN_BROWSER hands the URL to any app that handles ACTION_VIEW, and every other value
        // opens WebActivity.
        if(SettingHelper.mBrowserFunction == SettingHelper.IN_BROWSER){
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else {
            Intent i = new Intent(this, WebActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("url", url);
            i.putExtra("which", which);
			i.putExtra("content", mContent);
            startActivity(i);
        }
    }

    private void openShareView() {
		SharedIntentHelper.sendShareIntent(getApplicationContext(),mContent);
    }

    private void openSettingView() {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
    }

    private void showNotification() {
        Intent intent = new Intent(this, TextActivity.class);
        intent.putExtra("content", mContent);
		// FLAG_UPDATE_CURRENT so the extras of the new intent replace those of an existing PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setWhen(System.currentTimeMillis())
                .setContentText(mContent)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.app_name));
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id means each new notification replaces the previous one instead of stacking.
        notificationManager.notify(528300,notification);
    }

	/**
	 * Holds the service only weakly, so a queued message does not keep the service object alive.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<ShowViewService> mService;
		public MyHandler(ShowViewService s) {
			mService = new WeakReference<>(s);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// mNotify chooses between the notification and the floating ball for each delivered
			// text.
			if(SettingHelper.mNotify)
				mService.get().showNotification();
			else
				mService.get().mFloatView.show(mService.get().mContent);
		}
	}
}
