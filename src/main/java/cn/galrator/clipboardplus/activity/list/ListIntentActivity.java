/*
 * Lets the user choose and order the share targets found by SharedIntentHelper.listIntents. Each
 * row pairs a ResolveInfo with a selected flag. Rows with a flag of true come first, in the order
 * saved in SettingHelper.mIntentNames. Rows can be dragged up or down, and the adapter carries out
 * each move. On pause, mDatas is read again, and the activity names of selected rows are written
 * back in list order and saved.
 */
package cn.galrator.clipboardplus.activity.list;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.adapter.ListIntentAdapter;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListIntentActivity extends AppCompatActivity {

    /**
     * Each element is a map with exactly one entry: the key is the share target and the value is
     * true if it is selected. initDatas builds these maps and onPause reads them.
     */
    private List<Map<ResolveInfo, Boolean>> mDatas;
    private ListIntentAdapter mListIntentAdapter;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // The layout is shared with ListWhiteActivity, and neither screen uses its floating
        // button.
        findViewById(R.id.fab).setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("自定义分享列表");
        // SettingActivity 用另一份副本存 "config"，先重新读取
        SettingHelper.loadConfig(getApplicationContext());
        // initDatas must run first, because initRecyclerView hands mDatas to the adapter it
        // creates.
        initDatas();
        initRecyclerView();
    }

    private void initDatas() {
        List<ResolveInfo> intentList = SharedIntentHelper.listIntents(getApplicationContext());
        mDatas = new ArrayList<>();
        // Selected intents first, in their saved order; the unselected ones follow
        for (final String name : SettingHelper.mIntentNames) {
            // Targets are matched only by activity class name, and the first match wins. A saved
            // name with no installed target adds no row, so onPause drops it from the saved list.
            for (final ResolveInfo resolveInfo : intentList) {
                if (resolveInfo.activityInfo.name.equals(name)) {
                    mDatas.add(new HashMap<ResolveInfo, Boolean>() {{
                        put(resolveInfo, true);
                    }});
                    break;
                }
            }
        }
        // Example: targets A, B and C with saved names [C, A] give the rows C(true), A(true),
        // B(false).
        for (final ResolveInfo resolveInfo : intentList) {
            if (!SettingHelper.mIntentNames.contains(resolveInfo.activityInfo.name)) {
                mDatas.add(new HashMap<ResolveInfo, Boolean>() {{
                    put(resolveInfo, false);
                }});
            }
        }
    }

    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Items can only be dragged vertically. The swipe flags are 0, so onSwiped is
                // never reached.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The adapter's return value tells ItemTouchHelper whether the move was carried
                // out.
                return mListIntentAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });

        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        mListIntentAdapter = new ListIntentAdapter(this, mDatas);
        mRecyclerView.setAdapter(mListIntentAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the action bar's up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saved on leaving, before the screen below resumes and reads the settings. The selected
        // rows are saved in their current list order, which becomes the new saved order.
        List<String> intents = new ArrayList<>();
        for (Map<ResolveInfo, Boolean> map : mDatas) {
            // Reads the single value of each map. Every map built in initDatas has one entry, so
            // next() always has an element.
            if (map.values().iterator().next()) {
                intents.add(map.keySet().iterator().next().activityInfo.name);
            }
        }
        // The whole saved list is replaced, so unselected or missing targets leave it.
        SettingHelper.mIntentNames = intents;
        SettingHelper.saveConfig(getApplicationContext());
        super.onPause();
    }
}
