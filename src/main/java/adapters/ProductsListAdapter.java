/*
 * Lists products in a RecyclerView with name, code and a two-decimal price, and, when opened from
 * an order, the rest and optionally a schedule amount. Two flags fixed at construction decide
 * which extra fields each row shows. A cart list of string maps, set with setCartData, marks every
 * product whose id appears under "prod_id" with a fixed highlight color; other rows get the
 * theme's selectable background. Clicks and long clicks report the product id and position to the
 * listener.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import models.ProductDataModel;

public class ProductsListAdapter extends RecyclerView.Adapter<ProductsListAdapter.ViewHolder>{
    private final List<ProductDataModel> data;
    private final OnItemClickListener itemClickListener;
    private final DecimalFormat amountFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.ENGLISH));
    /**
     * Filled once in the constructor from the theme's selectableItemBackground attribute; its
     * resourceId is the drawable used for rows that are not in the cart.
     */
    TypedValue selectableBackgroundValue = new TypedValue();
    /**
     * Null until setCartData is called; while null, no row is highlighted.
     */
    ArrayList<HashMap<String, String>> cartArray;
    private final boolean fromOrder;
    private final boolean isProductSchedule;

    public ProductsListAdapter(List<ProductDataModel> data, boolean isProductSchedule, boolean fromOrder, Context context, OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
        this.data = data;
        this.isProductSchedule = isProductSchedule;
        this.fromOrder = fromOrder;
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackgroundValue, true);
    }

    @Override
    public ProductsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.products_list, parent, false);
        return new ProductsListAdapter.ViewHolder(v, this.isProductSchedule, this.fromOrder);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void refreshData(List<ProductDataModel> data){
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void refreshAdapter(){
        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ProductsListAdapter.ViewHolder holder, int position) {
        final int itemPosition = position;
        final ProductDataModel data = this.data.get(position);

        holder.nameView.setText(data.getName());
        holder.codeView.setText(data.getCode());
        holder.priceView.setText(amountFormat.format(data.getPrice()));
        // The extra fields are filled only when the flags show them, matching the visibility the
        // ViewHolder set when the row was created.
        if(this.fromOrder){
            holder.restView.setText(String.valueOf(data.getRest()));
            if(this.isProductSchedule){
                holder.scheduleAmountView.setText(data.getScheduleAmount());
            }
        }

        // Every branch sets the background, since a recycled row may still carry the highlight
        // from the product it showed before.
        if(this.cartArray != null){
            boolean cartExists = false;
            for (HashMap<String, String> hashCart : this.cartArray){
                // prod_id is parsed as a double and compared with the long id widened to double,
                // so "15" and "15.0" both match id 15; the scan stops at the first match, and an
                // entry with no prod_id throws.
                double productId = Double.parseDouble(Objects.requireNonNull(hashCart.get("prod_id")));
                if(productId == data.getId()){
                    cartExists = true;
                    break;
                }
            }
            if(cartExists){
                holder.linearLayout.setBackgroundColor(Color.parseColor("#BCAAA4"));
            }
            else{
                holder.linearLayout.setBackgroundResource(this.selectableBackgroundValue.resourceId);
            }
        }
        else{
            holder.linearLayout.setBackgroundResource(this.selectableBackgroundValue.resourceId);
        }

        holder.linearLayout.setOnClickListener(view -> itemClickListener.onItemClick(data.getId(), itemPosition));
        // The listener's return value is handed back to the view; true marks the long click as
        // handled, so no ordinary click follows it.
        holder.linearLayout.setOnLongClickListener(view -> itemClickListener.onItemLongClick(data.getId(), itemPosition));
    }

    @SuppressLint("Range")
    public List<ProductDataModel> getData(){
        return data;
    }

    public ProductDataModel getRowData(int position){
        return data.get(position);
    }

    /**
     * Only stores the reference and does not redraw; call refreshAdapter afterwards so visible
     * rows pick up the new highlights.
     */
    public void setCartData(ArrayList<HashMap<String, String>> cartArray){
        this.cartArray = cartArray;
    }

    public interface OnItemClickListener{
        void onItemClick(long id, int position);
        boolean onItemLongClick(long id, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView codeView;
        public TextView priceView;
        public TextView restView;
        public TextView scheduleAmountView;
        public LinearLayout linearLayout;

        /**
         * The flags are the adapter's final values, so setting visibility once per created view is
         * enough: rest shows only from an order, and the schedule amount only from an order with a
         * product schedule.
         */
        public ViewHolder(View v, boolean isProductSchedule, boolean fromOrder) {
            super(v);
            this.nameView = v.findViewById(R.id.id_list_products_item_name);
            this.codeView = v.findViewById(R.id.id_list_products_item_code);
            this.priceView = v.findViewById(R.id.id_list_products_item_price);
            this.restView = v.findViewById(R.id.id_list_products_item_rest);
            this.scheduleAmountView = v.findViewById(R.id.id_list_products_item_scheduleAmount);

            this.restView = v.findViewById(R.id.id_list_products_item_rest);
            this.scheduleAmountView = v.findViewById(R.id.id_list_products_item_scheduleAmount);

            if(fromOrder){
                this.restView.setVisibility(View.VISIBLE);
                if(isProductSchedule){
                    this.scheduleAmountView.setVisibility(View.VISIBLE);
                }
                else{
                    this.scheduleAmountView.setVisibility(View.GONE);
                }
            }
            else{
                this.restView.setVisibility(View.GONE);
                this.scheduleAmountView.setVisibility(View.GONE);
            }

            this.linearLayout = v.findViewById(R.id.id_list_products_layout);
        }
    }

}
