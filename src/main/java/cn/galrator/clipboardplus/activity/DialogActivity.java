/*
 * Shows the text passed in the "content" extra as a short strip pinned to the top of the screen,
 * and hides the status bar while the strip is up. A one-shot Timer closes the strip after three
 * seconds. Tapping the strip instead opens TextActivity with the same text, and tapping the search
 * icon opens a web search for it. Every exit goes through doFinish, which stops the timer and
 * restores the system UI before finishing.
 */
package cn.galrator.clipboardplus.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galrator.clipboardplus.R;

import java.util.Timer;
import java.util.TimerTask;

public class DialogActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout mRelativeLayout;
    private ImageView mSearchView;
    private TextView mContentView;

    private String mContent;
    private Timer mTimer = new Timer();
    /**
     * The Timer runs this task on its own background thread, so it posts to the UI thread before
     * touching the window or finishing.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doFinish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        initViews();
        initWindow();

        // onClick forwards the text to TextActivity under this same extra key.
        mContent = getIntent().getStringExtra("content");
        if (mContent == null || mContent.isEmpty()) {
            finish();
        }
        mContentView.setText(mContent);
        // close automatically after 3 seconds
        mTimer.schedule(mTimerTask, 3000L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_dialog:
                Intent intent = new Intent();
                intent.setClass(this, TextActivity.class);
                intent.putExtra("content", mContent);
                startActivity(intent);
                doFinish();
                break;
            case R.id.dialog_search:
                doSearch();
                doFinish();
                break;
            default:
                break;
        }
    }

    private void initViews() {
        mRelativeLayout = (RelativeLayout) findViewById(R.id.activity_dialog);
        mSearchView = (ImageView) findViewById(R.id.dialog_search);
        mContentView = (TextView) findViewById(R.id.dialog_content);

        mRelativeLayout.setOnClickListener(this);
        mSearchView.setOnClickListener(this);
    }

    private void initWindow() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The strip has a fixed height: at density 2.0, 60dp becomes 120 pixels.
        layoutParams.height = dip2px(60);
        getWindow().setAttributes(layoutParams);
        getWindow().setGravity(Gravity.TOP);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void doFinish() {
        mTimerTask.cancel();
        // Ends the Timer's thread, which would otherwise wait on after its one task.
        mTimer.cancel();
        // Clears the fullscreen flag set in initWindow so the status bar comes back once the strip
        // closes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        finish();
    }

    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 60dp at density 1.5 gives
        // 90.5, which is stored as 90.
        return (int) (dpValue * scale + 0.5f);
    }

    private void doSearch() {
        // Uri.encode percent-escapes the text so spaces or ampersands stay inside the wd query
        // value; for example, "a b" becomes "a%20b".
        Uri uri = Uri.parse("http://www.baidu.com.cn/s?wd=" + Uri.encode(this.mContent));
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }
}
