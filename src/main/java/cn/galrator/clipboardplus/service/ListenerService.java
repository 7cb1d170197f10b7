package cn.galrator.clipboardplus.service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started and stopped by MainActivity. While it runs, every copied text is handed to
 * ShowViewService as "content".
 */
public class ListenerService extends Service {

    private ClipboardManager mClipboardManager;
    private ClipboardManager.OnPrimaryClipChangedListener mListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clip = mClipboardManager.getPrimaryClip();
            // Clips without text are ignored.
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                return;
            }
            Intent intent = new Intent(ListenerService.this, ShowViewService.class);
            intent.putExtra("content", clip.getItemAt(0).getText().toString());
            startService(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        mClipboardManager.addPrimaryClipChangedListener(mListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mClipboardManager.removePrimaryClipChangedListener(mListener);
        super.onDestroy();
    }
}
