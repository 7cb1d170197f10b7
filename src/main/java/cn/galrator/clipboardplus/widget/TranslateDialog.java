/*
 * Builds a floating translation dialog from a dictionary lookup result and lets the user edit the
 * query, look it up again, translate the result back, copy it or pass it to another screen. The
 * nested Builder owns all state: it inflates the layout, wires one click listener and one editor
 * listener, and fills the views from the current DictEntity. Lookups go through Api.youdao, whose
 * callbacks are posted to the Builder's handler before they touch views or replace the entity.
 * create must be called after setDict, because it reads the entity straight away.
 */
package cn.galrator.clipboardplus.widget;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.GuideActivity;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.entity.DictEntity;
import cn.galrator.clipboardplus.util.Api;

import java.lang.ref.WeakReference;
import java.util.List;

public class TranslateDialog extends Dialog {
    public TranslateDialog(Context context) {
        super(context);
    }

    public TranslateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Holds the dialog, its views and the current lookup result, so every listener and callback
     * below reads and replaces the same shared fields.
     */
    public static class Builder {
        private Context mContext;
        private DictEntity mDictEntity;
        private TranslateDialog mDialog;
        private View mView;
        /**
         * The joined translation text now shown; the copy button, both launch buttons and
         * doTranslate all use this rather than reading the view.
         */
        private String mTranslation;

        private EditText mOriginView;
        private TextView mTranslationView;

        /**
         * Target for posting API callbacks; a no-argument Handler binds to the Looper of the
         * thread that builds the Builder.
         */
        private MyHandler mHandler;

        private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_DONE:
                        doRefresh();
                        break;
                }
                // Returning false leaves the action unconsumed, so the default IME handling still
                // runs after the lookup is started.
                return false;
            }
        };

        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_close:
                        finish();
                        break;
                    case R.id.btn_cp:{
                        finish();
                        // The dialog is cancelled before launching; FLAG_ACTIVITY_NEW_TASK is
                        // required because mContext need not be an Activity.
                        Intent intent = new Intent(mContext, TextActivity.class);
                        intent.putExtra("content", mTranslation);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        break;
                    }
                    case R.id.btn_setting: {
                        finish();
                        Intent setting = new Intent(mContext, GuideActivity.class);
                        setting.putExtra("content", mTranslation);
                        setting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(setting);
                        break;
                    }
                    case R.id.btn_refresh:
                        doRefresh();
                        break;
                    case R.id.btn_engine:
                        Toast.makeText(mContext, "敬请期待", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.btn_change:
                        doTranslate();
                        break;
                    // Cancels the dialog, then places mTranslation on the primary clipboard as
                    // plain text labelled "text" and shows a short toast.
                    case R.id.btn_copy: {
                        finish();
                        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("text", mTranslation);
                        cmb.setPrimaryClip(clipData);
                        Toast.makeText(mContext, "已复制", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        };

        /**
         * Must run on a thread with a Looper, since the handler is created here.
         */
        public Builder(Context context){
            mContext = context;
            mHandler = new MyHandler(this);
        }

        /**
         * Required before create; a null entity makes refreshViews throw.
         */
        public Builder setDict(DictEntity dict){
            mDictEntity = dict;
            return this;
        }

        /**
         * Order matters: views are looked up and filled before the content view is added, and
         * mDialog is stored so finish can cancel it later.
         */
        public TranslateDialog create(){
            mDialog = new TranslateDialog(mContext, R.style.translate_dialog_style);
            // Inflated with no parent, so the layout params given to addContentView below decide
            // the size: full width and height.
            mView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_translate_dialog, null);
            initViews();
            refreshViews();

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            mDialog.addContentView(mView, lp);
                    // Picks a system window type by API level: TYPE_TOAST for API 19 through 24,
                    // and TYPE_PHONE for anything else, including below 19.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            } else {
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            }
            mDialog.getWindow().setGravity(Gravity.CENTER);
            return mDialog;
        }

        /**
         * Rebuilds mTranslation from the entity and shows it, then puts the entity's query in the
         * editable field; called on create and after each successful lookup.
         */
        private void refreshViews() {
            mTranslation = getTranslation(mDictEntity.getTranslation());
            mTranslationView.setText(mTranslation);
            mOriginView.setText(mDictEntity.getQuery());
        }

        private void initViews() {
            mOriginView = (EditText) mView.findViewById(R.id.text_translate_origin);
            mTranslationView = (TextView) mView.findViewById(R.id.text_translate_after);
            mView.findViewById(R.id.btn_close).setOnClickListener(mOnClickListener);
            mView.findViewById(R.id.btn_engine).setOnClickListener(mOnClickListener);
            mView.findViewById(R.id.btn_change).setOnClickListener(mOnClickListener);
            mView.findViewById(R.id.btn_setting).setOnClickListener(mOnClickListener);
            mView.findViewById(R.id.btn_copy).setOnClickListener(mOnClickListener);
            mView.findViewById(R.id.btn_cp).setOnClickListener(mOnClickListener);
            mView.findViewById(R.id.btn_refresh).setOnClickListener(mOnClickListener);
            mOriginView.setOnEditorActionListener(mOnEditorActionListener);
        }

        /**
         * Joins the entries with newlines, no trailing one: ["a", "b"] gives "a\nb", a single
         * entry is returned as is, and an empty list gives "".
         */
        private String getTranslation(List<String> translation) {
            String text = "";
            for(int i=0;i<translation.size();i++){
                String s = translation.get(i);
                if(i != 0) {
                    text += "\n";
                }
                text += s;
            }
            return text;
        }

        /**
         * Guards against a call before create, when no dialog exists yet; cancel also dismisses
         * it.
         */
        private void finish(){
            if (mDialog != null) {
                mDialog.cancel();
            }
        }

        /**
         * Hides the keyboard using the dialog view's window token, then looks up whatever text is
         * now in the editable field.
         */
        private void doRefresh(){
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

            // On success the whole entity is replaced, so both fields are rewritten from the
            // result; on failure the error text is shown as a toast and the views stay as they
            // were.
            Api.youdao(mOriginView.getText().toString(), new Api.YoudaoCallback() {
                @Override
                public void onSuccess(final DictEntity dictEntity) {
                    // Work is posted to the handler so the field write and the view updates run on
                    // its Looper thread and not on the callback's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDictEntity = dictEntity;
                            refreshViews();
                        }
                    });
                }

                @Override
                public void onFailure(final String error) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
        /**
         * Looks up the shown translation text instead of the query, then handles the result
         * exactly as doRefresh does, so the dialog then shows the lookup for the translated text.
         */
        private void doTranslate(){
            Api.youdao(mTranslation, new Api.YoudaoCallback() {
                @Override
                public void onSuccess(final DictEntity dictEntity) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDictEntity = dictEntity;
                            refreshViews();
                        }
                    });
                }

                @Override
                public void onFailure(final String error) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

        /**
         * Static, holding the Builder only weakly, so queued callbacks do not keep a strong
         * reference to the Builder and its views; it is used only through post.
         */
        private static class MyHandler extends Handler {
            private WeakReference<Builder> weakReference;

            public MyHandler(Builder builder) {
                weakReference = new WeakReference<Builder>(builder);
            }

            @Override
            public void handleMessage(Message msg) {
            }
        }
    }
}
