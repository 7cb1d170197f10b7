/*
 * Settings screen: a switch starts or stops ListenerService, and each row opens a list dialog that
 * changes a static field of the model SettingHelper. After loadConfig fills those fields, refresh
 * redraws every label from them and writes them back with saveConfig, so each dialog choice is
 * saved by the refresh call that follows it. On API 23 and up, turning the switch on first checks
 * the overlay permission, going through the system settings screen and onActivityResult when it is
 * missing. The two gesture dialogs also copy their choice into the Click and LongClick keys of the
 * config preferences.
 */
package cn.galrator.clipboardplus.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.model.SettingHelper;
import cn.galrator.clipboardplus.service.ListenerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private SwitchCompat mSwitchCompat;
    private TextView mTextNLPFunction;
    private TextView mTextSearch;
    private TextView mTextResult;
    private TextView mTextNLP;
    private TextView mTextEngine;
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // This must run before initViews, because refresh reads SettingHelper's fields to fill the
        // labels.
        SettingHelper.loadConfig(this);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the whole task to the background instead of finishing the activity, and
            // returning true consumes the key so the default back handling does not run.
            moveTaskToBack(false);
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private void initViews() {
        setTitle(getString(R.string.app_name) + " 设置");
        mSwitchCompat = (SwitchCompat) findViewById(R.id.switch_start_up);
        mSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _checkPermission();
                } else {
                    _stopService();
                }
            }
        });

        mTextNLP = (TextView) findViewById(R.id.tv_nlp);
        mTextSearch = (TextView) findViewById(R.id.tv_search);
        mTextResult = (TextView) findViewById(R.id.tv_result);
        mTextNLPFunction = (TextView) findViewById(R.id.tv_nlp_function);
        mTextEngine = (TextView) findViewById(R.id.tv_engine);

        getWindow().getAttributes().windowAnimations = R.style.ExitAnimation;

        refresh();
    }

    @SuppressLint("SetTextI18n")
    private void refresh() {
        // Search and word splitting share the two gestures: whichever gesture search uses, word
        // splitting gets the other, so one field drives both labels.
        if (SettingHelper.mStartFunction == SettingHelper.SEARCH_CLICK) {
            mTextSearch.setText("点击悬浮窗");
            mTextNLP.setText("长按悬浮窗");
        } else {
            mTextSearch.setText("长按悬浮窗");
            mTextNLP.setText("点击悬浮窗");
        }
        if (SettingHelper.mNLP == SettingHelper.LOCAL) {
            mTextNLPFunction.setText("本地弱鸡分词");
        } else {
            mTextNLPFunction.setText("BosonNLP");
        }
        if (SettingHelper.mResultFunction == SettingHelper.IN_BROWSER) {
            mTextResult.setText("在浏览器中");
        } else {
            mTextResult.setText("在悬浮窗中");
        }
        // The engine label is the first key that the iterator yields from the map at index
        // mWhichEngine. showEngineDialog builds its list the same way, so a list position and this
        // index refer to the same engine.
        mTextEngine.setText(SettingHelper.mEngine.get(SettingHelper.mWhichEngine).keySet().iterator().next());
        // Because refresh saves, every dialog handler saves its choice just by calling refresh.
        SettingHelper.saveConfig(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the permission request from _grantPermission uses REQUEST_CODE. The user may have
        // backed out of the settings screen, so the permission is checked again instead of relying
        // on resultCode.
        if (requestCode == REQUEST_CODE) {
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                // SYSTEM_ALERT_WINDOW permission not granted...
                Toast.makeText(this, "获取悬浮窗权限失败", Toast.LENGTH_SHORT).show();
                // Unchecking fires the switch listener, which calls _stopService; no service was
                // started on this path, so stopService returns false and no "stopped" toast
                // appears.
                mSwitchCompat.setChecked(false);
            } else {
                Toast.makeText(this, "获取悬浮窗权限成功", Toast.LENGTH_SHORT).show();
                _startService();
            }
        }
    }

    private void _grantPermission() {
        //若没有权限，提示获取.
        //值得注意的是，跳转的过程中用户可能点击取消按钮，因此必须重写onActivityResult()方法以判断用户是否开启了权限.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package: URI points the system screen at this app's own overlay permission entry.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void _checkPermission() {
        // Settings.canDrawOverlays exists only from API 23, so older versions skip the check and
        // start the service directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(MainActivity.this)) {
                _startService();
            } else {
                _grantPermission();
            }
        } else {
            _startService();
        }
    }

    private void _startService() {
        Intent it = new Intent();
        it.setClass(MainActivity.this, ListenerService.class);
        startService(it);
        Toast.makeText(MainActivity.this, "服务已启动，使用系统自带复制即可激活悬浮窗。", Toast.LENGTH_SHORT).show();
    }

    private void _stopService() {
        Intent it = new Intent();
        it.setClass(MainActivity.this, ListenerService.class);
        // stopService returns true only when a matching service was running, so the toast appears
        // only when something was actually stopped.
        if (stopService(it)) {
            Toast.makeText(MainActivity.this, "服务已关闭", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches on the id of the clicked row and ignores any id not listed. Exit stops the
     * service before finishing, while Back only moves the task to the background.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_nlp:
                showDialog();
                break;
            case R.id.rl_search:
                showSearchDialog();
                break;
            case R.id.rl_nlp_function:
                showNlpDialog();
                break;
            case R.id.rl_result:
                showResultDialog();
                break;
            case R.id.rl_engine:
                showEngineDialog();
                break;
            case R.id.rl_exit:
                _stopService();
                finish();
                break;
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(R.drawable.logo);
        builder.setTitle("请选择智能分词的启动方式");
        String[] function = {"点击悬浮窗", "长按悬浮窗"};
        builder.setItems(function, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // These options are worded for word splitting, but the stored field names the
                // search gesture, so it gets the opposite: picking tap (index 0) makes search a
                // long press.
                if (which == 0) {
                    SettingHelper.mStartFunction = SettingHelper.SEARCH_LONG_CLICK;
                } else {
                    SettingHelper.mStartFunction = SettingHelper.SEARCH_CLICK;
                }
                // This runs before refresh because refresh saves only the model SettingHelper, not
                // the Click and LongClick keys.
                saveGestures();
                refresh();
            }
        });
        builder.show();
    }

    /**
     * The ball that ListenerService shows (ShowViewService) acts on the shared Click / LongClick
     * keys, so a start function chosen in the two dialogs is written there too.
     */
    private void saveGestures() {
        // These constants come from the util SettingHelper, which is a different class from the
        // model SettingHelper imported above.
        int search = cn.galrator.clipboardplus.util.SettingHelper.OPEN_SEARCH_VIEW;
        int split = cn.galrator.clipboardplus.util.SettingHelper.OPEN_TEXT_ACTIVITY;
        boolean searchOnClick = SettingHelper.mStartFunction == SettingHelper.SEARCH_CLICK;
        // Worked case: with search on click, this stores Click=OPEN_SEARCH_VIEW and
        // LongClick=OPEN_TEXT_ACTIVITY. Otherwise the two values swap, so the two gestures always
        // get different actions.
        getSharedPreferences("config", MODE_PRIVATE).edit()
                .putInt("Click", searchOnClick ? search : split)
                .putInt("LongClick", searchOnClick ? split : search)
                .apply();
    }

    private void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(R.drawable.logo);
        builder.setTitle("请选择快捷搜索的启动方式");
        String[] function = {"点击悬浮窗", "长按悬浮窗"};
        builder.setItems(function, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Here the options name the search gesture, so index 0 maps straight to
                // SEARCH_CLICK, the reverse of showDialog.
                if (which == 0) {
                    SettingHelper.mStartFunction = SettingHelper.SEARCH_CLICK;
                } else {
                    SettingHelper.mStartFunction = SettingHelper.SEARCH_LONG_CLICK;
                }
                saveGestures();
                refresh();
            }
        });
        builder.show();
    }

    private void showEngineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(R.drawable.logo);
        builder.setTitle("请选择搜索引擎");
        List<String> str = new ArrayList<String>();
        // Labels are built in mEngine order, so the tapped index can be stored unchanged as
        // mWhichEngine.
        for (Map<String, String> item : SettingHelper.mEngine) {
            str.add(item.keySet().iterator().next());
        }
        String[] function = str.toArray(new String[str.size()]);
        builder.setItems(function, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SettingHelper.mWhichEngine = which;
                refresh();
            }
        });
        builder.show();
    }

    private void showResultDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(R.drawable.logo);
        builder.setTitle("请选择搜索结果");
        String[] algorithms = {"在悬浮窗中", "在浏览器中"};
        builder.setItems(algorithms, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Index 0 is the in-window option, in the order of the algorithms array; any
                    // other index means the browser.
                    SettingHelper.mResultFunction = SettingHelper.IN_WEB_VIEW;
                } else {
                    SettingHelper.mResultFunction = SettingHelper.IN_BROWSER;
                }
                refresh();
            }
        });
        builder.show();
    }

    private void showNlpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(R.drawable.logo);
        builder.setTitle("请选择分词算法");
        String[] algorithms = {"BosonNLP", "本地弱鸡分词"};
        builder.setItems(algorithms, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the network option and index 1 the local one, in the order of the
                // algorithms array.
                if (which == 0) {
                    SettingHelper.mNLP = SettingHelper.NETWORK;
                } else {
                    SettingHelper.mNLP = SettingHelper.LOCAL;
                }
                refresh();
            }
        });
        builder.show();
    }
}
