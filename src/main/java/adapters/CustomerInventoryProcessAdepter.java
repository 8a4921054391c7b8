/*
 * Shows ProductProcessModel rows (name, code, price, amount) with a caller-chosen number of
 * decimals, and lets the screen edit the backing list. Rows can be looked up by product id or
 * position, removed, cleared or have their prices zeroed. getAmount totals each row's getSum.
 * removeItem, clear and resetPrices do not notify the RecyclerView, so callers follow them with
 * refreshAdapter. toHashArray and toClassArray turn rows into string maps and back.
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import models.ProductProcessModel;

import utils.Functions;

public class CustomerInventoryProcessAdepter extends RecyclerView.Adapter<CustomerInventoryProcessAdepter.ViewHolder> {

  private final DecimalFormat amountFormat;
  private final List<ProductProcessModel> data;
  private final OnItemClickListener itemClickListener;

  public interface OnItemClickListener {
    void onItemClick(long rowId, int position);
  }

  public CustomerInventoryProcessAdepter(List<ProductProcessModel> data, int numbersAfterComma, OnItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
    this.data = data;
    // English symbols keep the dot as decimal separator whatever the device locale. Grouping is
    // turned off so large values are not split with separators.
    this.amountFormat = new DecimalFormat(Functions.getDecimaNumberZeros(numbersAfterComma), new DecimalFormatSymbols(Locale.ENGLISH));
    this.amountFormat.setGroupingUsed(false);
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_customer_inventory_process_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  /**
   * @param list new rows data
   */
  public void refreshData(List<ProductProcessModel> list) {
    data.clear();
    data.addAll(list);
    notifyDataSetChanged();
  }

  /**
   * Redraws without changing data. Use it after removeItem, clear, resetPrices or edits made to
   * rows from getRowData.
   */
  public void refreshAdapter() {
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    final ProductProcessModel row = data.get(position);
    holder.nameView.setText(row.getName());
    holder.codeView.setText(row.getCode());
    holder.priceView.setText(amountFormat.format(row.getPrice()));
    holder.amountView.setText(amountFormat.format(row.getAmount()));

    // The position is fixed at bind time, so after removeItem the rows below report stale
    // positions until they are rebound.
    holder.linearLayout.setOnClickListener(view -> itemClickListener.onItemClick(row.getId(), position));
  }

  public List<ProductProcessModel> getData() {
    return data;
  }

  /**
   * Uses each model's getSum rather than computing price times amount here; an empty list gives 0.
   */
  public double getAmount() {
    double sum = 0;
    for (ProductProcessModel model : data) {
      sum += model.getSum();
    }

    return sum;
  }

  public void resetPrices() {
    for (ProductProcessModel model : data) {
      model.setPrice(0.0);
    }
  }

  /**
   * Linear scan that returns the first row with that product id, or null when none matches.
   */
  public ProductProcessModel getRowDataByProductId(int productId) {
    for (ProductProcessModel model : data) {
      if (model.getProductId() == productId) {
        return model;
      }
    }
    return null;
  }

  public ProductProcessModel getRowData(int position) {
    return data.get(position);
  }

  public void removeItem(int position) {
    // Shifts later rows down by one; an index out of range throws IndexOutOfBoundsException.
    data.remove(position);
  }

  public void clear() {
    data.clear();
  }

  /**
   * Price and amount are written with Double.toString, so getPrice and getAmount must be non-null.
   * is_gift becomes "1" or "0".
   */
  public ArrayList<HashMap<String, String>> toHashArray() {
    ArrayList<HashMap<String, String>> allData = new ArrayList<>();
    for (ProductProcessModel model : data) {
      HashMap<String, String> row = new HashMap<>();

      row.put("name", model.getName());
      row.put("code", model.getCode());
      row.put("price", model.getPrice().toString());
      row.put("prod_id", String.valueOf(model.getProductId()));
      row.put("amount", model.getAmount().toString());
      row.put("is_gift", model.getIsGift() ? "1" : "0");
      row.put("out_id", String.valueOf(model.getOutId()));

      allData.add(row);
    }

    return allData;
  }

  /**
   * Builds a new list and leaves the adapter's data untouched; the local data hides the field. The
   * row id is set to 0. A missing required key throws NullPointerException, and non-numeric text
   * throws NumberFormatException.
   */
  public List<ProductProcessModel> toClassArray(ArrayList<HashMap<String, String>> allData) {
    List<ProductProcessModel> data = new ArrayList<>();

    for (HashMap<String, String> row : allData) {
      ProductProcessModel model = new ProductProcessModel(
          0,
          Integer.parseInt(Objects.requireNonNull(row.get("prod_id"))),
          Objects.requireNonNull(row.get("name")),
          Objects.requireNonNull(row.get("code")),
          Double.parseDouble(Objects.requireNonNull(row.get("amount"))),
          Double.parseDouble(Objects.requireNonNull(row.get("price"))),
          Objects.requireNonNull(row.get("is_gift")).contentEquals("1"));
      // out_id is optional and defaults to 0. A key that is present with a null value still
      // reaches parseInt and throws.
      model.setOutId(row.containsKey("out_id") ? Integer.parseInt(row.get("out_id")) : 0);
      data.add(model);
    }

    return data;
  }

  /**
   * Caches the four text views and the clickable row layout for one inflated item.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {

    public TextView nameView;
    public TextView codeView;
    public TextView amountView;
    public TextView priceView;
    public LinearLayout linearLayout;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      nameView = itemView.findViewById(R.id.id_list_process_item_name);
      codeView = itemView.findViewById(R.id.id_list_baselist_item_code);
      amountView = itemView.findViewById(R.id.id_list_baselist_item_amount);
      priceView = itemView.findViewById(R.id.id_list_baselist_item_price);
      linearLayout = itemView.findViewById(R.id.id_list_process_layout);
    }
  }
}
