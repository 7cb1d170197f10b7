/*
 * Full-screen overlay where the user drags a region on CaptureView, then taps btn_share, btn_cp or
 * btn_capture to hand that region to CaptureService. CaptureView's callback hides the action
 * buttons while a drag is in progress and shows them when it ends. Tapping any button first hides
 * the overlay and reads the selected RectF. The screen-capture grant is requested through the
 * system dialog, cached in result and intent, copied into App, and reused for later choices in the
 * same instance. The activity finishes on a close button or when an onCaptureFinish broadcast
 * arrives.
 */
package cn.galrator.clipboardplus.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.galrator.clipboardplus.App;
import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.service.CaptureService;
import cn.galrator.clipboardplus.widget.CaptureView;

public class CaptureActivity extends AppCompatActivity {

    private CaptureView mCaptureView;

    private ImageView mBtnClose;
    private ImageView mBtnClose2;
    private ImageView mBtnCapture;
    private ImageView mBtnCp;
    private ImageView mBtnShare;
    private ImageView mTips;

    private RectF mRectF;
    /**
     * 0 for btn_share, 1 for btn_cp and 2 for btn_capture; sent to CaptureService as the mode
     * extra.
     */
    private int mMode;

    /**
     * Cached grant from onActivityResult; a granted result is RESULT_OK, which is -1, so 0 here
     * means no grant yet.
     */
    private int result = 0;
    private Intent intent = null;
    private int REQUEST_MEDIA_PROJECTION = 1;
    private MediaProjectionManager mMediaProjectionManager;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch of the running instance resets the screen to the selection state: overlay,
        // tips and btn_close_2 visible, action buttons hidden.
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWindow();
        setContentView(R.layout.activity_capture);

        initViews();

        mMediaProjectionManager = (MediaProjectionManager) getApplication().getSystemService(MEDIA_PROJECTION_SERVICE);
        registerAction();
        refresh();

    }

    private void refresh() {
        dismissBtn();
        mCaptureView.setVisibility(View.VISIBLE);
        mTips.setVisibility(View.VISIBLE);
        mBtnClose2.setVisibility(View.VISIBLE);
    }

    public void onClick(View view) {
        // Runs for every button, including both close buttons, so mRectF is read before
        // startCaptureService puts it in the intent.
        doDismiss();
        switch (view.getId()) {
            case R.id.btn_close_2:
                finish();
                break;
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_share:
                mMode = 0;
                startIntent();
                break;
            case R.id.btn_cp:
                mMode = 1;
                startIntent();
                break;
            case R.id.btn_capture:
                mMode = 2;
                startIntent();
                break;
            default:
                break;
        }
    }

    /**
     * Closes this activity once the capture has finished.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };


    private void registerAction() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("onCaptureFinish");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate through registerAction.
        unregisterReceiver(mBroadcastReceiver);
    }

    private void doDismiss() {
        dismissBtn();
        mRectF = mCaptureView.getRectF();
        mCaptureView.setVisibility(View.GONE);
    }

    private void startCaptureService() {
        Intent captureIntent = new Intent(getApplicationContext(), CaptureService.class);
        captureIntent.putExtra("mode", mMode);
        captureIntent.putExtra("rectf", mRectF);
        startService(captureIntent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startIntent() {
        // With a cached grant the permission dialog is skipped and the service starts at once.
        if (intent != null && result != 0) {
            ((App)getApplication()).setResult(result);
            ((App)getApplication()).setIntent(intent);
            startCaptureService();
            return;
        }

        // Without a grant the system dialog is shown, and the service is started from
        // onActivityResult only if it returns RESULT_OK with non-null data.
        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        ((App)getApplication()).setMediaProjectionManager(mMediaProjectionManager);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == RESULT_OK) {
            if (data != null && resultCode != 0) {
                result = resultCode;
                intent = data;
                ((App)getApplication()).setResult(resultCode);
                ((App)getApplication()).setIntent(data);
                startCaptureService();
            }
        }
    }

    private void initViews() {
        mTips = (ImageView) findViewById(R.id.tips_view);
        mBtnClose2 = (ImageView) findViewById(R.id.btn_close_2);
        mBtnClose = (ImageView) findViewById(R.id.btn_close);
        mBtnCapture = (ImageView) findViewById(R.id.btn_capture);
        mBtnCp = (ImageView) findViewById(R.id.btn_cp);
        mBtnShare = (ImageView) findViewById(R.id.btn_share);
        mCaptureView = (CaptureView) findViewById(R.id.capture_view);
        // Buttons stay hidden during a drag and reappear once the selection is finished.
        mCaptureView.setCallback(new CaptureView.Callback() {
            @Override
            public void onSelectStart() {
                dismissBtn();
            }

            @Override
            public void onSelectFinish() {
                showBtn();
            }
        });
    }

    private void initWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears only the FLAG_FULLSCREEN bit, leaving the flags added above in place.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
    }

    private void dismissBtn() {
        mBtnClose.setVisibility(View.GONE);
        mBtnCapture.setVisibility(View.GONE);
        mBtnCp.setVisibility(View.GONE);
        mBtnShare.setVisibility(View.GONE);
        mTips.setVisibility(View.GONE);
        mBtnClose2.setVisibility(View.GONE);
    }

    /**
     * Tips and btn_close_2 stay hidden here; only refresh brings them back.
     */
    private void showBtn() {
        mBtnClose.setVisibility(View.VISIBLE);
        mBtnCapture.setVisibility(View.VISIBLE);
        mBtnCp.setVisibility(View.VISIBLE);
        mBtnShare.setVisibility(View.VISIBLE);
    }
}
