/*
 * A floating panel added to the window manager once at construction, kept hidden and transparent,
 * then faded in by show and out by dismiss. It lists NoteEntity records newest first in a
 * two-column grid, from either the history tab (iscollection "0") or the collection tab ("1"), and
 * the adapter's mSelectList holds the selected positions into mData. Copy, delete, collect and
 * invert act on those positions, and every reload clears them because positions go stale. doCopy
 * clears SettingHelper.mTextFlag before writing the clipboard and the fade-out end sets it back,
 * also releasing the node that show received as the paste target.
 */
package cn.galrator.clipboardplus.widget;

import android.animation.Animator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.adapter.ClipboardAdapter;
import cn.galrator.clipboardplus.entity.NoteEntity;
import cn.galrator.clipboardplus.helper.SettingHelper;

import java.util.List;

public class ClipboardView {

    private Context mContext;
    /**
     * Which tab is showing; refresh reloads it and doCollection writes its opposite into the
     * selected records.
     */
    private boolean isColl;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private RelativeLayout mClipboardLayout;
    private TextView mTvHistory;
    private TextView mTvCollection;
    private ImageView mBtnCollection;
    private RecyclerView mRecyclerView;
    private ClipboardAdapter mAdapter;
    /**
     * The very list the adapter holds, so it is only cleared and refilled in place, never
     * reassigned after create.
     */
    private List<NoteEntity> mData;
    private StaggeredGridLayoutManager mStaggeredGridLayoutManager;
    /**
     * Paste target for doCopy; set by show, recycled and nulled when the fade-out ends.
     */
    private AccessibilityNodeInfo mNodeInfo;

    /**
     * Screen height in pixels, read once at creation and used to size the panel.
     */
    private int mHeight;
    /**
     * True from show until the fade-out ends, so it stays true while fading out.
     */
    private boolean mIsShow;

    /**
     * Highest id first, so the newest records lead the list.
     */
    private static final String ORDER = "id desc";
    /**
     * Selection clause whose placeholder is filled with "0" for history or "1" for collection.
     */
    private static final String QUERY_SQL = "iscollection = ?";

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks count only while shown, which includes the fade-out.
            if (!mIsShow) return;
            switch (v.getId()) {
                case R.id.btn_dismiss:
                    dismiss();
                    break;
                case R.id.btn_confirm:
                    // An empty selection makes confirm, delete and collect do nothing.
                    if (mAdapter.mSelectList.size() != 0) {
                        doCopy();
                    }
                    break;
                case R.id.btn_inverse:
                    doInverse();
                    break;
                case R.id.btn_delete:
                    if (mAdapter.mSelectList.size() != 0) {
                        doDelete();
                    }
                    break;
                case R.id.tv_history:
                    isColl = false;
                    mTvCollection.setTextColor(mContext.getResources().getColor(R.color.colorUnpressed));
                    mTvHistory.setTextColor(mContext.getResources().getColor(R.color.colorGray));
                    mBtnCollection.setImageResource(R.mipmap.night_btn_collection);
                    // Tab switches reload in place and clear the selection, as refresh does, but
                    // also restyle the tabs and the collect icon.
                    mData.clear();
                    mData.addAll(NoteEntity.where(QUERY_SQL, "0").order(ORDER).find(NoteEntity.class));
                    mAdapter.mSelectList.clear();
                    mAdapter.notifyDataSetChanged();
                    break;
                case R.id.tv_collection:
                    isColl = true;
                    mTvHistory.setTextColor(mContext.getResources().getColor(R.color.colorUnpressed));
                    mTvCollection.setTextColor(mContext.getResources().getColor(R.color.colorGray));
                    mBtnCollection.setImageResource(R.mipmap.night_btn_collection_full);
                    mData.clear();
                    mData.addAll(NoteEntity.where(QUERY_SQL, "1").order(ORDER).find(NoteEntity.class));
                    mAdapter.mSelectList.clear();
                    mAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_collection:
                    if (mAdapter.mSelectList.size() != 0) {
                        doCollection();
                    }
                    break;
            }
        }
    };

    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Teardown runs only at the end of a fade-out, since show detaches this listener
            // before fading in.
            mClipboardLayout.setVisibility(View.GONE);
            mIsShow = false;
            mAdapter.mSelectList.clear();
            mData.clear();
            mAdapter.notifyDataSetChanged();
            SettingHelper.mTextFlag = true;
            // Nulled once recycled: a fade-out cancelled by a second dismiss() also ends here, and
            // show() sets the next node.
            if (mNodeInfo != null) mNodeInfo.recycle();
            mNodeInfo = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    public ClipboardView(Context context) {
        mContext = context;
        create();
    }

    private void create() {
        mIsShow = false;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();

        DisplayMetrics outMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
        mHeight = outMetrics.heightPixels;

        // API levels 19 through 24 get a toast-type window and every other level a phone-type
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Not focusable, so key and input focus stay with the window underneath.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mLayoutParams.format = PixelFormat.RGBA_8888;//support transparent background

        mLayoutParams.width = outMetrics.widthPixels;
        mLayoutParams.height = mHeight;
        // Anchored to the bottom, so the height set in show decides how far up the panel reaches.
        mLayoutParams.gravity = Gravity.BOTTOM;

        mClipboardLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_clipboard, null);
        mClipboardLayout.setVisibility(View.GONE);
        mClipboardLayout.setAlpha(0);

        mRecyclerView = (RecyclerView) mClipboardLayout.findViewById(R.id.recycler_view);
        mTvHistory = (TextView) mClipboardLayout.findViewById(R.id.tv_history);
        mTvCollection = (TextView) mClipboardLayout.findViewById(R.id.tv_collection);
        mBtnCollection = (ImageView) mClipboardLayout.findViewById(R.id.btn_collection);
        mTvCollection.setOnClickListener(mOnClickListener);
        mTvHistory.setOnClickListener(mOnClickListener);
        mBtnCollection.setOnClickListener(mOnClickListener);
        mClipboardLayout.findViewById(R.id.btn_dismiss).setOnClickListener(mOnClickListener);
        mClipboardLayout.findViewById(R.id.btn_confirm).setOnClickListener(mOnClickListener);
        mClipboardLayout.findViewById(R.id.btn_inverse).setOnClickListener(mOnClickListener);
        mClipboardLayout.findViewById(R.id.btn_delete).setOnClickListener(mOnClickListener);

        mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);
        isColl = false;
        mData = NoteEntity.where(QUERY_SQL, "0").order(ORDER).find(NoteEntity.class);
        mAdapter = new ClipboardAdapter(mContext, mData);
        mAdapter.setOnDismissListener(new ClipboardAdapter.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismiss();
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // The view is attached at construction and stays attached; show and dismiss only change
        // its layout, visibility and alpha.
        mWindowManager.addView(mClipboardLayout, mLayoutParams);
    }

    /**
     * Toggles: a call while shown dismisses instead. The panel fills the space below bottom unless
     * that is under a fifth of the screen, when it takes 9/20 of the screen: for mHeight 2000,
     * bottom 1700 leaves 300, under 400, so the height is 900; bottom 1000 gives 1000.
     */
    public void show(int bottom, int top, AccessibilityNodeInfo nodeInfo) {
        if (!mIsShow) {
            mNodeInfo = nodeInfo;
            if (mHeight - bottom < mHeight / 5) {
                mLayoutParams.height = mHeight * 9 / 20;
            } else {
                mLayoutParams.height = mHeight - bottom;
            }
            mWindowManager.updateViewLayout(mClipboardLayout, mLayoutParams);
            mClipboardLayout.setVisibility(View.VISIBLE);
            // The view's animator is shared with dismiss, so its teardown listener must be
            // detached or this fade-in would hide the panel when it ends.
            mClipboardLayout.animate().alpha(1).setDuration(250).setListener(null).start();
            mIsShow = true;
            refresh();
        } else {
            dismiss();
        }
    }

    public void dismiss() {
        if (mIsShow) {
            mClipboardLayout.animate().alpha(0).setDuration(250)
                    .setListener(mAnimatorListener).start();
        }
    }

    /**
     * Clears the selection first because the reload reorders mData and old positions would point
     * at other records.
     */
    private void refresh() {
        mAdapter.mSelectList.clear();
        mData.clear();
        if (isColl) {
            mData.addAll(NoteEntity.where(QUERY_SQL, "1").order(ORDER).find(NoteEntity.class));
        } else {
            mData.addAll(NoteEntity.where(QUERY_SQL, "0").order(ORDER).find(NoteEntity.class));
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Every position in mData flips its selected state: with three items and {0} selected the
     * result is {1, 2}.
     */
    private void doInverse() {
        for (int i = 0; i < mData.size(); i++) {
            if (mAdapter.mSelectList.contains(i)) {
                mAdapter.mSelectList.remove(Integer.valueOf(i));
            } else {
                mAdapter.mSelectList.add(i);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The count is taken before refresh clears the selection; records are deleted by position,
     * then the list is reloaded. The toast reports how many records were deleted.
     */
    private void doDelete() {
        int count = mAdapter.mSelectList.size();
        for (Integer index : mAdapter.mSelectList) {
            NoteEntity entity = mData.get(index);
            entity.delete();
        }
        refresh();
        Toast.makeText(mContext, "已删除" + count + "条记录", Toast.LENGTH_SHORT).show();
    }

    /**
     * Selected history records become collected, and selected collection records stop being
     * collected, because each gets the opposite of isColl; the toast reports either outcome.
     */
    private void doCollection() {
        for (Integer index : mAdapter.mSelectList) {
            NoteEntity entity = mData.get(index);
            entity.setCollection(!isColl);
            entity.save();
        }
        refresh();
        if (isColl) {
            Toast.makeText(mContext, "收藏取消", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The node receives a paste of the new clipboard text; without a node the text is only copied
     * and a toast confirms it. The panel then fades out, which resets mTextFlag.
     */
    private void doCopy() {
        SettingHelper.mTextFlag = false;
        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text", getResult());
        clipboardManager.setPrimaryClip(clipData);
        if (mNodeInfo != null) {
            mNodeInfo.performAction(AccessibilityNodeInfo.ACTION_PASTE);
        } else {
            Toast.makeText(mContext, "已复制", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    /**
     * Joins the selected records' contents with newlines in mSelectList's iteration order, with no
     * separator before the first.
     */
    private String getResult() {
        String result = "";
        boolean flag = true;
        for (Integer index : mAdapter.mSelectList) {
            if (flag) {
                result += mData.get(index).getContent();
                flag = false;
            } else {
                result += "\n" + mData.get(index).getContent();
            }
        }
        return result;
    }
}
