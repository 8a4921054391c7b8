/*
 * Shows IdNameModel names as single-line rows from list_item_small. A tap sends the model id and
 * bound position to a BaseListAdapter.OnItemClickListener. The caller's list is used directly and
 * refilled in place.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fina.app.main.R;

import java.util.List;

import models.IdNameModel;

public class IdNameListAdapter extends RecyclerView.Adapter<IdNameListAdapter.ViewHolder> {

  private final List<IdNameModel> data;
  private final BaseListAdapter.OnItemClickListener itemClickListener;

  public interface OnItemClickListener {
    void onItemClick(long rowId, int position);
  }

  public IdNameListAdapter(List<IdNameModel> data, BaseListAdapter.OnItemClickListener itemClickListener) {
    this.data = data;
    this.itemClickListener = itemClickListener;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_small, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  /**
   * @param list new rows data
   */
  public void refreshData(List<IdNameModel> list) {
    data.clear();
    data.addAll(list);
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    final IdNameModel row = data.get(position);
    holder.nameView.setText(row.getName());

    // The captured position can be stale after list changes until the row is rebound.
    holder.linearLayout.setOnClickListener(view -> itemClickListener.onItemClick(row.getId(), position));
  }

  public List<IdNameModel> getData() {
    return data;
  }

  /**
   * Throws IndexOutOfBoundsException for a position outside the list.
   */
  public IdNameModel getItem(int position) {
    return data.get(position);
  }

  /**
   * Holds the name text view and the clickable row layout.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {

    public TextView nameView;
    public LinearLayout linearLayout;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      nameView = itemView.findViewById(R.id.id_list_item_text);
      linearLayout = itemView.findViewById(R.id.id_list_item_layout);
    }
  }
}
