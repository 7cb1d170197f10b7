/*
 * Shows a guide for getting an OCR key, with buttons that open or copy a fixed web address. It
 * also has a field whose text is written to SettingHelper.mOCRKey and saved as soon as it changes.
 */
package cn.galrator.clipboardplus.activity.setting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.helper.SettingHelper;

public class OCRGuideActivity extends AppCompatActivity {

    /**
     * Both the open button and the copy button use this one address.
     */
    private String OFFICIAL_URL = "https://www.microsoft.com/cognitive-services/";
    private EditText mEditKey;
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = s.toString();
            // Each keystroke that leaves non-empty, changed text triggers a save. Clearing the
            // field saves nothing, so the last non-empty key stays stored.
            if (!content.isEmpty() && !content.equals(SettingHelper.mOCRKey)) {
                SettingHelper.mOCRKey = content;
                SettingHelper.saveConfig(getApplicationContext());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocrguide);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("申请免费KEY教程");
        mEditKey = (EditText) findViewById(R.id.edit_ocr_key);
        // Keeps the keyboard closed when the screen opens, even though it holds an edit field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mEditKey.setText(SettingHelper.mOCRKey);
        // The watcher is added after setText, so filling in the stored key does not cause a save.
        mEditKey.addTextChangedListener(mTextWatcher);
    }

    /**
     * Handles clicks by view id: one button opens the address in a viewer, the other puts it on
     * the clipboard.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_open_url:
                Uri uri = Uri.parse(OFFICIAL_URL);
                Intent intent_open = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK starts the viewer in its own task.
                intent_open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_open);
                break;
            case R.id.btn_copy_url:
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", OFFICIAL_URL);
                cm.setPrimaryClip(clip);
                Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
}
