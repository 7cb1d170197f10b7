/*
 * Lists installed packages with a switch each and keeps SettingHelper.mWhiteSet in step with them:
 * a package sits in the set exactly when its switch is off. Binding sets each switch from the set
 * and stores the row position in its tag. A click reads that tag, updates a fresh copy of the set
 * and saves the config at once.
 */
package cn.galrator.clipboardplus.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.helper.SettingHelper;

import java.util.HashSet;
import java.util.List;

public class ListWhiteAdapter extends RecyclerView.Adapter<ListWhiteAdapter.MyViewHolder>{
    private Context mContext;
    private List<PackageInfo> mData;

    public ListWhiteAdapter(Context context, List<PackageInfo> list){
        mContext = context;
        mData = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_intent, parent,false);
        MyViewHolder viewHolder = new MyViewHolder(view);

        viewHolder.mIconView = (ImageView)view.findViewById(R.id.item_icon);
        viewHolder.mTitleView = (TextView)view.findViewById(R.id.item_title);
        viewHolder.mSwitchView = (SwitchCompat)view.findViewById(R.id.item_switch);

        // One shared listener serves every row; it tells rows apart only by the tag set in
        // onBindViewHolder.
        viewHolder.mSwitchView.setOnClickListener(mOnClickListener);

        viewHolder.mItemView = view;

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
        ApplicationInfo applicationInfo = mData.get(position).applicationInfo;
        // Icon and label are loaded from the PackageManager on each bind, for whichever package
        // now fills the recycled row.
        viewHolder.mIconView.setImageDrawable(applicationInfo.loadIcon(mContext.getPackageManager()));
        viewHolder.mTitleView.setText(applicationInfo.loadLabel(mContext.getPackageManager()));
        // A plain int position, read back in the click listener; it matches mData as long as rows
        // are not moved.
        viewHolder.mSwitchView.setTag(position);

        // Checked means the package is absent from mWhiteSet, so an empty set shows every switch
        // on.
        viewHolder.mSwitchView.setChecked(!SettingHelper.mWhiteSet.contains(applicationInfo.packageName));

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        public View mItemView;
        public ImageView mIconView;
        public TextView mTitleView;
        public SwitchCompat mSwitchView;

        public MyViewHolder(View itemView){
            super(itemView);
            mItemView = itemView;
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SwitchCompat button = (SwitchCompat) v;
            int position = (int) v.getTag();

            ApplicationInfo applicationInfo = mData.get(position).applicationInfo;

            // By the time onClick runs, the switch already holds its new state. Turning it off
            // adds the package to mWhiteSet; turning it on removes it.
            // 在副本上改：getStringSet 返回的集合原地修改后，saveConfig 不会写入文件
            SettingHelper.mWhiteSet = new HashSet<>(SettingHelper.mWhiteSet);
            if(!button.isChecked()){
                SettingHelper.mWhiteSet.add(applicationInfo.packageName);
            }
            else{
                SettingHelper.mWhiteSet.remove(applicationInfo.packageName);
            }

            // Saved on every click, so each toggle is stored right away.
            SettingHelper.saveConfig(mContext.getApplicationContext());
        }
    };
}
