/*
 * Shows and edits the app's settings for the floating ball's gestures, the share bar, long-press
 * accessibility actions, search results and word segmentation. The values live in static fields of
 * SettingHelper. The screen loads them on create and on every resume, and refresh() copies them
 * into the switches, spinners and labels and then saves them. Switches and spinners write their
 * own field and save at once. Row taps go through onClick: most open a choice dialog that sets a
 * field and calls refresh(), so the choice is saved there. Other rows open list screens, whose
 * changes are read back by onResume.
 */
package cn.galrator.clipboardplus.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.list.ListIntentActivity;
import cn.galrator.clipboardplus.activity.list.ListSearchActivity;
import cn.galrator.clipboardplus.activity.list.ListWhiteActivity;
import cn.galrator.clipboardplus.service.ProtectorService;
import cn.galrator.clipboardplus.util.SettingHelper;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;

import java.util.List;

public class SettingActivity extends AppCompatActivity {

    /**
     * Each switch mirrors one SettingHelper setting. Its click listener writes that setting, and
     * refresh() sets the switch's checked state from it.
     */
    private SwitchCompat mSwitchType, mSwitchNotify, mSwitchClipboard, mSwitchBreak;
    private AppCompatSpinner mSpinnerEdit, mSpinnerText;
    /**
     * These labels are filled only in refresh(), from the stored trigger codes. A row's label
     * changes only after a dialog choice or a resume.
     */
    private TextView mTextClick, mTextLongClick,
            mTextDragDown, mTextDragUp, mTextDragLeft, mTextDragRight;
    private TextView mTextResult, mTextNLPFunction,
            mTextDirection, mTextCircle, mTextTheme;
    private TextView mTextAccessibilityText, mTextAccessibilityEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The config is loaded before initViews() because initViews() ends in refresh(), and
        // refresh() saves whatever the fields hold. Without the load, the fields' starting values
        // would be written over the stored ones.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        SettingHelper.loadConfig(getApplicationContext());

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) and only moves the task to the background, so the
        // activity stays alive. Every other key goes to the default handling.
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The labels are rebuilt on each resume so changes made in the list activities or by
        // dialogs show up. On first start this runs right after initViews() has already refreshed.
        // 列表页经 helper/SettingHelper 存进 "config"，先重新读取，免得 refresh() 写回旧值
        SettingHelper.loadConfig(getApplicationContext());
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Exit stops ProtectorService before finishing the screen; Guide only opens GuideActivity.
        // In both cases the result still comes from the superclass.
        switch (item.getItemId()) {
            case R.id.menu_exit:
                ProtectorService.stop();
                finish();
                break;
            case R.id.menu_guide:
                Intent intent = new Intent(this, GuideActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        setTitle("设置");

        mSwitchType = (SwitchCompat) findViewById(R.id.switch_type);
        mSwitchNotify = (SwitchCompat) findViewById(R.id.switch_notify);
        mSwitchClipboard = (SwitchCompat) findViewById(R.id.switch_clipboard);
        mSwitchBreak = (SwitchCompat) findViewById(R.id.switch_break);
        mSpinnerText = (AppCompatSpinner) findViewById(R.id.spinner_text);
        mSpinnerEdit = (AppCompatSpinner) findViewById(R.id.spinner_edit);

        // A click listener is used rather than a checked-change listener, so refresh() calling
        // setChecked() never fires a save here. Only a user tap changes mType: checked gives
        // TYPE_SYSTEM_ALERT, unchecked gives TYPE_TOAST.
        mSwitchType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSwitchType.isChecked()) {
                    SettingHelper.mType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                } else {
                    SettingHelper.mType = WindowManager.LayoutParams.TYPE_TOAST;
                }
                SettingHelper.saveConfig(getApplicationContext());
            }
        });

        mSwitchNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingHelper.mNotify = mSwitchNotify.isChecked();
                SettingHelper.saveConfig(getApplicationContext());
            }
        });

        mSwitchClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingHelper.mIsAdd = mSwitchClipboard.isChecked();
                SettingHelper.saveConfig(getApplicationContext());
            }
        });

        mSwitchBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingHelper.mIsBreak = mSwitchBreak.isChecked();
                SettingHelper.saveConfig(getApplicationContext());
            }
        });

        // One adapter over ACCESSIBILITY_TRIGGER serves both spinners, so a spinner position means
        // the same trigger entry for text views and for edit fields.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, SettingHelper.ACCESSIBILITY_TRIGGER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerText.setAdapter(adapter);
        // The selected position is stored as-is. When refresh() calls setSelection() with the
        // stored index, any callback this causes writes back that same index and saves again.
        mSpinnerText.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingHelper.mAccessibilityTriggerText = position;
                SettingHelper.saveConfig(getApplicationContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mSpinnerEdit.setAdapter(adapter);
        mSpinnerEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingHelper.mAccessibilityTriggerEdit = position;
                SettingHelper.saveConfig(getApplicationContext());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mTextAccessibilityEdit = (TextView) findViewById(R.id.tv_accessibility_edit);
        mTextAccessibilityText = (TextView) findViewById(R.id.tv_accessibility_text);
        mTextClick = (TextView) findViewById(R.id.tv_click);
        mTextLongClick = (TextView) findViewById(R.id.tv_long_click);
        mTextDragDown = (TextView) findViewById(R.id.tv_drag_down);
        mTextDragUp = (TextView) findViewById(R.id.tv_drag_up);
        mTextDragLeft = (TextView) findViewById(R.id.tv_drag_left);
        mTextDragRight = (TextView) findViewById(R.id.tv_drag_right);
        mTextResult = (TextView) findViewById(R.id.tv_result);
        mTextNLPFunction = (TextView) findViewById(R.id.tv_nlp_function);
        mTextDirection = (TextView) findViewById(R.id.tv_direction);
        mTextCircle = (TextView) findViewById(R.id.tv_app_icon);
        mTextTheme = (TextView) findViewById(R.id.tv_theme);

        // The ExitAnimation style is set as the window animation of this screen's window.
        getWindow().getAttributes().windowAnimations = R.style.ExitAnimation;

        refresh();
    }

    private void refresh() {
        // The gesture keys are shared with SettingTextActivity, so they are named from the app's
        // full list (translate 7, hide 8).
        String[] names = cn.galrator.clipboardplus.helper.SettingHelper.ACTION_NAMES;
        // action 5 shares to the app chosen for that trigger
        if (SettingHelper.mTriggerClick == SettingHelper.OPEN_APP_VIEW) {
            // The app-name slot matches the trigger code used by showTriggerDialog: 0 click, 1
            // long click, 2 drag down, 3 drag up, 4 drag left, 5 drag right. So mAppNames needs at
            // least six entries. For example, a drag-left trigger set to OPEN_APP_VIEW reads
            // mAppNames.get(4).
            mTextClick.setText("分享到 " + SettingHelper.mAppNames.get(0));
        }else{
            // names is indexed directly, so the stored trigger must be a valid position in it.
            mTextClick.setText(names[SettingHelper.mTriggerClick]);
        }

        if (SettingHelper.mTriggerLongClick == SettingHelper.OPEN_APP_VIEW) {
            mTextLongClick.setText("分享到 " + SettingHelper.mAppNames.get(1));
        }else {
            mTextLongClick.setText(names[SettingHelper.mTriggerLongClick]);
        }

        if (SettingHelper.mTriggerDragDown == SettingHelper.OPEN_APP_VIEW) {
            mTextDragDown.setText("分享到 " + SettingHelper.mAppNames.get(2));
        }else {
            mTextDragDown.setText(names[SettingHelper.mTriggerDragDown]);
        }

        if (SettingHelper.mTriggerDragUp == SettingHelper.OPEN_APP_VIEW) {
            mTextDragUp.setText("分享到 " + SettingHelper.mAppNames.get(3));
        }else {
            mTextDragUp.setText(names[SettingHelper.mTriggerDragUp]);
        }

        if (SettingHelper.mTriggerDragLeft == SettingHelper.OPEN_APP_VIEW) {
            mTextDragLeft.setText("分享到 " + SettingHelper.mAppNames.get(4));
        }else {
            mTextDragLeft.setText(names[SettingHelper.mTriggerDragLeft]);
        }

        if (SettingHelper.mTriggerDragRight == SettingHelper.OPEN_APP_VIEW) {
            mTextDragRight.setText("分享到 " + SettingHelper.mAppNames.get(5));
        }else {
            mTextDragRight.setText(names[SettingHelper.mTriggerDragRight]);
        }

        // These indices come straight from the dialogs' and spinners' `which` positions. They stay
        // valid only while the name arrays keep the same order.
        mSpinnerText.setSelection(SettingHelper.mAccessibilityTriggerText);
        mSpinnerEdit.setSelection(SettingHelper.mAccessibilityTriggerEdit);
        mTextAccessibilityText.setText(SettingHelper.ACCESSIBILITY_ACTION_NAMES[SettingHelper.mAccessibilityText]);
        mTextAccessibilityEdit.setText(SettingHelper.ACCESSIBILITY_ACTION_NAMES[SettingHelper.mAccessibilityEdit]);

        // The modulo keeps the label index between 0 and 2 whatever is stored. For example, a
        // stored direction of 4 shows DIRECTION_NAMES[1].
        mTextDirection.setText(SettingHelper.DIRECTION_NAMES[SettingHelper.mSideDirection % 3]);
        mTextTheme.setText(SettingHelper.THEME_NAMES[SettingHelper.mTheme]);
        // setChecked() does not fire the click listeners set in initViews(), so restoring these
        // states does not trigger extra saves.
        mSwitchClipboard.setChecked(SettingHelper.mIsAdd);
        mSwitchBreak.setChecked(SettingHelper.mIsBreak);


        // 11 = local segmentation, 10 = BosonNLP
        if (SettingHelper.mNLP == SettingHelper.LOCAL) {
            // Any value other than LOCAL is shown as BosonNLP.
            mTextNLPFunction.setText("本地弱鸡分词");
        } else {
            mTextNLPFunction.setText("BosonNLP");
        }

        // 101 = browser, 100 = floating window
        if (SettingHelper.mBrowserFunction == SettingHelper.IN_BROWSER) {
            // Any value other than IN_BROWSER is shown as the floating-window option.
            mTextResult.setText("在浏览器中");
        } else {
            mTextResult.setText("在悬浮窗中");
        }

        if (SettingHelper.mNotify) {
            mSwitchNotify.setChecked(true);
        } else {
            mSwitchNotify.setChecked(false);
        }

        // Only TYPE_TOAST leaves the switch off. Any other stored window type shows it as checked.
        if (SettingHelper.mType == WindowManager.LayoutParams.TYPE_TOAST) {
            mSwitchType.setChecked(false);
        } else {
            mSwitchType.setChecked(true);
        }

        if (SettingHelper.mIsCircle) {
            mTextCircle.setText("圆形");
        } else {
            mTextCircle.setText("原版");
        }

        // Every dialog choice reaches storage through this save, because each dialog handler ends
        // by calling refresh(). onResume also saves here after reloading.
        SettingHelper.saveConfig(getApplicationContext());
    }

    public void onClick(View v) {
        // Tapped views are told apart only by id. An id with no case here does nothing.
        switch (v.getId()) {
            case R.id.rl_accessibility_text:
                showAccessibilityTextDialog();
                break;
            case R.id.rl_accessibility_edit:
                showAccessibilityEditDialog();
                break;
            case R.id.rl_white:
                Intent intentWhite = new Intent(SettingActivity.this, ListWhiteActivity.class);
                startActivity(intentWhite);
                break;
            case R.id.rl_move:
                // The flag is set before the clip is written, so anything reacting to the
                // clipboard change already sees mCanMove as true. The user's current clip is
                // replaced by empty text. FloatView reads helper's mCanMove, and saves helper's
                // copy once moved, so that copy is first read again with this screen's changes.
                cn.galrator.clipboardplus.helper.SettingHelper.loadConfig(getApplicationContext());
                cn.galrator.clipboardplus.helper.SettingHelper.mCanMove = true;
                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText("text", ""));
                break;
            case R.id.rl_click:
                showTriggerDialog(0);
                break;
            case R.id.rl_long_click:
                showTriggerDialog(1);
                break;
            // Drag up maps to 3 and drag down to 2. The codes are not in row order; they follow
            // the numbering that showTriggerDialog and the mAppNames slots use.
            case R.id.rl_drag_up:
                showTriggerDialog(3);
                break;
            case R.id.rl_drag_down:
                showTriggerDialog(2);
                break;
            case R.id.rl_drag_left:
                showTriggerDialog(4);
                break;
            case R.id.rl_drag_right:
                showTriggerDialog(5);
                break;
            case R.id.rl_sharedintent:
                Intent intentIntent = new Intent(SettingActivity.this, ListIntentActivity.class);
                startActivity(intentIntent);
                break;
            case R.id.rl_engine:
                showEngineView();
                break;
            case R.id.rl_nlp_function:
                showNlpDialog();
                break;
            case R.id.rl_result:
                showResultDialog();
                break;
            case R.id.rl_direction:
                showDirectionDialog();
                break;
            case R.id.rl_app_icon:
                showIsCircle();
                break;
            case R.id.rl_theme:
                // Like the other dialogs, the theme dialog saves through refresh() once an item is
                // picked.
                showThemeDialog();

                break;
            default:
                break;
        }
    }

    private void showAccessibilityTextDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择长按文本框的动作");
        builder.setItems(SettingHelper.ACCESSIBILITY_ACTION_NAMES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // `which` is a position in ACCESSIBILITY_ACTION_NAMES, the same array refresh()
                // indexes to show the label.
                SettingHelper.mAccessibilityText = which;
                refresh();
            }
        });
        builder.show();
    }

    private void showAccessibilityEditDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择长按输入框的动作");
        builder.setItems(SettingHelper.ACCESSIBILITY_ACTION_NAMES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This is stored in the same way as the text-view action, but into the edit-field
                // setting.
                SettingHelper.mAccessibilityEdit = which;
                refresh();
            }
        });
        builder.show();
    }

    private void showThemeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择分词页面主题");
        builder.setItems(SettingHelper.THEME_NAMES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The theme is stored as its position in THEME_NAMES, and refresh() indexes that
                // array directly.
                SettingHelper.mTheme = which;
                refresh();
            }
        });
        builder.show();
    }

    private void showIsCircle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择分享栏图标类型");
        String[] names = new String[]{"圆形", "原版"};
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 is "圆形" (round), so it sets mIsCircle to true; position 1 is "原版"
                // (original), so it sets it to false. This matches the labels refresh() shows.
                if (which == 0) {
                    SettingHelper.mIsCircle = true;
                } else {
                    SettingHelper.mIsCircle = false;
                }
                refresh();
            }
        });
        builder.show();
    }

    private void showDirectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择分享栏方向");
        builder.setItems(SettingHelper.DIRECTION_NAMES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The raw position is stored here. refresh() reduces it with % 3 when it picks the
                // label.
                SettingHelper.mSideDirection = which;
                refresh();
            }
        });
        builder.show();
    }

    // type: 0 click, 1 long click, 2 drag down, 3 drag up, 4 drag left, 5 drag right
    private void showTriggerDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        // The title switch only picks the prompt text. A type outside 0–5 leaves the dialog
        // without a title.
        switch (type) {
            case 0:
                builder.setTitle("请选择点击悬浮球后的触发事件");
                break;
            case 1:
                builder.setTitle("请选择长按悬浮球后的触发事件");
                break;
            case 2:
                builder.setTitle("请选择下拉悬浮球后的触发事件");
                break;
            case 3:
                builder.setTitle("请选择上拉悬浮球后的触发事件");
                break;
            case 4:
                builder.setTitle("请选择左拉悬浮球后的触发事件");
                break;
            case 5:
                builder.setTitle("请选择右拉悬浮球后的触发事件");
                break;
        }
        // The list comes from the util SettingHelper.ACTION_NAMES, and the chosen position is
        // stored as the gesture's trigger code.
        builder.setItems(SettingHelper.ACTION_NAMES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trigger is stored before the OPEN_APP_VIEW check. When the app picker
                // follows, refresh(), and with it the save, waits until an app has been chosen
                // there.
                switch (type) {
                    case 0:
                        SettingHelper.mTriggerClick = which;
                        break;
                    case 1:
                        SettingHelper.mTriggerLongClick = which;
                        break;
                    case 2:
                        SettingHelper.mTriggerDragDown = which;
                        break;
                    case 3:
                        SettingHelper.mTriggerDragUp = which;
                        break;
                    case 4:
                        SettingHelper.mTriggerDragLeft = which;
                        break;
                    case 5:
                        SettingHelper.mTriggerDragRight = which;
                        break;
                }
                if (which == SettingHelper.OPEN_APP_VIEW) {
                    showAppSelectDialog(type);
                }else {
                    refresh();
                }
            }
        });
        builder.show();
    }

    private void showAppSelectDialog(final int trigger) {
        // Each item's label comes from PackageManager via loadLabel(). The dialog's items are
        // these labels, in the order listIntents returns them. If the list is empty, the dialog
        // has no items.
        PackageManager packageManager = getPackageManager();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择要指定分享的应用");

        List<ResolveInfo> list = SharedIntentHelper.listIntents(this);
        final String[] strings = new String[list.size()];
        int i = 0;
        for (ResolveInfo resolveInfo : list) {
            strings[i++] = resolveInfo.loadLabel(packageManager).toString();
        }
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the app's display label is kept, in the slot for this trigger code.
                // refresh() shows that label after "分享到 " ("share to").
                SettingHelper.mAppNames.set(trigger, strings[which]);
                refresh();
            }
        });
        builder.show();
    }

    private void showEngineView() {
        // Nothing is changed here. Edits made in ListSearchActivity reach this screen through
        // onResume's reload when it returns.
        Intent intent = new Intent(SettingActivity.this, ListSearchActivity.class);
        startActivity(intent);
    }

    private void showResultDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择搜索结果");
        final String[] functions = new String[]{"在悬浮窗中", "在浏览器中"};
        builder.setItems(functions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 ("在悬浮窗中", in the floating window) maps to IN_WEB_VIEW, and position 1
                // ("在浏览器中", in the browser) maps to IN_BROWSER.
                if (which == 0) {
                    SettingHelper.mBrowserFunction = SettingHelper.IN_WEB_VIEW;
                } else {
                    SettingHelper.mBrowserFunction = SettingHelper.IN_BROWSER;
                }
                refresh();
            }
        });
        builder.show();
    }

    private void showNlpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择分词算法");
        final String[] functions = new String[]{"BosonNLP", "本地弱鸡分词"};
        builder.setItems(functions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This list puts BosonNLP first, so position 0 maps to NETWORK and position 1 to
                // LOCAL. refresh() tests only for LOCAL.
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
