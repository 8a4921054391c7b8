/*
 * Shows groups as folder rows with an icon and name. A row named exactly "..." gets the
 * open-folder icon, and every other name gets the closed one. A tap passes the group id and bound
 * position to a BaseListAdapter.OnItemClickListener. The caller's list is kept and refilled in
 * place by refreshData.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fina.app.main.R;

import java.util.List;

import models.GroupDataModel;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.ViewHolder> {

    private List<GroupDataModel> data;
    private final BaseListAdapter.OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(long rowId, int position);
    }

    public GroupListAdapter(List<GroupDataModel> data, BaseListAdapter.OnItemClickListener itemClickListener) {
        this.data = data;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public GroupListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.groups_list, parent, false);
        return new GroupListAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * @param list new rows data
     */
    public void refreshData(List<GroupDataModel> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull GroupListAdapter.ViewHolder holder, int position) {
        final GroupDataModel row = data.get(position);

        // The icon is set on every bind so a recycled row never keeps the wrong folder state.
        setFolderIcon(row.getName(), holder.iconView);
        holder.nameView.setText(row.getName());

        // Positions are those at bind time and become stale if the list changes without a rebind.
        holder.linearLayout.setOnClickListener(view -> itemClickListener.onItemClick(row.getId(), position));
    }

    private void setFolderIcon(String groupName, ImageView imageView) {
        // Exact match only: "..." gives ic_folder while "Drinks" or ".. " give ic_folder_close. A
        // null name throws NullPointerException.
        if (groupName.contentEquals("...")) {
            imageView.setImageResource(R.drawable.ic_folder);
        } else {
            imageView.setImageResource(R.drawable.ic_folder_close);
        }
    }

    public List<GroupDataModel> getData() {
        return data;
    }

    /**
     * Caches the icon, name and row layout of one groups_list item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView nameView;

        public LinearLayout linearLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imgViewGroupList);
            nameView = itemView.findViewById(R.id.txt_group_listName);

            linearLayout = itemView.findViewById(R.id.id_list_groups_layout);
        }
    }
}
