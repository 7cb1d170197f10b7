package cn.galrator.clipboardplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.setting.SettingCaptureActivity;
import cn.galrator.clipboardplus.activity.setting.SettingClipboardActivity;
import cn.galrator.clipboardplus.activity.setting.SettingTextActivity;

/**
 * 启动页：简单介绍三个功能，每一行打开对应的设置页。
 * The "content" extra passed by TranslateDialog is not used here.
 */
public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        setTitle("使用指南");
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_text:
                startActivity(new Intent(this, SettingTextActivity.class));
                break;
            case R.id.rl_clipboard:
                startActivity(new Intent(this, SettingClipboardActivity.class));
                break;
            case R.id.rl_capture:
                startActivity(new Intent(this, SettingCaptureActivity.class));
                break;
        }
    }
}
