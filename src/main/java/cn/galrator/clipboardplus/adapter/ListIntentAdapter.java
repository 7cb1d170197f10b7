/*
 * Lists share targets, each as a one-entry map from ResolveInfo to an enabled flag, with an icon,
 * a label and a switch per row. Flipping a switch rewrites the flag in place. Moving a row swaps
 * it in mDatas and saves the activity names of the enabled rows, in list order, to
 * SettingHelper.mIntentNames, the list SideAdapter.init reads back. Whether switches respond is
 * fixed from mCanClick when each holder is created.
 */
package cn.galrator.clipboardplus.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.helper.SettingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ListIntentAdapter extends RecyclerView.Adapter<ListIntentAdapter.MyViewHolder> implements IItemTouch{
    Context mContext;
    /**
     * Each map is read as a single entry: every access takes the first key or value from an
     * iterator.
     */
    List<Map<ResolveInfo, Boolean>> mDatas;
    PackageManager mPackageManager;
    boolean mCanClick;

    public ListIntentAdapter(Context context, List<Map<ResolveInfo, Boolean>> datas){
        mContext = context;
        mDatas = datas;
        mCanClick = true;
        mPackageManager = mContext.getApplicationContext().getPackageManager();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(mDatas, fromPosition, toPosition);
        // The swap happens before the names are collected, so the saved order matches the new
        // list.
        notifyItemMoved(fromPosition, toPosition);

        List<String> names = new ArrayList<>();
        for (Map<ResolveInfo, Boolean> map:mDatas) {
             // Only enabled rows are saved, so disabled targets drop out of the stored order.
             if (map.values().iterator().next()){
                 names.add(map.keySet().iterator().next().activityInfo.name);
             }
        }

        SettingHelper.mIntentNames = names;
        SettingHelper.saveConfig(mContext.getApplicationContext());

        return true;
    }

    /**
     * Takes effect only for holders created after the call, because onCreateViewHolder reads the
     * flag once.
     */
    public void setCanClick(boolean canClick){
        this.mCanClick = canClick;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_intent, parent,false);
        MyViewHolder myViewHolder = new MyViewHolder(view);

        myViewHolder.mIconView = (ImageView)view.findViewById(R.id.item_icon);
        myViewHolder.mTitleView = (TextView)view.findViewById(R.id.item_title);
        myViewHolder.mSwitchView = (SwitchCompat)view.findViewById(R.id.item_switch);

        if (!mCanClick){
            // Clears any listener, leaving the switch to toggle on screen without touching mDatas.
            myViewHolder.mSwitchView.setOnClickListener(null);
        }
        else{
            myViewHolder.mSwitchView.setOnClickListener(mOnClickListener);
        }

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
        ResolveInfo resolveInfo = mDatas.get(position).keySet().iterator().next();
        viewHolder.mIconView.setImageDrawable(resolveInfo.loadIcon(mPackageManager));
        viewHolder.mTitleView.setText(resolveInfo.loadLabel(mPackageManager));
        // Read by mOnClickListener to find the row; a drag moves rows without binding them again.
        viewHolder.mSwitchView.setTag(viewHolder);

        // The switch mirrors the stored flag on every bind, since a recycled holder keeps the
        // previous row's state.
        if(mDatas.get(position).values().iterator().next()){
            viewHolder.mSwitchView.setChecked(true);
        }
        else{
            viewHolder.mSwitchView.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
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
            int position = ((MyViewHolder) v.getTag()).getAdapterPosition();

            // The switch has already toggled when onClick runs, so isChecked is the new state. The
            // entry is removed and put again to replace its value; nothing is saved here, so the
            // change reaches the settings at the next onItemMove.
            if(button.isChecked()){
                ResolveInfo resolveInfo  = mDatas.get(position).keySet().iterator().next();
                mDatas.get(position).remove(resolveInfo);
                mDatas.get(position).put(resolveInfo,true);
            }
            else{
                ResolveInfo resolveInfo  = mDatas.get(position).keySet().iterator().next();
                mDatas.get(position).remove(resolveInfo);
                mDatas.get(position).put(resolveInfo,false);
            }

        }
    };

}
