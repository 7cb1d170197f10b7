/*
 * Edits the search engine list held in SettingHelper.mEngine, where each entry is a one-entry map
 * from engine name to URL, together with the chosen engine index in SettingHelper.mWhichEngine.
 * Each row shows a name, a URL and a radio button. Tapping the radio selects that engine, and
 * tapping the row opens a menu to edit or delete it. Dragging a row swaps it and keeps the index
 * on the same engine. Moves save the config through SettingHelper.saveConfig; selection, edits and
 * deletions only change the shared fields.
 */
package cn.galrator.clipboardplus.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.clipboardplus.R;
import cn.galrator.clipboardplus.helper.SettingHelper;

import java.util.Collections;
import java.util.Map;

public class ListSearchAdapter extends RecyclerView.Adapter<ListSearchAdapter.MyViewHolder> implements IItemTouch {
    Context mContext;

    public ListSearchAdapter(Context context) {
        mContext = context;
    }

    private View.OnClickListener mOnRadioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppCompatRadioButton button = (AppCompatRadioButton) v;

            if (button.isChecked()) {
                // The holder gives the row's current position even after drags, and the full
                // redraw unchecks the radio on the row that was selected before.
                SettingHelper.mWhichEngine = ((MyViewHolder) button.getTag()).getAdapterPosition();
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public boolean onItemMove(int from, int to) {
        Collections.swap(SettingHelper.mEngine, from, to);
        notifyItemMoved(from, to);

        // Only two rows change place, so the index follows the selected engine if it moved: with
        // mWhichEngine 2, moving 2 to 3 sets it to 3, and moving 3 to 2 also sets it to 3; other
        // swaps leave it alone.
        if (from == SettingHelper.mWhichEngine) {
            SettingHelper.mWhichEngine = to;
        } else if (to == SettingHelper.mWhichEngine) {
            SettingHelper.mWhichEngine = from;
        }

        SettingHelper.saveConfig(mContext.getApplicationContext());
        return true;
    }

    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int position = ((MyViewHolder) v.getTag()).getAdapterPosition();

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setIcon(R.mipmap.icon);
            builder.setTitle("请选择操作");

            String[] strings;
            // The selected engine gets only the edit item, so this menu never deletes the engine
            // mWhichEngine points at.
            if(position == SettingHelper.mWhichEngine){
                strings = new String[]{"编辑"};
            }
            else {
                strings = new String[]{"编辑", "删除"};
            }

            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index into strings: 0 is edit and 1 is delete, which only the
                    // longer menu offers.
                    switch (which) {
                        case 0:
                            showEditDialog(position, SettingHelper.mEngine.get(position).keySet().iterator().next(), SettingHelper.mEngine.get(position).values().iterator().next());
                            break;

                        case 1:
                            SettingHelper.mEngine.remove(position);
                            // keep the selected engine pointing at the same entry after the list shifts
                            if (position < SettingHelper.mWhichEngine) {
                                // With mWhichEngine 3, deleting row 1 moves the selected engine to
                                // index 2, so the index drops to 2; deleting row 5 leaves it at 3.
                                SettingHelper.mWhichEngine--;
                            }
                            notifyDataSetChanged();
                            break;
                    }
                }
            });

            builder.show();
        }
    };

    /**
     * Shows a dialog with the name and URL filled in. On confirm with both fields filled, the
     * entry's old name key is removed and the new name and URL are put in its place, keeping the
     * map at one entry. An empty field shows a toast and changes nothing.
     */
    private void showEditDialog(int position, final String name, String url) {

        // Inflated with a null parent because the dialog, not a list, becomes its container.
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog, null);
        final EditText editName = (EditText) view.findViewById(R.id.edit_name);
        final EditText editUrl = (EditText) view.findViewById(R.id.edit_url);

        editName.setText(name);
        editUrl.setText(url);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle("编辑")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.isEmpty(editName.getText()) ||
                                TextUtils.isEmpty(editUrl.getText())) {
                            Toast.makeText(mContext, "输入框内容不能为空", Toast.LENGTH_SHORT).show();
                        } else {
                            Map<String,String> map = SettingHelper.mEngine.get(position);
                            // Removing by the old name before putting matters when the name
                            // changed; if the name is unchanged, put simply replaces the URL.
                            map.remove(name);
                            map.put(editName.getText().toString(), editUrl.getText().toString());

                            notifyDataSetChanged();
                            Toast.makeText(mContext,"编辑成功",Toast.LENGTH_SHORT).show();
                        }

                    }
                })
                .setNegativeButton("取消",null);

        builder.show();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_search, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);

        viewHolder.mRadio = (AppCompatRadioButton) view.findViewById(R.id.item_radio);
        viewHolder.mTextName = (TextView) view.findViewById(R.id.item_name);
        viewHolder.mTextUrl = (TextView) view.findViewById(R.id.item_url);

        viewHolder.mRadio.setOnClickListener(mOnRadioClickListener);
        viewHolder.mItemView.setOnClickListener(mOnItemClickListener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {

        viewHolder.mTextName.setText(SettingHelper.mEngine.get(position).keySet().iterator().next());
        viewHolder.mTextUrl.setText(SettingHelper.mEngine.get(position).values().iterator().next());

        // Both tags hold the holder, whose position the two click listeners read: a drag moves
        // rows without binding them again.
        viewHolder.mRadio.setTag(viewHolder);
        viewHolder.mItemView.setTag(viewHolder);

        // Set on each bind so a recycled row does not keep another row's checked state.
        if (SettingHelper.mWhichEngine == position) {
            viewHolder.mRadio.setChecked(true);
        } else {
            viewHolder.mRadio.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        // The list is shared static state, so its size is read live rather than kept in the
        // adapter.
        return SettingHelper.mEngine.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        View mItemView;
        AppCompatRadioButton mRadio;
        TextView mTextName;
        TextView mTextUrl;

        MyViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
        }
    }
}
