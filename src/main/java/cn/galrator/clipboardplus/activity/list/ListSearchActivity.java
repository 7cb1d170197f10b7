package cn.galrator.clipboardplus.activity.list;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.adapter.ListSearchAdapter;
import cn.galrator.clipboardplus.helper.SettingHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen for the search engines in SettingHelper.mEngine: select the default, edit, delete,
 * drag to reorder, and add one with the fab.
 */
public class ListSearchActivity extends AppCompatActivity {

    private ListSearchAdapter mListSearchAdapter;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // SettingActivity 用另一份副本存 "config"，先重新读取
        SettingHelper.loadConfig(getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("自定义搜索引擎");
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        initRecyclerView();
    }

    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return mListSearchAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        mListSearchAdapter = new ListSearchAdapter(this);
        mRecyclerView.setAdapter(mListSearchAdapter);
    }

    /**
     * Same dialog as the adapter's edit: both fields are required, the URL holds "@" for the
     * searched text.
     */
    private void showAddDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
        final EditText editName = (EditText) view.findViewById(R.id.edit_name);
        final EditText editUrl = (EditText) view.findViewById(R.id.edit_url);

        new AlertDialog.Builder(this)
                .setTitle("添加")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.isEmpty(editName.getText()) ||
                                TextUtils.isEmpty(editUrl.getText())) {
                            Toast.makeText(ListSearchActivity.this, "输入框内容不能为空", Toast.LENGTH_SHORT).show();
                        } else {
                            Map<String, String> map = new HashMap<>();
                            map.put(editName.getText().toString(), editUrl.getText().toString());
                            SettingHelper.mEngine.add(map);
                            mListSearchAdapter.notifyItemInserted(SettingHelper.mEngine.size() - 1);
                            Toast.makeText(ListSearchActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saved on leaving, before the screen below resumes and reads the settings.
        SettingHelper.saveConfig(getApplicationContext());
        super.onPause();
    }
}
