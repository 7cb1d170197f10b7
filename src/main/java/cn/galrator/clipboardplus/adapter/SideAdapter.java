/*
 * Shows share targets as icons, in the order stored in SettingHelper.mIntentNames. init matches
 * each stored name to an activity from SharedIntentHelper.listIntents and builds mDatas as
 * one-entry maps from that name to its ResolveInfo. A drag swaps two entries and saves every name
 * back in the new order. A tap passes the row's ResolveInfo, kept in the view tag, to the
 * OnItemClickListener. Layout direction and the click listener are read when holders are created,
 * so they must be set before the list creates its views.
 */
package cn.galrator.clipboardplus.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.helper.SharedIntentHelper;
import cn.galrator.clipboardplus.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SideAdapter extends RecyclerView.Adapter<SideAdapter.ViewHolder> implements IItemTouch{
    private Context mContext;
    private List<Map<String, ResolveInfo>> mDatas;
    private PackageManager mPackageManager;
    private OnItemClickListener mOnItemClickListener;
    private boolean mIsVertical;

    public  SideAdapter(Context context){
        mContext = context;
        mPackageManager = context.getPackageManager();
        mIsVertical = true;

        init();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(mDatas, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        List<String> names = new ArrayList<>();
        // Unlike ListIntentAdapter, every row is written, since mDatas holds only targets whose
        // names were already stored.
        for (Map<String, ResolveInfo> map:mDatas) {
            names.add(map.keySet().iterator().next());
        }

        SettingHelper.mIntentNames = names;
        SettingHelper.saveConfig(mContext.getApplicationContext());

        return true;
    }

    public void setDirection(boolean isVertical){
        this.mIsVertical = isVertical;
    }

    /**
     * Names with no matching installed activity are skipped, and the inner break takes only the
     * first match per name; a name listed twice yields two rows.
     */
    public void init(){
        List<ResolveInfo> list = SharedIntentHelper.listIntents(mContext);

        mDatas = new ArrayList<>();

        for (String name:SettingHelper.mIntentNames) {
            for (ResolveInfo info:list) {
                if (name.equals(info.activityInfo.name)){
                    // The anonymous HashMap subclass holds the one entry; name and info are
                    // captured from the loops.
                    mDatas.add(new HashMap<String,ResolveInfo>(){{put(name,info);}});
                    break;
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        if (mIsVertical){
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_image_vertical, parent,false);
        }
        else{
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_image_horizontal, parent,false);
        }

        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.imageView = (CircleImageView)view.findViewById(R.id.image_view);
        viewHolder.itemView = view;

        if (mOnItemClickListener == null){
            view.setOnClickListener(null);
        }
        else{
            view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Checked again inside the handler because a later
                    // setOnItemClickListener(null) would otherwise reach a null listener.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, (ResolveInfo)v.getTag());
                    }
                }
            });
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The circle setting is copied on every bind, so a change to SettingHelper.mIsCircle shows
        // once rows are bound again.
        holder.imageView.mIsCircle = SettingHelper.mIsCircle;
        holder.imageView.setImageDrawable(mDatas.get(position).values().iterator().next().loadIcon(mPackageManager));
        holder.itemView.setTag(mDatas.get(position).values().iterator().next());
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public View itemView;
        public CircleImageView imageView;

        public ViewHolder(View itemView){
            super(itemView);
            this.itemView = itemView;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener{
        void onItemClick(View view, ResolveInfo info);
    }
}
