/*
 * Lists customers with name, code, address and region. Rows with a non-zero visit value get a gray
 * background; the others get the theme's selectable background. A tap passes the customer id and
 * bound position to the listener.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fina.app.main.R;

import java.util.List;

import models.CustomerDataModel;

public class CustomerListAdapter extends RecyclerView.Adapter<CustomerListAdapter.ViewHolder> {

  private final List<CustomerDataModel> data;

  /**
   * Filled once in the constructor. Its resourceId holds the theme's selectableItemBackground
   * drawable, with references followed because resolveRefs is true.
   */
  TypedValue selectableBackgroundValue = new TypedValue();

  public interface OnItemClickListener {
    void onItemClick(long rowId, int position);
  }

  private final OnItemClickListener itemClickListener;

  public CustomerListAdapter(List<CustomerDataModel> data, Context context, OnItemClickListener itemClickListener) {
    this.data = data;
    this.itemClickListener = itemClickListener;
    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackgroundValue, true);
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customers_list, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  /**
   * @param list new rows data
   */
  public void refreshData(List<CustomerDataModel> list) {
    data.clear();
    data.addAll(list);
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    final CustomerDataModel row = data.get(position);
    holder.nameView.setText(row.getName());
    holder.codeView.setText(row.getCode());
    holder.addressView.setText(row.getAddress());
    holder.regionView.setText(row.getRegion());
    // Both branches set a background because views are recycled; otherwise the gray of a visited
    // row would stay on an unvisited one.
    if (row.getVisit() == 0) {
      holder.linearLayout.setBackgroundResource(selectableBackgroundValue.resourceId);
    } else {
      holder.linearLayout.setBackgroundColor(Color.parseColor("#9e9e9e"));
    }

    // position is the index at bind time; itemClickListener must be non-null.
    holder.linearLayout.setOnClickListener(view -> itemClickListener.onItemClick(row.getId(), position));
  }

  public List<CustomerDataModel> getData() {
    return data;
  }

  /**
   * Throws IndexOutOfBoundsException for a position outside the list.
   */
  public CustomerDataModel getRowData(int position) {
    return data.get(position);
  }

  /**
   * Holds the four customer text views and the row layout whose background and click handler are
   * set on bind.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {

    public TextView nameView;
    public TextView codeView;
    public TextView addressView;
    public TextView regionView;
    public LinearLayout linearLayout;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      nameView = itemView.findViewById(R.id.id_list_customers_item_name);
      codeView = itemView.findViewById(R.id.id_list_customers_item_code);
      addressView = itemView.findViewById(R.id.id_list_customers_item_address);
      regionView = itemView.findViewById(R.id.id_list_customers_item_region);
      linearLayout = itemView.findViewById(R.id.id_list_customers_layout);
    }
  }
}
