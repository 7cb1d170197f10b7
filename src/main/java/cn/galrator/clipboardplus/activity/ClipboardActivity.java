/*
 * Dialog-sized window that lists stored NoteEntity records, newest first, in a two-column grid,
 * switching between history rows (iscollection 0) and collection rows (iscollection 1). The
 * adapter's mSelectList holds positions into mData. Every action turns that selection into text
 * through getResult and then copies, shares, searches, opens TextActivity, deletes or flips the
 * collection flag. mData is the list handed to the adapter, so reloads clear and refill it in
 * place and also clear the selection, because the old positions no longer match. Long-pressing
 * btn_inverse clears the selection, and long-pressing btn_search opens an engine chooser.
 */
package cn.galrator.clipboardplus.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.adapter.ClipboardAdapter;
import cn.galrator.clipboardplus.entity.NoteEntity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;
import cn.galrator.clipboardplus.helper.UrlHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClipboardActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private ClipboardAdapter mAdapter;
    private ImageView mBtnCollection;
    private TextView mTvCollection;
    private TextView mTvHistory;
    private List<NoteEntity> mData;
    private StaggeredGridLayoutManager mStaggeredGridLayoutManager;
    /**
     * True while the collection tab is shown; decides which rows refresh reloads and which way
     * doCollection flips the flag.
     */
    private boolean isColl;
    /**
     * The placeholder is bound to "0" for history or "1" for collection.
     */
    private final static String QUERY_SQL = "iscollection = ?";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the dialog-sized window finishes the activity.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_clipboard);

        initWindow();
        initViews();

        isColl = false;

        // Later code refills this same list in place and calls notifyDataSetChanged instead of
        // assigning a new list.
        mData = NoteEntity.where(QUERY_SQL, "0").order("id desc").find(NoteEntity.class);
        mAdapter = new ClipboardAdapter(this, mData);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mTextFlag is held false from this screen's onResume until its onStop.
        SettingHelper.mTextFlag = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        SettingHelper.mTextFlag = true;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_share:
                // Each selection-based action does nothing when no item is selected.
                if (mAdapter.mSelectList.size() != 0) {
                    doCopy();
                    // The joined text is put on the clipboard as well as shared.
                    SharedIntentHelper.sendShareIntent(getApplicationContext(), getResult());
                }
                break;
            case R.id.btn_inverse:
                doInverse();
                break;
            case R.id.btn_delete:
                if (mAdapter.mSelectList.size() != 0)
                    doDelete();
                break;
            case R.id.tv_history:
                isColl = false;
                mTvCollection.setTextColor(getResources().getColor(R.color.colorUnpressed));
                mTvHistory.setTextColor(getResources().getColor(R.color.colorGray));
                mBtnCollection.setImageResource(R.mipmap.day_btn_collection);
                // Switching tabs reloads mData and drops the selection, whose positions belonged
                // to the other list.
                mData.clear();
                mData.addAll(NoteEntity.where(QUERY_SQL, "0").order("id desc").find(NoteEntity.class));
                mAdapter.mSelectList.clear();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_collection:
                isColl = true;
                mTvHistory.setTextColor(getResources().getColor(R.color.colorUnpressed));
                mTvCollection.setTextColor(getResources().getColor(R.color.colorGray));
                mBtnCollection.setImageResource(R.mipmap.day_btn_collection_full);
                mData.clear();
                mData.addAll(NoteEntity.where(QUERY_SQL, "1").order("id desc").find(NoteEntity.class));
                mAdapter.mSelectList.clear();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_collection:
                if (mAdapter.mSelectList.size() != 0)
                    doCollection();
                break;
            case R.id.btn_fenci:
                if (mAdapter.mSelectList.size() != 0) {
                    Intent intent = new Intent(ClipboardActivity.this, TextActivity.class);
                    // TextActivity receives the joined selection as its content extra.
                    intent.putExtra("content", getResult());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.btn_search:
                if (mAdapter.mSelectList.size() != 0) {
                    doCopy();
                    doSearch(SettingHelper.mWhichEngine);
                }
                break;
            case R.id.btn_confirm:
                if (mAdapter.mSelectList.size() != 0) {
                    doCopy();
                    // The toast reports the copy, and the window then closes.
                    Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void refresh() {
        // Cleared first because deleted or moved rows shift the positions it holds.
        mAdapter.mSelectList.clear();
        mData.clear();
        if (isColl) {
            mData.addAll(NoteEntity.where(QUERY_SQL, "1").order("id desc").find(NoteEntity.class));
        } else {
            mData.addAll(NoteEntity.where(QUERY_SQL, "0").order("id desc").find(NoteEntity.class));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void doSearch(int which) {
        String url;
        String result = getResult();
        boolean isUrl = UrlHelper.checkUrl(result);

        // Text that checkUrl accepts is opened directly, and which becomes -1 in the extras.
        if (isUrl) {
            url = result;
            which = -1;
        } else {
            // Each mEngine entry is a map whose first value is the URL template; every @ in it is
            // replaced with the form-encoded text, so a template ending in q=@ and the text "a b"
            // give q=a+b.
            url = SettingHelper.mEngine.get(which).values().iterator().next().replace("@", URLEncoder.encode(result));
        }

        // 101 opens the system browser; any other value opens WebActivity, whose "content" extra
        // holds the searched text for its title.
        if (SettingHelper.mBrowserFunction == SettingHelper.IN_BROWSER) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {

            Intent i = new Intent(ClipboardActivity.this, WebActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("url", url);
            i.putExtra("which", which);
            i.putExtra("content", result);
            startActivity(i);
        }
    }

    private void doInverse() {
        for (int i = 0; i < mData.size(); ++i) {
            // remove(Integer.valueOf(i)) removes the value i, while remove(i) would remove by
            // index. With three rows and selection [0], the loop gives [1, 2].
            if (mAdapter.mSelectList.contains(i))
                mAdapter.mSelectList.remove(Integer.valueOf(i));
            else
                mAdapter.mSelectList.add(i);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void doDelete() {
        // Counted before refresh clears the selection, for the toast.
        int amount = mAdapter.mSelectList.size();
        for (Integer i : mAdapter.mSelectList) {
            // mData is not changed inside the loop, so every stored position still points at its
            // row until refresh reloads.
            NoteEntity item = mData.get(i);
            item.delete();
        }
        refresh();
        Toast.makeText(this, "已删除" + amount + "条记录", Toast.LENGTH_SHORT).show();
    }

    private void doCollection() {
        for (Integer i : mAdapter.mSelectList) {
            NoteEntity item = mData.get(i);
            // In history this sets the flag and in collection it clears it, so after refresh the
            // rows leave the current tab.
            item.setCollection(!isColl);
            item.save();
        }
        refresh();
        if (isColl)
            Toast.makeText(this, "收藏取消", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
    }

    private void doCopy() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text", getResult());
        clipboardManager.setPrimaryClip(clipData);
    }


    private void doSelect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("请选择搜索引擎");

        ArrayList<String> list = new ArrayList<>();
        // Dialog items are the first key of each engine map; the tapped index goes to doSearch as
        // which.
        for (Map<String, String> m : SettingHelper.mEngine) {
            if (m.keySet().iterator().hasNext())
                list.add(m.keySet().iterator().next());
        }
        String[] items = new String[list.size()];
        list.toArray(items);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doSearch(which);
            }
        });
        builder.show();
    }

    private String getResult() {
        String result = "";
        boolean flag = true;
        // Joins contents in the order of mSelectList, which is selection order rather than screen
        // order: positions [2, 0] give item 2, a newline, then item 0. An empty selection gives an
        // empty string.
        for (Integer i : mAdapter.mSelectList) {
            if (flag) {
                result = result + mData.get(i).getContent();
                flag = false;
            } else
                result = result + "\n" + mData.get(i).getContent();
        }
        return result;
    }


    private void initViews() {
        mBtnCollection = (ImageView) findViewById(R.id.btn_collection);
        mTvCollection = (TextView) findViewById(R.id.tv_collection);
        mTvHistory = (TextView) findViewById(R.id.tv_history);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);


        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_inverse:
                        // A long press on btn_inverse clears the whole selection instead of
                        // inverting it.
                        mAdapter.mSelectList.clear();
                        mAdapter.notifyDataSetChanged();
                        break;
                    case R.id.btn_search:
                        doSelect();
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
        findViewById(R.id.btn_inverse).setOnLongClickListener(longClickListener);
        findViewById(R.id.btn_search).setOnLongClickListener(longClickListener);
    }

    private void initWindow() {
        WindowManager.LayoutParams p = getWindow().getAttributes();
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        // Width is 90 percent and height 140 percent of the screen width, so a screen 1080 pixels
        // wide gives a 972 by 1512 window; the casts truncate.
        p.width = (int) (outMetrics.widthPixels * 0.9);
        p.gravity = Gravity.CENTER;

        p.height = (int) (outMetrics.widthPixels * 1.4);

        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.CENTER);

        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }
}
