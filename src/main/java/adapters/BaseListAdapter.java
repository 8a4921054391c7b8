/*
 * Binds BaseListDataModel rows into list_baselist_item views for a RecyclerView. Each row shows
 * its date, time, param1, amount and additional text, plus a status icon chosen from the operation
 * tag and the row status. The adapter keeps the caller's list itself, so refreshData changes that
 * list in place. getSum totals the same list, and a tap on a row passes the row id and the bound
 * position to the listener.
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import models.BaseListDataModel;

public class BaseListAdapter extends RecyclerView.Adapter<BaseListAdapter.ViewHolder> {

  /**
   * Picks which status-to-icon mapping setStatusImage uses. A tag that matches no case makes no
   * setImageResource call, so a recycled row keeps whatever icon it showed before.
   */
  private final String operationTag;

  public interface OnItemClickListener {
    void onItemClick(long rowId, int position);
  }

  private final DecimalFormat amountFormat;
  private final List<BaseListDataModel> data;
  private final OnItemClickListener itemClickListener;

  public BaseListAdapter(List<BaseListDataModel> data, String operationTag, OnItemClickListener itemClickListener) {
    this.data = data;
    this.operationTag = operationTag;
    // Always at least one integer digit, exactly two decimals, a dot as separator and no grouping.
    // For example 5 gives "5.00" and 1234.567 gives "1234.57".
    this.amountFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.ENGLISH));
    this.itemClickListener = itemClickListener;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the holder's view itself; parent is
    // passed only so the layout params resolve.
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_baselist_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  /**
   * @param list new rows data
   */
  public void refreshData(List<BaseListDataModel> list) {
    // list must be a different object from the adapter's list, because clearing first would empty
    // it too. The caller's original list is changed as well, since the adapter holds that
    // reference.
    data.clear();
    data.addAll(list);
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    final BaseListDataModel row = data.get(position);
    holder.dateView.setText(row.getDate());
    holder.timeView.setText(row.getTime());
    holder.param1View.setText(row.getParam1());
    holder.amountView.setText(amountFormat.format(row.getAmount()));
    setStatusImage(row.getStatus(), holder.statusView);
    holder.additionalView.setText(row.getAdditional());

    // The position is captured at bind time, and itemClickListener must be non-null or the tap
    // throws.
    holder.linearLayout.setOnClickListener(view -> itemClickListener.onItemClick(row.getId(), position));
  }

  /**
   * set the status icon of a row, depending on the operation type and the row status
   *
   * @param status     row status
   * @param imageView  imageView for status
   */
  private void setStatusImage(int status, ImageView imageView) {
    // The status number means different icons per tag. CUSTOMER_RETURN with status 1 gives
    // ic_partially_uploaded and status 2 gives ic_uploaded. CUSTOMER_ORDER with status 2 gives
    // ic_rs_uploaded. PRODUCT_OUT with status 4 gives ic_rs_uploaded. PRODUCT_SHIPPING ignores
    // status. Any unlisted status in a listed tag falls to ic_not_uploaded.
    switch (operationTag) {
      case "PRODUCT_MOVE":
      case "CUSTOMER_INVENTORY":
      case "SERVICE_OUT":
      case "MONEY_IN":
      case "STORE_INVENTORY":
      case "STORE_ORDER":
        if (status == 1) {
          imageView.setImageResource(R.drawable.ic_uploaded);
        } else {
          imageView.setImageResource(R.drawable.ic_not_uploaded);
        }
        break;
      case "CUSTOMER_ORDER":
      case "RETURN_ORDER":
        if (status == 1) {
          imageView.setImageResource(R.drawable.ic_uploaded);
        } else if (status == 2) {
          imageView.setImageResource(R.drawable.ic_rs_uploaded);
        } else {
          imageView.setImageResource(R.drawable.ic_not_uploaded);
        }
        break;
      case "CUSTOMER_RETURN":
        if (status == 1) {
          imageView.setImageResource(R.drawable.ic_partially_uploaded);
        } else if (status == 2) {
          imageView.setImageResource(R.drawable.ic_uploaded);
        } else if (status == 3) {
          imageView.setImageResource(R.drawable.ic_rs_uploaded);
        } else {
          imageView.setImageResource(R.drawable.ic_not_uploaded);
        }
        break;
      case "PRODUCT_OUT":
        if (status == 1) {
          imageView.setImageResource(R.drawable.ic_partially_uploaded);
        } else if (status == 2) {
          imageView.setImageResource(R.drawable.ic_uploaded);
        } else if (status == 3 || status == 4) {
          imageView.setImageResource(R.drawable.ic_rs_uploaded);
        } else {
          imageView.setImageResource(R.drawable.ic_not_uploaded);
        }
        break;
      case "PRODUCT_SHIPPING":
        imageView.setImageResource(R.drawable.ic_uploaded);
        break;
    }
  }

  /**
   * Adds the raw unrounded amounts; an empty list returns 0.
   */
  public double getSum() {
    double sum = 0;
    for (BaseListDataModel model : data) {
      sum += model.getAmount();
    }
    return sum;
  }

  /**
   * Returns the live list, not a copy; changing it without a notify call leaves the screen stale.
   */
  public List<BaseListDataModel> getData() {
    return data;
  }

  /**
   * Looks up each child view once per inflated item, so binding does no findViewById calls.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {

    public ImageView statusView;
    public TextView dateView;
    public TextView timeView;
    public TextView param1View;
    public TextView amountView;
    public TextView additionalView;
    public LinearLayout linearLayout;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      statusView = itemView.findViewById(R.id.id_list_baselist_item_status_img);
      dateView = itemView.findViewById(R.id.id_list_baselist_item_date);
      timeView = itemView.findViewById(R.id.id_list_baselist_item_time);
      param1View = itemView.findViewById(R.id.id_list_baselist_item_param1);
      amountView = itemView.findViewById(R.id.id_list_baselist_item_amount);
      additionalView = itemView.findViewById(R.id.id_list_baselist_item_additional);
      linearLayout = itemView.findViewById(R.id.id_list_baselist_layout);
    }
  }
}
