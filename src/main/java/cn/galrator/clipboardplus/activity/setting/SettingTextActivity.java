/*
 * Shows and edits the options kept in SettingHelper's static fields, which onCreate loads from
 * storage and saveConfig writes back. initViews binds the views and attaches listeners that each
 * update one field, and onClick sends row taps either to other list screens or to single-choice
 * dialogs. Most dialog choices update a field and then call refresh. refresh redraws every label,
 * switch and spinner from SettingHelper and then saves, and it runs on every resume, so the screen
 * and the stored config stay in step.
 */
package cn.galrator.clipboardplus.activity.setting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.list.ListIntentActivity;
import cn.galrator.clipboardplus.activity.list.ListSearchActivity;
import cn.galrator.clipboardplus.activity.list.ListWhiteActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;
import cn.galrator.clipboardplus.util.PermissionUtil;

import java.util.List;

public class SettingTextActivity extends AppCompatActivity {

    /**
     * Switches mirror boolean state: the notify and break switches write their field back on
     * click, while the accessibility switch only reflects the system setting.
     */
    private SwitchCompat mSwitchNotify;
    private SwitchCompat mSwitchAccessibility;
    private SwitchCompat mSwitchBreak;
    /**
     * Both spinners share one adapter over SettingHelper.TEXT_TRIGGER, so a spinner position is
     * stored unchanged into mTextTrigger or mBallTrigger.
     */
    private AppCompatSpinner mSpinnerTrigger;
    private AppCompatSpinner mSpinnerBall;
    /**
     * Labels for the six ball gestures; refresh fills each with either an action name or the
     * chosen share target.
     */
    private TextView mTextClick;
    private TextView mTextLongClick;
    private TextView mTextDragDown;
    private TextView mTextDragUp;
    private TextView mTextDragLeft;
    private TextView mTextDragRight;
    private TextView mTextDirection;
    private TextView mTextCircle;
    private TextView mTextTheme;

    private TextView mTextNLPFunction;
    private TextView mTextResult;
    /**
     * Enable/disable toggle for the whole feature; refresh swaps its text and colours according to
     * SettingHelper.mOpenText.
     */
    private TextView mBtnText;
    /**
     * Static, so every instance reuses one Intent that opens the system accessibility settings
     * screen.
     */
    private static final Intent sSettingsIntent = new Intent(
            Settings.ACTION_ACCESSIBILITY_SETTINGS);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_setting);
        // Loads the stored config before any view is bound, because the listeners and the refresh
        // in onResume read these static fields.
        SettingHelper.loadConfig(getApplicationContext());
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on each resume picks up changes made while away, such as the accessibility
        // service being switched on in system settings.
        refresh();
    }

    private void initViews() {
        setTitle("复制分词设置");
        mSwitchNotify = (SwitchCompat) findViewById(R.id.switch_notify);
        mSpinnerTrigger = (AppCompatSpinner) findViewById(R.id.spinner_text);
        mSpinnerBall = (AppCompatSpinner) findViewById(R.id.spinner_ball);
        mTextClick = (TextView) findViewById(R.id.tv_click);
        mTextLongClick = (TextView) findViewById(R.id.tv_long_click);
        mTextDragDown = (TextView) findViewById(R.id.tv_drag_down);
        mTextDragUp = (TextView) findViewById(R.id.tv_drag_up);
        mTextDragLeft = (TextView) findViewById(R.id.tv_drag_left);
        mTextDragRight = (TextView) findViewById(R.id.tv_drag_right);
        mTextDirection = (TextView) findViewById(R.id.tv_direction);
        mTextCircle = (TextView) findViewById(R.id.tv_app_icon);
        mTextTheme = (TextView) findViewById(R.id.tv_theme);
        mSwitchBreak = (SwitchCompat) findViewById(R.id.switch_break);
        mTextNLPFunction = (TextView) findViewById(R.id.tv_nlp_function);
        mTextResult = (TextView) findViewById(R.id.tv_result);
        mBtnText = (TextView) findViewById(R.id.btn_open_text);
        mSwitchAccessibility = (SwitchCompat) findViewById(R.id.switch_accessibility);


        mSwitchNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the switch, so isChecked is the new value; it is
                // saved at once and no refresh is needed.
                SettingHelper.mNotify = mSwitchNotify.isChecked();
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

        mSwitchAccessibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(sSettingsIntent);
                // The check is read right after launching system settings, before the user can
                // change anything there; the refresh in onResume corrects the switch once the user
                // comes back.
                mSwitchAccessibility.setChecked(PermissionUtil.isAccessibilitySettingsOn(SettingTextActivity.this));
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, SettingHelper.TEXT_TRIGGER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerTrigger.setAdapter(adapter);
        mSpinnerBall.setAdapter(adapter);
        mSpinnerTrigger.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The position is saved directly as the trigger index. refresh later calls
                // setSelection with the stored value, which calls this listener again only when
                // the selection actually changes.
                SettingHelper.mTextTrigger = position;
                SettingHelper.saveConfig(getApplicationContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerBall.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                SettingHelper.mBallTrigger = position;
                SettingHelper.saveConfig(getApplicationContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Routes a tap by view id. Gesture rows open showTriggerDialog with a slot index that is also
     * used for the SettingHelper field and the mAppNames entry. Up is slot 3 and down is slot 2,
     * matching the order in showTriggerDialog and refresh.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_white:
                Intent intentWhite = new Intent(this, ListWhiteActivity.class);
                startActivity(intentWhite);
                break;
            case R.id.rl_move:
                // Sets the flag and replaces the primary clip with an empty plain-text clip
                // labelled "text"; setting the primary clip notifies any clipboard listeners
                // registered with the system.
                SettingHelper.mCanMove = true;
                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText("text", ""));
                break;
            case R.id.rl_click:
                showTriggerDialog(0);
                break;
            case R.id.rl_long_click:
                showTriggerDialog(1);
                break;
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
                Intent intent = new Intent(this, ListIntentActivity.class);
                startActivity(intent);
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
                showThemeDialog();
                break;
            case R.id.btn_open_text:
                // Enabling needs the overlay permission. Without it the user gets a toast and is
                // sent to the permission screen, and the break leaves mOpenText false and skips
                // the toast and refresh below.
                if (!SettingHelper.mOpenText) {
                    if (!PermissionUtil.checkSystemAlterWindow(this)) {
                        Toast.makeText(this, "分词功能需先开启悬浮窗权限", Toast.LENGTH_SHORT).show();
                        PermissionUtil.gotoPermission(this);
                        break;
                    }
                    SettingHelper.mOpenText = true;
                } else {
                    SettingHelper.mOpenText = false;
                }
                // refresh both redraws the button and saves, so the new state persists without a
                // separate saveConfig call.
                showToast(SettingHelper.mOpenText);
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds every control from SettingHelper, so any code that changes a field only has to call
     * this to make the screen match.
     */
    private void refresh() {
        if (!SettingHelper.mOpenText) {
            mBtnText.setText("启用");
            mBtnText.setTextColor(0xFFFFFFFF);
            mBtnText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else {
            mBtnText.setText("停用");
            mBtnText.setTextColor(getResources().getColor(R.color.colorText));
            mBtnText.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        }
        mSpinnerTrigger.setSelection(SettingHelper.mTextTrigger);
        mSpinnerBall.setSelection(SettingHelper.mBallTrigger);
        // Each gesture shows either "分享到 " plus the app label stored in mAppNames at that
        // gesture's slot, or the name at its action id in ACTION_NAMES. For example,
        // mTriggerDragUp of 2 shows ACTION_NAMES[2], while OPEN_APP_VIEW shows mAppNames.get(3).
        if (SettingHelper.mTriggerClick == SettingHelper.OPEN_APP_VIEW) {
            mTextClick.setText("分享到 " + SettingHelper.mAppNames.get(0));
        } else {
            mTextClick.setText(SettingHelper.ACTION_NAMES[SettingHelper.mTriggerClick]);
        }
        if (SettingHelper.mTriggerLongClick == SettingHelper.OPEN_APP_VIEW) {
            mTextLongClick.setText("分享到 " + SettingHelper.mAppNames.get(1));
        } else {
            mTextLongClick.setText(SettingHelper.ACTION_NAMES[SettingHelper.mTriggerLongClick]);
        }
        if (SettingHelper.mTriggerDragDown == SettingHelper.OPEN_APP_VIEW) {
            mTextDragDown.setText("分享到 " + SettingHelper.mAppNames.get(2));
        } else {
            mTextDragDown.setText(SettingHelper.ACTION_NAMES[SettingHelper.mTriggerDragDown]);
        }
        if (SettingHelper.mTriggerDragUp == SettingHelper.OPEN_APP_VIEW) {
            mTextDragUp.setText("分享到 " + SettingHelper.mAppNames.get(3));
        } else {
            mTextDragUp.setText(SettingHelper.ACTION_NAMES[SettingHelper.mTriggerDragUp]);
        }
        if (SettingHelper.mTriggerDragLeft == SettingHelper.OPEN_APP_VIEW) {
            mTextDragLeft.setText("分享到 " + SettingHelper.mAppNames.get(4));
        } else {
            mTextDragLeft.setText(SettingHelper.ACTION_NAMES[SettingHelper.mTriggerDragLeft]);
        }
        if (SettingHelper.mTriggerDragRight == SettingHelper.OPEN_APP_VIEW) {
            mTextDragRight.setText("分享到 " + SettingHelper.mAppNames.get(5));
        } else {
            mTextDragRight.setText(SettingHelper.ACTION_NAMES[SettingHelper.mTriggerDragRight]);
        }
        // The modulo keeps the index in 0–2 whatever was stored; for example, a stored 4 shows
        // DIRECTION_NAMES[1].
        mTextDirection.setText(SettingHelper.DIRECTION_NAMES[SettingHelper.mSideDirection % 3]);
        mTextTheme.setText(SettingHelper.THEME_NAMES[SettingHelper.mTheme]);
        mSwitchBreak.setChecked(SettingHelper.mIsBreak);
        // Queried from the system on each refresh rather than read from the config, since the user
        // changes it outside this app.
        mSwitchAccessibility.setChecked(PermissionUtil.isAccessibilitySettingsOn(this));
        // Any mNLP value other than LOCAL is shown as BosonNLP, and any mBrowserFunction other
        // than IN_BROWSER is shown as the floating-window option.
        if (SettingHelper.mNLP == SettingHelper.LOCAL) {
            mTextNLPFunction.setText("本地弱鸡分词");
        } else {
            mTextNLPFunction.setText("BosonNLP");
        }
        if (SettingHelper.mBrowserFunction == SettingHelper.IN_BROWSER) {
            mTextResult.setText("在浏览器中");
        } else {
            mTextResult.setText("在悬浮窗中");
        }

        if (SettingHelper.mNotify) {
            mSwitchNotify.setChecked(true);
        } else {
            mSwitchNotify.setChecked(false);
        }

        if (SettingHelper.mIsCircle) {
            mTextCircle.setText("圆形");
        } else {
            mTextCircle.setText("原版");
        }
        // Saving here is what persists dialog choices, as none of the dialog handlers in this
        // class call saveConfig themselves.
        SettingHelper.saveConfig(getApplicationContext());
    }

    /**
     * trigger is the gesture slot: 0 click, 1 long click, 2 drag down, 3 up, 4 left, 5 right. It
     * picks the title, the field the chosen action goes into, and the mAppNames slot if an app is
     * needed. Other values leave the title unset and change no field.
     */
    private void showTriggerDialog(final int trigger) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        switch (trigger) {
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
            default:
                break;
        }
        builder.setItems(SettingHelper.ACTION_NAMES,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item's index in ACTION_NAMES and is stored directly as the
                        // action id; for example, picking the third item of the drag-left dialog
                        // sets mTriggerDragLeft to 2.
                        switch (trigger) {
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
                            default:
                                break;
                        }
                        // Action 5 shares to a specific app, so ask which one
                        if (which == SettingHelper.OPEN_APP_VIEW) {
                            // refresh is left to the app dialog. If that dialog is dismissed
                            // without a choice, the new action id is neither shown nor saved until
                            // the next refresh, and the slot keeps its earlier app name.
                            showAppSelectDialog(trigger);
                        } else {
                            refresh();
                        }
                    }
                }
        );
        builder.show();
    }

    private void showAppSelectDialog(final int trigger) {
        final PackageManager packageManager = getPackageManager();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择要指定分享的应用");
        // Labels come from each ResolveInfo through the PackageManager, in list order, so the
        // dialog's which indexes both the list and strings.
        final List<ResolveInfo> list = SharedIntentHelper.listIntents(this);
        final String[] strings = new String[list.size()];
        int index = 0;
        for (ResolveInfo resolveInfo : list) {
            strings[index++] = resolveInfo.loadLabel(packageManager).toString();
        }
        builder.setItems(strings,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the visible label is stored, at the gesture's slot in mAppNames;
                        // refresh then shows it and saves it.
                        SettingHelper.mAppNames.set(trigger, strings[which]);
                        refresh();
                    }
                }
        );
        builder.show();
    }

    private void showDirectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择分享栏方向");
        builder.setItems(SettingHelper.DIRECTION_NAMES,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is stored as the direction index; refresh reduces it modulo 3 when
                        // displaying it.
                        SettingHelper.mSideDirection = which;
                        refresh();
                    }
                }
        );
        builder.show();
    }


    private void showIsCircle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择分享栏图标类型");
        String[] circle = {"圆形", "原版"};
        builder.setItems(circle,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 means circular icons and any other item means the original icons,
                        // matching the two labels refresh shows for mIsCircle.
                        if (which == 0) {
                            SettingHelper.mIsCircle = true;

                        } else {
                            SettingHelper.mIsCircle = false;
                        }
                        refresh();
                    }
                }
        );
        builder.show();
    }

    private void showThemeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择分词页面主题");
        builder.setItems(SettingHelper.THEME_NAMES,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog lists THEME_NAMES, so which is a valid index for the
                        // THEME_NAMES lookup in refresh.
                        SettingHelper.mTheme = which;
                        refresh();
                    }
                }
        );
        builder.show();
    }

    private void showNlpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择分词算法");
        // List order is network first and local second; the handler maps index 0 to NETWORK and
        // anything else to LOCAL.
        String[] function = {"BosonNLP", "本地弱鸡分词"};
        builder.setItems(function,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            SettingHelper.mNLP = SettingHelper.NETWORK;
                        } else {
                            SettingHelper.mNLP = SettingHelper.LOCAL;
                        }

                        refresh();
                    }
                }
        );
        builder.show();
    }

    private void showResultDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择搜索结果");
        // Index 0 chooses the in-app view and 1 the external browser; refresh tests only for
        // IN_BROWSER.
        String[] function = {"在悬浮窗中", "在浏览器中"};
        builder.setItems(function,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            SettingHelper.mBrowserFunction = SettingHelper.IN_WEB_VIEW;
                        } else {
                            SettingHelper.mBrowserFunction = SettingHelper.IN_BROWSER;
                        }
                        refresh();
                    }
                }
        );
        builder.show();
    }

    private void showEngineView() {
        // Opens the search-engine list screen; this screen itself stores nothing for that row.
        Intent intent = new Intent(this, ListSearchActivity.class);
        startActivity(intent);
    }

    /**
     * b is the state after toggling: true shows the enabled toast and false shows the disabled
     * one.
     */
    private void showToast(boolean b) {
        if (b) {
            Toast.makeText(this, "已开启", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "已关闭", Toast.LENGTH_SHORT).show();
        }
    }
}
