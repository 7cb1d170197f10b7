/*
 * Shows the installed apps that are not system apps, sorted by their visible label using
 * Chinese-locale collation, and hands them to ListWhiteAdapter for display. The activity reloads
 * the config first. It writes no settings itself; it only builds the sorted package list and the
 * list view.
 */
package cn.galrator.clipboardplus.activity.list;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.adapter.ListWhiteAdapter;
import cn.galrator.clipboardplus.helper.SettingHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ListWhiteActivity extends AppCompatActivity {

    List<PackageInfo> mData;
    ListWhiteAdapter mListWhiteAdapter;
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // SettingActivity 用另一份副本存 "config"，先重新读取
        SettingHelper.loadConfig(getApplicationContext());
        initData();
        initViews();
    }

    private void initData() {
        PackageManager pm = getPackageManager();
        // Flags of 0 request no extra package details; only applicationInfo and its label are
        // used.
        List<PackageInfo> allPackage = pm.getInstalledPackages(0);
        List<PackageInfo> userPackage = new ArrayList<>();
        mData = new ArrayList<>();

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < allPackage.size(); i++) {
            PackageInfo pInfo = allPackage.get(i);
            // A package is kept only when its FLAG_SYSTEM bit is clear.
            if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                userPackage.add(pInfo);
                // Labels are collected alongside the packages so they can be sorted as plain
                // strings.
                labels.add(pInfo.applicationInfo.loadLabel(pm).toString());
            }
        }

        // Collator implements Comparator<Object>, so it can sort the String array with locale
        // rules instead of raw character code order.
        Comparator<Object> cmp = Collator.getInstance(Locale.CHINA);
        String[] str = new String[labels.size()];
        labels.toArray(str);
        Arrays.sort(str, cmp);

        // Labels are matched back to packages by their text. If two packages share a label, the
        // first copy of that label lists both of them and the second adds none.
        for (String s : str) {
            // Each sorted label scans every user package and loads each label again, so the work
            // grows with the square of the package count. The contains check stops any package
            // from being added twice.
            for (PackageInfo info : userPackage) {
                if (info.applicationInfo.loadLabel(pm).equals(s) && !mData.contains(info)) {
                    mData.add(info);
                }
            }
        }
    }

    private void initViews() {
        // Same shared layout as the share-target list; the floating button is hidden here too.
        findViewById(R.id.fab).setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("自定义监控名单");
        mListWhiteAdapter = new ListWhiteAdapter(this, mData);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mListWhiteAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including up navigation, just closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
