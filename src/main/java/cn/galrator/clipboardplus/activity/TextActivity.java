/*
 * Shows copied or shared text as word tags that the user can select, then copies, shares,
 * searches, translates or saves the selection. init takes the text from the intent and either
 * reuses the split cached in App or asks Api for a local or network split. Results come back
 * through onSuccess or onError, which store the list, rebuild the filter set and redraw the tags
 * on the UI thread. mSelectSet and mFilterSet hold indices into mList and are shared by tag
 * clicks, inverse, the filter dialog and getResult. onCreate must resolve theme values and find
 * views before init, because init sets button images from them.
 */
package cn.galrator.clipboardplus.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.clipboardplus.App;
import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.setting.SettingTextActivity;
import cn.galrator.clipboardplus.adapter.SideAdapter;
import cn.galrator.clipboardplus.entity.DictEntity;
import cn.galrator.clipboardplus.entity.NoteEntity;
import cn.galrator.clipboardplus.helper.FilterHelper;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;
import cn.galrator.clipboardplus.helper.UrlHelper;
import cn.galrator.clipboardplus.util.Api;
import cn.galrator.clipboardplus.util.StatusBarUtil;
import cn.galrator.clipboardplus.widget.TagsLayout;
import cn.galrator.clipboardplus.widget.TranslateDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TextActivity extends AppCompatActivity implements Api.AnalysisCallback {

    /**
     * Indices into mList, not display positions, of the tags the user has picked; cleared whenever
     * a new split arrives in onSuccess.
     */
    private HashSet<Integer> mSelectSet;             // 选中
    /**
     * Indices into mList that the current filter hides; doFilter rebuilds it as the complement of
     * what FilterHelper keeps.
     */
    private Set<Integer> mFilterSet;                 // 过滤

    private String mContent;                         // 传递内容
    /**
     * Words from the last split of mContent; init compares its size with the text length to pick
     * the local or cloud icon.
     */
    private List<String> mList;                      // 分词内容

    private RecyclerView mRecyclerView;              // 回收控件
    private SideAdapter mAdapter;                    // 侧滑适配器
    private TagsLayout mTagsLayout;                  // 自定义布局

    private ImageView mBtnCollection;                // 收藏
    private ImageView mBtnClipboard;                 // 剪贴板
    private ImageView mBtnNlp;                       // 分词按钮
    /**
     * Theme attribute values resolved in initTheme; their resourceId is used as an image resource
     * for the NLP and brush buttons.
     */
    private TypedValue mBtnCloudType;                // 云端
    private TypedValue mBtnLocalType;                // 本地

    private LinearLayout mBtnLayout;                 // 底部栏
    private ImageView mBtnShare;                     // 分享按钮
    private ImageView mBtnInverse;                   // 选择
    private ImageView mBtnBrush;                     // 画笔
    private TypedValue mBtnBrushType;                // 切换
    private ImageView mSearch;                       // 快搜控件

    private FrameLayout mSideLayout;                 // 侧滑栏
    private TextView mTvFilter;                      // 过滤
    private ImageView mImgFilter;                    // 过滤
    private RelativeLayout mTopLayout;               // 顶部栏

    private TypedValue mNorType;                     // 标签未按下
    private TypedValue mPreType;                     // 标签按下
    private TypedValue mBgType;                      // 背景

    /**
     * Toggles a tag between selected and unselected, and resets the brush icon when TagsLayout
     * leaves shift mode.
     */
    private TagsLayout.TagsClickListener mTagsClickListener = new TagsLayout.TagsClickListener() {

        /**
         * Tags单击
         */
        @Override
        public void onClick(View view) {
            TextView text = (TextView) view;
            // The view carries its list index under textview_tagid (set in addCloudView), so
            // selection survives filtering and redraws.
            Integer i= (Integer) text.getTag(R.integer.textview_tagid);
            if (mSelectSet.contains(i)) {
                changeToNormal(text);
                mSelectSet.remove(i);
            } else {
                changeToPressed(text);
                mSelectSet.add(i);
            }
        }

        @Override
        public void onShiftIn() {
        }

        @Override
        public void onShiftOut() {
            // Restores the normal brush icon so the button matches TagsLayout leaving shift mode
            // on its own.
            mBtnBrush.setImageResource(mBtnBrushType.resourceId);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the listener that points back to this activity once it is destroyed.
        mAdapter.setOnItemClickListener(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the activity open when the user touches outside its window.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);
        // Settings must be loaded first because initTheme, initViews and init all read
        // SettingHelper fields.
        SettingHelper.loadConfig(getApplicationContext());
        // setTheme has to run before setContentView so inflated views and resolveAttribute use the
        // chosen theme.
        initTheme();   // 初始化主题
        setContentView(R.layout.activity_text);
        initWindow();  // 初始化窗口
        initViews();   // 初始化控件
        // Runs after initViews because it sets the image and tag of mBtnNlp.
        init(getIntent());
        StatusBarUtil.setStatusBarColor(this, mBgType.resourceId);
        if (SettingHelper.mTheme == SettingHelper.THEME_DAY) {
            StatusBarUtil.StatusBarLightMode(this);
        }
    }

    private void initTheme() {
        // No default case: an unknown theme value keeps the current theme, and the attributes
        // below resolve against it.
        switch (SettingHelper.mTheme) {
            case SettingHelper.THEME_DAY:
                setTheme(R.style.DayTheme);
                break;
            case SettingHelper.THEME_NIGHT:
                setTheme(R.style.NightTheme);
                break;
            case SettingHelper.THEME_BIGBANG:
                setTheme(R.style.BigbangTheme);
                break;
        }
        mNorType = new TypedValue();
        // With resolveRefs true, resourceId points at the drawable or color resource behind the
        // attribute, which the tag and button code pass to setBackgroundResource and
        // setImageResource.
        getTheme().resolveAttribute(R.attr.tvNormal, mNorType, true);

        mPreType = new TypedValue();
        getTheme().resolveAttribute(R.attr.tvPressed, mPreType, true);

        mBgType = new TypedValue();
        getTheme().resolveAttribute(R.attr.bgColorValue, mBgType, true);

        mBtnCloudType = new TypedValue();
        getTheme().resolveAttribute(R.attr.btnCloud, mBtnCloudType, true);
        mBtnLocalType = new TypedValue();
        getTheme().resolveAttribute(R.attr.btnLocal, mBtnLocalType, true);
        mBtnBrushType = new TypedValue();
        getTheme().resolveAttribute(R.attr.btnBrush, mBtnBrushType, true);
    }

    /**
     * FLAG_TRANSLUCENT_STATUS exists from API 19, hence the target annotation.
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Sets or clears only the translucent-status bit and leaves the other window flags as
            // they are.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void init(Intent intent) {
        // The "content" extra is the default source; an ACTION_SEND intent overrides it with
        // EXTRA_TEXT when it has extras.
        mContent = intent.getStringExtra("content");
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
            if (intent.getExtras() != null) {
                mContent = intent.getExtras().getString(Intent.EXTRA_TEXT);
            }
        }
        // Fresh sets on every call, so a new intent from onNewIntent drops the old selection and
        // filter.
        mFilterSet = new HashSet<>();
        mSelectSet = new HashSet<>();
        // Null or empty text falls back to a fixed hint string, so the rest of the method never
        // sees an empty mContent.
        if(mContent == null || mContent.isEmpty()) {
            mContent = "使用系统自带的复制操作即可激活Clipboard Plus.";
        }
        // Same text as last time: reuse the cached split instead of calling Api again.
        if (mContent.equals(App.sLastContent)) {
            mList = App.sLastList;
            // The cached list's size decides the icon. For "hello" (length 5), a 5-entry list
            // shows the local icon and a 1-entry list shows the cloud icon. The Boolean tag (true
            // = cloud) is what onClick reads for btn_nlp.
            if (mList.size() != mContent.length()) {
                mBtnNlp.setImageResource(mBtnCloudType.resourceId);
                mBtnNlp.setTag(true);
            } else {
                mBtnNlp.setImageResource(mBtnLocalType.resourceId);
                mBtnNlp.setTag(false);
            }
            doFilter();
            addCloudView();
        } else if (SettingHelper.mNLP == SettingHelper.LOCAL) {
            // Analysis is asynchronous; the tags are drawn later from onSuccess, or from onError
            // after falling back to local.
            Api.analysisFromLocal(mContent, this);
            mBtnNlp.setImageResource(mBtnLocalType.resourceId);
            mBtnNlp.setTag(false);
        } else {
            Api.analysisFromNetwork(mContent, this);
            mBtnNlp.setImageResource(mBtnCloudType.resourceId);
            mBtnNlp.setTag(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the running activity for new text and re-runs the whole load path.
        init(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mTextFlag is false while this screen is resumed and set back to true in onStop.
        SettingHelper.mTextFlag = false;
        // Reloads the side adapter each time the screen comes back, then refreshes the list.
        mAdapter.init();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SettingHelper.mTextFlag = true;
    }

    @Override
    public void onSuccess(List<String> list) {
        // Caches the text and its split in App so init can skip analysis when the same text comes
        // again.
        App.sLastContent = mContent;
        App.sLastList = list;
        mList = list;
        mSelectSet.clear();
        TextActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doFilter();
                addCloudView();
            }
        });
    }

    @Override
    public void onError(final String message) {
        TextActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TextActivity.this, message, Toast.LENGTH_SHORT).show();
                mBtnNlp.setImageResource(mBtnLocalType.resourceId);
                mBtnNlp.setTag(false);
            }
        });
        Api.analysisFromLocal(mContent, this);
    }

    private void doFilter() {
        // FilterHelper returns the indices to keep; mFilterSet stores the rest. For a 4-word list
        // where {0, 2} is kept, mFilterSet becomes {1, 3}.
        Set<Integer> set = FilterHelper.doFilter(mList);
        mFilterSet = new HashSet<>();
        for (int i = 0; i < mList.size(); i++) {
            if (!set.contains(i)) {
                mFilterSet.add(i);
            }
        }
    }

    /**
     * Rebuilds every tag from mList. Each TextView stores its list index i and its running display
     * position j. With 3 words and mFilterSet {1}, views are made for i=0 (j=0) and i=2 (j=1).
     */
    private void addCloudView() {
        mTagsLayout.removeAllViewsInLayout();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(lp);
        for (int i = 0, j = 0; i < mList.size(); i++) {
            if (!mFilterSet.contains(i)) {
                String str = mList.get(i);
                TextView textView = new TextView(this);
                textView.setText(str);
                textView.setTag(R.integer.textview_tagid, i);
                textView.setTag(R.integer.textview_index, j++);
                textView.setGravity(Gravity.CENTER);
                textView.setMaxLines(1);
                // Restores the pressed look for indices still in mSelectSet, so redraws after
                // filtering or inverse keep the selection visible.
                if (mSelectSet.contains(i)){
                    changeToPressed(textView);
                } else {
                    changeToNormal(textView);
                }
                mTagsLayout.addView(textView, mp);
            }
        }
    }

    private void changeToNormal(TextView textView) {
        // Text color is a fixed dark value in every theme; only the background comes from the
        // theme attribute.
        textView.setTextColor(Color.parseColor("#030303"));
        textView.setBackgroundResource(mNorType.resourceId);
        // Forces a redraw so the color and background change shows at once when called from a
        // click.
        textView.invalidate();
    }

    private void changeToPressed(TextView textView) {
        // White text on the theme's pressed background marks a selected tag.
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundResource(mPreType.resourceId);
        textView.invalidate();
    }

    private void initWindow() {
        // Lets content lay out under the status bar, while the flag changes below keep the status
        // bar visible (no FLAG_FULLSCREEN) and the window inside screen limits.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);       // 布局改变
        getWindow().getAttributes().windowAnimations = R.style.ActivityAnimation;                       // 窗口动画
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attr);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void initViews() {
        mBtnCollection = (ImageView) findViewById(R.id.btn_collection);                      // 收藏
        mBtnClipboard = (ImageView) findViewById(R.id.btn_clipboard);                        // 剪贴板
        mImgFilter = (ImageView) findViewById(R.id.img_filter);                              // 过滤
        mTvFilter = (TextView) findViewById(R.id.tv_filter);                                 // 过滤
        mTopLayout = (RelativeLayout) findViewById(R.id.rl_top);                             // 顶部
        mBtnNlp = (ImageView) findViewById(R.id.btn_nlp);                                    // NLP
        mBtnLayout = (LinearLayout) findViewById(R.id.ll_bottom);                            // 底部
        mBtnShare = (ImageView) findViewById(R.id.btn_share);                                // 分享
        mBtnBrush = (ImageView) findViewById(R.id.btn_brush);                                // 画笔
        mBtnInverse = (ImageView) findViewById(R.id.btn_inverse);                            // 选择
        // Long-pressing inverse clears the whole selection instead of inverting it.
        mBtnInverse.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mSelectSet.clear();
                addCloudView();
                return true;
            }
        });
        mSideLayout = (FrameLayout) findViewById(R.id.layout_side);                          // 侧滑
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);                     // 侧滑

        mAdapter = new SideAdapter(getApplicationContext());                                 // 列表适配器
        // Tapping an app in the side list shares the current result (selection or full text)
        // straight to that app.
        mAdapter.setOnItemClickListener(new SideAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, ResolveInfo resolveInfo) {
                SharedIntentHelper.share(TextActivity.this, resolveInfo, getResult());
            }
        });
        mTagsLayout = (TagsLayout) findViewById(R.id.tags_layout);                          // 单词

        mTagsLayout.setTagsClickListener(mTagsClickListener);
        mSearch = (ImageView) findViewById(R.id.btn_search);                                 // 快搜
        // Long-pressing search opens the engine chooser; a normal tap uses the default engine
        // through onClick.
        mSearch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                doSelect();
                return true;
            }
        });

        // Filter config must be loaded before sFilterType is used to index sFilter for the label.
        FilterHelper.loadConfig(getApplicationContext());
        mTvFilter.setText(FilterHelper.sFilter[FilterHelper.sFilterType]);

        // Needs mAdapter, mSideLayout, mTopLayout and mTagsLayout already assigned, so it runs
        // after they are looked up.
        initSideDirection();

        mRecyclerView.setAdapter(mAdapter);

        // Side-list items can be dragged up and down to reorder; swiping is disabled (swipe flags
        // 0), so onSwiped is never triggered.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                // The adapter performs the move; its return value tells ItemTouchHelper whether
                // the move took place.
                return mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        // The brush icon mirrors the current shift state of TagsLayout.
        if (mTagsLayout.mShift) {
            mBtnBrush.setImageResource(R.mipmap.btn_brush_pressed);
        } else {
            mBtnBrush.setImageResource(mBtnBrushType.resourceId);
        }
        initClipboardBtn();
    }

    private void initClipboardBtn() {
        // The collection and clipboard buttons show or hide together, based on the mOpenClipboard
        // setting.
        if (!SettingHelper.mOpenClipboard) {
            mBtnCollection.setVisibility(View.GONE);
            mBtnClipboard.setVisibility(View.GONE);
        } else {
            mBtnCollection.setVisibility(View.VISIBLE);
            mBtnClipboard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Places the side app list by mSideDirection, adding RelativeLayout rules to the existing
     * layout params of the side panel, top bar and tag area.
     */
    private void initSideDirection() {
        RelativeLayout.LayoutParams paramsSide = (RelativeLayout.LayoutParams) mSideLayout.getLayoutParams();
        RelativeLayout.LayoutParams paramsFilter = (RelativeLayout.LayoutParams) mTopLayout.getLayoutParams();
        RelativeLayout.LayoutParams paramsTags = (RelativeLayout.LayoutParams) mTagsLayout.getLayoutParams();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        switch (SettingHelper.mSideDirection) {
            // Right side: panel on the right edge, tags to its left, vertical list, background
            // drawable chosen by theme.
            case SettingHelper.DIRECTION_RIGHT:
                mAdapter.setDirection(true);
                switch (SettingHelper.mTheme) {
                    case SettingHelper.THEME_DAY:
                        mSideLayout.setBackgroundResource(R.drawable.day_side_right);
                        break;
                    case SettingHelper.THEME_NIGHT:
                        mSideLayout.setBackgroundResource(R.drawable.night_side_right);
                        break;
                    case SettingHelper.THEME_BIGBANG:
                        mSideLayout.setBackgroundResource(R.drawable.bigbang_side_right);
                        break;
                }
                paramsSide.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsTags.addRule(RelativeLayout.LEFT_OF, R.id.layout_side);
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(linearLayoutManager);
                break;
            case SettingHelper.DIRECTION_LEFT:
                switch (SettingHelper.mTheme) {
                    case SettingHelper.THEME_DAY:
                        mSideLayout.setBackgroundResource(R.drawable.day_side_left);
                        break;
                    case SettingHelper.THEME_NIGHT:
                        mSideLayout.setBackgroundResource(R.drawable.night_side_left);
                        break;
                    case SettingHelper.THEME_BIGBANG:
                        mSideLayout.setBackgroundResource(R.drawable.bigbang_side_left);
                        break;
                }
                // Left side mirrors the right case; setDirection receives true here as well.
                mAdapter.setDirection(true);
                paramsSide.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                paramsTags.addRule(RelativeLayout.RIGHT_OF, R.id.layout_side);
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(linearLayoutManager);
                break;
            // No side panel: it is hidden, the share button is shown instead, and the filter bar
            // stops left of the settings button. No layout manager is set on the RecyclerView
            // here.
            case SettingHelper.DIRECTION_NO:
                paramsFilter.addRule(RelativeLayout.LEFT_OF,R.id.btn_setting);
                mSideLayout.setVisibility(View.GONE);
                mBtnShare.setVisibility(View.VISIBLE);
                break;
            // Any other value behaves like the right side but also moves the filter bar and sets
            // no themed background.
            default:
                paramsFilter.addRule(RelativeLayout.LEFT_OF,R.id.btn_setting);
                mAdapter.setDirection(true);
                paramsSide.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsTags.addRule(RelativeLayout.LEFT_OF, R.id.layout_side);
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(linearLayoutManager);
                break;
        }
    }

    /**
     * Dispatches taps on the toolbar buttons by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:                                                     // 分享
                // Share and search copy the result to the clipboard before leaving the screen.
                doCopy();
                SharedIntentHelper.sendShareIntent(getApplicationContext(), getResult());
                break;
            case R.id.btn_inverse:                                                   // 反选
                doInverse();
                break;
            case R.id.btn_collection:                                                //收藏
                // An empty result is not saved; getResult is empty when every selected index is
                // filtered out.
                if (!getResult().isEmpty()) {
                    NoteEntity note = new NoteEntity(getResult(), true, System.currentTimeMillis());
                    note.save();
                    Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_search:                                                    // 搜索
                doCopy();
                doSearch(SettingHelper.mWhichEngine);
                break;
            case R.id.btn_confirm:                                                   // 复制并退出
                doCopy();
                Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                // Sends the task to the back instead of finishing, so the activity instance stays
                // alive.
                moveTaskToBack(true);
                break;
            case R.id.btn_clipboard:                                                  // 剪贴板
                Intent i = new Intent(this, ClipboardActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            case R.id.rl_filter:
                showFilter();
                break;
            case R.id.btn_nlp:                                                       // NLP
                // The Boolean tag flips between cloud and local. Old tags are cleared right away,
                // and the new split redraws them through onSuccess or onError.
                if ((Boolean)mBtnNlp.getTag()) {
                    mBtnNlp.setImageResource(mBtnLocalType.resourceId);
                    mBtnNlp.setTag(false);
                    mTagsLayout.removeAllViewsInLayout();
                    Api.analysisFromLocal(mContent, this);
                } else {
                    mBtnNlp.setImageResource(mBtnCloudType.resourceId);
                    mBtnNlp.setTag(true);
                    mTagsLayout.removeAllViewsInLayout();
                    Api.analysisFromNetwork(mContent, this);
                }
                break;
            case R.id.btn_brush:                                                     // 画笔
                // Toggles shift mode of TagsLayout and keeps the brush icon in step with it.
                if (mTagsLayout.mShift) {
                    mTagsLayout.mShift = false;
                    mBtnBrush.setImageResource(mBtnBrushType.resourceId);
                } else {
                    mTagsLayout.mShift = true;
                    mBtnBrush.setImageResource(R.mipmap.btn_brush_pressed);
                }
                break;
            case R.id.btn_setting:
                Intent intent = new Intent(this, SettingTextActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_translate:  // 翻译
                doTranslate();
                break;

        }
    }

    private void showFilter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择过滤方式");
        //    指定下拉列表的显示数据
        builder.setItems(FilterHelper.sFilter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The chosen filter is stored, persisted, then applied. mSelectSet is kept, so
                // selected words that are now hidden are skipped by getResult.
                FilterHelper.sFilterType = which;
                mTvFilter.setText(FilterHelper.sFilter[which]);
                FilterHelper.saveConfig(getApplicationContext());
                doFilter();
                addCloudView();
            }
        });
        builder.show();
    }

    private void doInverse() {
        // Flips every index, filtered ones included. For 3 words with {0} selected, the result is
        // {1, 2}; hidden indices are later ignored by getResult.
        for (int i = 0; i < mList.size(); i++) {
            if (mSelectSet.contains(i)) {
                mSelectSet.remove(i);
            } else {
                mSelectSet.add(i);
            }
        }
        addCloudView();
    }

    private void doTranslate() {
        // Translates the current result; both callbacks are posted to the UI thread before
        // touching views.
        Api.youdao(getResult(), new Api.YoudaoCallback() {
            @Override
            public void onSuccess(final DictEntity dictEntity) {
                TextActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(dictEntity);
                    }
                });
            }

            @Override
            public void onFailure(final String message) {
                TextActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TextActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    private void doCopy() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Puts the current result on the system clipboard as plain text with the label "text".
        ClipData clip = ClipData.newPlainText("text", getResult());
        clipboardManager.setPrimaryClip(clip);
    }

    private void doSearch(int which) {
        String result = getResult();
        String url;
        // A result that UrlHelper accepts as a URL is opened directly, and which becomes -1 so no
        // engine index is passed on.
        if (UrlHelper.checkUrl(result)) {
            url = result;
            which = -1;
        } else {
            // Engine entries are single-entry maps: the first value is a URL template with "@"
            // replaced by the form-encoded text. With text "a b", the "@" becomes "a+b".
            url = SettingHelper.mEngine.get(which).values().iterator().next();
            url = url.replace("@", URLEncoder.encode(result));
        }
        // A value of 101 hands the URL to an external viewer. Otherwise it opens in WebActivity
        // with the engine index and the searched text for its title.
        if(SettingHelper.mBrowserFunction == SettingHelper.IN_BROWSER) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }  else {
            Intent i = new Intent(this, WebActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("url", url);
            i.putExtra("which", which);
            i.putExtra("content",result);
            startActivity(i);
        }
    }

    /**
     * Lists the first key of each engine map as its name; a map with no keys gets no entry in the
     * dialog.
     */
    private void doSelect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择搜索引擎");
        ArrayList<String> list = new ArrayList<>();
        for(Map<String, String> map : SettingHelper.mEngine){
            if(map.keySet().iterator().hasNext()){
                list.add(map.keySet().iterator().next());
            }
        }
        String[] strings = new String[list.size()];
        list.toArray(strings);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The tapped position is passed as the engine index into SettingHelper.mEngine.
                doSearch(which);
            }
        });
        builder.show();
    }

    /**
     * 获取文本块内容
     */
    private String getResult() {
        String result = "";
        // No selection means the whole original text, not the joined words.
        if (mSelectSet.size() == 0) {
            result = mContent;
        } else {
            // TreeSet puts the indices in ascending order, so words join in text order with no
            // separator. For ["a", "b", "c"] with {2, 0} selected the result is "ac"; indices in
            // mFilterSet are skipped.
            TreeSet<Integer> ts = new TreeSet<>(mSelectSet);
            Iterator<Integer> it = ts.iterator();
            while(it.hasNext()){
                int i= it.next();
                if(!mFilterSet.contains(i)){
                    String string = mList.get(i);
                    result = result + string;
                }
            }
        }
        return result;
    }

    private void showDialog(DictEntity dictEntity){
        // Builds and shows the translation dialog from the dictionary entry; the caller runs this
        // on the UI thread.
        TranslateDialog translateDialog = new TranslateDialog.Builder(this).setDict(dictEntity).create();
        translateDialog.show();
    }

}
