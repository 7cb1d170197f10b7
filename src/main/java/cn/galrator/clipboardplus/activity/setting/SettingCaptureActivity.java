/*
 * Settings for shake-to-screenshot. A master button stores SettingHelper.mOpenCapture, two
 * switches store the shaker and notification flags, and a field holds the OCR key. Each change
 * updates the static SettingHelper fields and tells App.mShaker to register or unregister the
 * sensor, or to show or dismiss the notification. The sensor is registered only when both the
 * master flag and the shaker flag are on. The notification is shown only when both the master flag
 * and the notify flag are on. refresh then redraws the controls from the settings and saves the
 * config, both after each change and on every resume.
 */
package cn.galrator.clipboardplus.activity.setting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.clipboardplus.App;
import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.helper.SettingHelper;

public class SettingCaptureActivity extends AppCompatActivity {

    private SwitchCompat mSwitchShaker;
    private SwitchCompat mSwitchNotify;
    private EditText mEditKey;
    private TextView mBtnCapture;
    /**
     * Sent with the storage permission request and matched in onRequestPermissionsResult.
     */
    private final static int SD_CARD_REQUEST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_setting);
        SettingHelper.loadConfig(this);
        initViews();
        // Keeps the keyboard hidden on entry, even though the key field is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on each return, so a key edited in OCRGuideActivity appears here.
        refresh();
    }

    private void initViews() {
        setTitle("摇一下截图设置");
        mBtnCapture = (TextView) findViewById(R.id.btn_open_capture);
        mSwitchShaker = (SwitchCompat) findViewById(R.id.switch_shaker);
        mSwitchNotify = (SwitchCompat) findViewById(R.id.switch_notify);
        mEditKey = (EditText) findViewById(R.id.edit_ocr_key);
        mSwitchNotify.setOnClickListener(mOnClickListener);
        mSwitchShaker.setOnClickListener(mOnClickListener);
        mEditKey.addTextChangedListener(mTextWatcher);
    }

    /**
     * Field initializers run before onCreate, so this watcher is set by the time initViews
     * attaches it, even though it is declared below that method.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = s.toString();
            // An empty field is never saved. When refresh calls setText with the stored key, the
            // text equals mOCRKey, so no extra save occurs.
            if (!content.isEmpty() && !content.equals(SettingHelper.mOCRKey)) {
                SettingHelper.mOCRKey = content;
                SettingHelper.saveConfig(getApplicationContext());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.switch_shaker:
                    // Turning the switch on registers the sensor only if capture is enabled.
                    // Turning it off always unregisters the sensor, whatever the master flag.
                    SettingHelper.mSwitchShaker = !SettingHelper.mSwitchShaker;
                    if (SettingHelper.mSwitchShaker) {
                        if (SettingHelper.mOpenCapture) {
                            App.mShaker.registerSensor();
                        }
                    } else {
                        App.mShaker.unregisterSensor();
                    }
                    refresh();
                    break;
                case R.id.switch_notify:
                    // Same rule as the shaker switch, applied to the notification.
                    SettingHelper.mSwitchNotify = !SettingHelper.mSwitchNotify;
                    if (SettingHelper.mSwitchNotify) {
                        if (SettingHelper.mOpenCapture) {
                            App.mShaker.showNotify();
                        }
                    } else {
                        App.mShaker.dismissNotify();
                    }
                    refresh();
                    break;
            }
        }
    };

    private void refresh() {
        // The button offers the opposite of the current state: the first label is shown while
        // capture is off, the second while it is on.
        if (!SettingHelper.mOpenCapture) {
            mBtnCapture.setText("启用");
            mBtnCapture.setTextColor(Color.WHITE);
            mBtnCapture.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else {
            mBtnCapture.setText("停用");
            mBtnCapture.setTextColor(getResources().getColor(R.color.colorText));
            mBtnCapture.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        }

        mSwitchNotify.setChecked(SettingHelper.mSwitchNotify);
        mSwitchShaker.setChecked(SettingHelper.mSwitchShaker);
        // The watcher fires here, but the text matches mOCRKey, so it saves nothing more.
        mEditKey.setText(SettingHelper.mOCRKey);
        // Saves on every refresh, which covers each toggle and each resume.
        SettingHelper.saveConfig(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_ocr_key_teach:
                startActivity(new Intent(this, OCRGuideActivity.class));
                break;
            case R.id.btn_open_capture:
                if (!SettingHelper.mOpenCapture) {
                    // Below API 21 the feature is refused. The break skips the toast and refresh,
                    // so nothing changes.
                    if (Build.VERSION.SDK_INT < 21) {
                        Toast.makeText(this, "抱歉，截图功能仅支持Android 5.0以上系统", Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // If permission is missing, it is only requested and mOpenCapture stays
                        // false. The toast below then shows the off message, and the user must tap
                        // again after granting permission.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, "该功能需开启SD卡写入权限", Toast.LENGTH_SHORT).show();
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SD_CARD_REQUEST_CODE);
                        } else {
                            SettingHelper.mOpenCapture = true;
                            if (SettingHelper.mSwitchShaker) {
                                App.mShaker.registerSensor();
                            }
                            if (SettingHelper.mSwitchNotify) {
                                App.mShaker.showNotify();
                            }
                        }
                    }
                } else {
                    SettingHelper.mOpenCapture = false;
                    App.mShaker.unregisterSensor();
                    App.mShaker.dismissNotify();
                }
                // The toast and redraw reflect the flag after either branch. For example,
                // disabling capture sets it to false, so the off message is shown.
                showToast(SettingHelper.mOpenCapture);
                refresh();
                break;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case SD_CARD_REQUEST_CODE:
                // Checks the permission state again rather than reading grantResults.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "获取写入SD卡权限成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "获取写入SD卡权限失败", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showToast(boolean opened) {
        if (opened) {
            Toast.makeText(this, "已开启", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "已关闭", Toast.LENGTH_SHORT).show();
        }
    }
}
