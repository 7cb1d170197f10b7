/*
 * Shows clipboard notes in a RecyclerView and lets the user pick them in order. A tap toggles a
 * row's position in mSelectList, and each bind draws a selected row with its rank in that list and
 * a tinted background. A long press opens TextActivity with the row's full content and then fires
 * the optional OnDismissListener. Click handlers are set once per holder and find their row
 * through the view tag, which onBindViewHolder sets to the adapter position.
 */
package cn.galrator.clipboardplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.entity.NoteEntity;

import java.util.ArrayList;
import java.util.List;

public class ClipboardAdapter extends RecyclerView.Adapter<ClipboardAdapter.MyViewHolder>{
    private Context mContext;

    private List<NoteEntity> mData;
    /**
     * Adapter positions in the order they were tapped; the index of a position plus one is the
     * number shown on its row.
     */
    public ArrayList<Integer> mSelectList;
    private OnDismissListener mOnDismissListener;

    public ClipboardAdapter(Context context, List<NoteEntity> data){
        mContext = context;
        mData = data;
        mSelectList = new ArrayList<>();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_clipboard, parent,false);
        MyViewHolder myViewHolder = new MyViewHolder(view);

        myViewHolder.mTextView = (TextView)view.findViewById(R.id.text_view);
        myViewHolder.mNumberView = (TextView)view.findViewById(R.id.number_view);
        myViewHolder.mContentView = (RelativeLayout) view.findViewById(R.id.content_layout);

        myViewHolder.mView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();

                if(mSelectList.contains(position)){
                    // Integer.valueOf makes this remove by value; remove(int) would remove by
                    // index instead.
                    mSelectList.remove(Integer.valueOf(position));
                }
                else{
                    mSelectList.add(position);
                }

                // The whole list is redrawn because removing one entry renumbers every later one:
                // with [4, 1, 7] selected, tapping row 4 leaves [1, 7], so row 1 shows 1 and row 7
                // shows 2.
                notifyDataSetChanged();
            }
        });

        myViewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                int position = (int) v.getTag();

                Intent intent = new Intent(mContext, TextActivity.class);
                intent.putExtra("content",mData.get(position).getContent());
                // Starting an activity from a context that may not be an Activity requires a new
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

                if (mOnDismissListener != null){
                    mOnDismissListener.onDismiss();
                }

                return true;
            }
        });
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        if(mSelectList.contains(position)){
            int which = mSelectList.indexOf(position);
            // Ranks one to nine are padded with a space on each side, while rank 10 and up print
            // bare: which 0 gives " 1 ", which 9 gives "10".
            if(which < 9){
                holder.mNumberView.setText(" " + (which + 1) + " ");
            }
            else{
                holder.mNumberView.setText("" + (which + 1));
            }

            holder.mNumberView.setVisibility(View.VISIBLE);
            holder.mContentView.setBackgroundColor(mContext.getResources().getColor(R.color.colorDaySide));
        }
        else{
            holder.mNumberView.setVisibility(View.GONE);
            holder.mContentView.setBackgroundColor(Color.WHITE);
        }

        holder.mTextView.setText(mData.get(position).getContent());
        // Read back by both click listeners to find the row's position and data.
        holder.mView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        public View mView;
        public TextView mTextView;
        public TextView mNumberView;
        public RelativeLayout mContentView;

        public MyViewHolder(View itemView){
            super(itemView);
            mView = itemView;
        }
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public interface OnDismissListener{
        void onDismiss();
    }
}
