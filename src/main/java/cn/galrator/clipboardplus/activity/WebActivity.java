package cn.galrator.clipboardplus.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.helper.SettingHelper;

/**
 * Shows the "url" extra inside the app. "which" is the index of the engine in
 * SettingHelper.mEngine, or -1 when the text itself was an address.
 */
public class WebActivity extends AppCompatActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String url = getIntent().getStringExtra("url");
        int which = getIntent().getIntExtra("which", -1);
        // 标题：引擎名 + 搜索内容；直接打开的网址则显示网址
        if (which < 0 || which >= SettingHelper.mEngine.size()) {
            setTitle(url);
        } else {
            setTitle(SettingHelper.mEngine.get(which).keySet().iterator().next() + "：" + getIntent().getStringExtra("content"));
        }

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open in this WebView instead of an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
