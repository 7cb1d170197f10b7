/*
 * Settings for clipboard monitoring: a master toggle in SettingHelper.mOpenClipboard, and a
 * spinner whose position is stored as the accessibility trigger. There is also a switch that opens
 * the system accessibility settings and shows whether the service is on, and a row that opens the
 * app list in ListWhiteActivity. Spinner choices are saved at once, and refresh saves the config
 * after redrawing the controls.
 */
package cn.galrator.clipboardplus.activity.setting;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.list.ListWhiteActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.util.PermissionUtil;

public class SettingClipboardActivity extends AppCompatActivity {

    /**
     * Static, so one accessibility-settings intent is built when the class loads and is shared by
     * all instances.
     */
    private static final Intent sSettingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    private AppCompatSpinner mSpinnerEdit;
    private TextView mBtnClipboard;
    private SwitchCompat mSwitchAccessibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clipboard_setting);
        SettingHelper.loadConfig(getApplicationContext());
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on resume picks up any accessibility change the user made in the system
        // settings screen.
        refresh();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_white:
                startActivity(new Intent(this, ListWhiteActivity.class));
                break;
            case R.id.btn_open_clipboard:
                // The flag is flipped here; the refresh call below saves it.
                SettingHelper.mOpenClipboard = !SettingHelper.mOpenClipboard;
                showToast(SettingHelper.mOpenClipboard);
                refresh();
                break;
        }
    }

    private void initViews() {
        setTitle("剪贴板设置");
        mSpinnerEdit = (AppCompatSpinner) findViewById(R.id.spinner_edit);
        mBtnClipboard = (TextView) findViewById(R.id.btn_open_clipboard);
        mSwitchAccessibility = (SwitchCompat) findViewById(R.id.switch_accessibility);
        // The spinner's position index is what gets stored. The order of
        // SettingHelper.ACCESSIBILITY_TRIGGER therefore defines the meaning of each saved value.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, SettingHelper.ACCESSIBILITY_TRIGGER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerEdit.setAdapter(adapter);
        mSpinnerEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingHelper.mAccessibilityTrigger = position;
                SettingHelper.saveConfig(getApplicationContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSwitchAccessibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(sSettingsIntent);
                // A click has already toggled the switch visually, so it is reset to the service's
                // actual state. The state may change while the system settings screen is open, and
                // onResume corrects the switch when the user returns.
                mSwitchAccessibility.setChecked(PermissionUtil.isAccessibilitySettingsOn(SettingClipboardActivity.this));
            }
        });
    }

    private void refresh() {
        if (!SettingHelper.mOpenClipboard) {
            mBtnClipboard.setText("启用");
            mBtnClipboard.setTextColor(Color.WHITE);
            mBtnClipboard.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else {
            mBtnClipboard.setText("停用");
            mBtnClipboard.setTextColor(getResources().getColor(R.color.colorText));
            mBtnClipboard.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        }

        // The stored index must be a valid position in ACCESSIBILITY_TRIGGER.
        mSpinnerEdit.setSelection(SettingHelper.mAccessibilityTrigger);
        mSwitchAccessibility.setChecked(PermissionUtil.isAccessibilitySettingsOn(this));

        SettingHelper.saveConfig(getApplicationContext());
    }

    private void showToast(boolean opened) {
        if (opened) {
            Toast.makeText(this, "已开启", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "已关闭", Toast.LENGTH_SHORT).show();
        }
    }
}
